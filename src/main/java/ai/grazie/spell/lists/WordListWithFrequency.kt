package ai.grazie.spell.lists

/**
 * A spelling word list that also suggests words for a misspelled one.
 */
interface WordListWithFrequency {
    /**
     * True when this list accepts the word as correctly spelled.
     */
    fun contains(word: String): Boolean

    /**
     * The suggestions in the list's own order; callers may change the set.
     */
    fun suggest(word: String): LinkedHashSet<String>
}
