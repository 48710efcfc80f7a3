package ai.grazie.rules.en;

import ai.grazie.rules.common.WordSet;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.TreeSupport;

import com.google.common.base.Suppliers;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;
import org.languagetool.JLanguageTool;
import org.languagetool.Languages;
import org.languagetool.rules.en.AvsAnRule;

/** The articles "a", "an" and "the" and the nouns that need them. */
class Articles {
  private static final Supplier<AvsAnRule> aVsAn =
    Suppliers.memoize(() -> new AvsAnRule(JLanguageTool.getMessageBundle(Languages.getLanguageForShortCode("en-US"))));

  /** Countable nouns that are rarely used without an article or another determiner. */
  static final WordSet requiresArticle = WordSet.loadResource("en/words/requires_article.txt");

  /**
   * Changes "a" to "an" or back right before the node, for the text that will stand after the
   * article instead of the node: "a more old" → "an older". Null when nothing changes.
   */
  static @Nullable NodeCorrector fixArticle(Node node, String followingText) {
    Node article = node.prevNode();
    if (article == null || !article.hasForm("an?")) return null;
    // LanguageTool's rule knows the exceptions, such as "an hour" and "a university".
    String fixed = aVsAn.get().suggestAorAn(followingText).split(" ")[0];
    return article.lowForm().equals(fixed) ? null : NodeCorrector.replace(article, TreeSupport.preserveCase(article.form(), fixed, node.language()));
  }
}
