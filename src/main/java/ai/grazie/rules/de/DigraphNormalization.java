package ai.grazie.rules.de;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TreeSupport;

import java.util.List;
import java.util.Map;

import one.util.streamex.EntryStream;
import one.util.streamex.StreamEx;

import static ai.grazie.rules.tree.NodePattern.N;

/**
 * Words typed without a German keyboard, with "ae", "oe", "ue" for the umlauts and "ss" for "ß":
 * "Muenchen" for "München". Swiss German keeps "ss".
 */
class DigraphNormalization extends Rule.PatternRule {
  private static final Map<String, String> umlauts = Map.of("ae", "ä", "oe", "ö", "ue", "ü", "Ae", "Ä", "Oe", "Ö", "Ue", "Ü");
  /**
   * This map differs from umlauts only by "ss".
   */
  private static final Map<String, String> umlautsAndEszett = EntryStream.of(umlauts).append("ss", "ß").toImmutableMap();

  DigraphNormalization() {
    super("Spelling.DIGRAPH_NORMALIZATION",
      "Umschreibung von Umlauten",
      "Umlaute und „ß“ werden nur ohne deutsche Tastatur als „ae“, „oe“, „ue“ und „ss“ geschrieben.",
      null,
      DigraphNormalization::pattern,
      new Example("Wir fahren nach <b>Muenchen</b>.", "Wir fahren nach <b>München</b>."));
    enableInFlatTrees();
  }

  private static NodePattern pattern() {
    // Only words the tagger doesn't know, so "Mauer" or "Masse" stay as they are.
    return N.noPos().form(".*([aouAOU]e|ss).*").and((node, match) -> {
      // Swiss German keeps "ss", so only the umlaut digraphs are tried there.
      Map<String, String> digraphs = GermanParameters.VARIANT.getValue(node.tree()).equals("CH") ? umlauts : umlautsAndEszett;
      TreeSupport support = node.tree().treeSupport();
      List<String> words = StreamEx.of(generateCombinations(node.form(), digraphs))
        .remove(node.form()::equals).filter(support::isAcceptedBySpellchecker).toList();
      return words.isEmpty() ? null : match.withCorrector(NodeCorrector.replace(node, words))
        .withMessage("Meinten Sie „" + words.getFirst() + "“?");
    });
  }

  /**
   * The word with each occurrence of a key either kept or replaced by its value, in every
   * combination; the word itself comes first.
   */
  static List<String> generateCombinations(String word, Map<String, String> replacements) {
    // The list starts with one empty prefix, and every key found doubles it. "Muesse" gives
    // Muesse, Mueße, Müsse, Müße: four words, the original first.
    List<String> result = List.of("");
    int i = 0;
    while (i < word.length()) {
      int at = i;
      // Each key in these maps is a distinct two-character string, so at most one key matches at a
      // position.
      String key = StreamEx.ofKeys(replacements).findFirst(k -> word.startsWith(k, at)).orElse(null);
      if (key == null) {
        result = StreamEx.of(result).map(prefix -> prefix + word.charAt(at)).toList();
        i++;
      } else {
        result = StreamEx.of(result).flatMap(prefix -> StreamEx.of(prefix + key, prefix + replacements.get(key))).toList();
        // The whole key is skipped, so in "sss" only the first two letters count as a key.
        i += key.length();
      }
    }
    return result;
  }
}
