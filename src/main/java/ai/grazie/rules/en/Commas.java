package ai.grazie.rules.en;

import ai.grazie.rules.common.CommaLicense;
import ai.grazie.rules.common.CommaLicense.NeedCommas;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tree;

import java.util.List;
import java.util.Map;

import one.util.streamex.StreamEx;

import static ai.grazie.rules.tree.NodePattern.N;

/** Where English allows commas. */
class Commas {
  /** "not to mention", which takes a comma before it but negates nothing. */
  static final String[] notToMention = {"not", "to", "mention"};
  /** A phrase that a comma opens, like the later items of "A, B and C". */
  static final NodePattern commaStartingPhrase = N.withPhraseStart(CommonPatterns.comma);

  private static final List<Map.Entry<NodePattern, NeedCommas>> phrasesWithCommas = List.of(
    Map.entry(N.withHeadRelation("appos|parataxis|discourse|vocative"), NeedCommas.around),
    Map.entry(N.withHeadRelation("acl:relcl").noDependents(".*", N.form("that")), NeedCommas.around),
    Map.entry(N.withHeadRelation("advmod").form("however|therefore|moreover|furthermore|nevertheless|consequently|indeed|thus|hence|meanwhile|instead|too"),
              NeedCommas.around),
    Map.entry(N.withHeadRelation("advcl|obl(:tmod|:npmod)?|advmod|nmod:tmod").beforeHead(), NeedCommas.after),
    Map.entry(N.withHeadRelation("advcl|conj").afterHead(), NeedCommas.before)
  );

  /** The phrases of the sentence that commas may set off, each with the sides where they may stand. */
  static List<CommaLicense> allCommaLicenses(Tree tree) {
    return StreamEx.of(tree.nodes())
      .flatMap(node -> StreamEx.of(phrasesWithCommas).filter(e -> e.getKey().matches(node)).map(e -> CommaLicense.forPhrase(node, e.getValue())))
      .toList();
  }
}
