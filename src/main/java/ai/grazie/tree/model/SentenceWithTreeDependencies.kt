package ai.grazie.tree.model

/**
 * A dependency parser's output for a sentence.
 */
data class SentenceWithTreeDependencies(val text: String, val tokens: List<Token>) {
    /**
     * A token at offset [start] of the text, attached to the token at index [head] of the token
     * list (-1 for the root) by the dependency [relation], as in CoNLL-U's DEPREL.
     */
    data class Token(val form: String, val start: Int, val head: Int, val relation: String)
}
