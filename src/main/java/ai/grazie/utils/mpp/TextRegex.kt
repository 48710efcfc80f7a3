package ai.grazie.utils.mpp

/**
 * Each match is one char, so a run like "!?" gives two matches.
 */
object TextRegex {
    /**
     * One punctuation char of any script (Unicode category P).
     */
    val punctuation = Regex("\\p{P}")
}
