/*
 * Checks the helpers that turn raw language scores into shares and merge several detection
 * results: normalize, toDetected and unite.
 */
package ai.grazie.detector.utils

import ai.grazie.detector.DetectedLanguage
import ai.grazie.nlp.langs.Language.ENGLISH
import ai.grazie.nlp.langs.Language.GERMAN
import ai.grazie.nlp.langs.Language.RUSSIAN
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class StatisticsTest {
  @Test
  fun `normalizes, orders, unites and maps detected languages`() {
    // The scores 3.0 and 1.0 sum to 4.0, which gives shares of 0.75 and 0.25.
    assertEquals(mapOf(ENGLISH to 0.75, GERMAN to 0.25), mapOf(ENGLISH to 3.0, GERMAN to 1.0).normalize())
    // A total of zero yields an empty map.
    assertEquals(emptyMap<Any, Any>(), mapOf(ENGLISH to 0.0).normalize())
    // toDetected normalizes as well, and it lists the larger share first whatever order the map
    // has.
    assertEquals(
      listOf(DetectedLanguage(ENGLISH, 0.75), DetectedLanguage(GERMAN, 0.25)),
      mapOf(GERMAN to 1.0, ENGLISH to 3.0).toDetected().toList())

    // ENGLISH repeats in the first array: its last value counts; GERMAN in two arrays is summed
    val united = arrayOf(DetectedLanguage(ENGLISH, 0.9), DetectedLanguage(ENGLISH, 0.4), DetectedLanguage(GERMAN, 0.2))
      .unite(arrayOf(DetectedLanguage(GERMAN, 0.3)), arrayOf(DetectedLanguage(RUSSIAN, 0.1)))
    // The totals are GERMAN 0.2 + 0.3 = 0.5, ENGLISH 0.4 and RUSSIAN 0.1, listed from the largest
    // down.
    assertEquals(listOf(GERMAN, ENGLISH, RUSSIAN), united.map { it.lang })
    val map = united.toMap()
    assertEquals(0.5, map.getValue(GERMAN), 1e-9)
    assertEquals(0.4, map.getValue(ENGLISH), 1e-9)
    assertEquals(0.1, map.getValue(RUSSIAN), 1e-9)
  }
}
