package ai.grazie.text

/**
 * A range of text offsets from [start] up to [endExclusive].
 */
data class TextRange(val start: Int, val endExclusive: Int) {
    /**
     * For example, TextRange(2, 5) has length 3, and an empty range has length 0.
     */
    val length: Int
        get() = endExclusive - start

    /**
     * Moves both ends by the same amount; for example, (2, 5).shift(3) gives (5, 8).
     */
    fun shift(delta: Int): TextRange = TextRange(start + delta, endExclusive + delta)

    /**
     * Throws IndexOutOfBoundsException when the range lies outside [text].
     */
    fun substring(text: String): String = text.substring(start, endExclusive)

    /**
     * True when the ranges share a position; ranges that only touch do not intersect.
     */
    fun intersects(other: TextRange): Boolean = start < other.endExclusive && other.start < endExclusive
}
