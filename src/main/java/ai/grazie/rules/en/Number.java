package ai.grazie.rules.en;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;

/** The grammatical number of a subject or a verb; ambiguous agrees with both. */
enum Number {
  singular, plural, ambiguous;

  /** "Smith et al.", which takes a plural verb. */
  static final NodePattern withEtAl = or(N.directlyBefore(N.form("et").directlyBefore(N.form("al\\.?"))),
                                         N.withDependent(".*", N.form("al\\.?").directlyAfter(N.form("et"))));
  /** "X vs Y" parsed as a compound of its parts. */
  static final NodePattern misparsedVsCompound = N.withDependent(".*", N.form("vs\\.?|versus"));

  /**
   * Ambiguous never conflicts, so only a clear singular against a clear plural is reported. The
   * test is symmetric.
   */
  boolean conflictsWith(Number other) {
    return this != ambiguous && other != ambiguous && this != other;
  }

  /** The number a finite verb agrees with: "is" singular, "are" plural, "did" or "can" either. */
  static Number verbNumber(Node verb) {
    // Checked by form first because "was" and "were" share the VBD tag and would otherwise come
    // out ambiguous. "’m" and "’re" are accepted with any of four apostrophe marks.
    if (verb.hasForm("am|was|['’`‘]m")) return singular;
    if (verb.hasForm("were|['’`‘]re")) return plural;
    // A node may carry several tag readings. Only an unmixed VBZ or VBP reading decides the
    // number.
    if (verb.hasPos("VBZ") && !verb.hasPos("VBP|VBD|MD")) return singular;
    if (verb.hasPos("VBP") && !verb.hasPos("VBZ|VBD|MD")) return plural;
    return ambiguous;
  }
}
