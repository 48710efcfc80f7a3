/*
 * Checks Russian tree building through the RuTrees.parse helper. Each test gives a sentence with
 * hand-written "form head relation" tokens. It then asks the resulting nodes about their
 * relations, lemma readings and tags, asks the tree which nodes look misparsed, and asks for one
 * node inflected from one tag to another.
 */
package ai.grazie.rules.ru;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.Tree;

import java.util.List;

import org.junit.jupiter.api.Test;

import static ai.grazie.rules.ru.RuTrees.parse;
import static ai.grazie.rules.ru.RuTrees.ru;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RussianTreeSupportTest {
  @Test
  void buildsRussianTrees() {
    Tree tree = parse("Все пришли в дом.", "Все 2 nsubj", "пришли 0 root", "в 4 case", "дом 2 obl", ". 2 punct");
    List<Node> nodes = tree.nodes();
    // Index 3 is «дом», the fourth token, whose head relation is taken as written in its token.
    assertEquals("obl", nodes.get(3).headRelation());
    // «все» may be «всё»: the readings of the ё-spelling come after the plain ones
    assertEquals("все", nodes.get(0).lemmaReadings().getFirst());
    assertTrue(nodes.get(0).hasPos("ADJ:MPR:Neut:Nom"));
    // a word with a preposition isn't nominative, and the preposition is only a preposition
    assertTrue(nodes.get(3).hasPos(".*:V"));
    assertFalse(nodes.get(3).hasPos(".*:Nom"));
    assertTrue(nodes.get(2).hasPos("PREP"));
    // getCrazyMessage gives null for a node the tree does not flag, here the root verb.
    assertNull(tree.crazyParseNodes().getCrazyMessage(nodes.get(1)));
  }

  @Test
  void marksSuspiciousParses() {
    Tree tree = parse("Поисковик нашёл.", "Поисковик 2 nsubj", "нашёл 0 root", ". 2 punct");
    // The first node, given nsubj by its token, is flagged with exactly this message.
    assertEquals("LT misses case", tree.crazyParseNodes().getCrazyMessage(tree.nodes().getFirst()));
  }

  @Test
  void pronounsAfterPrepositionsTakeN() {
    Tree tree = parse("Подарок для него.", "Подарок 0 root", "для 3 case", "него 1 nmod", ". 1 punct");
    // «него» after «для» is inflected from the first tag to the second, and the form keeps its
    // initial «н» as «нему».
    assertEquals(List.of("нему"), ru.inflectNode(tree.nodes().get(2), "PNN:Sin:R:P3", "PNN:Sin:D:P3"));
  }
}
