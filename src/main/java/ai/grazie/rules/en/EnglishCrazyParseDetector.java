package ai.grazie.rules.en;

import ai.grazie.rules.tree.CrazyParseDetector;
import ai.grazie.rules.tree.NodePattern;

import static ai.grazie.nlp.langs.Language.ENGLISH;
import static ai.grazie.rules.common.CommonPatterns.letterWord;
import static ai.grazie.rules.tree.NodePattern.N;

/** Tree shapes that signal a likely wrong parse of English text; each message names the misparse. */
class EnglishCrazyParseDetector {
  /** A relative clause without any verb. */
  static final NodePattern nonClauseRelcl = N.withHeadRelation("acl:relcl").noPos("VB.*|MD").noDependents("cop|aux(:pass)?");

  /**
   * The message names the misparse found: a relative clause with no verb, or a word of letters
   * tagged as punctuation that has a head.
   */
  static final CrazyParseDetector INSTANCE = new CrazyParseDetector(ENGLISH,
    nonClauseRelcl.message("acl:relcl without a verb"),
    NodePattern.PUNCT.and(letterWord).withHead(N).message("punct word")
  );
}
