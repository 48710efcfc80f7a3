package ai.grazie.rules.en;

import ai.grazie.rules.tree.NodePattern;

import static ai.grazie.rules.tree.NodePattern.N;

/** Meaning-dependent relations between phrases. */
class SemanticRules {
  /** A clause without a subject or a marker before its head, which describes the head's subject: "Born in Paris, he ...". */
  static final NodePattern subjectModifier = N.beforeHead().pos("VBN|VBG|JJ.*").noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl|mark");
}
