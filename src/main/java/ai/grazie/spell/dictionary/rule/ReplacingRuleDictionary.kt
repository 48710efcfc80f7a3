package ai.grazie.spell.dictionary.rule

import ai.grazie.spell.dictionary.RuleDictionary

/**
 * Rules of common misspellings: each replaces a wrongly written part of a word with the right one.
 */
class ReplacingRuleDictionary(private val rules: Set<Descriptor>) : RuleDictionary {
    /**
     * Any of the [incorrect] parts may stand for any of the [correct] ones.
     */
    data class Descriptor(val incorrect: List<String>, val correct: List<String>)

    /**
     * Each candidate replaces one occurrence of an incorrect part, as Hunspell's REP table does.
     */
    override fun suggest(word: String): LinkedHashSet<String> {
        val result = LinkedHashSet<String>()
        for (rule in rules) {
            for (incorrect in rule.incorrect) {
                // Every occurrence is tried on its own, overlapping ones too: "aa" to "b" in "aaa"
                // gives "ba" and "ab".
                for (index in word.indices) {
                    if (word.startsWith(incorrect, index)) {
                        // The word itself appears only when a correct part equals the incorrect
                        // one.
                        rule.correct.mapTo(result) { word.replaceRange(index, index + incorrect.length, it) }
                    }
                }
            }
        }
        return result
    }
}
