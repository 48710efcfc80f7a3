package ai.grazie.spell.suggestion.ranker

import ai.grazie.nlp.utils.normalization.StripAccentsNormalizer

/**
 * Ranker based on ASCII conversion with German transliterations: a suggestion that matches the word
 * after that conversion gets the highest score.
 */
class AsciiRanker : SuggestionRanker {
    override fun score(word: String, suggestions: LinkedHashSet<String>): Map<String, Double> {
        // Scores are binary: 1.0 for a diacritic-insensitive match, otherwise 0.0.
        return suggestions.associateWith { if (equalsIgnoringDiacritics(it, word)) 1.0 else 0.0 }
    }

    override fun toString(): String = "AsciiGermanRanker"

    companion object {
        /**
         * Compares two strings for equality ignoring case sensitivity and diacritics.
         *
         * This method performs a case-insensitive comparison of the two strings after
         * normalization, which involves converting the strings to a standardized ascii form
         * using [StripAccentsNormalizer] and [replaceUmlauts] before comparison.
         * If matched strings are the same but have different capitalization, returns false to avoid treating as the same word
         *
         * @param word1 The first string to compare.
         * @param word2 The second string to compare.
         * @return `true` if the strings are considered equivalent despite differences
         * in case or diacritics but aren't the same with case, `false` otherwise.
         */
        @JvmStatic
        fun equalsIgnoringDiacritics(word1: String, word2: String): Boolean {
            // if matched strings are the same but have different capitalization, return false to avoid treating as the same word
            if (word1.equals(word2, ignoreCase = true)) return false
            // Either normalization is enough for a match, so "Straße" matches "Strasse" through
            // the umlaut path.
            return StripAccentsNormalizer()
                       .normalize(word1)
                       .equals(StripAccentsNormalizer().normalize(word2), ignoreCase = true)
                   || replaceUmlauts(word1).equals(replaceUmlauts(word2), ignoreCase = true)
        }

        /**
         * Replaces German umlauts and ß with their ASCII transliterations
         */
        @JvmStatic
        fun replaceUmlauts(suggestion: String): String {
            // Text without umlauts or ß skips the replace chain and comes back unchanged, e.g.
            // "Grüße" becomes "Gruesse".
            return if (suggestion.any { it in "üöäßÜÖÄẞ" }) {
                suggestion
                    .replace("ü", "ue")
                    .replace("ö", "oe")
                    .replace("ä", "ae")
                    .replace("ß", "ss")
                    .replace("Ü", "Ue")
                    .replace("Ö", "Oe")
                    .replace("Ä", "Ae")
                    .replace("ẞ", "Ss")
            } else suggestion
        }

    }
}
