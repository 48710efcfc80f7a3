package ai.grazie.gec.model.problem

import ai.grazie.text.TextRange

/**
 * One way to fix a problem: the [parts] in text order, of which only the changes edit the text.
 * Fixes with the same [batchId] can be applied together; [customDisplayName] names the fix when
 * the changes alone don't say enough.
 */
class ProblemFix(val parts: Array<Part>, val batchId: String? = null, val customDisplayName: String? = null) {
    /**
     * Recomputed on each access; Context and Skip parts are left out.
     */
    val changes: List<Part.Change>
        get() = parts.filterIsInstance<Part.Change>()

    /**
     * The whole [text] with every change made. Changes are made from the last to the first, so the
     * earlier ranges stay valid. At one start, a replacement goes before the insertions there, and
     * the insertions go last to first, so they end up in their order before the replaced text.
     */
    fun apply(text: String): String {
        var result = text
        // The stable sort keeps the reversed order for equal ranges, so the later one goes in
        // first. Inserting "1" then "2" at 1 of "xyz" gives "x2yz", then "x12yz".
        changes.asReversed().sortedWith(compareByDescending<Part.Change> { it.range.start }.thenByDescending { it.range.endExclusive }).forEach {
            // Every range must lie within [text], or replaceRange throws.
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
