package ai.grazie.spell.suggestion.ranker

import ai.grazie.spell.lists.FrequencyMetadata

/**
 * Orders words by their presence in the [list]:
 * frequency of the suggested word, normalized by the maximum frequency of the [list].
 */
class FrequencySuggestionRanker(private val list: FrequencyMetadata) : SuggestionRanker {
    override fun score(word: String, suggestions: LinkedHashSet<String>): Map<String, Double> {
        return suggestions.associateWith { (list.getFrequencyOrDefault(it)).toDouble() / list.maxFrequency }
    }

    override fun toString(): String = "FrequencyRanker"
}
