package ai.grazie.gec.model.problem

import ai.grazie.text.TextRange

/**
 * One way to fix a problem: the [parts] in text order, of which only the changes edit the text.
 * Fixes with the same [batchId] can be applied together; [customDisplayName] names the fix when
 * the changes alone don't say enough.
 */
class ProblemFix(val parts: Array<Part>, val batchId: String? = null, val customDisplayName: String? = null) {
    val changes: List<Part.Change>
        get() = parts.filterIsInstance<Part.Change>()

    /**
     * The whole [text] with every change made. Changes are made from the last to the first, so the
     * earlier ranges stay valid; an insertion before a replacement at the same offset goes last.
     */
    fun apply(text: String): String {
        var result = text
        changes.asReversed().forEach {
            result = result.replaceRange(it.range.start, it.range.endExclusive, it.text)
        }
        return result
    }

    sealed class Part {
        data class Change(val range: TextRange, val text: String) : Part()

        /**
         * Unchanged text between changes, shown as it is.
         */
        data class Context(val text: String) : Part()

        /**
         * Unchanged text between changes too long to show.
         */
        class Skip : Part()
    }
}
