/*
 * Adapts the generic tree support to Ukrainian. It picks cloud parser options, passes each built
 * tree through UkrainianTreeDisambiguator, and gives the tagger a token normaliser that turns ’
 * and ʼ into '. Because the tagger sees only ', inflectNode maps its results back to the
 * apostrophe in the node's raw text. synthesize drops some forms from the base result. Quotes use
 * «» with the quote set taken from UkrainianTreePatterns.
 */
package ai.grazie.rules.uk;

import ai.grazie.ner.model.SentenceWithNERAnnotations;
import ai.grazie.rules.common.Quotes;
import ai.grazie.rules.tree.CrazyParseDetector;
import ai.grazie.rules.tree.LTTagger;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tagger;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.tree.TreeSupport;
import ai.grazie.spell.lists.WordListWithFrequency;
import ai.grazie.tree.model.SentenceWithTreeDependencies;

import java.util.List;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;
import org.jspecify.annotations.NullMarked;
import org.languagetool.JLanguageTool;
import org.languagetool.Language;

@NullMarked
public class UkrainianTreeSupport extends TreeSupport {
  /**
   * A node is truly lowercase when it has any part of speech and no tag containing "name".
   */
  private static final NodePattern lowerCase = NodePattern.N.anyPos().noPos(".*name.*");

  public UkrainianTreeSupport(Language ltLanguage) {
    // Without a word-list supplier, the supplier returns null.
    this(ltLanguage, () -> null);
  }

  public UkrainianTreeSupport(Language language, Supplier<@Nullable WordListWithFrequency> hunspell) {
    super(language, hunspell);
    assert language.getShortCode().equals("uk");
  }

  @Override
  public List<String> getCloudParserOptions() {
    return List.of("ensure_proj", "use_v2_1_tokenizer");
  }

  @Override
  public boolean isTrulyLowerCase(Node node) {
    return lowerCase.matches(node);
  }

  @Override
  public Tree buildTree(SentenceWithTreeDependencies conllu, @Nullable SentenceWithNERAnnotations ner, @Nullable Runnable checkCancelled) {
    // Every parsed tree is passed through the Ukrainian disambiguator before rules see it.
    return new UkrainianTreeDisambiguator(super.buildTree(conllu, ner, checkCancelled)).disambiguateByTree();
  }

  @Override
  protected Tagger createTagger() {
    return createTagger(language());
  }

  static LTTagger createTagger(Language language) {
    return new LTTagger(language, () -> {
      // When the unifier has no equivalence features, a JLanguageTool is built for the language
      // and its result discarded, so only its side effects on the language matter; the
      // disambiguator is fetched afterwards.
      if (language.getUnifierConfiguration().getEquivalenceFeatures().isEmpty()) {
        new JLanguageTool(language);
      }
      return language.getDisambiguator();
    }) {
      @Override
      public String normalizeToken(String token) {
        return normalizeApostrophes(token);
      }
    };
  }

  static String normalizeApostrophes(String token) {
    // Skips the regex when neither typographic apostrophe is present; "пʼять" becomes "п'ять".
    return !token.contains("’") && !token.contains("ʼ") ? token : token.replaceAll("[’ʼ]", "'");
  }

  @Override
  public List<String> inflectNode(Node node, String posRegex, String posReplacement) {
    List<String> result = super.inflectNode(node, posRegex, posReplacement);
    // ’ is checked before ʼ, so a raw form that contains both gets ’ in the results.
    if (node.rawForm().contains("’")) {
      return result.stream().map(s -> s.replaceAll("'", "’")).toList();
    } else if (node.rawForm().contains("ʼ")) {
      return result.stream().map(s -> s.replaceAll("'", "ʼ")).toList();
    } else {
      return result;
    }
  }

  @Override
  public List<String> synthesize(String form, String lemma, String srcPos, String targetPos) {
    List<String> result = super.synthesize(form, lemma, srcPos, targetPos);

    // For reflexive-verb targets, results whose ending disagrees with the source form's final я or
    // ь are removed.
    if (targetPos.startsWith("verb:rev:") && form.endsWith("я")) {
      result.removeIf(s -> s.endsWith("ь"));
    }
    if (targetPos.startsWith("verb:rev:") && form.endsWith("ь")) {
      result.removeIf(s -> s.endsWith("я"));
    }
    // Removes this exact form from every synthesis result.
    result.remove("людинам");

    return result;
  }

  @Override
  public CrazyParseDetector crazyParseDetector() {
    return UkrainianCrazyParseDetector.INSTANCE;
  }

  @Override
  public String quote(String text) {
    // Wraps text in Ukrainian guillemets.
    return "«" + text + "»";
  }

  @Override
  public Quotes getAllQuotes() {
    return UkrainianTreePatterns.quotes;
  }
}
