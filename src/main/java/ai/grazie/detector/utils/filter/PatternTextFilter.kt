package ai.grazie.detector.utils.filter

import ai.grazie.nlp.patterns.Pattern

/**
 * Replaces each match of [patterns] with one space, so the words around it stay apart.
 * Patterns run in order, each over the text the previous one left.
 */
open class PatternTextFilter(private vararg val patterns: Pattern) : TextFilter {
  override fun filter(text: CharSequence): CharSequence {
    var result = text
    for (pattern in patterns) {
      val ranges = pattern.find(result)
      // No match keeps the same text object.
      if (ranges.isEmpty()) continue
      val builder = StringBuilder(result.length)
      var last = 0
      for (range in ranges) {
        // The ranges must be in order and must not overlap, because each append starts at the
        // previous end.
        builder.append(result, last, range.start).append(' ')
        last = range.endExclusive
      }
      // Later patterns see the spaces that earlier ones inserted.
      result = builder.append(result, last, result.length)
    }
    return result
  }
}
