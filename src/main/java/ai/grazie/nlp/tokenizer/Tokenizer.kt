package ai.grazie.nlp.tokenizer

/**
 * Offsets are inclusive, so a one-char token at 4 has the interval 4..4.
 */
interface Tokenizer {
    /**
     * A piece of text and its inclusive [interval] of offsets.
     */
    data class Token(val token: String, val interval: IntRange)
}
