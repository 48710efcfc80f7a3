/*
 * Checks which parts of a text each filter keeps, and how the minority filter weighs the share of
 * each script against its threshold.
 */
package ai.grazie.detector.utils.filter

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TextFilterTest {
  @Test
  fun `default filter strips everything but words of the main alphabet`() {
    val text = "fix(ui): see https://example.com, mail bob@example.org about java.util.List x86 in 2024: a b c d =SUM(A1) мир"
    // Only the plain Latin words survive; single letters, numbers, the Cyrillic word and code-like
    // tokens are removed.
    assertEquals(" see mail about in ", TextFilter.default.filter(text).toString())
  }

  @Test
  fun `reliable filter also drops mixed case words`() {
    // Runs of spaces are squeezed before comparing, since a removed word may leave extra spaces.
    assertEquals("call now", TextFilter.reliable.filter("call parseText now").replace(Regex(" +"), " "))
    assertEquals("call parseText now", TextFilter.default.filter("call parseText now").toString())
  }

  @Test
  fun `minority groups are removed below the threshold only`() {
    // "мир" is 3 of the 8 counted letters, or 0.375, so it is kept at threshold 0.35 and removed
    // at 0.4.
    assertEquals("hello мир", MinorityGroupsTextFilter(0.35).filter("hello мир").toString())
    assertEquals("hello ", MinorityGroupsTextFilter(0.4).filter("hello мир").toString())
    // digits belong to no group but count toward the total: 3 of 10 is under 0.35
    assertEquals("hello 12 ", MinorityGroupsTextFilter(0.35).filter("hello 12 мир").toString())
  }
}
