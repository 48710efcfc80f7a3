/*
 * Tests the sentence capitalization rule on multi-sentence English documents. A lower-case
 * sentence start is reported only when other sentences in the same run start with a capital.
 * Quotes, brackets, code-like starts, exclusions and delimiters change which word counts as the
 * start, or whether the sentence is compared at all. Each test builds sentences with s and passes
 * them to check. check parses the whole document with a flat tree parser and runs a rule set
 * holding only this rule. The tests then inspect messages, reported ranges and fixes.
 */
package ai.grazie.rules.common;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.RuleMatch;
import ai.grazie.rules.RuleSet;
import ai.grazie.rules.TestTrees;
import ai.grazie.rules.document.Delimiter;
import ai.grazie.rules.document.DocumentSentence;
import ai.grazie.rules.settings.TextStyle;
import ai.grazie.rules.tree.BatchTreeParser;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.text.exclusions.Exclusion;

import java.util.List;

import one.util.streamex.StreamEx;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SentenceCapitalizationRuleTest {
  /**
   * One rule instance is shared by all tests. The fourth argument is the sentence that examples()
   * returns with its first letters highlighted, and the fifth is the message every match carries.
   */
  private static final SentenceCapitalizationRule rule = (SentenceCapitalizationRule) new SentenceCapitalizationRule(
    "Sentence capitalization", "Description", null, "this starts in lower case.", "Start with a capital", "Capitalize").inLanguage(Language.ENGLISH);

  private static List<RuleMatch> check(DocumentSentence... doc) {
    // Sentences are parsed together as one document, so offsets in matches count from the start of
    // the joined text, not of each sentence.
    return new RuleSet(TextStyle.Unspecified, List.of(rule)).checkDocument(BatchTreeParser.flat(TestTrees.english()).parseDocument(List.of(doc))).matches();
  }

  private static DocumentSentence s(String text) {
    return new DocumentSentence(text, Language.ENGLISH);
  }

  @Test
  void lowerCaseStartsAmongCapitalizedOnes() {
    // Two of the four sentences start in lower case, so two matches are expected, both with the
    // same message.
    List<RuleMatch> matches = check(s("This works. "), s("it fails. "), s("Another one. "), s("and this."));
    assertEquals(List.of("Start with a capital", "Start with a capital"), StreamEx.of(matches).map(RuleMatch::message).toList());
    // "This works. " is 12 characters long, so "it" in the second sentence spans 12 to 14 of the
    // joined text; only that word is reported, not the whole sentence.
    assertEquals(List.of(new TextRange(12, 14)), matches.getFirst().reportedRanges());
    // every fix capitalizes all the lower-case starts at once
    assertEquals("This works. It fails. Another one. And this.", matches.getFirst().problemFixes().getFirst().apply("This works. it fails. Another one. and this."));
    // The example text is the fourth constructor argument with its first two letters wrapped in
    // bold tags.
    assertEquals("<b>th</b>is starts in lower case.", rule.examples().getFirst().text());
  }

  @Test
  void consistentlyLowerCaseTextIsFine() {
    // With no capitalized sentence to compare with, lower-case starts are taken as the text's
    // style and nothing is reported.
    assertEquals(List.of(), check(s("this works. "), s("it fails.")));
  }

  @Test
  void whatComesBeforeTheWord() {
    // The opening quote at offset 12 is skipped, so the reported word "it" starts one character
    // later, at 13.
    assertEquals(List.of(new TextRange(13, 15)), check(s("This works. "), s("“it fails.”")).getFirst().reportedRanges());
    // A sentence wrapped in brackets is not reported even though its first letter is lower case.
    assertEquals(List.of(), check(s("This works. "), s("(it fails.)")));
    // A start that looks like a code call, such as foo(a, b), is not treated as a lower-case
    // sentence start.
    assertEquals(List.of(), check(s("This works. "), s("foo(a, b) is called.")));
    // An exclusion at offset 0 covers the start of the second sentence, which suppresses the
    // match.
    assertEquals(List.of(), check(s("This works. "), s("it fails.").withExclusions(List.of(new Exclusion(0, Exclusion.Kind.Unknown)))));
  }

  @Test
  void delimitersSplitTheDocument() {
    // a fragment of one sentence has nothing to compare with, and code comments aren't checked
    assertEquals(List.of(), check(s("This works. "), s("it fails.").withIntro(List.of(Delimiter.listStart))));
    // The first sentence is plain text, but the second opens a code comment, so the lower-case
    // third sentence has nothing capitalized to compare with.
    assertEquals(List.of(), check(s("Intro.\n"), s("This works. ").withIntro(List.of(Delimiter.codeCommentStart)), s("it fails.")));
    // with no delimiters given, a new paragraph starting like a list item opens a list
    assertEquals(List.of(), check(s("This works.\n"), s("- it fails.")));
  }
}
