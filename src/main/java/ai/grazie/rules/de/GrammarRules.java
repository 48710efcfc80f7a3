package ai.grazie.rules.de;

import ai.grazie.rules.tree.NodePattern;

import static ai.grazie.rules.tree.NodePattern.N;

/** Grammar patterns that several German rules share. */
class GrammarRules {
  /** Right after "immer", as in "immer wenn". */
  static final NodePattern directlyAfterImmer = N.directlyAfter(N.form("immer"));
}
