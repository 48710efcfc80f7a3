package ai.grazie.rules.en;

import ai.grazie.rules.tree.NodePattern;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;

/** Word classes by meaning. */
class Semantics {
  /** Words written with a capital anywhere: proper nouns and "I". */
  static final NodePattern needsCapitalization = or(N.formCaseSensitive("I"), N.onlyPos("NNPS?"));
}
