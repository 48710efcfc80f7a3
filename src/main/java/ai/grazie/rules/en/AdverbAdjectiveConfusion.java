package ai.grazie.rules.en;

import ai.grazie.rules.tree.NodePattern;

import static ai.grazie.rules.tree.NodePattern.N;

/** Verbs after which an adjective, not an adverb, describes the subject or object. */
class AdverbAdjectiveConfusion {
  /** Linking verbs: "seems easy", "looks good". */
  static final NodePattern adjRequiringVerbs = N.lemma("be|seem|look|sound|feel|smell|taste|appear|become|remain|stay|get|grow|turn|prove|keep");
  /** Verbs that may take an adjective for their object or subject: "makes it easy", "came true". */
  static final NodePattern adjAllowingVerbs = N.lemma("make|find|consider|leave|paint|render|deem|call|go|come|stand|sit|die|break|set|wash|wipe");
}
