/*
 * Tests English style rules on hand-written trees through check from GrammarRulesTest, comparing
 * each message and its ordered fixes. The long-sentence cases share one 45-word sentence.
 * longSentence builds its token strings and shifts head positions when the second clause has no
 * subject of its own. A flat parse of the same text shows the rule reporting without offering a
 * split.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.TestTrees;
import ai.grazie.rules.tree.BatchTreeParser;
import ai.grazie.rules.tree.Tree;

import java.util.ArrayList;
import java.util.List;

import one.util.streamex.StreamEx;

import org.junit.jupiter.api.Test;

import static ai.grazie.rules.en.GrammarRulesTest.check;
import static org.junit.jupiter.api.Assertions.assertEquals;

class StyleRulesTest {
  @Test
  void doubleNegation() {
    // Two fixes: drop the negation and put the verb in the past, "met", or keep the negation and
    // replace "nobody" with "anybody".
    assertEquals(List.of("Avoid double negation -> I met nobody. | I didn't meet anybody."),
                 check("Style.DOUBLE_NEGATION", "I didn't meet nobody.",
                       "I 4 nsubj", "did 4 aux", "n't 4 advmod", "meet 0 root", "nobody 4 obj", ". 4 punct"));
  }

  @Test
  void tautology() {
    // Removing "as well" comes first and removing "also" second.
    assertEquals(List.of("Use either 'also' or 'as well' -> We implemented it as well. | We also implemented it."),
                 check("Style.TAUTOLOGY", "We also implemented it as well.",
                       "We 3 nsubj", "also 3 advmod", "implemented 0 root", "it 3 obj", "as 3 advmod", "well 5 fixed", ". 3 punct"));
    assertEquals(List.of("The word 'complimentary' seems redundant with 'bonuses' -> You get bonuses!"),
                 check("Style.TAUTOLOGY", "You get complimentary bonuses!",
                       "You 2 nsubj", "get 0 root", "complimentary 4 amod", "bonuses 2 obj", "! 2 punct"));
  }

  @Test
  void passiveVoice() {
    // The agent after "by" becomes the subject, and the passive collapses to the past simple
    // "ate".
    assertEquals(List.of("This sentence might be clearer in the active voice -> The dog ate the cake."),
                 check("Style.LESS_READABLE_PASSIVE", "The cake was eaten by the dog.",
                       "The 2 det", "cake 4 nsubj:pass", "was 4 aux:pass", "eaten 0 root", "by 7 case", "the 7 det", "dog 4 obl:agent", ". 4 punct"));
  }

  /**
   * Two clauses of 22 and 23 words are joined by ", and". 2 + 20 + 3 + 20 = 45 words, without the
   * comma or the period, which is the count LONG_MSG states.
   */
  private static final String LONG = "We walked" + " far".repeat(20) + ", and they rested" + " long".repeat(20) + ".";
  private static final String LONG_MSG = "Long sentences (45 words here) are harder to read, according to the research; consider splitting -> ";

  /** The tokens of "We walked far far ..., [cc] [they] rested long long ...". */
  private static String[] longSentence(String cc, boolean subject) {
    // Positions count from 1: "We" 1, "walked" 2, twenty "far" 3 to 22, the comma 23, the
    // conjunction 24, then "they" 25 and "rested" 26. Without the subject "rested" moves to 25,
    // and it heads the comma, the conjunction and every "long".
    int conj = subject ? 26 : 25;
    List<String> tokens = new ArrayList<>(List.of("We 2 nsubj", "walked 0 root"));
    tokens.addAll(StreamEx.constant("far 2 advmod", 20).toList());
    tokens.addAll(List.of(", " + conj + " punct", cc + " " + conj + " cc"));
    // The subject's head is written as 26 directly, the position "rested" has only when this line
    // runs.
    if (subject) tokens.add("they 26 nsubj");
    tokens.add("rested 2 conj");
    tokens.addAll(StreamEx.constant("long " + conj + " advmod", 20).toList());
    // The final period hangs on the root "walked", not on the second clause.
    tokens.add(". 2 punct");
    return tokens.toArray(String[]::new);
  }

  @Test
  void longSentence() {
    // The split puts a period where ", and" was, drops "and" and capitalizes "they".
    assertEquals(List.of(LONG_MSG + "We walked" + " far".repeat(20) + ". They rested" + " long".repeat(20) + "."),
                 check("Style.LONG_SENTENCE", LONG, longSentence("and", true)));
  }

  @Test
  void splitClauseGetsTheSubjectPronounAndHowever() {
    String far = "We walked" + " far".repeat(20), longRest = " rested" + " long".repeat(20) + ".";
    // Without a subject of its own, the second clause borrows "We" from the first, and the count
    // falls to 44.
    assertEquals(List.of("Long sentences (44 words here) are harder to read, according to the research; consider splitting -> " + far + ". We" + longRest),
                 check("Style.LONG_SENTENCE", far + ", and" + longRest, longSentence("and", false)));
    // "but" becomes "However," before the capitalized pronoun.
    assertEquals(List.of(LONG_MSG + far + ". However, they" + longRest),
                 check("Style.LONG_SENTENCE", far + ", but they" + longRest, longSentence("but", true)));
  }

  @Test
  void longSentenceWithoutStructureIsOnlyReported() {
    Tree flat = BatchTreeParser.flat(TestTrees.english()).parseTokenized(LONG).getFirst();
    // A flat tree yields the message with no fixes, so the expected string is LONG_MSG alone,
    // ending in " -> ".
    assertEquals(List.of(LONG_MSG), check("Style.LONG_SENTENCE", flat));
  }

  @Test
  void negationGoesWithItsAuxiliary() {
    // "ca" and "n't" are the split tokens of "can't"; both fixes keep the modal "can".
    assertEquals(List.of("Avoid double negation -> He can see nothing. | He can't see anything."),
                 check("Style.DOUBLE_NEGATION", "He can't see nothing.",
                       "He 4 nsubj", "ca 4 aux", "n't 4 advmod", "see 0 root", "nothing 4 obj", ". 4 punct"));
    // Dropping the negation also drops "does" and moves the ending back onto the verb: "needs".
    assertEquals(List.of("Avoid double negation -> She needs nobody. | She doesn't need anybody."),
                 check("Style.DOUBLE_NEGATION", "She doesn't need nobody.",
                       "She 4 nsubj", "does 4 aux", "n't 4 advmod", "need 0 root", "nobody 4 obj", ". 4 punct"));
    // "cannot" is a single aux token; the second fix keeps it and replaces "nothing" with
    // "anything".
    assertEquals(List.of("Avoid double negation -> I can do nothing. | I cannot do anything."),
                 check("Style.DOUBLE_NEGATION", "I cannot do nothing.", "I 3 nsubj", "cannot 3 aux", "do 0 root", "nothing 3 obj", ". 3 punct"));
    // an imperative keeps its negation
    assertEquals(List.of("Avoid double negation -> Don't do anything."),
                 check("Style.DOUBLE_NEGATION", "Don't do nothing.", "Do 3 aux", "n't 3 advmod", "do 0 root", "nothing 3 obj", ". 3 punct"));
  }

  @Test
  void withNoBecomesWithoutAndAnArticleOnlyWhereNeeded() {
    // Three fixes come in this order: "with no" under the negation becomes "without a", the
    // negation is dropped, or the negation stays and "no" becomes "any".
    assertEquals(List.of("Avoid double negation -> I did not come without a car. | I came with no car. | I did not come with any car."),
                 check("Style.DOUBLE_NEGATION", "I did not come with no car.",
                       "I 4 nsubj", "did 4 aux", "not 4 advmod", "come 0 root", "with 7 case", "no 7 det", "car 4 obl", ". 4 punct"));
    // Before "reason" the rewrite to "without" adds no article, and "for" is replaced along with
    // "no".
    assertEquals(List.of("Avoid double negation -> He isn't here without reason. | He is here for no reason. | He isn't here for any reason."),
                 check("Style.DOUBLE_NEGATION", "He isn't here for no reason.",
                       "He 4 nsubj", "is 4 cop", "n't 4 advmod", "here 0 root", "for 7 case", "no 7 det", "reason 4 obl", ". 4 punct"));
  }

  @Test
  void redundantAdverbsEitherSideOfTheirHead() {
    // The message names the head "adequate", while the word removed is "enough".
    assertEquals(List.of("The word 'adequate' is already enough -> It is adequate."),
                 check("Style.TAUTOLOGY", "It is adequate enough.", "It 3 nsubj", "is 3 cop", "adequate 0 root", "enough 3 advmod", ". 3 punct"));
    assertEquals(List.of("The word 'together' seems redundant with 'combine' -> Let us combine them."),
                 check("Style.TAUTOLOGY", "Let us combine them together.",
                       "Let 0 root", "us 1 obj", "combine 1 xcomp", "them 3 obj", "together 3 advmod", ". 1 punct"));
  }

  @Test
  void removedWordsTakeTheirCommas() {
    // Both commas around "personally" are removed with it, so none is left after "I".
    assertEquals(List.of("The word 'personally' seems redundant with 'think' -> I think so."),
                 check("Style.TAUTOLOGY", "I, personally, think so.",
                       "I 5 nsubj", ", 4 punct", "personally 5 advmod", ", 4 punct", "think 0 root", "so 5 advmod", ". 5 punct"));
    // At the start of the sentence the following comma goes too, and "we" is capitalized.
    assertEquals(List.of("The word 'Personally' seems redundant with 'think' -> We think so."),
                 check("Style.TAUTOLOGY", "Personally, we think so.",
                       "Personally 4 advmod", ", 1 punct", "we 4 nsubj", "think 0 root", "so 4 advmod", ". 4 punct"));
  }

  @Test
  void articleFitsTheWordAfterTheChange() {
    // Once "added" is gone, "an" becomes "a" before "bonus".
    assertEquals(List.of("The word 'added' seems redundant with 'bonus' -> It was a bonus."),
                 check("Style.TAUTOLOGY", "It was an added bonus.", "It 5 nsubj", "was 5 cop", "an 5 det", "added 5 amod", "bonus 0 root", ". 5 punct"));
    // Replacing "expensive" with "high" also switches "an" to "a".
    assertEquals(List.of("The adjective 'expensive' is not used with 'price' -> It has a high price."),
                 check("Style.TAUTOLOGY", "It has an expensive price.", "It 2 nsubj", "has 0 root", "an 5 det", "expensive 5 amod", "price 2 obj", ". 2 punct"));
  }

  @Test
  void untilNowAfterSinceInTheSameSentence() {
    // "until now" is removed together with its preposition token, and the "since" phrase stays.
    assertEquals(List.of("The phrase 'until now' seems redundant with 'since' -> We have worked here since 2010."),
                 check("Style.TAUTOLOGY", "We have worked here since 2010 until now.",
                       "We 3 nsubj", "have 3 aux", "worked 0 root", "here 3 advmod", "since 6 case", "2010 3 obl", "until 8 case", "now 3 obl", ". 3 punct"));
  }
}
