/*
 * Tests the English tree support. It checks word-form synthesis, and inflection that depends on
 * the variant parameter. It also checks that spelling suggestions are ranked and that words inside
 * quotes are detected.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.TestTrees;
import ai.grazie.rules.tree.BatchTreeParser;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.Tree;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.languagetool.Languages;
import org.languagetool.language.English;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EnglishTreeSupportTest {
  private static final EnglishTreeSupport en = TestTrees.english();

  @Test
  void synthesizesWordForms() {
    assertEquals(List.of("met"), en.synthesize("meet", "meet", "VB", "VBD"));
    // "payed" is dropped although the synthesizer knows it
    assertEquals(List.of("paid"), en.synthesize("pay", "pay", "VB", "VBD"));
  }

  @Test
  void inflectsNodesForTheVariantOfEnglish() {
    Tree tree = BatchTreeParser.flat(en).parseTokenized("We travel a lot.").getFirst();
    // Without a variant parameter both the single and the doubled spelling are returned.
    assertEquals(List.of("traveled", "travelled"), en.inflectNode(tree.nodes().get(1), "VBP?", "VBD"));
    // Setting "En.variant" to "GB" keeps only the British form.
    Tree british = tree.withParameters(Map.of("En.variant", "GB"));
    assertEquals(List.of("travelled"), en.inflectNode(british.nodes().get(1), "VBP?", "VBD"));
  }

  @Test
  void ranksSimilarWords() {
    // The best-ranked suggestion comes first.
    assertEquals("receive", en.similarWords("recieve").getFirst());
  }

  @Test
  void findsWordsInsideQuotes() {
    // Quotes are separate tokens, so "go" is at index 3, while "said" (1) and "twice" (6) are
    // outside the quotes.
    List<Node> nodes = BatchTreeParser.flat(en).parseTokenized("He said \"go home\" twice.").getFirst().nodes();
    assertTrue(en.isInsideQuotes(nodes.get(3)));
    assertFalse(en.isInsideQuotes(nodes.get(1)));
    assertFalse(en.isInsideQuotes(nodes.get(6)));
  }
}
