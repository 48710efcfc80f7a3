package ai.grazie.text.exclusions

/**
 * A part of a sentence's text left out of checking, at [offset] in the sentence.
 */
data class Exclusion(val offset: Int, val kind: Kind) {
    /**
     * Unknown is the only kind, so every exclusion has to be handled as one that may hide
     * anything.
     */
    enum class Kind {
        /** Left out for a reason the checker doesn't know, so it may hide anything. */
        Unknown
    }
}
