package ai.grazie.rules.uk;

import ai.grazie.rules.tree.CrazyParseDetector;
import ai.grazie.rules.tree.NodePattern;

import static ai.grazie.nlp.langs.Language.UKRAINIAN;
import static ai.grazie.rules.common.CommonPatterns.letterWord;
import static ai.grazie.rules.common.CommonPatterns.severalDependents;
import static ai.grazie.rules.tree.NodePattern.N;

/** Tree shapes that signal a likely wrong parse of Ukrainian text; each message names the misparse. */
class UkrainianCrazyParseDetector {
  /**
   * A letter word tagged as punctuation, a head with several subjects, and a subject of an amod or
   * nmod word each mark the parse.
   */
  static final CrazyParseDetector INSTANCE = new CrazyParseDetector(UKRAINIAN,
    NodePattern.PUNCT.and(letterWord).withHead(N).message("punct word"),
    severalDependents("nsubj.*|csubj.*").message("Several subjects"),
    N.withHead("nsubj(:pass)?", N.withHeadRelation("amod|nmod")).message("nsubj on amod|nmod"),
    // an adjective's agreement is checked with its noun, so a noun or verb parsed as amod misleads
    N.withHeadRelation("amod").anyPos().noPos("adj.*|numr.*|number").message("amod without an adjective reading")
  );
}
