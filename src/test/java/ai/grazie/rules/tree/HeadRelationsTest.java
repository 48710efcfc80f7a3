/*
 * Checks how head relations get from parser tokens into nodes, and how relation patterns are
 * checked when they are built. A relation the known set lacks, such as obl:made_up, is kept on the
 * node as given. A pattern with |-separated names matches any of them. A name or regex that no
 * known relation fits throws IllegalArgumentException as soon as the pattern is built.
 */
package ai.grazie.rules.tree;

import ai.grazie.rules.TestTrees;

import org.junit.jupiter.api.Test;

import static ai.grazie.rules.tree.NodePattern.N;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HeadRelationsTest {
  @Test
  void relationsFromTheParserAndFromPatterns() {
    Tree tree = TestTrees.parse(TestTrees.english(), "He goes home.", "He 2 nsubj", "goes 0 root", "home 2 obl:made_up", ". 2 punct");
    Node he = tree.nodes().get(0), home = tree.nodes().get(2);
    assertEquals("obl:made_up", home.headRelation());
    assertTrue(N.withHeadRelation("nsubj").matches(he));
    assertTrue(N.withHeadRelation("obj|nsubj").matches(he));
    // «home» has obl:made_up, which is neither obj nor obl, so the alternation fails.
    assertFalse(N.withHeadRelation("obj|obl").matches(home));
    // a pattern over all relations takes in the parser's own ones; other open regexes see only the known ones
    assertTrue(N.withHeadRelation(".*").matches(home));
    assertFalse(N.withHeadRelation("obl.*").matches(home));
    // A misspelled relation fails when the pattern is built, before any node is matched.
    assertThrows(IllegalArgumentException.class, () -> N.withHeadRelation("nsubjj"));
    assertThrows(IllegalArgumentException.class, () -> N.withHeadRelation("xyz.*"));
  }
}
