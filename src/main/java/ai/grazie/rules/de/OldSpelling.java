/*
 * Flags words listed as old spellings in a semicolon-separated resource and offers the paired new
 * spelling as the replacement. The lookup map is built lazily on first use and shared by all rules
 * this factory creates. The rule's pattern is tried on every token, including tokens in flat
 * trees.
 */
package ai.grazie.rules.de;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.WordSet;
import ai.grazie.rules.tree.NodeCorrector;

import com.google.common.base.Suppliers;

import java.util.Map;
import java.util.function.Supplier;

import one.util.streamex.StreamEx;

import static ai.grazie.rules.tree.NodePattern.N;

/** Spellings that the 1996 reform replaced, from LanguageTool's list of old and new spellings. */
class OldSpelling {
  /**
   * A line that doesn't split into exactly two fields is skipped. When the same old form appears
   * twice, the first line wins.
   */
  private static final Supplier<Map<String, String>> oldToNew = Suppliers.memoize(
    () -> StreamEx.of(WordSet.loadLines("org/languagetool/resource/de/alt_neu.csv"))
      .map(line -> line.split(";"))
      .filter(parts -> parts.length == 2)
      .toMap(parts -> parts[0], parts -> parts[1], (first, second) -> first));

  static Rule.PatternRule rule() {
    return new Rule.PatternRule("Spelling.OLD_SPELLING",
      "Alte Rechtschreibung",
      "Seit der Rechtschreibreform gelten neue Schreibweisen, etwa „dass“ statt „daß“.",
      null,
      () -> N.and((node, match) -> {
        // A capitalized sentence start is looked up in lower case; the replacement takes its case.
        String current = oldToNew.get().getOrDefault(node.form(), oldToNew.get().get(node.lowForm()));
        // A word with no entry in the map gives no match, so unlisted words are never flagged.
        return current == null ? null : match.withCorrector(NodeCorrector.replace(node, current))
          .withMessage("Nach der neuen Rechtschreibung schreibt man „" + current + "“");
      }),
      new Example("Ich weiß, <b>daß</b> du kommst.", "Ich weiß, <b>dass</b> du kommst.")
    ).enableInFlatTrees();
  }
}
