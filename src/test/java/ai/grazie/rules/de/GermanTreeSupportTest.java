/*
 * Checks the German tree support. It verifies heads and relations built from tokens, and the
 * morphological readings attached to each node. It also checks that a decomposed umlaut keeps its
 * original text range, that a soft hyphen marks a node as a suspected misparse, and that the Swiss
 * variant accepts ss spellings. Word-form synthesis is checked for the Swiss variant and for the
 * genitive.
 */
package ai.grazie.rules.de;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.Tree;

import java.util.List;

import org.junit.jupiter.api.Test;

import static ai.grazie.rules.de.DeTrees.de;
import static ai.grazie.rules.de.DeTrees.parse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GermanTreeSupportTest {
  @Test
  void buildsGermanTrees() {
    Tree tree = parse("Die Kinder spielen in Mu\u0308nchen.",
                      "Die 2 det", "Kinder 3 nsubj", "spielen 0 root", "in 5 case", "Mu\u0308nchen 3 obl", ". 3 punct");
    List<Node> nodes = tree.nodes();
    // Heads are the same Node objects as the tree's node list, so identity comparison works.
    assertSame(nodes.get(2), nodes.get(1).head());
    assertEquals("nsubj", nodes.get(1).headRelation());
    // Readings are colon-separated tags, and hasPos accepts patterns such as "PRO.*".
    assertTrue(nodes.get(1).hasPos("SUB:NOM:PLU:NEU"));
    // a determiner keeps only its article readings
    assertTrue(nodes.get(0).hasPos("ART:DEF:NOM:PLU:NEU"));
    assertFalse(nodes.get(0).hasPos("PRO.*"));
    // the decomposed umlaut is tagged as "München" and keeps its place in the text
    Node city = nodes.get(4);
    assertEquals("München", city.form());
    assertTrue(city.hasPos("EIG:DAT:SIN:NEU.*"));
    // The node's form is the composed "München", but its text range still selects the decomposed
    // characters of the original text.
    assertEquals("Mu\u0308nchen", city.textRange().substring(tree.text()));
  }

  @Test
  void suspectsSoftHyphensOfMisparses() {
    Tree tree = parse("Er hat es ge\u00ADmacht.", "Er 4 nsubj", "hat 4 aux", "es 4 obj", "ge\u00ADmacht 0 root", ". 4 punct");
    // Only the node containing the soft hyphen gets a message; other nodes return null.
    assertEquals("soft hyphen", tree.crazyParseNodes().getCrazyMessage(tree.nodes().get(3)));
    assertNull(tree.crazyParseNodes().getCrazyMessage(tree.nodes().get(1)));
  }

  @Test
  void readsSwissSpellingsWithSs() {
    Tree tree = parse("Die Strasse ist breit.", "Die 2 det", "Strasse 4 nsubj", "ist 4 cop", "breit 0 root", ". 4 punct");
    // Under the default variant "Strasse" has no reading at all, so even ".*" does not match.
    assertFalse(tree.nodes().get(1).hasPos(".*"));
    Node street = DeTrees.swiss(tree).nodes().get(1);
    assertTrue(street.hasLemma("Straße"));
    // Inflection of the Swiss node keeps the ss spelling.
    assertEquals(List.of("Strassen"), de.inflectNode(street, "SUB:NOM:SIN:FEM", "SUB:NOM:PLU:FEM"));
  }

  @Test
  void synthesizesOneGenitive() {
    // Exactly one genitive form is expected for each noun.
    assertEquals(List.of("Tages"), de.synthesize("Tag", "Tag", "SUB:NOM:SIN:MAS", "SUB:GEN:SIN:MAS"));
    assertEquals(List.of("Romans"), de.synthesize("Roman", "Roman", "SUB:NOM:SIN:MAS", "SUB:GEN:SIN:MAS"));
  }
}
