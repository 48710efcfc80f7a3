/*
 * Builds the English grammar rules as a fixed list of pattern rules, each joining an id, a title,
 * a description, a source for its pattern in another class and an example sentence with its
 * corrections. It also defines two standalone patterns: one for word forms ending in "s", and one
 * whose corrector turns a matched word's final letter into "’s".
 */
package ai.grazie.rules.en;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;

import static ai.grazie.rules.tree.NodePattern.N;

/** Grammar rules over the English patterns. */
class GrammarRules {
  /**
   * The ".+" needs at least one character before the final "s", so the word "s" alone does not
   * match.
   */
  static final NodePattern endsWithS = N.form(".+s");
  /** "Johns book" → "John’s book": a name with an "s" is likely a possessive that lost its apostrophe. */
  static final NodePattern removePluralInProperName = N.correct(m -> {
    // The anchor of the match is the word that gets rewritten.
    Node name = m.anchor();
    // Drops the last character and appends a typographic apostrophe and "s": "Johns" has five
    // characters, substring(0, 4) gives "John", and the result is "John’s". The form must not be
    // empty, or substring throws.
    return NodeCorrector.replace(name, name.form().substring(0, name.form().length() - 1) + "’s");
  });

  /**
   * Each call builds new rule objects in an immutable list, which rejects null elements.
   */
  static List<Rule> rules() {
    // Most patterns come from method references to other classes; MISSING_VERB instead reads a
    // static field through a lambda. In each example, the first sentence marks the error in <b>
    // tags and the following ones give its corrections, sometimes several.
    return List.of(
      new Rule.PatternRule("Grammar.AUX_MAIN_VERB_FORM",
        "Incompatible verb forms",
        "For sentences containing auxiliary and main verbs, suggests corrections for their forms and presence or absence.",
        null,
        AuxMainVerbForm::pattern,
        new Example("He could <b>has</b> done it.", "He could <b>have</b> done it.")),

      new Rule.PatternRule("Grammar.GERUND_VS_INFINITIVE",
        "Gerund or infinitive after a verb",
        "Some verbs take a gerund ('enjoy swimming'), others an infinitive with 'to' ('decide to go').",
        null,
        ClausalComplements::gerundVsInfinitive,
        new Example("I enjoy <b>to swim</b>.", "I enjoy <b>swimming</b>.")),

      new Rule.PatternRule("Grammar.MISSING_INFINITIVE_TO",
        "Missing 'to' before a verb",
        "Verbs like 'want' or 'decide' need 'to' with the base verb form after them.",
        null,
        ClausalComplements::missingInfinitiveTo,
        new Example("She wants <b>come</b> back.", "She wants <b>to come</b> back.")),

      new Rule.PatternRule("Grammar.TO_FINITE",
        "Verb form after 'to'",
        "The particle 'to' requires a base verb form.",
        null,
        ClausalComplements::toFinite,
        new Example("I want to <b>went</b> home.", "I want to <b>go</b> home.")),

      new Rule.PatternRule("Grammar.COMPARATIVE_SUPERLATIVE",
        "Comparative and superlative forms",
        "A comparative or superlative adjective needs no 'more' or 'most', and short adjectives take '-er' and '-est'.",
        null,
        ComparativeSuperlative::pattern,
        new Example("This box is <b>more bigger</b>.", "This box is <b>bigger</b>.", "This box is <b>much bigger</b>.")),

      new Rule.PatternRule("Grammar.MISSING_VERB",
        "Missing verb",
        "A clause with a subject needs a verb.",
        null,
        () -> MissingVerb.pattern,
        new Example("She <b>happy</b> today.", "She <b>is happy</b> today.")),

      new Rule.PatternRule("Grammar.PLURALS_IN_COMPOUNDS",
        "Plural in a compound noun",
        "A noun modifying another noun is usually singular or possessive: 'user guide', 'users’ guide'.",
        null,
        PluralsInCompounds::pattern,
        new Example("The <b>errors</b> message is long.", "The <b>error</b> message is long.", "The <b>errors’</b> message is long.",
                    "The <b>error’s</b> message is long.")),

      new Rule.PatternRule("Grammar.TENSE_ADVERBIALS",
        "Tense and time adverbials",
        "Time adverbials like 'ago', 'since' or 'tomorrow' require Past Simple, Present Perfect or Future tense.",
        null,
        TenseAdverbials::pattern,
        new Example("I <b>have seen</b> him two days ago.", "I <b>saw</b> him two days ago."))
    );
  }
}
