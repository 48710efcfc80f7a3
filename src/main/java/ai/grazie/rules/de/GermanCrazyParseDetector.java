package ai.grazie.rules.de;

import ai.grazie.rules.tree.CrazyParseDetector;
import ai.grazie.rules.tree.NodePattern;

import static ai.grazie.nlp.langs.Language.GERMAN;
import static ai.grazie.rules.common.CommonPatterns.letterWord;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;

/** Tree shapes that signal a likely wrong parse of German text; each message names the misparse. */
class GermanCrazyParseDetector {
  /** A word with a soft hyphen (U+00AD) in it or glued to it: the parser takes its parts for words. */
  static final NodePattern softHyphen = or(
    N.form(".*\u00AD.*"),
    N.noSpaceAfter().directlyBefore(N.form("\u00AD")),
    N.noSpaceBefore().directlyAfter(N.form("\u00AD")));

  /**
   * A token tagged as punctuation but made of letters and attached to a head, or a determiner
   * whose only readings are verbs, points to a misparse rather than an error in the text.
   */
  static final CrazyParseDetector INSTANCE = new CrazyParseDetector(GERMAN,
    softHyphen.message("soft hyphen"),
    NodePattern.PUNCT.and(letterWord).withHead(N).message("punct word"),
    N.withHeadRelation("det").onlyPos("VER.*").message("verb as determiner")
  );
}
