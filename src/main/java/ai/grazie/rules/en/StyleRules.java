package ai.grazie.rules.en;

import ai.grazie.rules.tree.NodePattern;

import static ai.grazie.rules.tree.NodePattern.N;

/** Informal and other style-dependent wording. */
class StyleRules {
  /** The informal spelling of "love". */
  static final NodePattern luv = N.form("luv");
}
