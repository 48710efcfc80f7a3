package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.NodePattern;

import one.util.streamex.StreamEx;

import static ai.grazie.rules.common.CommonPatterns.punctForm;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

/** English punctuation. */
class PunctuationRules {
  /** A comma or a dash between phrases. */
  static final NodePattern commaLike = or(CommonPatterns.comma, EnglishTreePatterns.dashes.spaceAround());
  /** A sentence end inside a word, where sentences lost the space between them: "done.Then". */
  static final NodePattern wordInternalSentenceBoundary = or(
    N.formCaseSensitive("\\p{L}*\\p{Ll}[.!?]\\p{Lu}\\p{L}*"),
    N.form("[.!?]").noSpaceAround().directlyAfter(CommonPatterns.lowerCase).directlyBefore(CommonPatterns.capitalized));
  /** A clause with its own subject joined to the one before by a comma alone: "It was late, we went home". */
  static final NodePattern commaSplicing = EnglishTreePatterns.clause.withHeadRelation("parataxis|conj").afterHead()
    .withDependent("nsubj(:pass|:outer)?|expl").noDependents("cc|mark").and(CommonPatterns.phraseStartsWithComma);
  /** A clause following another with no punctuation or conjunction between: "We tried it works". */
  static final NodePattern unseparatedParataxis = N.withHeadRelation("parataxis|conj|dep").afterHead().noDependents("cc|mark")
    .withPhraseStart(not(punctForm).andNot(N.directlyAfter(punctForm)));
  /** A comma that no phrase of the sentence allows. */
  static final NodePattern unmandatedComma =
    CommonPatterns.comma.and(node -> StreamEx.of(Commas.allCommaLicenses(node.tree())).noneMatch(l -> l.allows(node)));
}
