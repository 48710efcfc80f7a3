/*
 * Exercises English trees and node patterns. The cases are flat trees tokenized from text, trees
 * built from hand-written parser tokens, the rearranging of copular clauses, pattern matching with
 * named marks, and turning correctors into text changes. In a token, head is the 1-based position
 * of the governing token, and 0 marks the root. The apply helper writes the single resulting
 * change back into the sentence, using the tree's start offset to turn document offsets into
 * sentence positions.
 */
package ai.grazie.rules.tree;

import ai.grazie.rules.TestTrees;

import java.util.List;
import java.util.Objects;

import org.junit.jupiter.api.Test;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TreesTest {
  /**
   * English support shared by every test and helper in the class.
   */
  private static final TreeSupport en = TestTrees.english();

  /**
   * Six nodes: «n't» is its own node at index 2, and «meet» at index 3 is the root.
   */
  private static Tree didntMeetNobody() {
    return TestTrees.parse(en, "I didn't meet nobody.",
                           "I 4 nsubj", "did 4 aux", "n't 4 advmod", "meet 0 root", "nobody 4 obj", ". 4 punct");
  }

  private static Tree goesHome() {
    return TestTrees.parse(en, "He goes home.", "He 2 nsubj", "goes 0 root", "home 2 obl", ". 2 punct");
  }

  @Test
  void flatTreesFromText() {
    // Two sentences in one string come back as two trees, without any dependency parse.
    List<Tree> trees = BatchTreeParser.flat(en).parseTokenized("I didn't meet nobody. He goes home.");
    assertEquals(2, trees.size());
    Tree second = trees.get(1);
    assertEquals(22, second.startOffset());
    assertEquals(List.of("He", "goes", "home", "."), second.nodes().stream().map(Node::form).toList());
    Node goes = second.nodes().get(1);
    assertEquals(List.of("go"), goes.lemmaReadings());
    assertTrue(goes.hasPos("VBZ"));
    // A flat tree has no heads, so even the main verb has a null head and ROOT does not match it.
    assertTrue(second.isFlat());
    assertNull(goes.head());
    assertFalse(ROOT.matches(goes));
    // the disambiguator has run, and the sentence end tag is not a reading
    assertEquals(List.of("not"), trees.get(0).nodes().get(2).lemmaReadings());
    assertFalse(second.nodes().getLast().hasPos("SENT_END"));
  }

  @Test
  void treesFromParserOutput() {
    Tree tree = goesHome();
    Node home = tree.nodes().get(2);
    // The token "home 2 obl" sets the relation and points to the second token, «goes», at index 1.
    assertEquals("obl", home.headRelation());
    assertSame(tree.nodes().get(1), home.head());
    // findDependents takes a |-separated list of relations and here returns the dependents in
    // sentence order.
    assertEquals(List.of(home, tree.nodes().get(3)), tree.nodes().get(1).findDependents("obl|punct"));
    // a nominal dependent loses its verb and adverb readings
    assertTrue(home.hasPos("NN"));
    assertFalse(home.hasPos("VB.*|RB"));
  }

  @Test
  void copulaBecomesTheHeadOfItsClause() {
    Tree tree = TestTrees.parse(en, "The problem is that it fails.",
                                "The 2 det", "problem 6 nsubj:outer", "is 6 cop", "that 6 mark", "it 6 nsubj", "fails 0 root", ". 6 punct");
    Node problem = tree.nodes().get(1), is = tree.nodes().get(2), fails = tree.nodes().get(5);
    // The tokens hang everything on «fails» and give «problem» nsubj:outer. The tree makes «is»
    // the root, attaches «fails» to it as clausal_comp, and gives «problem» plain nsubj under
    // «is».
    assertNull(is.head());
    assertEquals("root", is.headRelation());
    assertSame(is, fails.head());
    assertEquals("clausal_comp", fails.headRelation());
    assertSame(is, problem.head());
    assertEquals("nsubj", problem.headRelation());
  }

  @Test
  void patternsFindAndMarkNodes() {
    Tree tree = didntMeetNobody();
    Node meet = tree.nodes().get(3);
    // The anchor needs lemma «not». Its advmod head needs an obj dependent with the form «nobody».
    // Both ends are marked.
    NodePattern pattern = N.lemma("not").markAs("Not")
      .withHead("advmod", N.withDependent("obj", N.form("nobody").markAs("NoX")));
    List<NodeMatch> matches = tree.nodes().stream().map(pattern::match).filter(Objects::nonNull).toList();
    // Only «n't» fits: its lemma is «not», and its advmod head «meet» has «nobody» as obj.
    assertEquals(1, matches.size());
    assertEquals("n't", matches.getFirst().anchor().form());
    assertEquals("nobody", matches.getFirst().getMarkedNode("NoX").form());
    // A mark on the top-level pattern points at the anchor itself.
    assertSame(matches.getFirst().anchor(), matches.getFirst().getMarkedNode("Not"));

    assertTrue(PUNCT.matches(tree.nodes().getLast()));
    assertTrue(ROOT.matches(meet));
    // «meet» has a VB reading, so the negated pattern fails on it.
    assertFalse(not(N.pos("VB")).matches(meet));
    // custom gets the node and the match so far and returns a match or null; here it accepts only
    // a node with no head.
    assertTrue(custom((node, match) -> node.head() == null ? match : null).matches(meet));
    // alternatives are tried in order, and only the first that matches gives its marks
    NodeMatch first = Objects.requireNonNull(or(N.form("meet").markAs("First"), N.lemma("meet").markAs("Second")).match(meet));
    assertNotNull(first.findMarkedNode("First"));
    assertNull(first.findMarkedNode("Second"));
    // an optional part adds its marks only when it matches; a negated part never does
    NodeMatch optional = Objects.requireNonNull(N.andOptionally(N.markAs("Opt").form("met")).andNot(N.markAs("Neg").form("x")).match(meet));
    // «meet» is not «met», so Opt is missing, yet the whole pattern still matches.
    assertNull(optional.findMarkedNode("Opt"));
    assertNull(optional.findMarkedNode("Neg"));
    // a condition on a mark that was never made fails
    assertFalse(markedNodeMatches("Missing", N).matches(meet));
    assertFalse(N.withDependent("nsubj", N.markAs("Subj")).noMatchUntil("Subj", N.form("did")).matches(meet));
  }

  @Test
  void unknownRelationsFailWhenPatternsAreBuilt() {
    assertThrows(IllegalArgumentException.class, () -> N.withHeadRelation("nsubject"));
  }

  @Test
  void correctionsBecomeFormattedChanges() {
    // The tree starts at document offset 10, so every reported range and change is shifted by 10.
    Tree tree = didntMeetNobody().withStartOffset(10);
    Node meet = tree.nodes().get(3), nobody = tree.nodes().get(4);
    NodeMatch anybody = Objects.requireNonNull(N.form("nobody").correct(NodeCorrector.replace("anybody")).match(nobody));
    // «nobody» starts at 14 in the sentence, so at 24 in the document, and ends six characters
    // later, at 30.
    assertEquals(List.of(new TextRange(24, 30)), anybody.reportedRanges());
    assertEquals("I didn't meet anybody.", apply(tree, anybody.calcCorrectionChanges()));
    // a removed word takes one space with it
    assertEquals("I didn't nobody.", apply(tree, NodeMatch.EMPTY.withAnchor(meet).withCorrector(NodeCorrector.removeNode(meet)).calcCorrectionChanges()));
    // a word inserted at the sentence start gets the capital of the word before which it goes
    Tree he = goesHome();
    Node first = he.nodes().getFirst();
    assertEquals("Also he goes home.", apply(he, NodeMatch.EMPTY.withAnchor(first).withCorrector(NodeCorrector.insertBefore(first, "also ")).calcCorrectionChanges()));
    // the capital is looked for past an opening quote
    Tree quoted = TestTrees.parse(en, "\"Hello,\" she said.", "\" 2 punct", "Hello 6 ccomp", ", 2 punct", "\" 2 punct", "she 6 nsubj", "said 0 root", ". 6 punct");
    Node quote = quoted.nodes().getFirst();
    // The quote node comes first, so «then » goes before the quote and takes the capital from
    // «Hello» behind it.
    assertEquals("Then \"Hello,\" she said.", apply(quoted, NodeMatch.EMPTY.withAnchor(quote).withCorrector(NodeCorrector.insertBefore(quote, "then ")).calcCorrectionChanges()));
    // an insertion away from the anchor highlights nothing of its own
    assertEquals(List.of(new TextRange(3, 7)), NodeMatch.EMPTY.withAnchor(he.nodes().get(1)).withCorrector(NodeCorrector.insertBefore(first, "also ")).reportedRanges());
  }

  /** The sentence with the single change made; changes come in document offsets. */
  private static String apply(Tree tree, List<TextChange> changes) {
    // Every caller passes a single correction and expects exactly one change.
    assertEquals(1, changes.size());
    StringBuilder text = new StringBuilder(tree.text());
    // Going backwards means that, with replacements in ascending order, editing a later range does
    // not move the offsets of an earlier one.
    for (TextChange.Replacement r : changes.getFirst().changes().reversed()) {
      // Subtracting the start offset maps document offsets onto tree.text(); with offset 10, the
      // range 24–30 becomes 14–20.
      text.replace(r.range().start() - tree.startOffset(), r.range().end() - tree.startOffset(), r.replacement());
    }
    return text.toString();
  }
}
