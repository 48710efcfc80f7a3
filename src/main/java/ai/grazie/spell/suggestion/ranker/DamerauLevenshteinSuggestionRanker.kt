/*
 * Scores each suggestion by its Levenshtein.WithDamerau similarity to the word, with map keys kept
 * in the suggestions' insertion order; toString gives the ranker's name.
 */
package ai.grazie.spell.suggestion.ranker

import ai.grazie.nlp.similarity.Levenshtein

/**
 * Wrapper for [Levenshtein.WithDamerau] functions.
 */
class DamerauLevenshteinSuggestionRanker : SuggestionRanker {
    override fun score(word: String, suggestions: LinkedHashSet<String>): Map<String, Double> {
        return suggestions.associateWith { Levenshtein.WithDamerau.similarity(word, it) }
    }

    override fun toString(): String = "DamerauLevenshteinRanker"
}
