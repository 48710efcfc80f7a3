package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.NodePattern;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;

/** Questions and their wh-words. */
class Questions {
  /**
   * Includes the "-ever" forms, so "whoever" and "whatever" start a wh-phrase too.
   */
  static final NodePattern whWord = N.form("what|which|who|whom|whose|where|when|why|how|whatever|whichever|whoever|wherever|whenever");
  /** A wh-word or a phrase it determines: "which book", "how many". */
  static final NodePattern whPhrase = or(whWord, N.withDependent("det|nmod:poss|advmod|amod", whWord));
  /** A clause asked about: it ends with a question mark, or an auxiliary comes before its subject. */
  static final NodePattern question = or(
    CommonPatterns.withQuestionMark,
    N.and(node -> {
      // Either find may return null, which means no inversion.
      var aux = EnglishTreePatterns.findFirstCopAux(node);
      var subject = EnglishTreePatterns.findSubject(node);
      // A subject with the "expl" relation, like "there", never counts as inverted.
      return aux != null && subject != null && aux.isBefore(subject) && !subject.hasHeadRelation("expl");
    }));
  /** "You going?", "Where you been?": a question with a subject but no auxiliary. */
  static final NodePattern questionWithOmittedAux = CommonPatterns.withQuestionMark
    .noDependents("cop|aux|aux:pass")
    .withDependent("nsubj", N.beforeHead().pos("PRP|NN.*"));
}
