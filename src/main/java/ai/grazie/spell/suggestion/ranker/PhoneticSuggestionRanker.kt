/*
 * Scores each suggestion by how closely its phonetic code matches the misspelled word's code,
 * using Levenshtein similarity between the two codes.
 */
package ai.grazie.spell.suggestion.ranker

import ai.grazie.nlp.phonetics.PhoneticEncoder
import ai.grazie.nlp.similarity.Levenshtein

class PhoneticSuggestionRanker(private val encoder: PhoneticEncoder) : SuggestionRanker {
    override fun score(word: String, suggestions: LinkedHashSet<String>): Map<String, Double> {
        // The word is encoded only once, and that code is reused for every suggestion.
        val phonetic = encoder.encode(word)
        return suggestions.associateWith {
            val result = Levenshtein.similarity(phonetic, encoder.encode(it))

            result
        }
    }

    override fun toString(): String {
        return "PhoneticRanker"
    }

}
