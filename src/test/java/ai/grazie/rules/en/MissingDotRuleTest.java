/*
 * Tests the missing-dot rule in two settings. In a parsed document only a later sentence without
 * final punctuation is reported, with a range in the joined text. Inside a single tree, two
 * clauses run together get a period or a line feed inserted between them.
 */
package ai.grazie.rules.en;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.RuleMatch;
import ai.grazie.rules.RuleSet;
import ai.grazie.rules.TestTrees;
import ai.grazie.rules.document.DocumentSentence;
import ai.grazie.rules.settings.TextStyle;
import ai.grazie.rules.tree.ConlluTreeParser;

import java.util.List;

import one.util.streamex.StreamEx;

import org.junit.jupiter.api.Test;

import static ai.grazie.rules.en.GrammarRulesTest.check;
import static org.junit.jupiter.api.Assertions.assertEquals;

class MissingDotRuleTest {
  @Test
  void missingDotAfterAnotherSentence() {
    String first = "This is the first sentence. ", second = "This is another one";
    var parser = new ConlluTreeParser(TestTrees.english(),
      TestTrees.conllu(first.strip(), "This 5 nsubj", "is 5 cop", "the 5 det", "first 5 amod", "sentence 0 root", ". 5 punct") +
      TestTrees.conllu(second, "This 4 nsubj", "is 4 cop", "another 4 det", "one 0 root"));
    // the first sentence of a document is not reported even without its dot
    List<RuleMatch> matches = new RuleSet(TextStyle.Unspecified, EnglishRules.rules()).checkDocument(parser.parseDocument(
      List.of(new DocumentSentence(second + " ", Language.ENGLISH), new DocumentSentence(first, Language.ENGLISH),
              new DocumentSentence(second, Language.ENGLISH)))).matches();
    // Ranges count from the start of the joined document text. The second sentence plus a space is
    // 20 characters and the first sentence with its trailing space is 28 more. The last sentence
    // therefore starts at 48, and its final word "one" spans 64 to 67.
    assertEquals(List.of("Punctuation.MISSING_DOT: No punctuation mark at the end of the sentence? [TextRange[start=64, end=67]]"),
                 StreamEx.of(matches).map(m -> m.rule().id() + ": " + m.message() + " " + m.reportedRanges()).toList());
    String text = second + " " + first + second;
    // The fix is applied to the full document text and appends a dot after the last word.
    assertEquals(text + ".", matches.getFirst().problemFixes().getFirst().apply(text));
  }

  @Test
  void clausesRunTogether() {
    // The parataxis clause "This works" is split off with a period, and "This" keeps its capital.
    assertEquals(List.of("Did you forget a period? -> We tried it. This works."),
                 check("Punctuation.MISSING_DOT", "We tried it This works.",
                       "We 2 nsubj", "tried 0 root", "it 2 obj", "This 5 nsubj", "works 2 parataxis", ". 2 punct"));
    // A root word followed by a parataxis clause gets two fixes: a line feed first and a period
    // second.
    assertEquals(List.of("Did you forget a line feed or a period? -> Introduction\nThis chapter explains it. | Introduction. This chapter explains it."),
                 check("Punctuation.MISSING_DOT", "Introduction This chapter explains it.",
                       "Introduction 0 root", "This 3 det", "chapter 4 nsubj", "explains 1 parataxis", "it 4 obj", ". 1 punct"));
  }
}
