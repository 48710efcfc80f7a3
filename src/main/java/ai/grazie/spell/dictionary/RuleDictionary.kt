package ai.grazie.spell.dictionary

/**
 * Makes correction candidates for a word from rules rather than from a word list.
 */
interface RuleDictionary {
    /**
     * The set keeps candidate order and holds each candidate once.
     */
    fun suggest(word: String): LinkedHashSet<String>
}
