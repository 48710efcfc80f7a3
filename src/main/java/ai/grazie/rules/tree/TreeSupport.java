package ai.grazie.rules.tree;

import ai.grazie.ner.model.SentenceWithNERAnnotations;
import ai.grazie.rules.common.Quotes;
import ai.grazie.spell.lists.WordListWithFrequency;
import ai.grazie.tree.model.SentenceWithTreeDependencies;

import com.google.common.base.Suppliers;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.languagetool.Language;
import org.languagetool.tools.StringTools;

/**
 * What the trees and rules of one language need from it: tagging, word forms, quotes, case and
 * spelling, and turning a parser's output into a {@link Tree}.
 */
@NullMarked
public abstract class TreeSupport {
  private final Language language;
  protected final Supplier<? extends @Nullable WordListWithFrequency> hunspell;
  /** Made on first use, as subclasses check their language after the constructor runs. */
  private final Supplier<Tagger> tagger = Suppliers.memoize(this::createTagger);

  protected TreeSupport(Language language, Supplier<? extends @Nullable WordListWithFrequency> hunspell) {
    this.language = language;
    this.hunspell = hunspell;
  }

  public Language language() {
    return language;
  }

  /**
   * The match is on the ISO code against LanguageTool's short code; a language with no Grazie
   * counterpart throws IllegalStateException here, not null.
   */
  public ai.grazie.nlp.langs.Language getGrazieLanguage() {
    String code = language.getShortCode();
    return StreamEx.of(ai.grazie.nlp.langs.Language.values()).findFirst(l -> l.getIso().equals(code))
      .orElseThrow(() -> new IllegalStateException("No language for " + code));
  }

  protected abstract Tagger createTagger();

  /** Whether the parser should also find the named entities of the sentences. */
  public boolean needsNer() {
    return false;
  }

  /** Options this language asks of the remote parser. */
  public List<String> getCloudParserOptions() {
    return List.of();
  }

  /** Builds the tree of a parsed sentence; the readings come from this language's tagger. */
  public Tree buildTree(SentenceWithTreeDependencies conllu, @Nullable SentenceWithNERAnnotations ner, @Nullable Runnable checkCancelled) {
    String text = conllu.getText();
    List<SentenceWithTreeDependencies.Token> parsed = conllu.getTokens();
    // The gaps between the parser's tokens go to the tagger too, so its offsets follow the text.
    List<String> words = new ArrayList<>();
    int end = 0;
    for (SentenceWithTreeDependencies.Token token : parsed) {
      // A gap is any text between tokens, not only spaces: for "A  b" with tokens at 0 and 3,
      // words are "A", "  " and "b".
      if (token.getStart() > end) words.add(text.substring(end, token.getStart()));
      // The parser's form is taken to be the text at its start offset; a form of another length
      // would shift every later gap.
      end = token.getStart() + token.getForm().length();
      words.add(text.substring(token.getStart(), end));
    }
    // Trailing text after the last token goes to the tagger as well, so the tagger sees the whole
    // sentence.
    if (end < text.length()) words.add(text.substring(end));
    List<Tree.Token> tokens = tagWords(words, checkCancelled);
    // Heads and relations below are indexed by parser token, so they only line up with the tagged
    // tokens if the counts agree.
    assert tokens.size() == parsed.size() : "Tagging changed the tokens of " + text;
    int[] heads = parsed.stream().mapToInt(SentenceWithTreeDependencies.Token::getHead).toArray();
    String[] relations = parsed.stream().map(SentenceWithTreeDependencies.Token::getRelation).toArray(String[]::new);
    return Tree.create(this, text, tokens, heads, relations, ner);
  }

  /** Tags the words of a sentence given with the whitespace between them, and drops the whitespace. */
  List<Tree.Token> tagWords(List<String> words, @Nullable Runnable checkCancelled) {
    // Only whitespace tokens are dropped; a gap holding anything else stays as a token and breaks
    // the count checked in buildTree.
    return StreamEx.of(tagger.get().tagTokens(words, checkCancelled)).remove(t -> StringTools.isWhitespace(t.rawForm())).toList();
  }

  /** Runs when parameter values are given to a tree, for languages whose reading depends on them. */
  protected Tree disambiguateWithParameters(Tree tree) {
    return tree;
  }

  public abstract CrazyParseDetector crazyParseDetector();

  /** The text in this language's quotes. */
  public abstract String quote(String text);

  /** Whether the word is written in lower case unless it starts a sentence. */
  public abstract boolean isTrulyLowerCase(Node node);

  public abstract Quotes getAllQuotes();

  public Tree.Token tagToken(String form) {
    return tagger.get().tagSingleToken(form);
  }

  /** Forms of the node's lemmas whose tags are those of the node's readings matching posRegex, rewritten by posReplacement. */
  public List<String> inflectNode(Node node, String posRegex, String posReplacement) {
    Pattern posPattern = Pattern.compile(posRegex);
    // A form reached from several readings is listed once, in the order of first finding.
    Set<String> result = new LinkedHashSet<>();
    for (Tree.Reading reading : node.tokenReadings()) {
      if (reading.pos() != null && reading.lemma() != null) {
        Matcher matcher = posPattern.matcher(reading.pos());
        if (matcher.matches()) {
          // The whole tag must match, and the replacement may use its groups: "(.*):v_naz" with
          // "$1:v_rod" turns "noun:inanim:m:v_naz" into "noun:inanim:m:v_rod".
          result.addAll(synthesize(node.form(), reading.lemma(), reading.pos(), matcher.replaceAll(posReplacement)));
        }
      }
    }
    return new ArrayList<>(result);
  }

  /** A new mutable list of the lemma's forms with a part of speech matching targetPos. */
  public List<String> synthesize(String form, String lemma, String srcPos, String targetPos) {
    return new ArrayList<>(tagger.get().synthesize(form, lemma, srcPos, targetPos));
  }

  /** Without a word list, a word counts as correct when the tagger knows it. */
  public boolean isAcceptedBySpellchecker(String word) {
    WordListWithFrequency list = hunspell.get();
    return list != null ? list.contains(word) : tagToken(word).hasPos(".*");
  }

  /** Words of the word list that are spelled like the form. */
  public List<String> similarWords(String form) {
    WordListWithFrequency list = hunspell.get();
    return list == null ? List.of() : StreamEx.of(list.suggest(form)).remove(String::isEmpty).toList();
  }

  /** Whether the nearest quote before the node opens a quotation, or the nearest after it closes one. */
  public boolean isInsideQuotes(Node node) {
    Quotes quotes = getAllQuotes();
    // Only the nearest quote-like token on each side is tested; a farther quote is never looked
    // at.
    Node before = StreamEx.of(node.back().skip(1)).findFirst(n -> quotes.canBeAnyQuote(n.form())).orElse(null);
    if (before != null && quotes.canBeOpeningQuote(before.form()) && Quotes.openingPosition.matches(before)) {
      return true;
    }
    Node after = StreamEx.of(node.forward().skip(1)).findFirst(n -> quotes.canBeAnyQuote(n.form())).orElse(null);
    return after != null && quotes.canBeClosingQuote(after.form()) && Quotes.closingPosition.matches(after);
  }

  /**
   * Whether replacing prevText in the tree may take over prevText's case; a change of case alone
   * («ВУЗа» to «вуза») is the fix itself, and a capital put for a small letter is a name («Telegram»).
   */
  protected boolean shouldPreserveCase(TextChange.Replacement change, Tree tree, String prevText) {
    String replacement = change.replacement();
    // A blank prevText, a case-only change («вуза» for «ВУЗа») and a lower-to-capital first letter
    // all give false.
    return !prevText.isBlank() && !prevText.equalsIgnoreCase(replacement) &&
           !(Character.isLowerCase(prevText.charAt(0)) && !replacement.isEmpty() && Character.isUpperCase(replacement.charAt(0)));
  }

  /** Whether every word of the tree starts with a capital, as in headings. */
  public boolean hasAllCapitalizedStyle(Tree tree) {
    List<Node> words = StreamEx.of(tree.nodes()).filter(n -> n.form().chars().anyMatch(Character::isLetter)).toList();
    // One-word trees never count; a word whose first char is not a letter, as in "(Hello", makes
    // the answer false.
    return words.size() > 1 && StreamEx.of(words).allMatch(n -> Character.isUpperCase(n.form().charAt(0)));
  }

  /** The replacement in the case of the original: all capitals, a capital first letter, or a lower case one. */
  public static String preserveCase(String original, String replacement, Language language) {
    if (replacement.isEmpty() || original.isEmpty()) return replacement;
    // One letter is never treated as all capitals: «А» with «але» gives «Але», while «ВУЗ» with
    // «вуз» gives «ВУЗ».
    if (original.length() > 1 && StringTools.isAllUppercase(original)) {
      return replacement.toUpperCase(language.getLocale());
    }
    if (Character.isUpperCase(original.charAt(0))) return StringTools.uppercaseFirstChar(replacement);
    if (Character.isLowerCase(original.charAt(0))) return StringTools.lowercaseFirstChar(replacement);
    // A first char with no case, such as a digit or a quote, leaves the replacement as given.
    return replacement;
  }

  /** Whether the text before the offset has no letters or digits. */
  public static boolean hasOnlyPunctuationBefore(String text, int offset) {
    // The offset must lie within 0 and the text length, or substring throws.
    return text.substring(0, offset).chars().noneMatch(Character::isLetterOrDigit);
  }
}
