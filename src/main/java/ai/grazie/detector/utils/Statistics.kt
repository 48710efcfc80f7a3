/*
 * Turns per-language scores into normalized, ordered DetectedLanguage results, merges several
 * result arrays into one distribution, and maps results back to scores; normalize is the shared
 * scaling step.
 */
package ai.grazie.detector.utils

import ai.grazie.detector.DetectedLanguage
import ai.grazie.nlp.langs.Language
import ai.grazie.utils.toLinkedSet

fun Map<Language, Double>.normalize(): Map<Language, Double> {
  val sum = this.values.sum()
  // A zero total yields an empty map rather than NaN values; for example {EN 3, DE 1} becomes {EN
  // 0.75, DE 0.25}.
  return if (sum == 0.0) emptyMap() else this.mapValues { (_, value) -> value / sum }
}

fun Map<Language, Double>.toDetected(): Array<DetectedLanguage> =
  normalize().asSequence().map { (lang, prob) -> DetectedLanguage(lang, prob) }.sortedWith { f, s -> f.compareTo(s) }.distinct().toLinkedSet().toTypedArray()

/**
 * The receiver's values seed the map and the other arrays are added to them; for example EN 0.5,
 * DE 0.5 plus EN 1.0 gives EN 1.5, DE 0.5, which normalizes to EN 0.75, DE 0.25.
 */
fun Array<DetectedLanguage>.unite(vararg other: Array<DetectedLanguage>): LinkedHashSet<DetectedLanguage> {
  val merged = HashMap<Language, Double>()
  for ((lang, prob) in this) {
    merged[lang] = prob
  }

  // Probabilities of a language found in several arrays are summed up
  other.forEach { d ->
    d.forEach { detected ->
      merged.merge(detected.lang, detected.probability, Double::plus)
    }
  }

  return merged.normalize().asSequence().map { (lang, prob) -> DetectedLanguage(lang, prob) }.sortedWith { f, s -> f.compareTo(s) }.distinct().toLinkedSet()
}

/**
 * If a language appears more than once, its last probability wins.
 */
fun Iterable<DetectedLanguage>.toMap(): Map<Language, Double> = this.asSequence().map { it.lang to it.probability }.toMap()
