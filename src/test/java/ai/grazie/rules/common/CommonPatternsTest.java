/*
 * Checks the reusable node patterns of CommonPatterns on small sentences. Some trees are parsed
 * from fixed CoNLL-U tokens and others come from the flat parser. The cases cover walking conj
 * chains up and down and skipping nodes in word order. They also cover first and last words,
 * capitals and quotes. Finally they build fixes for repeated words, misplaced spaces, split
 * product names, mixed scripts and piled-up punctuation. Fixes are checked by applying the first
 * suggestion with document offsets turned into sentence offsets.
 */
package ai.grazie.rules.common;

import ai.grazie.rules.TestTrees;
import ai.grazie.rules.tree.BatchTreeParser;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TextChange;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.tree.TreeSupport;

import java.util.List;
import java.util.Objects;

import org.junit.jupiter.api.Test;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.afterSkipping;
import static ai.grazie.rules.common.CommonPatterns.beforeSkipping;
import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.expressivePunctuation;
import static ai.grazie.rules.common.CommonPatterns.firstToken;
import static ai.grazie.rules.common.CommonPatterns.firstWord;
import static ai.grazie.rules.common.CommonPatterns.googleProducts;
import static ai.grazie.rules.common.CommonPatterns.insideQuotes;
import static ai.grazie.rules.common.CommonPatterns.lastWord;
import static ai.grazie.rules.common.CommonPatterns.latinCyrillicConfusion;
import static ai.grazie.rules.common.CommonPatterns.misplacedSpace;
import static ai.grazie.rules.common.CommonPatterns.noSpaceHyphen;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipUp;
import static ai.grazie.rules.common.CommonPatterns.quotedWord;
import static ai.grazie.rules.common.CommonPatterns.repeatedWord;
import static ai.grazie.rules.common.CommonPatterns.severalDependents;
import static ai.grazie.rules.common.CommonPatterns.skipBack;
import static ai.grazie.rules.common.CommonPatterns.skipConjUp;
import static ai.grazie.rules.common.CommonPatterns.skipForward;
import static ai.grazie.rules.common.CommonPatterns.withPrevWord;
import static ai.grazie.rules.tree.NodePattern.N;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommonPatternsTest {
  private static final TreeSupport en = TestTrees.english();

  @Test
  void climbingAndDescendingConjChains() {
    // "birds" is a conjunct of "dogs", which is a conjunct of "Cats"
    List<Node> nodes = TestTrees.parse(en, "Cats and dogs and birds sleep.",
      "Cats 6 nsubj", "and 3 cc", "dogs 1 conj", "and 5 cc", "birds 3 conj", "sleep 0 root", ". 6 punct").nodes();
    Node cats = nodes.get(0), birds = nodes.get(4), sleep = nodes.get(5);
    // "birds" reaches an nsubj relation through conj links up to "Cats". The "and" token is a cc
    // dependent, not a conjunct, so it fails.
    assertTrue(possiblyConj(N.withHeadRelation("nsubj")).matches(birds));
    assertFalse(possiblyConj(N.withHeadRelation("nsubj")).matches(nodes.get(1)));
    // skipping up tests only the top of the chain, possibly skipping stops at the first match
    assertTrue(skipConjUp(N.form("cats")).matches(birds));
    // "dogs" sits in the middle of the chain, so it doesn't count.
    assertFalse(skipConjUp(N.form("dogs")).matches(birds));
    // possiblySkipUp stops at "dogs", the first match on the way up.
    assertTrue(possiblySkipUp("conj", N.form("dogs")).matches(birds));
    // Going down conj edges from "Cats" reaches "birds" through "dogs".
    assertTrue(possiblySkipDown("conj", N.form("birds")).matches(cats));
    // cc edges lead only to "and", never to "birds".
    assertFalse(possiblySkipDown("cc", N.form("birds")).matches(cats));
    // "nsubj|punct" matches two dependents of "sleep" ("Cats" and the period), while "punct" alone
    // matches one.
    assertTrue(severalDependents("nsubj|punct").matches(sleep));
    assertFalse(severalDependents("punct").matches(sleep));
  }

  @Test
  void skippingInWordOrder() {
    List<Node> nodes = TestTrees.parse(en, "It is a well-known fact.",
      "It 7 nsubj", "is 7 cop", "a 7 det", "well 6 advmod", "- 6 punct", "known 7 amod", "fact 0 root", ". 7 punct").nodes();
    Node well = nodes.get(3), hyphen = nodes.get(4), known = nodes.get(5);
    // From "well", the hyphen after it is skipped to reach "known", which gets marked as "End".
    NodeMatch match = beforeSkipping(HYPHEN_NODE, N.form("known").markAs("End")).match(well);
    assertEquals(known, Objects.requireNonNull(match).findMarkedNode("End"));
    // skipForward succeeds from the hyphen and fails from "well", while beforeSkipping above
    // succeeds from "well".
    assertTrue(skipForward(HYPHEN_NODE, N.form("known")).matches(hyphen));
    assertFalse(skipForward(HYPHEN_NODE, N.form("known")).matches(well));
    // The backward versions mirror this: from "known" and from the hyphen, both reach "well".
    assertTrue(afterSkipping(HYPHEN_NODE, N.form("well")).matches(known));
    assertTrue(skipBack(HYPHEN_NODE, N.form("well")).matches(hyphen));
    // The hyphen in "well-known" has no spaces around it.
    assertTrue(noSpaceHyphen.matches(hyphen));
  }

  @Test
  void wordsAndTokensAtTheEdges() {
    Tree tree = TestTrees.parse(en, "\"Hello,\" he said.",
      "\" 2 punct", "Hello 6 ccomp", ", 2 punct", "\" 2 punct", "he 6 nsubj", "said 0 root", ". 6 punct");
    List<Node> nodes = tree.nodes();
    // Only the opening quote is the first token, while firstWord also accepts "Hello" after it.
    assertEquals(List.of(true, false, false, false, false, false, false), nodes.stream().map(firstToken::matches).toList());
    assertEquals(List.of(true, true, false, false, false, false, false), nodes.stream().map(firstWord::matches).toList());
    // lastWord holds for "said" and for the period after it.
    assertEquals(List.of(false, false, false, false, false, true, true), nodes.stream().map(lastWord::matches).toList());
    assertTrue(capitalized.matches(nodes.get(1)));
    // "Hello" is capitalized but, as a first word, not capitalizedMiddle.
    assertFalse(capitalizedMiddle.matches(nodes.get(1)));
    assertTrue(insideQuotes.matches(nodes.get(1)));
    assertFalse(insideQuotes.matches(nodes.get(5)));
    // "said" starts at 12 and the period ends at 17, so the range covers "said.".
    assertEquals(new TextRange(12, 17), withPrevWord(nodes.get(6)));

    List<Node> quoted = flat("He said \"since\" twice.").nodes();
    // "since", quoted on its own, is a quoted word; "said" is not.
    assertTrue(quotedWord.matches(quoted.get(3)));
    assertFalse(quotedWord.matches(quoted.get(1)));
  }

  @Test
  void fixes() {
    Tree repeated = flat("I paid the the bill.");
    NodeMatch match = Objects.requireNonNull(repeatedWord((w1, w2) -> true).match(repeated.nodes().get(3)));
    // The fix drops one "the", and the reported range 7..14 covers both copies.
    assertEquals("I paid the bill.", apply(repeated, match));
    assertEquals(List.of(new TextRange(7, 14)), match.reportedRanges());
    // The callback decides, and returning false rejects the pair.
    assertNull(repeatedWord((w1, w2) -> false).match(repeated.nodes().get(3)));

    // In "me tnobody" the space moves one char right, giving "met nobody".
    assertFixed("I met nobody.", "I me tnobody.", misplacedSpace("Did you mean '%s'?"), 1, "Did you mean 'met nobody'?");
    // The stray space in "th e" is removed, giving "the".
    assertFixed("I paid the bill.", "I paid th e bill.", misplacedSpace("Did you mean '%s'?"), 2, "Did you mean 'the'?");
    // Two separate words are joined into the product name's spelling.
    assertFixed("I use YouTube.", "I use you tube.", googleProducts("Did you mean '%s'?"), 2, "Did you mean 'YouTube'?");
    // a Cyrillic "а" in a Latin word
    assertFixed("I met a cat.", "I met a c\u0430t.", latinCyrillicConfusion("Latin", "Cyrillic", " letter '%s' in '%s'", "[\u0430-\u044f]", null),
                3, "Cyrillic letter '\u0430' in 'c\u0430t'");
    // "!?!" at node 1 collapses to "?" with the "mixed" message.
    assertFixed("Yes?", "Yes!?!", expressivePunctuation("excl", "question", "mixed").get(), 1, "mixed");
  }

  /**
   * Requires the pattern to match at node index and checks its message and the text after the
   * first fix.
   */
  private static void assertFixed(String expected, String text, NodePattern pattern, int index, String message) {
    Tree tree = flat(text);
    NodeMatch match = Objects.requireNonNull(pattern.match(tree.nodes().get(index)), text);
    assertEquals(message, match.message());
    assertEquals(expected, apply(tree, match));
  }

  private static Tree flat(String text) {
    return BatchTreeParser.flat(en).parseTokenized(text).getFirst();
  }

  /** The sentence with the first suggestion made. */
  private static String apply(Tree tree, NodeMatch match) {
    // Replacements go from last to first, and their document offsets become sentence offsets by
    // subtracting the tree's start offset.
    List<TextChange> changes = match.calcCorrectionChanges();
    StringBuilder text = new StringBuilder(tree.text());
    for (TextChange.Replacement r : changes.getFirst().changes().reversed()) {
      text.replace(r.range().start() - tree.startOffset(), r.range().end() - tree.startOffset(), r.replacement());
    }
    return text.toString();
  }
}
