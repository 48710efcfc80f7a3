/*
 * Checks shared rule building blocks on flat parses of single sentences: quote pairing, diacritic
 * removal, fixed product spellings, punctuation typed in place of a letter, and the comma license
 * around a parenthetical word. The fixes helper tries a pattern at every node and renders each
 * correction as the changed sentence. The apply helper writes a TextChange's replacements into the
 * text.
 */
package ai.grazie.rules.common;

import ai.grazie.nlp.langs.alphabet.Alphabet;
import ai.grazie.rules.TestTrees;
import ai.grazie.rules.tree.BatchTreeParser;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TextChange;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;

import java.util.List;
import java.util.Map;

import one.util.streamex.StreamEx;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommonChecksTest {
  /**
   * Parses the text with the flat parser and takes the first tree.
   */
  static Tree flat(String text) {
    return BatchTreeParser.flat(TestTrees.english()).parseTokenized(text).getFirst();
  }

  /** The text as each fix of each match in it makes it, with the match's message. */
  static List<String> fixes(NodePattern pattern, Tree tree) {
    // Each non-null match adds one string per correction, suffixed with " | message" when the
    // match has a message.
    return StreamEx.of(tree.nodes()).map(pattern::match).nonNull().flatMap(m -> StreamEx.of(m.calcCorrectionChanges())
      .map(c -> apply(tree.text(), c) + (m.message() == null ? "" : " | " + m.message()))).toList();
  }

  /**
   * Takes each replacement's range as offsets into this text.
   */
  private static String apply(String text, TextChange change) {
    StringBuilder sb = new StringBuilder(text);
    // Replacements go from last to first, so earlier ranges stay valid while later text changes
    // length.
    for (TextChange.Replacement r : change.changes().reversed()) sb.replace(r.range().start(), r.range().end(), r.replacement());
    return sb.toString();
  }

  @Test
  void quotes() {
    // The pairs are “” and ‘’. A wrong quote on either side is replaced by the proper opening or
    // closing one.
    NodePattern rule = new Quotes("“” ‘’").asymmetricalRule();
    assertEquals(List.of("He said “hello” there."), fixes(rule, flat("He said ”hello” there.")));
    assertEquals(List.of("He said “hello” there."), fixes(rule, flat("He said “hello“ there.")));
    // The ASCII apostrophe inside the quoted word does not disturb the pairing.
    assertEquals(List.of("He said “don't” there."), fixes(rule, flat("He said ”don't” there.")));
    assertEquals(List.of(), fixes(rule, flat("He said “hello” there.")));
    // a quote after a space can't close
    assertEquals(List.of(), fixes(rule, flat("He said ”hello ” there.")));
  }

  @Test
  void diacritics() {
    assertEquals("Creme brulee a Sao Paulo", Diacritics.removeDiacritics("Crème brûlée à São Paulo"));
    String plain = "plain";
    // Text with nothing to strip comes back as the same instance.
    assertSame(plain, Diacritics.removeDiacritics(plain));
    // With the German alphabet, ü is kept as one of its letters while é is still stripped.
    assertEquals("Müller cafe", Diacritics.removeDiacritics("Müller café", Alphabet.GERMAN));
    // The reverse table maps a base letter to its accented forms.
    assertTrue(Diacritics.normal2DiacriticChars.get('e').contains("é"));
  }

  @Test
  void properNames() {
    // Names written together in lowercase get both accepted spellings as fixes.
    assertEquals(List.of("Buy a Fritz!Box.", "Buy a FRITZ!Box."), fixes(ProperNames.fixFritzProducts, flat("Buy a fritzbox.")));
    // abbreviations are written in capitals
    assertEquals(List.of("Buy a Fritz!WLAN.", "Buy a FRITZ!WLAN."), fixes(ProperNames.fixFritzProducts, flat("Buy a fritzwlan.")));
    assertEquals(List.of("Buy a Fritz!Repeater.", "Buy a FRITZ!Repeater."), fixes(ProperNames.fixFritzProducts, flat("Buy a Fritz repeater.")));
    // The run joins the fixes of two separate patterns into one list.
    assertEquals(List.of("Ask OpenAI.", "Ask OpenAI and join LinkedIn."),
                 StreamEx.of(fixes(ProperNames.openAI, flat("Ask Open AI."))).append(fixes(ProperNames.linkedIn, flat("Ask OpenAI and join Linkedin."))).toList());
  }

  @Test
  void punctuationTypos() {
    // Each key is a punctuation char and each value the letter it may stand for; %s in the message
    // receives the corrected word.
    NodePattern typos = PunctuationTypos.findCommonTypos("Did you mean '%s'?", Map.of("[", "p", ";", "l", ",", "m"), null);
    // In "hel;o", ";" read as "l" gives the known word "hello".
    assertEquals(List.of("Say hello now. | Did you mean 'hello'?"), fixes(typos, flat("Say hel;o now.")));
    // only known words are suggested
    assertEquals(List.of(), fixes(typos, flat("Say hel;i now.")));
  }

  @Test
  void commaLicense() {
    Tree tree = flat("The plan however works well.");
    Node however = tree.nodes().get(2);
    NodeMatch match = CommaLicense.surroundWithCommas(NodeMatch.EMPTY.withAnchor(however), however, however,
                                                      "before", "after", "both", CommonPatterns.comma, CommonPatterns.comma);
    // No comma stands on either side of "however", hence the message "both".
    assertEquals("both", match.message());
    // The range 4..22 runs from "plan" through "works", the words on each side of "however".
    assertEquals(List.of(new TextRange(4, 22)), match.reportedRanges());
    assertEquals(List.of("The plan, however, works well."), StreamEx.of(match.calcCorrectionChanges()).map(c -> apply(tree.text(), c)).toList());

    Tree withComma = flat("The plan, however works well.");
    Node h = withComma.nodes().get(3);
    // A comma already stands before "however", so only the one after is missing.
    assertEquals("after", CommaLicense.surroundWithCommas(NodeMatch.EMPTY.withAnchor(h), h, h, "before", "after", "both", CommonPatterns.comma, CommonPatterns.comma).message());
    // The comma at index 2 is allowed when the word needs commas around it, but not when it needs
    // one only after.
    assertTrue(CommaLicense.forWord(h, CommaLicense.NeedCommas.around).allows(withComma.nodes().get(2)));
    assertFalse(CommaLicense.forWord(h, CommaLicense.NeedCommas.after).allows(withComma.nodes().get(2)));
    // no comma goes before the first word
    assertNull(CommaLicense.addCommaBefore(withComma.nodes().getFirst(), CommonPatterns.comma));
  }
}
