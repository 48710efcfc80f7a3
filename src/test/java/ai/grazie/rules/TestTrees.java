package ai.grazie.rules;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.en.EnglishTreeSupport;
import ai.grazie.rules.tree.ConlluTreeParser;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.tree.TreeSupport;
import ai.grazie.spell.utils.DictionaryResources;

import com.google.common.base.Suppliers;

import java.util.function.Supplier;

import one.util.streamex.IntStreamEx;

import org.languagetool.Languages;
import org.languagetool.language.English;

/** Tree supports and parsed trees for tests. */
public final class TestTrees {
  /**
   * Memoized, so all tests share one support, and the Hunspell dictionary loads at most once and
   * only when first asked for.
   */
  private static final Supplier<EnglishTreeSupport> english = Suppliers.memoize(() -> new EnglishTreeSupport(
    (English) Languages.getLanguageForShortCode("en-US"),
    Suppliers.memoize(() -> DictionaryResources.INSTANCE.getHunspellDict(Language.ENGLISH))));

  private TestTrees() {
  }

  public static EnglishTreeSupport english() {
    return english.get();
  }

  /** CoNLL-U of one sentence; each token is given as "FORM HEAD DEPREL", HEAD counting from 1 and 0 for the root. */
  public static String conllu(String text, String... tokens) {
    // Builds a CoNLL-U sentence: a "# text" line, one 10-column tab-separated line per token, and
    // a blank line that ends the sentence.
    return "# text = " + text + "\n" + IntStreamEx.range(tokens.length).mapToObj(i -> {
      // Specs are split on single spaces, so a FORM cannot contain a space.
      String[] parts = tokens[i].split(" ");
      // Columns are ID, FORM, four empty ones, HEAD, DEPREL and two empty ones. For example, "goes
      // 0 root" as the second token gives 2, goes, _, _, _, _, 0, root, _, _.
      return String.join("\t", String.valueOf(i + 1), parts[0], "_", "_", "_", "_", parts[1], parts[2], "_", "_");
    }).joining("\n") + "\n\n";
  }

  /** The tree the stand-in parser gives for the sentence. */
  public static Tree parse(TreeSupport support, String text, String... tokens) {
    // Only the first sentence's tree is returned.
    return new ConlluTreeParser(support, conllu(text, tokens)).parseTokenized(text).getFirst();
  }
}
