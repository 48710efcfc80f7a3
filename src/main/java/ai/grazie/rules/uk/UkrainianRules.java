/*
 * Collects the Ukrainian rule list: the grammar rules first, then the rule from Euphony, the
 * ASCII-to-typographic-symbol rule and the rule for consistent case at sentence starts.
 */
package ai.grazie.rules.uk;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.AsciiApproximations;
import ai.grazie.rules.common.SentenceCapitalizationRule;

import java.util.List;

import one.util.streamex.StreamEx;

/** Every Ukrainian rule. */
public final class UkrainianRules {
  private UkrainianRules() {
  }

  public static List<Rule> rules() {
    // Every rule passes through inLanguage(UKRAINIAN), the grammar rules included, so the list
    // keeps that order: grammar rules, then the three appended ones.
    return StreamEx.<Rule>of(GrammarRules.rules())
      .append(Euphony.rule(),
              new AsciiApproximations(Language.UKRAINIAN, "Типографські символи",
                                      "Замість послідовностей ASCII, як-от «->» чи «(c)», краще вживати типографські символи «→» і «©».",
                                      null, "Типографський символ: «%s»"),
              new SentenceCapitalizationRule("Однаковий регістр на початку речень",
                                             "Усі речення мають починатися або з великої літери, або з малої (допустимо в інтернет-спілкуванні).",
                                             null, "перше речення. Друге речення.", "Непослідовний регістр початку речення",
                                             "Починати всі речення з великої літери"))
      .map(rule -> rule.inLanguage(Language.UKRAINIAN))
      .toList();
  }
}
