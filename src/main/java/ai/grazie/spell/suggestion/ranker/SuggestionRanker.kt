package ai.grazie.spell.suggestion.ranker

/**
 * Scores suggestions for a misspelled word: the higher, the better the suggestion.
 */
interface SuggestionRanker {
    fun score(word: String, suggestions: LinkedHashSet<String>): Map<String, Double>

    /**
     * The suggestions from the best score down; equal scores keep their order.
     */
    fun rank(word: String, suggestions: LinkedHashSet<String>): List<String> {
        val scores = score(word, suggestions)
        // score must return a value for every suggestion, because getValue throws
        // NoSuchElementException for a missing one.
        return suggestions.sortedByDescending { scores.getValue(it) }
    }
}
