/*
 * Defines the preset writing styles that decide which grammar and style rules apply to a text.
 * Each preset is derived from an earlier one through chained private copy methods. These override
 * parameter values and add prefixed rule ids to the enabled or disabled set, so a later step
 * overrides an earlier one for the same rule. The constructor rejects any rule that is both
 * enabled and disabled, and isRuleEnabled checks the style's explicit sets before falling back to
 * the caller's default.
 */
package ai.grazie.rules.settings;

import ai.grazie.rules.RuleClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import one.util.streamex.StreamEx;

/**
 * A set of controls that decides which rules should be used for the given text:
 * parameter values plus explicitly enabled and disabled rules.
 */
public record TextStyle(
  String id,
  Map<String, String> paramValues,
  Set<String> enabledRules,
  Set<String> disabledRules
) {

  /**
   * Short ids of the hyphen-to-dash rules; Informal and CodeDocumentation disable all of them,
   * while Public enables three of them by name.
   */
  private static final String[] hyphenToDash = new String[]{
    "En.Typography.HYPHEN_IN_RANGES",
    "En.Typography.LEADING_HYPHEN_TO_DASH",
    "De.Typography.LEADING_HYPHEN_TO_DASH",
    "En.Typography.HYPHEN_TO_DASH",
    "De.Typography.HYPHEN_TO_DASH",
    "Ru.Typography.HYPHEN_TO_DASH",
    "Uk.Typography.HYPHEN_TO_DASH"
  };

  /**
   * Root of every derivation chain, with no parameters or rules; static fields initialise in
   * textual order, so it must stay above the presets that read it.
   */
  private static final TextStyle Empty =
    new TextStyle("", Map.of(), Set.of(), Set.of());

  public static final TextStyle Unspecified =
    Empty.withId("Unspecified")
      .withParams(Map.of("En.useSerialComma", "consistently"));

  private static final TextStyle Informal = Unspecified.withId("Informal")
    .withParams(Map.of("En.contractionUse", "always"))
    .disableRules(
      "De.Punctuation.QUOTE_PUNCTUATION",
      "De.Style.SEHR_RULE",
      "En.Style.VERY_ABUSE",
      "De.Style.IMPERSONAL_PRONOUNS",
      "En.Style.TAUTOLOGY",
      "En.Style.OF_CHAIN",
      "En.Style.LOOKS_LIKE",
      "En.Style.SUBJECT_PRONOUNS",
      "En.Style.FAULTY_PARALLELISM",
      "En.Style.SPELLING_OUT_NUMBERS_SENT_START",
      "En.Style.SPELLING_OUT_NUMBERS",
      "En.Style.SPELL_OUT_AND_SYMBOLS",
      "En.Spelling.MISSING_DIACRITICS",
      "En.Typography.NUMBERS_WITH_UNITS",
      "De.Typography.NUMBERS_WITH_UNITS",
      "Uk.Style.PLEONASM"
    )
    .disableRules(hyphenToDash);

  /**
   * Built from Empty rather than Unspecified, so the serial comma value is set here directly
   * instead of being inherited.
   */
  private static final TextStyle Public = Empty.withId("Public")
    .withParams(Map.of("En.contractionUse", "consistently", "En.useSerialComma", "always"))
    .enableRules(
      "De.Style.MAN_CLAUSES",
      "De.Style.CONTRACTIONS",
      "De.Style.DISCRIMINATORY_LANGUAGE",
      "De.Style.GENDERN_STYLE",
      "En.Style.NOUN_VERB_GENDER_BIAS",
      "En.Style.PRONOUN_GENDER_BIAS",
      "En.Style.NONVIOLENT_LANGUAGE",
      "En.Style.DISCRIMINATORY_LANGUAGE",
      "En.Style.ABLEISM",
      "En.Typography.VARIANT_QUOTE_PUNCTUATION",
      "De.Style.COLLOQUIAL_SPEECH",
      "En.Style.COLLOQUIAL_SPEECH",
      "En.Style.ENFORCE_CONTRACTION_USE",
      "En.Style.SERIAL_COMMA",
      "En.Spelling.MISSING_DIACRITICS",
      "En.Style.OR_SUBJECT_AGREEMENT",
      "De.Style.EXPRESSIVE_PUNCTUATION",
      "En.Style.EXPRESSIVE_PUNCTUATION",
      "Ru.Style.EXPRESSIVE_PUNCTUATION",
      "Uk.Style.EXPRESSIVE_PUNCTUATION",
      "De.Style.GROUP_DESCRIPTIONS",
      "De.Style.PASSIVE_VOICE",
      "En.Typography.HYPHEN_IN_RANGES",
      "En.Typography.LEADING_HYPHEN_TO_DASH",
      "De.Typography.LEADING_HYPHEN_TO_DASH");

  /**
   * Overrides Public's En.contractionUse with never; the final disableRules also removes
   * GROUP_DESCRIPTIONS and PASSIVE_VOICE from the enabled set inherited from Public.
   */
  private static final TextStyle Formal = Public.withId("Formal")
    .withParams(Map.of("En.contractionUse", "never"))
    .enableRules(
      "De.Style.VERB_FORMATION_COLLOQUIALISMS",
      "En.Style.INFORMAL_SHORT_FORMS",
      "En.Style.HONORIFIC",
      "De.Style.EXCLAMATION_MARK",
      "En.Style.EXCLAMATION_MARK",
      "Ru.Style.EXCLAMATION_MARK",
      "Uk.Style.EXCLAMATION_MARK",
      "De.Style.SMILEY_OR_EMOJI_USE",
      "En.Style.SMILEY_OR_EMOJI_USE",
      "Ru.Style.SMILEY_OR_EMOJI_USE",
      "Uk.Style.SMILEY_OR_EMOJI_USE"
    )
    .disableRules("De.Style.GROUP_DESCRIPTIONS", "De.Style.PASSIVE_VOICE");

  private static final TextStyle Academic = Formal.withId("Academic")
    .disableRules("En.Style.SPELLING_OUT_LARGE_NUMBERS");

  private static final List<TextStyle> commonStyles = List.of(Informal, Unspecified, Public, Formal, Academic);

  /**
   * It doesn't enable any additional rules.
   */
  public static final TextStyle CodeDocumentation = Empty.withId("CodeDocumentation").disableRules(
    "De.Punctuation.QUOTE_PUNCTUATION",
    "De.Style.SEHR_RULE",
    "En.Style.VERY_ABUSE",
    "De.Style.IMPERSONAL_PRONOUNS",
    "En.Style.OF_CHAIN",
    "En.Style.SPELLING_OUT_NUMBERS_SENT_START",
    "En.Style.SPELLING_OUT_NUMBERS",
    "En.Typography.NUMBERS_WITH_UNITS",
    "De.Typography.NUMBERS_WITH_UNITS",
    "En.Typography.ASCII_APPROXIMATIONS",
    "De.Typography.ASCII_APPROXIMATIONS",
    "Ru.Typography.ASCII_APPROXIMATIONS",
    "Uk.Typography.ASCII_APPROXIMATIONS")
    .disableRules(hyphenToDash);

  public static final TextStyle CodeComment =
    CodeDocumentation.withId("CodeComment").disableRules(
      "De.Style.DISCRIMINATORY_LANGUAGE",
      "De.Style.GENDERN_STYLE",
      "De.Style.GROUP_DESCRIPTIONS",
      "En.Style.SERIAL_COMMA",
      "En.Style.TAUTOLOGY",
      "En.Style.LOOKS_LIKE",
      "En.Style.SUBJECT_PRONOUNS",
      "En.Style.FAULTY_PARALLELISM", "En.Style.SPELL_OUT_AND_SYMBOLS",
      "En.Style.CONDESCENDING",
      "En.Style.NOUN_VERB_GENDER_BIAS",
      "En.Style.PRONOUN_GENDER_BIAS",
      "En.Style.NONVIOLENT_LANGUAGE",
      "En.Style.DISCRIMINATORY_LANGUAGE",
      "En.Style.ABLEISM", "En.Spelling.MISSING_DIACRITICS",
      "Uk.Style.PLEONASM"
    );

  public static final TextStyle Commit =
    CodeComment
      .withId("Commit")
      .disableRules("En.Grammar.MISSING_ARTICLE");

  /**
   * CodeComment disabled SPELL_OUT_AND_SYMBOLS; enableRules moves it out of the disabled set, so
   * the constructor check still passes.
   */
  public static final TextStyle AIPrompt =
    Commit.withId("AIPrompt").enableRules("En.Style.SPELL_OUT_AND_SYMBOLS");

  /**
   * Added after commonStyles only for clients whose showIdeStyles() is true.
   */
  private static final List<TextStyle> ideOnlyStyles = List.of(Commit, CodeComment, CodeDocumentation, AIPrompt);

  /**
   * Every instance, including each intermediate copy in the chains above, runs this check; e.g.
   * enabled {a, b} with disabled {b} fails with [b]. The error is thrown directly, so it fires
   * even when JVM assertions are off.
   */
  public TextStyle {
    final List<String> duplicate = enabledRules.stream()
        .filter(disabledRules::contains)
        .toList();

    if (!duplicate.isEmpty()) {
      throw new AssertionError("Rules both enabled and disabled: " + duplicate);
    }
  }

  private TextStyle withId(String id) {
    return new TextStyle(id, this.paramValues, this.enabledRules, this.disabledRules);
  }

  /**
   * Copies the map and lays the new entries over it, so the argument wins for a shared key; e.g.
   * Formal's never replaces Public's consistently.
   */
  private TextStyle withParams(Map<String, String> params) {
    final HashMap<String, String> newParams = new HashMap<>(this.paramValues);
    newParams.putAll(params);
    return new TextStyle(this.id, Collections.unmodifiableMap(newParams), this.enabledRules, this.disabledRules);
  }

  /**
   * Keeps the two sets disjoint by also dropping the newly enabled ids from disabledRules.
   */
  private TextStyle enableRules(String... enabledRules) {
    final Set<String> newEnabled = addRules(enabledRules, this.enabledRules);
    return new TextStyle(
        this.id,
        this.paramValues,
        newEnabled,
        StreamEx.of(this.disabledRules).filter(id -> !newEnabled.contains(id)).toSet()
    );
  }

  /**
   * Mirror of enableRules: the ids join disabledRules and leave enabledRules.
   */
  private TextStyle disableRules(String... disabledRules) {
    final Set<String> newDisabled = addRules(disabledRules, this.disabledRules);
    return new TextStyle(
        this.id,
        this.paramValues,
        StreamEx.of(this.enabledRules).filter(id -> !newDisabled.contains(id)).toSet(),
        newDisabled
    );
  }

  /**
   * Prefixes each short id and merges it with the already prefixed ids; repeats collapse.
   * En.Style.TAUTOLOGY becomes Grazie.RuleEngine.En.Style.TAUTOLOGY.
   */
  private static Set<String> addRules(String[] toAdd, Set<String> set) {
    return StreamEx.of(toAdd).map(key -> "Grazie.RuleEngine." + key).append(set).toSet();
  }

  public static List<TextStyle> styles(RuleClient client) {
    List<TextStyle> result = new ArrayList<>(commonStyles);
    if (client.showIdeStyles()) {
      result.addAll(ideOnlyStyles);
    }
    return result;
  }

  /**
   * An explicit enable wins over an explicit disable. The supplier is called only when the id is
   * in neither set, and the id must be in the prefixed form to match.
   */
  public boolean isRuleEnabled(String globalId, Supplier<Boolean> enabledByDefault) {
    return enabledRules.contains(globalId) || (!disabledRules.contains(globalId) && enabledByDefault.get());
  }
}
