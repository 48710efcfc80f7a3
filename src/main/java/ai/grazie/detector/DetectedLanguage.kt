package ai.grazie.detector

import ai.grazie.nlp.langs.Language

/**
 * A language found in a text with its [probability]. The most probable language sorts first; equal
 * probabilities fall back to the language order, so sorting is deterministic.
 */
data class DetectedLanguage(val lang: Language, val probability: Double) : Comparable<DetectedLanguage> {
  /**
   * Negating the probability puts 0.9 before 0.4; ties go by the Language enum order.
   */
  override fun compareTo(other: DetectedLanguage): Int =
    compareValuesBy(this, other, { -it.probability }, { it.lang })
}
