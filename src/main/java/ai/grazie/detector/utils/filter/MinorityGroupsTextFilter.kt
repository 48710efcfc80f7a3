package ai.grazie.detector.utils.filter

import ai.grazie.nlp.langs.alphabet.Alphabet

/**
 * Filters out the groups of letters which take less than [minimalPercentToRetain] of all non-whitespace characters.
 * Could be used, for example to filter out cyrillic letters from text in English.
 */
open class MinorityGroupsTextFilter(private val minimalPercentToRetain: Double) : TextFilter {
  override fun filter(text: CharSequence): CharSequence {
    val countGroups: MutableMap<Alphabet.Group, Int> = Alphabet.Group.all.associateWith { 0 }.toMutableMap()
    for (ch in text) {
      if (!ch.isWhitespace()) {
        // A char counts only toward the first accepting group; chars in no group still count
        // toward total but are never removed.
        val group = Alphabet.Group.all.firstOrNull { it.acceptableChar(ch) } ?: continue
        countGroups[group] = countGroups[group]!! + 1
      }
    }

    val total = text.filter { !it.isWhitespace() }.length
    // Empty or whitespace-only text gives 0/0 = NaN, which fails the comparison, so nothing is
    // removed.
    val toRemove = countGroups.entries.filter { it.value.toDouble() / total < minimalPercentToRetain }.map { it.key }
    return text.filter { it.isWhitespace() || toRemove.all { group -> !group.acceptableChar(it) } }
  }
}
