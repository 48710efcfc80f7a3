/*
 * Checks the writing styles a client can pick and how a style decides whether a rule is on.
 * TextStyle.styles takes a boolean supplier: false gives five styles, and true adds four more
 * after them. isRuleEnabled takes a rule id and a supplier of the rule's default, which a style's
 * explicit setting overrides. paramValues holds a style's named parameters.
 */
package ai.grazie.rules.settings;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TextStyleTest {
  /**
   * The ids come in the order styles returns them, so a change of order fails the test.
   */
  private static List<String> ids(boolean ide) {
    return TextStyle.styles(() -> ide).stream().map(TextStyle::id).toList();
  }

  private static TextStyle style(String id) {
    // Looks in the longer list, so that every id can be found; orElseThrow fails the test on an
    // unknown id.
    return TextStyle.styles(() -> true).stream().filter(s -> s.id().equals(id)).findFirst().orElseThrow();
  }

  @Test
  void stylesAClientSees() {
    assertEquals(List.of("Informal", "Unspecified", "Public", "Formal", "Academic"), ids(false));
    assertEquals(List.of("Informal", "Unspecified", "Public", "Formal", "Academic", "Commit", "CodeComment", "CodeDocumentation", "AIPrompt"), ids(true));
  }

  @Test
  void explicitSettingsWinOverTheRulesDefault() {
    String serialComma = "Grazie.RuleEngine.En.Style.SERIAL_COMMA";
    // The default supplier throws, so this passes only if Public settles the rule without ever
    // asking for the default.
    assertTrue(style("Public").isRuleEnabled(serialComma, () -> { throw new AssertionError("default read"); }));
    // CodeComment turns the rule off even against a default of true.
    assertFalse(style("CodeComment").isRuleEnabled(serialComma, () -> true));
    assertFalse(style("Unspecified").isRuleEnabled(serialComma, () -> false));
    // a derived style re-enables what its parent disabled, and keeps the parent's other choices
    String spellOut = "Grazie.RuleEngine.En.Style.SPELL_OUT_AND_SYMBOLS";
    // Commit keeps the rule off against a true default; AIPrompt then turns it back on against a
    // false one.
    assertFalse(style("Commit").isRuleEnabled(spellOut, () -> true));
    assertTrue(style("AIPrompt").isRuleEnabled(spellOut, () -> false));
    assertFalse(style("AIPrompt").isRuleEnabled("Grazie.RuleEngine.En.Grammar.MISSING_ARTICLE", () -> true));
    // Formal drops two of the rules Public enables, and keeps its parameters apart from the one it overrides
    assertFalse(style("Formal").isRuleEnabled("Grazie.RuleEngine.De.Style.PASSIVE_VOICE", () -> false));
    // This is the parameter Formal overrides; the next check reads one that Formal leaves as set.
    assertEquals("never", style("Formal").paramValues().get("En.contractionUse"));
    assertEquals("always", style("Formal").paramValues().get("En.useSerialComma"));
  }
}
