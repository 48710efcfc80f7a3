package ai.grazie.rules.common;

import ai.grazie.nlp.langs.Language;
import ai.grazie.nlp.patterns.Pattern;
import ai.grazie.rules.tree.Node;

import com.google.common.base.Suppliers;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

/**
 * The correctly spelled multi-word expressions and names of a language, from resource files with
 * a phrase a line, optionally followed by "|" and its source (a country or language for messages).
 */
public final class KnownPhrases {
  public record Phrase(String phrase, @Nullable String source) {
  }

  /**
   * One instance per language, shared across threads.
   */
  private static final Map<Language, KnownPhrases> instances = new ConcurrentHashMap<>();

  private final String dir;
  private final Supplier<List<Phrase>> phrases;

  private KnownPhrases(Language language) {
    dir = language.getIso() + "/";
    // The file is read on the first call to phrases() and kept afterwards.
    phrases = Suppliers.memoize(() -> phrasesFromFile(dir + "multi_word_phrases.txt"));
  }

  public static KnownPhrases forLanguage(Language language) {
    return instances.computeIfAbsent(language, KnownPhrases::new);
  }

  /** Phrases usually written with diacritics, with the language they come from. */
  public String diacriticsPath() {
    return dir + "diacritic_phrases.txt";
  }

  /** Place names usually written with diacritics, with the country they are in. */
  public String geoDiacriticsPath() {
    return dir + "geo_diacritic_phrases.txt";
  }

  public List<Phrase> phrasesFromFile(String path) {
    return StreamEx.of(WordSet.loadLines(path)).map(line -> {
      int bar = line.indexOf('|');
      // Lines without "|" are kept untrimmed; the first "|" splits, and the source keeps any later
      // ones.
      return bar < 0 ? new Phrase(line, null) : new Phrase(line.substring(0, bar).trim(), line.substring(bar + 1).trim());
    }).toList();
  }

  /** The multi-word phrases of the language. */
  List<Phrase> phrases() {
    return phrases.get();
  }

  /** Whether the word stands inside a known phrase written correctly (case aside). */
  public boolean isPartOfValidPhrase(Node node) {
    return isRangeCoveredByValidPhrase(node.tree().text(), node.startOffset(), node.endOffset());
  }

  /** Whether a known phrase (case aside) stands in the text as whole words and covers the range. */
  public boolean isRangeCoveredByValidPhrase(String text, int start, int end) {
    String low = text.toLowerCase(Locale.ROOT);
    for (Phrase phrase : phrases()) {
      String p = phrase.phrase().toLowerCase(Locale.ROOT);
      // Search begins at the earliest start that can still reach end and stops once a match would
      // begin after start. E.g. "york" at 4–8 in "new york city": phrase "new york" (8 chars) is
      // found at 0, and 0 + 8 ≥ 8.
      for (int i = low.indexOf(p, Math.max(0, end - p.length())); i >= 0 && i <= start; i = low.indexOf(p, i + 1)) {
        // Both ends must fall on word boundaries, so the same phrase inside "new yorker" doesn't
        // count.
        if (i + p.length() >= end && Pattern.isWordBoundaryBefore(text, i) && Pattern.isWordBoundaryBefore(text, i + p.length())) {
          return true;
        }
      }
    }
    return false;
  }
}
