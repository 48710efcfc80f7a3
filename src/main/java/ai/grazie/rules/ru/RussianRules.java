/*
 * Gathers the spelling, punctuation, semantic and style rule lists into one list, appends a rule
 * about ASCII sequences that have typographic symbols, and passes every rule through
 * inLanguage(Language.RUSSIAN).
 */
package ai.grazie.rules.ru;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.AsciiApproximations;

import java.util.List;

import one.util.streamex.StreamEx;

/** Every Russian rule; the sentence capitalization rule comes with StyleRules. */
public final class RussianRules {
  private RussianRules() {
  }

  public static List<Rule> rules() {
    // The result keeps the append order; the ASCII rule takes a Russian title, description and a
    // message template with one %s slot.
    return StreamEx.of(SpellingRules.rules())
      .append(PunctuationRules.rules())
      .append(SemanticRules.rules())
      .append(StyleRules.rules())
      .append(new AsciiApproximations(Language.RUSSIAN, "Типографские символы",
                                      "Вместо последовательностей ASCII, таких как «->» или «(c)», лучше использовать типографские символы «→» и «©».",
                                      null, "Типографский символ: «%s»"))
      .map(rule -> rule.inLanguage(Language.RUSSIAN))
      .toList();
  }
}
