package ai.grazie.rules.en;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;

import static ai.grazie.rules.tree.NodePattern.N;

/** The number of subjects, and subjects that disagree with their verbs. */
class SubjectVerbAgreement {
  /** Quantity words whose number is that of their "of" phrase: "a lot of people are". */
  private static final NodePattern quantifier = N.lemma("lot|plenty|majority|half|rest|most|all|some|none|any|bunch|percent|%|part|portion");
  /**
   * Only "and" or "&" makes a plural; "or" coordinations fall through.
   */
  private static final NodePattern andConjunction = N.withDependent("conj", N.withDependent("cc", N.form("and|&")));

  /** A subject whose finite verb or auxiliary has the other number. */
  static final NodePattern errorPattern = NodePattern.custom(subject -> {
    Node predicate = subject.head();
    // A root has no head, and only nominal subjects are checked.
    if (predicate == null || !subject.hasHeadRelation("nsubj(:pass)?")) return false;
    // The first copula or auxiliary carries the number ("she has gone"); without one, the
    // predicate itself does ("she goes").
    Node finite = EnglishTreePatterns.findFirstCopAux(predicate);
    return subjectNumber(subject, predicate).conflictsWith(Number.verbNumber(finite != null ? finite : predicate));
  });

  /** The number the predicate's verb takes with this subject; the predicate tells relative pronouns and expletives. */
  static Number subjectNumber(Node subject, Node predicate) {
    // Clausal and gerund subjects take a singular verb: "Swimming is fun".
    if (subject.hasHeadRelation("csubj.*") || subject.hasPos("VBG")) return Number.singular;
    if (andConjunction.matches(subject)) return Number.plural;
    if (subject.hasHeadRelation("expl")) {
      Node real = predicate.findSingleDependent("nsubj(:pass)?");
      // The check against the expletive itself keeps the recursion from looping.
      return real == null || real == subject ? Number.ambiguous : subjectNumber(real, predicate);
    }
    if (subject.hasForm("who|which|that") && predicate.hasHeadRelation("acl:relcl")) {
      Node antecedent = predicate.head();
      // The antecedent is passed as its own predicate, since the relative clause's predicate says
      // nothing about it.
      return antecedent == null ? Number.ambiguous : subjectNumber(antecedent, antecedent);
    }
    if (subject.hasForm("he|she|it|this|that|each|everyone|everybody|everything|someone|somebody|something|" +
                        "anyone|anybody|anything|nobody|nothing|one")) return Number.singular;
    if (subject.hasForm("we|they|you|these|those|both|many|few|several")) return Number.plural;
    // "a lot of people" takes the number of "people", its nmod. Without a single such dependent
    // the number stays open.
    if (quantifier.matches(subject)) {
      Node of = subject.findSingleDependent("nmod");
      return of == null ? Number.ambiguous : subjectNumber(of, predicate);
    }
    // A noun tagged both singular and plural falls through to ambiguous.
    if (subject.hasPos("NNP?S") && !subject.hasPos("NNP?")) return Number.plural;
    if (subject.hasPos("NNP?") && !subject.hasPos("NNP?S")) return Number.singular;
    // Only "1" or "one" is singular; any other number, "2" or "two", is plural.
    if (subject.hasPos("CD")) return subject.hasForm("1|one") ? Number.singular : Number.plural;
    return Number.ambiguous;
  }
}
