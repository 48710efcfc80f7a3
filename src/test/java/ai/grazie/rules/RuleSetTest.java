/*
 * Runs pattern rules over a two-sentence document whose trees come from fixed CoNLL-U text. It
 * checks what RuleSet reports: global ids, messages, document-level ranges and fixes. It also
 * covers per-rule recording of read parameters and the switches for flat trees, honorCrazyParses,
 * text styles and rules off by default. The check helper parses both sentences through the given
 * parser before each run.
 */
package ai.grazie.rules;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.document.DocumentSentence;
import ai.grazie.rules.settings.TextStyle;
import ai.grazie.rules.tree.AccessedParameters;
import ai.grazie.rules.tree.BatchTreeParser;
import ai.grazie.rules.tree.ConlluTreeParser;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Parameter;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.TreeSupport;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import static ai.grazie.rules.tree.NodePattern.N;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class RuleSetTest {
  private static final TreeSupport en = TestTrees.english();
  /**
   * The first sentence ends with a space, so the second starts at document offset 14.
   */
  private static final String first = "He goes home. ", second = "I didn't meet nobody.";
  /**
   * Each token is "FORM HEAD DEPREL". "n't" hangs off "meet" (head 4) as advmod, which the
   * double-negation pattern looks for next to "nobody".
   */
  private static final BatchTreeParser parser = new ConlluTreeParser(en,
    TestTrees.conllu(first.strip(), "He 2 nsubj", "goes 0 root", "home 2 obl", ". 2 punct") +
    TestTrees.conllu(second, "I 4 nsubj", "did 4 aux", "n't 4 advmod", "meet 0 root", "nobody 4 obj", ". 4 punct"));

  /**
   * Wraps a pattern supplier in an English PatternRule with placeholder title and description,
   * casting back the result of inLanguage.
   */
  private static Rule.PatternRule rule(String id, Supplier<NodePattern> pattern) {
    return (Rule.PatternRule) new Rule.PatternRule(id, "Title", "Description", null, pattern).inLanguage(Language.ENGLISH);
  }

  /**
   * Parses both sentences as one document and returns what a RuleSet with unspecified style
   * reports.
   */
  private static List<RuleMatch> check(BatchTreeParser parser, Rule... rules) {
    List<DocumentSentence.Parsed> doc = parser.parseDocument(List.of(new DocumentSentence(first, Language.ENGLISH),
                                                                     new DocumentSentence(second, Language.ENGLISH)));
    return new RuleSet(TextStyle.Unspecified, List.of(rules)).checkDocument(doc).matches();
  }

  @Test
  void checkingADocument() {
    Rule rule = rule("Grammar.DOUBLE_NEGATION", () -> N.form("nobody").withHead(N.withDependent("advmod", N.form("n't")))
      .message("Use 'anybody' after a negation").correct(NodeCorrector.replace("anybody")));
    RuleMatch match = check(parser, rule).getFirst();
    // The global id puts a fixed prefix and the language part "En" before the rule's own id.
    assertEquals("Grazie.RuleEngine.En.Grammar.DOUBLE_NEGATION", match.rule().globalId());
    assertEquals("Use 'anybody' after a negation", match.message());
    // "nobody" lies at 14..20 in the second sentence; adding the first sentence's 14 chars gives
    // 28..34.
    assertEquals(List.of(new TextRange(28, 34)), match.reportedRanges());
    // The fix works on the full document text, not on the sentence alone.
    assertEquals("He goes home. I didn't meet anybody.", match.problemFixes().getFirst().apply(first + second));
  }

  @Test
  void onlyMatchesWithAMessageAreReported() {
    // The pattern matches "nobody", but a match without a message is not reported.
    assertEquals(List.of(), check(parser, rule("Grammar.X", () -> N.form("nobody"))));
  }

  @Test
  void accessedParametersAreRecordedPerRule() {
    Parameter variant = new Parameter("En.variant", "American");
    // The rule asks for "British" and finds no match here, yet the read of the parameter still
    // counts.
    Rule rule = rule("Spelling.X", () -> N.form("home").and(variant.withValue("British")).message("m"));
    // start makes a recording scope current. finish returns the parameters each rule read, keyed
    // by global id, and leaves no scope current.
    AccessedParameters outer = AccessedParameters.start();
    try {
      assertEquals(List.of(), AccessedParameters.checkDocument(new RuleSet(TextStyle.Unspecified, List.of(rule)),
        parser.parseDocument(List.of(new DocumentSentence(first, Language.ENGLISH)))).matches());
      // The nested AccessedParameters.checkDocument leaves the outer scope current.
      assertSame(outer, AccessedParameters.current());
      check(parser, rule);
    } finally {
      // Both runs read the same parameter, and it is recorded once under the rule's global id.
      assertEquals(Map.of("Grazie.RuleEngine.En.Spelling.X", Set.of(variant)), outer.finish());
    }
    assertNull(AccessedParameters.current());
  }

  @Test
  void flatTreesOnlyForRulesEnablingThem() {
    BatchTreeParser flat = BatchTreeParser.flat(en);
    // On flat trees a rule reports nothing unless enableInFlatTrees is called.
    assertEquals(List.of(), check(flat, rule("Style.X", () -> N.form("home").message("m"))));
    assertEquals(1, check(flat, rule("Style.X", () -> N.form("home").message("m")).enableInFlatTrees()).size());
  }

  @Test
  void crazyParsesAreDroppedWhenHonored() {
    // Here "home" is attached as punct, and the second sentence hangs every word off "I".
    BatchTreeParser crazy = new ConlluTreeParser(en, TestTrees.conllu(first.strip(), "He 2 nsubj", "goes 0 root", "home 2 punct", ". 2 punct") +
                                                     TestTrees.conllu(second, "I 0 root", "did 1 dep", "n't 1 dep", "meet 1 dep", "nobody 1 dep", ". 1 punct"));
    assertEquals(1, check(crazy, rule("Style.X", () -> N.form("home").message("m"))).size());
    // With honorCrazyParses, the match in the odd first tree is dropped.
    assertEquals(List.of(), check(crazy, rule("Style.X", () -> N.form("home").message("m")).honorCrazyParses()));
  }

  @Test
  void rulesDisabledByTheStyleDoNotRun() {
    Rule off = rule("Style.TAUTOLOGY", () -> N.form("home").message("m"));
    // Style.TAUTOLOGY reports nothing when the style is CodeComment.
    assertEquals(List.of(), new RuleSet(TextStyle.CodeComment, List.of(off)).checkDocument(
      parser.parseDocument(List.of(new DocumentSentence(first, Language.ENGLISH)))).matches());
    // disableByDefault keeps a rule silent under unspecified style.
    assertEquals(List.of(), check(parser, rule("Style.X", () -> N.form("home").message("m")).disableByDefault()));
  }
}
