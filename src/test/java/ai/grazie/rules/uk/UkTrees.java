package ai.grazie.rules.uk;

import ai.grazie.rules.Rule;
import ai.grazie.rules.RuleMatch;
import ai.grazie.rules.TestTrees;
import ai.grazie.rules.tree.Tree;

import com.google.common.base.Suppliers;

import java.util.List;
import java.util.function.Supplier;

import one.util.streamex.StreamEx;

import org.languagetool.Languages;

/** Ukrainian trees and rule results for tests. */
final class UkTrees {
  /**
   * Memoized, so the Ukrainian language data is loaded once, on first use, and then shared by all
   * tests.
   */
  private static final Supplier<UkrainianTreeSupport> support =
    Suppliers.memoize(() -> new UkrainianTreeSupport(Languages.getLanguageForShortCode("uk-UA")));

  private UkTrees() {
  }

  static UkrainianTreeSupport uk() {
    return support.get();
  }

  static Rule rule(String id) {
    // An unknown id fails the test through orElseThrow.
    return StreamEx.of(UkrainianRules.rules()).findFirst(r -> r.id().equals(id)).orElseThrow();
  }

  /** The tree of one sentence given as "FORM HEAD DEPREL" tokens. */
  static Tree parse(String text, String... tokens) {
    return TestTrees.parse(uk(), text, tokens);
  }

  /** The matches of the rule with the id on the sentence, as {@link #check(Rule, Tree)} gives them. */
  static List<String> check(String ruleId, String text, String... tokens) {
    return check(rule(ruleId), parse(text, tokens));
  }

  /** Each match of the rule as "message: corrected sentence | corrected sentence". */
  static List<String> check(Rule rule, Tree tree) {
    return StreamEx.of(rule.match(tree).matches()).map(m -> describe(m, tree)).toList();
  }

  static String describe(RuleMatch match, Tree tree) {
    // Fixes are applied to the whole sentence text; with no fixes the string ends in ": ", as the
    // date messages show.
    return match.message() + ": " + StreamEx.of(match.problemFixes()).map(f -> f.apply(tree.text())).joining(" | ");
  }
}
