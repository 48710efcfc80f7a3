package ai.grazie.rules.common;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.NodeRuleMatch;
import ai.grazie.rules.RuleMatch;
import ai.grazie.rules.TestTrees;
import ai.grazie.rules.tree.BatchTreeParser;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AsciiApproximationsTest {
  /**
   * The message template receives the suggested character in place of %s.
   */
  private static final AsciiApproximations rule = (AsciiApproximations)
    new AsciiApproximations(Language.ENGLISH, "ASCII approximations", "Description", null, "Use '%s'").inLanguage(Language.ENGLISH);

  private static List<RuleMatch> check(String text) {
    // Parses the text with the flat parser and returns the rule's matches on the first sentence.
    return rule.match(BatchTreeParser.flat(TestTrees.english()).parseTokenized(text).getFirst()).matches();
  }

  /**
   * Gives the text with each match's first fix applied, one result per match.
   */
  private static List<String> fixed(String text) {
    return check(text).stream().map(m -> m.problemFixes().getFirst().apply(text)).toList();
  }

  @Test
  void suggestsTypographicCharacters() {
    List<RuleMatch> matches = check("Click File -> Save and wait...");
    // There is one match per sequence, in text order.
    assertEquals(List.of("Use '→'", "Use '…'"), matches.stream().map(RuleMatch::message).toList());
    assertEquals(List.of("Click File → Save and wait...", "Click File -> Save and wait…"),
                 matches.stream().map(m -> m.problemFixes().getFirst().apply("Click File -> Save and wait...")).toList());
    // an arrow may be code, so only the ellipsis is fixed automatically
    assertFalse(((NodeRuleMatch) matches.get(0)).match().isAutoFixEnabled());
    assertTrue(((NodeRuleMatch) matches.get(1)).match().isAutoFixEnabled());
    // Examples mark the flagged sequence with <b> tags between letters of the rule's language, as
    // the Russian example shows.
    assertEquals("X<b>-></b>X", rule.examples().getFirst().text());
    assertEquals("А<b>-></b>Б", new AsciiApproximations(Language.RUSSIAN, "", "", null, "%s").examples().getFirst().text());
  }

  @Test
  void codeAndQuotedLiteralsAreLeftAlone() {
    // HTML comment marks, a quoted "->" and the comparison "<=" are not flagged.
    assertEquals(List.of(), check("Keep <!-- this --> and '->' or x <= 5 here."));
    assertEquals(List.of(), check("The <-- arrow stays."));
    assertEquals(List.of("Use ⇒ here."), fixed("Use => here."));
    // an arrow function anywhere keeps every "=>" of the text
    assertEquals(List.of(), check("Use => here, then x => x.y(1)."));
    // Three candidate sequences yield one hit; the others are suppressed.
    assertEquals(1, AsciiApproximations.countNonSuppressedHits("a -> b <= 3 '=>'"));
  }

  @Test
  void copyrightSignOnlyWhereItIsOne() {
    // "(c)" followed by more text becomes a sign, and so does "(R)" after a name.
    assertEquals(List.of("Copyright © 2024 Acme Inc."), fixed("Copyright (c) 2024 Acme Inc."));
    assertEquals(List.of("Made by Acme ® in 2024."), fixed("Made by Acme (R) in 2024."));
    // Parenthesized letters used as list markers, or after a common noun, are left alone.
    assertEquals(List.of(), check("Choose (a) tea, (b) milk or (c) water."));
    assertEquals(List.of(), check("The cat (c) sleeps."));
    // "(c)" at the very end of the text is left alone too.
    assertEquals(List.of(), check("Made by Acme (c)"));
  }
}
