/*
 * Combines several rankers into one score per suggestion by adding up each ranker's score times
 * its weight.
 */
package ai.grazie.spell.suggestion.ranker

class LinearAggregatingSuggestionRanker(private val rankers: Map<SuggestionRanker, Double>) : SuggestionRanker {
    constructor(vararg rankers: Pair<SuggestionRanker, Double>) : this(rankers.toMap())

    override fun score(word: String, suggestions: LinkedHashSet<String>): Map<String, Double> {
        val result: MutableMap<String, Double> = HashMap()
        for ((ranker, coefficient) in rankers) {
            for ((suggest, res) in ranker.score(word, suggestions)) {
                // A suggestion that a ranker does not return just gets no term from it; with
                // weights 0.7 and 0.3 and scores 1.0 and 0.5, the total is 0.85.
                result[suggest] = result.getOrPut(suggest) { 0.0 } + coefficient * res
            }
        }
        return result
    }
}
