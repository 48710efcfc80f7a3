package ai.grazie.rules.en;

import ai.grazie.rules.common.WordSet;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TreeSupport;

import com.google.common.base.Suppliers;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;
import org.languagetool.JLanguageTool;
import org.languagetool.Languages;
import org.languagetool.rules.en.AvsAnRule;

import static ai.grazie.rules.tree.NodePattern.N;

/** The articles "a", "an" and "the" and the nouns that need them. */
class Articles {
  /**
   * One AvsAnRule is built on first use and shared by every call.
   */
  private static final Supplier<AvsAnRule> aVsAn =
    Suppliers.memoize(() -> new AvsAnRule(JLanguageTool.getMessageBundle(Languages.getLanguageForShortCode("en-US"))));

  /** Countable nouns that are rarely used without an article or another determiner. */
  static final WordSet requiresArticle = WordSet.loadResource("en/words/requires_article.txt");
  /** A singular noun that counts, so it needs an article: "car", not "cars" or "money". */
  static final NodePattern singularCountableNoun = requiresArticle.lemmaPattern.pos("NN");
  /** Nouns that stand bare after "without" although they count: "without question". */
  static final NodePattern allowMissingArticleAfterWithout = N.lemma("question|doubt|exception|warning|reason|end|limit|delay|notice");
  /** A common noun with no article or possessive. */
  static final NodePattern nounWithoutDeterminer = N.pos("NNS?").noDependents("det|nmod:poss");

  /** "a" or "an", whichever goes before the word. */
  static String getIndefiniteArticle(Node word) {
    // The suggestion starts with the article and a space; only the article is kept.
    return aVsAn.get().suggestAorAn(word.form()).split(" ")[0];
  }

  /** Removes the node and fits the article before it to the next word: "an actual fact" → "a fact". */
  static NodeCorrector removeAndFixArticle(Node node) {
    Node next = node.nextNode();
    // For the sentence's last word there is no next word, so only the removal is made.
    return NodeCorrector.removeNode(node).join(next == null ? null : fixArticle(node, next.form()));
  }

  /**
   * Changes "a" to "an" or back right before the node, for the text that will stand after the
   * article instead of the node: "a more old" → "an older". Null when nothing changes.
   */
  static @Nullable NodeCorrector fixArticle(Node node, String followingText) {
    Node article = node.prevNode();
    // Only "a" and "an" can change: "the" or no article gives null.
    if (article == null || !article.hasForm("an?")) return null;
    // LanguageTool's rule knows the exceptions, such as "an hour" and "a university".
    String fixed = aVsAn.get().suggestAorAn(followingText).split(" ")[0];
    // The article's case is kept: "A" becomes "An", not "an".
    return article.lowForm().equals(fixed) ? null : NodeCorrector.replace(article, TreeSupport.preserveCase(article.form(), fixed, node.language()));
  }
}
