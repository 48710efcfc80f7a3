/*
 * Finds declarative sentences with no final punctuation in two ways. In document checks,
 * docRulePattern tags each matching sentence with a metadata flag, and checkDocument then reports
 * tagged sentences that come after an earlier one. The unseparatedParataxis pattern instead finds
 * a clause with its own subject run on after the previous clause. It suggests a colon, a line feed
 * plus a period, or a period, and builds the split with LongSentenceRule.splitSentence.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.Example;
import ai.grazie.rules.MatchingResult;
import ai.grazie.rules.NodeRuleMatch;
import ai.grazie.rules.RuleMatch;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.document.DocumentRule;
import ai.grazie.rules.document.DocumentSentence;
import ai.grazie.rules.document.Metadata;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

import static ai.grazie.rules.common.CommonPatterns.firstWord;
import static ai.grazie.rules.common.CommonPatterns.punctForm;
import static ai.grazie.rules.common.CommonPatterns.upperCase;
import static ai.grazie.rules.en.EnglishTreePatterns.aposOrQuote;
import static ai.grazie.rules.en.EnglishTreePatterns.clause;
import static ai.grazie.rules.en.EnglishTreePatterns.sentenceBoundary;
import static ai.grazie.rules.en.Questions.question;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

class MissingDotRule extends DocumentRule.PatternRule {
  /**
   * The flag means something only by being present, so serialize writes nothing and deserialize
   * always returns true.
   */
  private static final Metadata.Key<Boolean> key = new Metadata.Key<>(EnglishMetadata.missingDot) {
    @Override
    protected void serialize(DataOutput out, Boolean value) {

    }

    @Override
    protected Boolean deserialize(DataInput in) {
      return true;
    }
  };
  static final MissingDotRule rule = new MissingDotRule();

  private MissingDotRule() {
    super("Punctuation.MISSING_DOT",
      "Missing dot",
      "Missing dot or other punctuation marks at the end of a declarative sentence.",
      null,
      () -> NodePattern.or(docRulePattern(), unseparatedParataxis()),
      new Example(
        "This is the first sentence. This is another <b>one</b>",
        "This is the first sentence. This is another <b>one.</b>")
    );
  }

  @Override
  public MatchingResult checkDocument(List<DocumentSentence.Analyzed> sentences) {
    List<RuleMatch> matches = new ArrayList<>();
    // The first sentence of the document, and the first one after any non-empty intro, is never
    // reported.
    boolean first = true;
    for (DocumentSentence.Analyzed sentence : sentences) {
      if (!sentence.intro.isEmpty()) first = true;
      // The key is non-null only where docRulePattern matched this sentence.
      if (!first && sentence.metadata.get(key) != null) {
        Node last = sentence.treeOrThrow().nodes().getLast();
        // The fix appends "." right after the sentence's last node.
        matches.add(new NodeRuleMatch(this, NodeMatch.EMPTY
          .withAnchor(last)
          .withCorrector(NodeCorrector.insertAfter(last, "."))
          .withMessage("No punctuation mark at the end of the sentence?")));
      }
      // Cleared after every sentence, so only a sentence that follows another can be reported.
      first = false;
    }
    return MatchingResult.from(matches);
  }

  private static NodePattern unseparatedParataxis() {
    // A noun head that is not a clause, such as a title run on into the next sentence.
    NodePattern headingLike = N.pos("NN.*").andNot(clause);
    // An empty intro makes splitSentence end PrevWord with a period and capitalize NextWord.
    NodePattern addDot = NodePattern.custom((node, match) -> LongSentenceRule.splitSentence(match, List.of("")));
    // NextWord must be capitalized and directly follow a non-determiner. It must not follow a
    // sentence boundary or a lone leading number, and it must not start a new line. The colon fix
    // needs an upper-case PrevWord after a lowercase word, followed by a single space.
    return PunctuationRules.unseparatedParataxis.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl")
      .withPhraseStart(CommonPatterns.capitalized.anyPos().noLabel(".*").markAs("NextWord").directlyAfter(N.anyPos().noPos("DT").markAs("PrevWord"))
        .andNot(N.after(sentenceBoundary))
        .andNot(N.directlyAfter(N.pos("CD").andOr(
          firstWord,
          N.directlyAfter(punctForm.and(firstWord))
        )).trace("single-number sentence start"))
        .andNot(node -> node.spaceBefore().contains("\n")))
      .andOr(
        NodePattern.markedNodeMatches("PrevWord", upperCase.after(N.formCaseSensitive("[a-z].*")).and(n -> n.spaceAfter().length() == 1).correct(NodeCorrector.insertAfter(":")))
          .message("Did you forget a colon?"),
        N.withHead(headingLike).and((node, match) -> match.withCorrector(
          NodeCorrector.rawReplace(match.getMarkedNode("PrevWord").endOffset(), match.getMarkedNode("NextWord").startOffset(), "\n"))).and(addDot)
          .message("Did you forget a line feed or a period?"),
        N.and(addDot).message("Did you forget a period?"));
  }

  private static NodePattern docRulePattern() {
    NodePattern smileyStart = CommonPatterns.smileyUse();
    // A node one or two tokens after a smiley counts as a valid sentence end, so a trailing smiley
    // is not flagged.
    NodePattern smileyEnd = or(N.withNeighbor(-1, smileyStart), N.withNeighbor(-2, smileyStart)).alreadyMarkedAs("SmileyEnd");
    // A sentence passes when its last token, after skipping back over quotes and closing
    // parentheses, is not punctuation other than ")" or "]" and not a smiley end.
    return ROOT.and(clause).andNot(question).withPhraseEnd(not(
      CommonPatterns.skipBack(or(aposOrQuote, CommonPatterns.closingParen), or(PUNCT.noForm("[)\\]]"), smileyEnd))
    )).and((node, match) -> match.withMetadata(key, true));
  }
}
