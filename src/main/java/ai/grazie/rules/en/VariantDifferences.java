package ai.grazie.rules.en;

import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tree;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

/** Spellings that differ between varieties of English. */
class VariantDifferences {
  /** American and Canadian English put a sentence's dot before a closing quote: `word."`; others after it. */
  static final NodePattern punctBeforeQuotesVariant = EnglishParameters.VARIANT.withValue("|US|CA");

  /** American endings and their British counterparts, as in "color"/"colour", "realize"/"realise", "traveled"/"travelled". */
  private static final Map<Pattern, String> americanToBritish = Map.of(
    Pattern.compile("(?<=[^aeiou])or(s?)$"), "our$1",
    Pattern.compile("iz(e[sd]?|ing|ation)$"), "is$1",
    Pattern.compile("yz(e[sd]?|ing)$"), "ys$1",
    Pattern.compile("(?<=[aeiou])l(ed|ing|er)$"), "ll$1",
    Pattern.compile("(?<=[^aeiou])er(s?)$"), "re$1"
  );

  /**
   * Drops the suggestions written in another variety than the tree's when the other spelling is
   * suggested too; without a given variety, both stay.
   */
  static List<String> removeVariantIncompatibleSuggestions(List<String> suggestions, Tree tree) {
    String variant = EnglishParameters.VARIANT.getValue(tree);
    // An empty variant leaves the suggestions unchanged.
    if (variant.isEmpty()) return suggestions;
    // Any variant other than "US" is treated as British, including "CA".
    boolean american = variant.equals("US");
    // Drops a suggestion only when its counterpart is also suggested: for ["color", "colour"], US
    // keeps "color" and others keep "colour". A word with no counterpart stays.
    return StreamEx.of(suggestions).remove(s -> StreamEx.of(suggestions).anyMatch(other -> american ? british(other).contains(s) : british(s).contains(other))).toList();
  }

  private static List<String> british(String american) {
    // Applies each ending rule on its own: "center" → "centre", "traveled" → "travelled".
    // Unchanged results are dropped, and Map.of gives no fixed order.
    return StreamEx.ofKeys(americanToBritish).map(p -> p.matcher(american).replaceFirst(americanToBritish.get(p))).remove(american::equals).toList();
  }
}
