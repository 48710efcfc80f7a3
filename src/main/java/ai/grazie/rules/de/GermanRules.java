/*
 * Builds the full list of German rules: the spelling and redundancy rule lists come first, then a
 * verb-form rule, an apostrophe rule, and two shared rules set up with German titles, descriptions
 * and messages. Every entry is then bound to German through inLanguage. The class holds only this
 * static factory, and its private constructor stops it from being instantiated.
 */
package ai.grazie.rules.de;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.AsciiApproximations;
import ai.grazie.rules.common.SentenceCapitalizationRule;

import java.util.List;

import one.util.streamex.StreamEx;

/** Every German rule. */
public final class GermanRules {
  private GermanRules() {
  }

  public static List<Rule> rules() {
    // The list keeps this order: spelling rules, redundancy rules, then the four single rules as
    // written. Each call creates new AsciiApproximations and SentenceCapitalizationRule instances.
    return StreamEx.of(SpellingRules.rules())
      .append(Redundancy.rules())
      .append(VerbFormChoice.rule(),
              WrongApostrophe.rule(),
              new AsciiApproximations(Language.GERMAN, "Typografische Zeichen",
                                      "Statt ASCII-Folgen wie „->“ oder „(c)“ verwendet man besser die typografischen Zeichen „→“ und „©“.",
                                      null, "Typografisches Zeichen: „%s“"),
              new SentenceCapitalizationRule("Einheitliche Satzanfänge",
                                             "Alle Sätze sollten entweder groß oder klein beginnen (klein ist im Chat üblich).",
                                             null, "erster Satz. Zweiter Satz.", "Uneinheitliche Großschreibung am Satzanfang",
                                             "Alle Sätze groß beginnen"))
      .map(rule -> rule.inLanguage(Language.GERMAN))
      .toList();
  }
}
