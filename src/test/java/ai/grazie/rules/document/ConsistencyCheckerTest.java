/*
 * Tests a consistency checker that finds sentences in one document using different spelling
 * variants. While matching, the rule's pattern records the variant of each "color" or "colour"
 * node in the checker. checkDocument then asks the checker to compare the recorded choices across
 * sentences. For each conflicting occurrence it reports a match, offering one fix per variant
 * built by correctStyle and labeled by quickFixMessage. The last test serializes the per-sentence
 * metadata and reads it back.
 */
package ai.grazie.rules.document;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.MatchingResult;
import ai.grazie.rules.RuleMatch;
import ai.grazie.rules.RuleSet;
import ai.grazie.rules.TestTrees;
import ai.grazie.rules.settings.TextStyle;
import ai.grazie.rules.tree.ConlluTreeParser;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.TextRange;

import java.io.IOException;
import java.util.List;

import one.util.streamex.StreamEx;

import org.apache.lucene.store.ByteBuffersDataInput;
import org.apache.lucene.store.ByteBuffersDataOutput;
import org.junit.jupiter.api.Test;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class ConsistencyCheckerTest {
  enum Variant { American, British }

  private static final ConsistencyChecker<Variant> checker =
    new ConsistencyChecker<>(Variant.class, Metadata.keysFor(Language.ENGLISH).newKey(1000)) {
      @Override
      protected SingleFix correctStyle(Variant style, Node node) {
        // The fix replaces the whole node with the chosen variant's form.
        return SingleFix.from(NodeMatch.EMPTY.withAnchor(node).withCorrector(NodeCorrector.replace(node, style == Variant.American ? "color" : "colour")));
      }

      @Override
      protected String quickFixMessage(Variant style) {
        return "Use " + style + " spelling";
      }
    };

  private static final class Rule extends DocumentRule.PatternRule {
    Rule() {
      super("Style.VARIANT", "Title", "Description", null,
            () -> or(N.form("color").and(checker.record(Variant.American)), N.form("colour").and(checker.record(Variant.British))));
      inLanguage(Language.ENGLISH);
    }

    @Override
    public MatchingResult checkDocument(List<DocumentSentence.Analyzed> sentences) {
      // Every match in the result comes from the checker's comparison of the recorded variants
      // across sentences.
      return MatchingResult.from(checker.checkConsistency(sentences, this, "Inconsistent spelling"));
    }
  }

  private static final String[] texts = {"The color is red. ", "The colour is blue. ", "The colour is green."};
  /**
   * Builds CoNLL-U for each text: the second word is the subject and the fourth, without its
   * period, is the root. For "The colour is blue. ", split gives "colour" and "blue.", which
   * becomes "blue".
   */
  private static final ConlluTreeParser parser = new ConlluTreeParser(TestTrees.english(), StreamEx.of(texts).map(t -> TestTrees.conllu(
    t.strip(), "The 2 det", t.split(" ")[1] + " 4 nsubj", "is 4 cop", t.split(" ")[3].replace(".", "") + " 0 root", ". 4 punct")).joining());

  private static List<RuleMatch> check(DocumentSentence... doc) {
    return new RuleSet(TextStyle.Unspecified, List.of(new Rule())).checkDocument(parser.parseDocument(List.of(doc))).matches();
  }

  @Test
  void differingChoicesAreReportedWithAFixPerChoice() {
    List<RuleMatch> matches = check(new DocumentSentence(texts[0], Language.ENGLISH), new DocumentSentence(texts[1], Language.ENGLISH));
    // Both occurrences are reported. texts[0] is 18 characters long, so "colour" in the second
    // sentence spans 22 to 28; "color" in the first spans 4 to 9.
    assertEquals(List.of(List.of(new TextRange(22, 28)), List.of(new TextRange(4, 9))), StreamEx.of(matches).map(RuleMatch::reportedRanges).toList());
    // Each fix rewrites every occurrence in the document, not just the reported one: the first
    // makes all American, the second all British.
    assertEquals(List.of("The color is red. The color is blue. ", "The colour is red. The colour is blue. "),
                 StreamEx.of(matches.getFirst().problemFixes()).map(f -> f.apply(texts[0] + texts[1])).toList());
    // Fixes follow the enum order, so the second is the British one.
    assertEquals("Use British spelling", matches.getFirst().problemFixes().get(1).getCustomDisplayName());
  }

  @Test
  void codeCommentsDoNotCount() {
    // The second sentence sits in a code comment, so only one variant is recorded and nothing
    // conflicts.
    assertEquals(List.of(), check(new DocumentSentence(texts[0], Language.ENGLISH), new DocumentSentence(texts[1], Language.ENGLISH)
      .withIntro(List.of(Delimiter.codeCommentStart))));
  }

  @Test
  void metadataRoundTrip() throws IOException {
    Rule rule = new Rule();
    // Metadata from two separately matched sentences is merged with with; both record British.
    Metadata metadata = rule.match(parser.parseTokenized(texts[1].strip()).getFirst()).metadata()
      .with(rule.match(parser.parseTokenized(texts[2]).getFirst()).metadata());
    assertFalse(metadata.isEmpty());
    ByteBuffersDataOutput out = new ByteBuffersDataOutput();
    metadata.serialize(out);
    Metadata read = Metadata.deserialize(new ByteBuffersDataInput(out.toBufferList()), Metadata.keysFor(Language.ENGLISH));
    // The deserialized metadata must equal the original, so the keys passed to deserialize must be
    // those of the same language.
    assertEquals(metadata, read);
  }
}
