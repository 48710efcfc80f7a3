package ai.grazie.rules.en;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.AsciiApproximations;
import ai.grazie.rules.common.SentenceCapitalizationRule;

import java.util.List;

import one.util.streamex.StreamEx;

/** The rules that check English text. */
public final class EnglishRules {
  private EnglishRules() {
  }

  /** Every English rule, each put into the English language. */
  public static List<Rule> rules() {
    return StreamEx.<Rule>of(
        new AsciiApproximations(Language.ENGLISH, "ASCII approximations",
          "Typographic characters look better than their ASCII stand-ins, like '→' for '->' or '©' for '(c)'.",
          null, "Use '%s'"),
        new SentenceCapitalizationRule("Sentence capitalization",
          "All sentences should start with a capital letter, or all with a lowercase one.",
          null, "first sentence. <i>Se</i>cond sentence.", "Inconsistent capitalization of sentence starts",
          "Start all sentences with a capital letter"))
      .append(GrammarRules.rules())
      .map(rule -> rule.inLanguage(Language.ENGLISH))
      .toList();
  }
}
