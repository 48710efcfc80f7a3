package ai.grazie.nlp.similarity

import org.apache.commons.text.similarity.JaroWinklerSimilarity

/**
 * Jaro-Winkler similarity, from 0.0 to 1.0, which favours strings sharing a prefix.
 */
object JaroWinkler {
    private val similarity = JaroWinklerSimilarity()

    /**
     * Equal strings give 1.0; apply rejects null arguments.
     */
    fun similarity(first: String, second: String): Double = similarity.apply(first, second)
}
