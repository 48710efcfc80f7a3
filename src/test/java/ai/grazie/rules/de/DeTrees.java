/*
 * Shared helpers for the German tests. They build dependency trees from hand-written tokens with
 * one shared German tree support, switch a tree to the Swiss variant, look up a German rule by its
 * id, and turn that rule's matches into plain string lists that assertions compare directly.
 */
package ai.grazie.rules.de;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.Rule;
import ai.grazie.rules.TestTrees;
import ai.grazie.rules.tree.Tree;
import ai.grazie.spell.utils.DictionaryResources;

import com.google.common.base.Suppliers;

import java.util.List;
import java.util.Map;

import one.util.streamex.StreamEx;

import org.languagetool.Languages;

/** German trees and rule matches for the tests. */
final class DeTrees {
  /**
   * Built once for all German tests; the memoizing supplier loads the Hunspell dictionary only
   * when it is first needed, then reuses it.
   */
  static final GermanTreeSupport de = new GermanTreeSupport(Languages.getLanguageForShortCode("de-DE"),
                                                             Suppliers.memoize(() -> DictionaryResources.INSTANCE.getHunspellDict(Language.GERMAN)));

  private DeTrees() {
  }

  static Tree parse(String text, String... tokens) {
    return TestTrees.parse(de, text, tokens);
  }

  static Tree swiss(Tree tree) {
    // Returns a tree carrying the variant parameter "CH". Rules and tagging read this parameter,
    // which changes spelling with ß into spelling with ss.
    return tree.withParameters(Map.of(GermanParameters.VARIANT.id(), "CH"));
  }

  static Rule rule(String id) {
    // Throws NoSuchElementException when no German rule has this id, so a mistyped id fails the
    // test at once.
    return StreamEx.of(GermanRules.rules()).findFirst(r -> r.id().equals(id)).orElseThrow();
  }

  /** Each match of the rule as its message, then the sentence as each suggestion corrects it. */
  static List<List<String>> check(String ruleId, Tree tree) {
    // A match with no fixes gives a one-element list holding only its message; each fix is applied
    // to the full tree text, so the list holds whole corrected sentences.
    return StreamEx.of(rule(ruleId).match(tree).matches())
      .map(m -> StreamEx.of(m.message()).append(StreamEx.of(m.problemFixes()).map(f -> f.apply(tree.text()))).toList())
      .toList();
  }
}
