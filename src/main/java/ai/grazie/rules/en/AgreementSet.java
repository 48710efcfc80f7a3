package ai.grazie.rules.en;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;

import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.tree.NodePattern.N;

/** A subject of a known number, and the verbs that must agree with it. */
class AgreementSet {
  /** Pronouns that always take a singular verb. */
  static final NodePattern onlySgPronoun = N.form("he|she|it|this|that|everyone|everybody|everything|someone|somebody|something|" +
                                                  "anyone|anybody|anything|nobody|nothing|each");

  /**
   * The subject the verbs must agree with.
   */
  private final Node subject;
  /**
   * Number.ambiguous means no fix can be made.
   */
  private final Number number;

  AgreementSet(Node subject, Number number) {
    this.subject = subject;
    this.number = number;
  }

  /**
   * Fixes of the verb's form to the subject's number, keeping its tense and contraction; with
   * {@code withConjuncts}, the verbs conjoined to it without a subject of their own change too.
   * Null when the number is unknown, empty when the verb already agrees.
   */
  @Nullable List<NodeCorrector> changeVerbNumber(Node verb, boolean withConjuncts) {
    // Null, not empty, so callers can tell "unknown" from "already agrees".
    if (number == Number.ambiguous) return null;
    // "I" gets a target of its own, since its verb forms match neither the singular nor the
    // plural.
    VerbInflectionNumber target = subject.hasForm("I") ? VerbInflectionNumber.I
                                  : number == Number.singular ? VerbInflectionNumber.singular : VerbInflectionNumber.plural;
    VerbInflectionNumber.Inflector inflector = target.sameTense(verb);
    // A split-off contraction such as "'s" changes as a contraction, not as a full verb form.
    NodeCorrector fix = EnglishTreePatterns.startsWithApostrophe.matches(verb) ? changeContracted(verb, inflector) : inflector.inflectFinite(verb);
    if (withConjuncts) {
      for (Node conj : verb.findDependents("conj")) {
        // A conjunct with its own subject agrees with that subject, so it's left alone.
        NodeCorrector conjFix = EnglishTreePatterns.withoutSubject.matches(conj) ? inflector.inflectFinite(conj) : null;
        // All fixes are joined into one corrector, so they apply as one suggestion.
        if (conjFix != null) fix = fix == null ? conjFix : fix.join(conjFix);
      }
    }
    return fix == null ? List.of() : List.of(fix);
  }

  /** "'s" becomes "'re" and back; a contraction with no counterpart becomes the full form. */
  private static @Nullable NodeCorrector changeContracted(Node verb, VerbInflectionNumber.Inflector inflector) {
    // Without a known number of its own, the contraction can't be mapped.
    if (Number.verbNumber(verb) == Number.ambiguous) return null;
    String full = verb.hasLemma("be") ? inflector.inflectBe() : inflector.inflectHave();
    String contracted = switch (full) {
      case "am" -> "m";
      case "are" -> "re";
      case "is", "has" -> "s";
      case "have" -> "ve";
      default -> null;
    };
    // The contraction keeps the verb's own apostrophe character: "’s" becomes "’re". A full form
    // stands after a space, since the contraction clung to the word before it.
    String replacement = contracted != null ? verb.form().charAt(0) + contracted : " " + full;
    // A replacement equal to the current form, case aside, means the verb already agrees.
    return replacement.equalsIgnoreCase(verb.form()) ? null : NodeCorrector.replace(verb, replacement);
  }
}
