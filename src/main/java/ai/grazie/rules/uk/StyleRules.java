package ai.grazie.rules.uk;

import ai.grazie.rules.tree.NodePattern;

import static ai.grazie.rules.tree.NodePattern.N;

/** Ukrainian style. */
class StyleRules {
  /**
   * A word after "на манір" ("на манір англійців"): the phrase is a preposition of its own taking
   * the genitive, though the parser attaches only its "на" to the word.
   */
  static final NodePattern naManir = N.withDependent("case", N.inFormSequence(0, "на", "манір"));
}
