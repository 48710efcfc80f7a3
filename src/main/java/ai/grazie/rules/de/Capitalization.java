package ai.grazie.rules.de;

import ai.grazie.rules.tree.NodePattern;

import static ai.grazie.rules.tree.NodePattern.N;

/** Capitalization patterns that several German rules share. */
class Capitalization {
  /** A verb after "am", as in "ich bin am arbeiten": a nominalized infinitive written in lower case, not a verb form. */
  static final NodePattern withDependentAm = N.withDependent("case|mark|advmod|det|dep", N.form("am").beforeHead());
}
