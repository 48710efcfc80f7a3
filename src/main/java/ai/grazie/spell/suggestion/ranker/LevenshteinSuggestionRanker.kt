/*
 * Scores each suggestion by plain Levenshtein similarity to the word, one entry per suggestion in
 * the set's iteration order.
 */
package ai.grazie.spell.suggestion.ranker

import ai.grazie.nlp.similarity.Levenshtein

/**
 * Wrapper for [Levenshtein] functions.
 */
class LevenshteinSuggestionRanker : SuggestionRanker {
    override fun score(word: String, suggestions: LinkedHashSet<String>): Map<String, Double> {
        return suggestions.associateWith { Levenshtein.similarity(word, it) }
    }

    override fun toString(): String = "LevenshteinRanker"
}
