package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.NodePattern;

import one.util.streamex.StreamEx;

/** English punctuation. */
class PunctuationRules {
  /** A comma that no phrase of the sentence allows. */
  static final NodePattern unmandatedComma =
    CommonPatterns.comma.and(node -> StreamEx.of(Commas.allCommaLicenses(node.tree())).noneMatch(l -> l.allows(node)));
}
