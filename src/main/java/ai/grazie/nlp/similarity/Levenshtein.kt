package ai.grazie.nlp.similarity

import org.apache.commons.text.similarity.DamerauLevenshteinDistance
import org.apache.commons.text.similarity.LevenshteinDistance

/**
 * Edit distance: insertions, deletions and substitutions.
 */
object Levenshtein {
    /**
     * The default instance has no threshold, so it never returns -1.
     */
    private val distance = LevenshteinDistance.getDefaultInstance()

    /**
     * 1 minus the distance per char of the longer string: 1.0 for equal strings, 0.0 for strings
     * with nothing in common.
     */
    fun similarity(first: String, second: String): Double = similarity(distance.apply(first, second), first, second)

    /** The number of edits that turn [first] into [second]. */
    fun distance(first: String, second: String): Int = distance.apply(first, second)

    /**
     * Edit distance that also counts a transposition of two adjacent chars as one edit.
     */
    object WithDamerau {
        // "ab" to "ba" costs 1 here and 2 with plain Levenshtein.
        private val distance = DamerauLevenshteinDistance()

        fun similarity(first: String, second: String): Double = similarity(distance.apply(first, second), first, second)

        @JvmStatic
        fun distance(first: String, second: String): Int = distance.apply(first, second)
    }
}

private fun similarity(distance: Int, first: String, second: String): Double {
    val maxLength = maxOf(first.length, second.length)
    // Two empty strings count as equal rather than dividing by zero. "kitten" and "sitting": 1 -
    // 3/7, about 0.571.
    return if (maxLength == 0) 1.0 else 1.0 - distance.toDouble() / maxLength
}
