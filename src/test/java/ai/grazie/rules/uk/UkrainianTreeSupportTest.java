/*
 * Checks Ukrainian tree support. The cases are the handling of typographic apostrophes, tag
 * readings that the dependency tree narrows, the synthesis of reflexive verbs, and queries about
 * capitals, quotes and misparsed nodes. Trees come from UkTrees.parse with hand-written tokens.
 * The flat tree from BatchTreeParser has no heads and shows a reading that the parsed tree
 * removes.
 */
package ai.grazie.rules.uk;

import ai.grazie.rules.tree.BatchTreeParser;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.Tree;

import java.util.List;

import org.junit.jupiter.api.Test;

import static ai.grazie.rules.uk.UkTrees.parse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UkrainianTreeSupportTest {
  /**
   * The memoized instance from UkTrees, so every test here and in UkTrees shares one support
   * object.
   */
  private static final UkrainianTreeSupport uk = UkTrees.uk();

  @Test
  void buildsUkrainianTrees() {
    Tree tree = parse("Мати з’їла м’ясо.", "Мати 2 nsubj", "з’їла 0 root", "м’ясо 2 obj", ". 2 punct");
    Node mother = tree.nodes().get(0), ate = tree.nodes().get(1), meat = tree.nodes().get(2);
    assertSame(ate, meat.head());
    // a typographic apostrophe is tagged as the plain one, and forms made from the word get it back
    assertEquals("з'їла", ate.form());
    assertEquals("з’їла", ate.rawForm());
    assertEquals(List.of("з'їсти"), ate.lemmaReadings());
    // The regex keeps every tag part before ":v_naz" through $1 and swaps only the case; the form
    // produced keeps the typographic apostrophe.
    assertEquals(List.of("м’яса"), uk.inflectNode(meat, "(.*):v_naz", "$1:v_rod"));
    // the subject is no infinitive, which it may be without a tree
    assertFalse(mother.hasPos("verb.*"));
    Tree flat = BatchTreeParser.flat(uk).parseTokenized("Мати з’їла м’ясо.").getFirst();
    // Without heads, «Мати» keeps the infinitive verb reading that the parsed tree removes.
    assertTrue(flat.nodes().getFirst().hasPos("verb:imperf:inf"));
  }

  @Test
  void synthesizesReflexiveVerbsWithTheSuffixOfTheSource() {
    // «намагався» ends in -ся, so the feminine form does too; «намагавсь», in the next check,
    // gives the -сь form.
    assertEquals(List.of("намагалася"), uk.synthesize("намагався", "намагатися", "verb:rev:imperf:past:m", "verb:rev:imperf:past:f"));
    assertEquals(List.of("намагалась"), uk.synthesize("намагавсь", "намагатися", "verb:rev:imperf:past:m", "verb:rev:imperf:past:f"));
    // A word without either ending simply gets the form of the target tag.
    assertEquals(List.of("людям"), uk.synthesize("людина", "людина", "noun:anim:f:v_naz", "noun:anim:p:v_dav"));
  }

  @Test
  void knowsNamesQuotesAndMisparses() {
    Tree tree = parse("Тарас читав «Кобзар», вірші.",
                      "Тарас 2 nsubj", "читав 0 root", "« 4 punct", "Кобзар 2 obj", "» 4 punct", ", 7 punct", "вірші 2 punct", ". 2 punct");
    List<Node> nodes = tree.nodes();
    // «Тарас», a name, is not truly lower case even though it is the first word; «читав» is.
    assertFalse(uk.isTrulyLowerCase(nodes.get(0)));
    assertTrue(uk.isTrulyLowerCase(nodes.get(1)));
    // «Кобзар» sits between the « and » tokens.
    assertTrue(uk.isInsideQuotes(nodes.get(3)));
    assertEquals("«Кобзар»", uk.quote("Кобзар"));
    // «вірші» is a word given the punct relation, and the tree flags it; the quoted object carries
    // no message.
    assertEquals("punct word", tree.crazyParseNodes().getCrazyMessage(nodes.get(6)));
    assertNull(tree.crazyParseNodes().getCrazyMessage(nodes.get(3)));
  }
}
