/*
 * English setup for tree-based checking. It builds trees through the superclass and then runs
 * EnglishTreeDisambiguator on them. Its tagger normalizes and filters readings, and it prunes
 * synthesized and inflected forms. It also decides whether a node sits inside quotes and ranks
 * spelling suggestions by string and phonetic similarity.
 */
package ai.grazie.rules.en;

import ai.grazie.ner.model.SentenceWithNERAnnotations;
import ai.grazie.nlp.phonetics.metaphone.DoubleMetaphone;
import ai.grazie.rules.common.Quotes;
import ai.grazie.rules.tree.CrazyParseDetector;
import ai.grazie.rules.tree.LTTagger;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tagger;
import ai.grazie.rules.tree.TextChange;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.tree.TreeSupport;
import ai.grazie.spell.lists.WordListWithFrequency;
import ai.grazie.spell.suggestion.ranker.JaroWinklerSuggestionRanker;
import ai.grazie.spell.suggestion.ranker.LinearAggregatingSuggestionRanker;
import ai.grazie.spell.suggestion.ranker.PhoneticSuggestionRanker;
import ai.grazie.spell.suggestion.ranker.SuggestionRanker;
import ai.grazie.tree.model.SentenceWithTreeDependencies;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.languagetool.AnalyzedTokenReadings;
import org.languagetool.Language;
import org.languagetool.language.English;

@NullMarked
public class EnglishTreeSupport extends TreeSupport {
  public EnglishTreeSupport(English english, Supplier<WordListWithFrequency> hunspell) {
    super(english, hunspell);
  }

  @Override
  public boolean needsNer() {
    return true;
  }

  @Override
  protected Tagger createTagger() {
    return createTagger(language());
  }

  static LTTagger createTagger(Language language) {
    return new LTTagger(language) {
      @Override
      public List<Tree.Reading> toReadings(AnalyzedTokenReadings token) {
        // fixPOS runs before distinct(), so two NN:… readings with the same lemma collapse into
        // one NN reading.
        return super.toReadings(token).stream()
          .map(t -> new Tree.Reading(fixPOS(t.pos()), t.lemma()))
          .filter(r -> !shouldRemoveReading(r, token.getToken()))
          .distinct().toList();
      }
    };
  }

  @Override
  public Tree buildTree(SentenceWithTreeDependencies conllu, @Nullable SentenceWithNERAnnotations ner, @Nullable Runnable checkCancelled) {
    return new EnglishTreeDisambiguator(super.buildTree(conllu, ner, checkCancelled)).disambiguateByTree();
  }

  @Override
  public CrazyParseDetector crazyParseDetector() {
    return EnglishCrazyParseDetector.INSTANCE;
  }

  @Override
  public String quote(String text) {
    return "'" + text + "'";
  }

  @Override
  protected boolean shouldPreserveCase(TextChange.Replacement change, Tree tree, String prevText) {
    // Case is preserved only if the superclass agrees and the lowercased first word of prevText
    // passes the spellchecker.
    var firstWord = getFirstWord(prevText);
    return super.shouldPreserveCase(change, tree, prevText) && isAcceptedBySpellchecker(firstWord.toLowerCase(Locale.ROOT));
  }

  /**
   * Cuts at the first space, then at the first hyphen, each only when it is found past position 0.
   * So "well-known fact" gives "well", while " foo" comes back unchanged.
   */
  static String getFirstWord(String text) {
    var firstWord = text;
    int space = firstWord.indexOf(' ');
    if (space > 0) {
      firstWord = firstWord.substring(0, space);
    }
    int dash = firstWord.indexOf('-');
    if (dash > 0) {
      firstWord = firstWord.substring(0, dash);
    }
    return firstWord;
  }

  @Override
  public boolean isTrulyLowerCase(Node node) {
    return !Semantics.needsCapitalization.matches(node);
  }

  @Override
  public List<String> inflectNode(Node node, String posRegex, String posReplacement) {
    var result = super.inflectNode(node, posRegex, posReplacement);
    var tree = node.tree();
    // Only non-empty results go through variant filtering.
    if (!result.isEmpty()) {
      return VariantDifferences.removeVariantIncompatibleSuggestions(result, tree);
    }
    return result;
  }

  @Override
  public List<String> synthesize(String form, String lemma, String srcPos, String targetPos) {
    // When the lemma itself tags as NN, it is returned directly as the singular of an NNS form.
    if (srcPos.equals("NNS") && targetPos.equals("NN") && tagToken(lemma).hasPos("NN")) {
      return List.of(lemma);
    }
    // A form containing "install" with lemma "instal" gets no suggestions.
    if (lemma.equals("instal") && form.toLowerCase(Locale.ROOT).contains("install")) {
      return List.of();
    }
    var list = super.synthesize(form, lemma, srcPos, targetPos);
    if (lemma.equals("leave")) {
      list.remove("leaved");
    }
    if (lemma.equals("bus")) {
      list.remove("busses");
    }
    if (lemma.equals("diploma")) {
      list.remove("diplomata");
    }
    if (lemma.equals("hi")) {
      list.remove("his");
    }
    if (lemma.equals("same")) {
      list.remove("sames");
    }
    if (lemma.equals("pay")) {
      list.remove("payed");
    }
    if (lemma.equals("money")) {
      list.removeAll(List.of("monies", "moneys"));
    }
    // "focuss…" spellings survive only when the source form already uses them.
    if (lemma.equals("focus") && !form.startsWith("focuss")) {
      list.removeIf(s -> s.startsWith("focuss"));
    }
    list.remove("youngers");
    // All remaining forms must also pass the spellchecker.
    return list.stream().filter(this::isAcceptedBySpellchecker).toList();
  }

  private static boolean shouldRemoveReading(Tree.Reading reading, String form) {
    // Readings with lemma "prex" are kept only for the literal form "prex". JJ on "test" and NN on
    // "optimise" are dropped case-insensitively.
    if ("prex".equals(reading.lemma())) return !form.equalsIgnoreCase("prex");
    if ("test".equalsIgnoreCase(form) && reading.hasPos("JJ")) return true;
    if ("optimise".equalsIgnoreCase(form) && reading.hasPos("NN")) return true;
    return false;
  }

  // Collapses the tagger's "NN:..." sub-tags into plain "NN"
  private static @Nullable String fixPOS(@Nullable String pos) {
    return pos != null && pos.startsWith("NN:") ? "NN" : pos;
  }

  @Override
  public Quotes getAllQuotes() {
    return EnglishTreePatterns.quotes;
  }

  /**
   * Tokens containing an opening parenthesis followed by a double quote, or a double quote
   * followed by a closing parenthesis.
   */
  private static final NodePattern opParenthQuote = NodePattern.N.form(".*\\([\"“”].*");
  private static final NodePattern quoteClParenth = NodePattern.N.form(".*[\"“”]\\).*");

  @Override
  public boolean isInsideQuotes(Node node) {
    // A standalone ' ‘ or ` in opening position only sets this flag. The forward scan must then
    // find a matching ' ’ or ` in closing position before the node counts as inside quotes.
    boolean hasOpeningApos = false;
    for (var each : node.back().skip(1)) {
      // The backward scan stops at the first standalone quote or apostrophe. That token decides
      // the outcome only if it can open a quote from an opening position.
      if (EnglishTreePatterns.onlyQuotes.matches(each)) {
        if (EnglishTreePatterns.quotes.canBeOpeningQuote(each.form()) && Quotes.openingPosition.matches(each)) {
          return true;
        }
        break;
      }
      if (EnglishTreePatterns.onlyApos.matches(each)) {
        if ((each.form().equals("'") || each.form().equals("‘") || each.form().equals("`")) && Quotes.openingPosition.matches(each)) {
          hasOpeningApos = true;
        }
        break;
      }
      // A quote glued to a word counts as enclosing, unless it is followed by ")". That pattern
      // closes a parenthesized span and ends the scan.
      if (EnglishTreePatterns.withOnlyQuote.matches(each) && !quoteClParenth.matches(each)) {
        return true;
      }
      if (quoteClParenth.matches(each)) {
        break;
      }
    }
    // Mirrors the backward scan, looking for a closing quote and stopping at "(" followed by a
    // quote.
    for (var each : node.forward().skip(1)) {
      if (EnglishTreePatterns.onlyQuotes.matches(each)) {
        if (EnglishTreePatterns.quotes.canBeClosingQuote(each.form()) && Quotes.closingPosition.matches(each)) {
          return true;
        }
        break;
      }
      if (hasOpeningApos && (each.form().equals("'") || each.form().equals("’") || each.form().equals("`")) && Quotes.closingPosition.matches(each)) {
        return true;
      }
      if (EnglishTreePatterns.withOnlyQuote.matches(each) && !opParenthQuote.matches(each)) {
        return true;
      }
      if (opParenthQuote.matches(each)) {
        break;
      }
    }
    return false;
  }

  /**
   * The supplier must yield a word list; a null result throws.
   */
  private WordListWithFrequency hunspell() {
    return Objects.requireNonNull(hunspell.get());
  }

  /**
   * Blends Jaro-Winkler similarity (weight 0.43) with Double Metaphone phonetic similarity (weight
   * 0.11).
   */
  private static final SuggestionRanker RANKER = new LinearAggregatingSuggestionRanker(
    Map.of(
      new JaroWinklerSuggestionRanker(), 0.43,
      new PhoneticSuggestionRanker(new DoubleMetaphone()), 0.11));

  @Override
  public List<String> similarWords(String form) {
    var suggestions = hunspell().suggest(form);
    // The empty suggestion is dropped before ranking, and the ranked result is copied into a new
    // ArrayList.
    suggestions.remove("");
    return new ArrayList<>(RANKER.rank(form, suggestions));
  }
}
