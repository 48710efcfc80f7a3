package ai.grazie.rules.ru;

import ai.grazie.rules.Rule;
import ai.grazie.rules.TestTrees;
import ai.grazie.rules.tree.Tree;

import java.util.List;

import one.util.streamex.StreamEx;

import org.languagetool.Languages;

/** Russian trees and rule matches for the tests. */
final class RuTrees {
  /**
   * The Russian language object is looked up by its LanguageTool short code; a missing code fails
   * class loading for all Russian tests.
   */
  static final RussianTreeSupport ru = new RussianTreeSupport(Languages.getLanguageForShortCode("ru-RU"));
  /**
   * The rule list is built once and shared by every lookup in the tests.
   */
  private static final List<Rule> rules = RussianRules.rules();

  private RuTrees() {
  }

  static Tree parse(String text, String... tokens) {
    return TestTrees.parse(ru, text, tokens);
  }

  static Rule rule(String id) {
    return StreamEx.of(rules).findFirst(r -> r.id().equals(id)).orElseThrow();
  }

  /** Each match of the rule as its message, then the sentence as each suggestion corrects it. */
  static List<List<String>> check(String ruleId, Tree tree) {
    return StreamEx.of(rule(ruleId).match(tree).matches())
      .map(m -> StreamEx.of(m.message()).append(StreamEx.of(m.problemFixes()).map(f -> f.apply(tree.text()))).toList())
      .toList();
  }
}
