/*
 * Scores each suggestion by its JaroWinkler similarity to the word, one map entry per suggestion
 * in the set's order.
 */
package ai.grazie.spell.suggestion.ranker

import ai.grazie.nlp.similarity.JaroWinkler

/**
 * Wrapper for [JaroWinkler] functions.
 */
class JaroWinklerSuggestionRanker : SuggestionRanker {
    override fun score(word: String, suggestions: LinkedHashSet<String>): Map<String, Double> {
        return suggestions.associateWith { JaroWinkler.similarity(word, it) }
    }

    override fun toString(): String = "JaroWinklerRanker"
}
