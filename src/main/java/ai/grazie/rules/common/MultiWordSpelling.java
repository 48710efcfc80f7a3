package ai.grazie.rules.common;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;

import com.google.common.base.Suppliers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;
import org.languagetool.tools.StringTools;

/**
 * Finds known phrases written with other case, spacing, hyphens, apostrophes or diacritics, and in
 * multi-word phrases also with a typo: one letter added, dropped, changed or swapped, or a
 * popular typo. A word a typo fix changes must be unknown to the spellchecker, or be allowed by
 * {@link #allowTypoFixes}.
 */
public class MultiWordSpelling {
  private final KnownPhrases knownPhrases;
  private final List<Map.Entry<Pattern, String>> popularTypos = new ArrayList<>();
  private final List<NodePattern> typoFixesAllowed = new ArrayList<>();
  /** Phrases by their key, and the multi-word phrases' keys by length. */
  private final Supplier<Map<String, List<String>>> byKey;
  private final Supplier<Map<Integer, List<String>>> multiWordKeysByLength;
  /** The longest key and a letter, which a typo may add. */
  private final Supplier<Integer> maxKeyLength;

  public MultiWordSpelling(KnownPhrases knownPhrases) {
    this.knownPhrases = knownPhrases;
    byKey = Suppliers.memoize(() -> StreamEx.of(this.knownPhrases.phrases()).map(KnownPhrases.Phrase::phrase)
      .groupingBy(MultiWordSpelling::key));
    // Only keys whose first phrase holds a space or hyphen take part in one-edit matching.
    // Grouping them by length lets a key be compared only with keys one shorter, as long, or one
    // longer.
    multiWordKeysByLength = Suppliers.memoize(() -> StreamEx.ofKeys(byKey.get(), v -> v.getFirst().matches(".*[\\s-].*"))
      .groupingBy(String::length));
    // The longest key plus one, so a typo that adds a letter still fits; a key of 9 letters gives
    // 10, and no phrases give 1.
    maxKeyLength = Suppliers.memoize(() -> StreamEx.ofKeys(byKey.get()).mapToInt(String::length).max().orElse(0) + 1);
  }

  /** Text matching the regex may be typed instead of the replacement, e.g. "e" for "i". */
  public MultiWordSpelling popularTypo(String regex, String replacement) {
    popularTypos.add(Map.entry(Pattern.compile(regex), replacement));
    return this;
  }

  /** Known words that typo fixes may change, for phrases where they are likely typos. */
  public MultiWordSpelling allowTypoFixes(NodePattern... patterns) {
    typoFixesAllowed.addAll(List.of(patterns));
    return this;
  }

  /**
   * Whether a phrase found from start up to lastSuggestionEnd may give way to a longer one ending
   * at expandedEnd.
   */
  protected boolean allowExpansion(Node start, Node lastSuggestionEnd, Node expandedEnd) {
    return true;
  }

  /** Phrases lacking only diacritics; the word message is for one-word phrases. */
  public NodePattern diacriticPattern(String wordMessage, String phraseMessage) {
    return pattern(wordMessage, phraseMessage, true);
  }

  /** Other misspelled phrases; the messages get the suggestion as %s. */
  public NodePattern nonDiacriticPattern(String wordMessage, String phraseMessage) {
    return pattern(wordMessage, phraseMessage, false);
  }

  public NodePattern pattern(String wordMessage, String phraseMessage) {
    return pattern(wordMessage, phraseMessage, null);
  }

  private NodePattern pattern(String wordMessage, String phraseMessage, @Nullable Boolean diacritics) {
    return NodePattern.custom((node, match) -> {
      Found found = find(node);
      // A null diacritics flag accepts both kinds of finding; otherwise the finding's kind must
      // equal the flag.
      if (found == null || diacritics != null && diacritics != found.onlyDiacritics()) return null;
      // A suggestion without a space takes the word message, even a hyphenated one.
      return match.withCorrector(NodeCorrector.replaceNodes(node, found.end, found.suggestion))
        .withMessage(String.format(found.suggestion.contains(" ") ? phraseMessage : wordMessage, found.suggestion));
    });
  }

  private record Found(Node end, String suggestion, String text) {
    boolean onlyDiacritics() {
      return Diacritics.removeDiacritics(suggestion).equals(Diacritics.removeDiacritics(text));
    }
  }

  /** The longest allowed misspelled phrase starting at the node. */
  private @Nullable Found find(Node start) {
    // A node whose key is empty, such as punctuation, never starts a phrase; this also guarantees
    // text is non-empty for adaptCase.
    if (key(start.form()).isEmpty()) return null;
    int maxLength = maxKeyLength.get();
    Found best = null;
    StringBuilder key = new StringBuilder();
    // The length is checked before appending, so the last key tried may be longer than maxLength
    // by one word. Punctuation nodes add nothing to the key but stay inside the text span.
    for (Node end = start; end != null && key.length() <= maxLength; end = end.nextNode()) {
      String part = key(end.form());
      if (part.isEmpty()) continue;
      key.append(part);
      Found found = find(start, end, key.toString());
      // The first phrase found is always kept; a longer one replaces it only when allowExpansion
      // agrees.
      if (found != null && (best == null || allowExpansion(start, best.end, end))) best = found;
    }
    return best;
  }

  private @Nullable Found find(Node start, Node end, String key) {
    String text = start.tree().text().substring(start.startOffset(), end.endOffset());
    List<String> same = byKey.get().get(key);
    if (same != null) {
      String suggestion = adaptCase(same.getFirst(), text);
      // If the text is already spelled as any phrase with this key, nothing is reported. A null
      // suggestion means all-capital text, which is left alone too.
      if (same.stream().anyMatch(p -> text.equals(adaptCase(p, text))) || suggestion == null) return null;
      return new Found(end, suggestion, text);
    }
    // Popular-typo variants win, in the order they were registered; only then are multi-word keys
    // one shorter, as long and one longer tried, in that order.
    String typoFixed = StreamEx.of(typoVariants(key)).map(byKey.get()::get).nonNull().map(List::getFirst).findFirst()
      .or(() -> StreamEx.of(-1, 0, 1).flatCollection(d -> multiWordKeysByLength.get().getOrDefault(key.length() + d, List.of()))
        .findFirst(k -> withinOneEdit(key, k)).map(k -> byKey.get().get(k).getFirst()))
      .orElse(null);
    if (typoFixed == null) return null;
    String phraseKey = key(typoFixed);
    // The phrase's missing start standing right before it is no typo: "la carte" in "à la carte"
    Node prev = start.prevNode();
    if (prev != null && phraseKey.endsWith(key) && (key(prev.form()) + key).endsWith(phraseKey)) return null;
    // Only words whose key isn't inside the phrase's key need checking. Each must be unknown to
    // the spellchecker or match an allowTypoFixes pattern.
    boolean allowed = start.forward().takeWhileInclusive(n -> n != end)
      .filter(n -> !key(n.form()).isEmpty() && !phraseKey.contains(key(n.form())))
      .allMatch(n -> !n.tree().treeSupport().isAcceptedBySpellchecker(n.form()) || typoFixesAllowed.stream().anyMatch(p -> p.matches(n)));
    String suggestion = adaptCase(typoFixed, text);
    return allowed && suggestion != null ? new Found(end, suggestion, text) : null;
  }

  private List<String> typoVariants(String key) {
    List<String> result = new ArrayList<>();
    for (Map.Entry<Pattern, String> typo : popularTypos) {
      Matcher m = typo.getKey().matcher(key);
      while (m.find()) {
        // Each match gives its own variant with only that occurrence replaced; matches are
        // searched in the original key.
        result.add(key.substring(0, m.start()) + typo.getValue() + key.substring(m.end()));
      }
    }
    return result;
  }

  /** The phrase, capitalized like the text starts; null for all-capital text, which is left alone. */
  private static @Nullable String adaptCase(String phrase, String text) {
    // Single letters never count as all-capital text. An all-capital phrase is still suggested for
    // all-capital text.
    if (text.length() > 1 && text.equals(text.toUpperCase(Locale.ROOT)) && !phrase.equals(phrase.toUpperCase(Locale.ROOT))) return null;
    return Character.isUpperCase(text.charAt(0)) ? StringTools.uppercaseFirstChar(phrase) : phrase;
  }

  /** Lower case without diacritics, spaces, hyphens and apostrophes; nothing for punctuation. */
  private static String key(String text) {
    // A token made only of punctuation has no key, so lookups skip it.
    if (text.matches("\\p{P}+")) return "";
    // Removes whitespace, the ASCII hyphen, the Unicode hyphen and both straight and curly
    // apostrophes.
    return Diacritics.removeDiacritics(text.toLowerCase(Locale.ROOT)).replaceAll("[\\s\\-‐'’]", "");
  }

  /** One letter added, dropped, changed, or two neighbours swapped. */
  private static boolean withinOneEdit(String a, String b) {
    // i ends as the length of the common prefix. Callers pass keys whose lengths differ by at most
    // one.
    int i = 0;
    while (i < a.length() && i < b.length() && a.charAt(i) == b.charAt(i)) i++;
    if (a.length() == b.length()) {
      // Equal lengths: either only the characters at i differ, or the two at i and i+1 are
      // swapped. "alacarte" and "alacrate" match by the swap at i = 4.
      return a.substring(Math.min(i + 1, a.length())).equals(b.substring(Math.min(i + 1, b.length()))) ||
             i + 1 < a.length() && a.charAt(i) == b.charAt(i + 1) && a.charAt(i + 1) == b.charAt(i) && a.substring(i + 2).equals(b.substring(i + 2));
    }
    // Lengths differ by one: skipping the longer string's character at i must leave the rest
    // equal.
    return a.length() > b.length() ? a.substring(i + 1).equals(b.substring(i)) : a.substring(i).equals(b.substring(i + 1));
  }
}
