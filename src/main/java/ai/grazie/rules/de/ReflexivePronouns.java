package ai.grazie.rules.de;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;

import static ai.grazie.rules.tree.NodePattern.N;

/** Reflexive pronouns and the verbs that take them. */
class ReflexivePronouns {
  /** An accusative reflexive pronoun: "mich", "dich", "sich", "uns", "euch". */
  static final NodePattern accReflexivPronomen = N.pos("PRO:REF:AKK.*");

  /** A verb that may be reflexive, as "sich freuen". */
  static final NodePattern reflexiveVerb = Case.mayHaveArg("refl");

  /**
   * The pronoun refers back to the subject marked "Subj": "mich" or "mir" with "ich", "dich" or "dir"
   * with "du", "uns" with "wir", "euch" with "ihr", and "sich" with any other subject.
   */
  static final NodePattern subjectReflexiveMatch = N.and((pronoun, match) -> {
    Node subj = match.findMarkedNode("Subj");
    // Without a marked subject, the pattern does not match.
    if (subj == null) return null;
    // The lower-case form lets "Ich" at the start of a sentence count.
    String expected = switch (subj.lowForm()) {
      case "ich" -> "mich|mir";
      case "du" -> "dich|dir";
      case "wir" -> "uns";
      case "ihr" -> "euch";
      default -> "sich";
    };
    // With "ich" and "du", both the accusative and the dative pronoun are accepted. "uns" and
    // "euch" serve both cases.
    return pronoun.hasForm(expected) ? match : null;
  });
}
