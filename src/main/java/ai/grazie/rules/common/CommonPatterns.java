package ai.grazie.rules.common;

import ai.grazie.rules.code.CodeDetector;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.TreeSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiPredicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.jspecify.annotations.Nullable;
import org.languagetool.tools.StringTools;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;

/** Patterns that rules of every language share. */
public final class CommonPatterns {
  private CommonPatterns() {
  }

  // ---------- punctuation

  public static final NodePattern comma = N.form(",");
  public static final NodePattern dot = N.form("\\.");
  public static final NodePattern colon = N.form(":");
  public static final NodePattern questionMark = N.form("\\?");
  /** "…" or dots written out; of ". . ." each dot after the first. */
  public static final NodePattern ellipsis = or(N.form("…|\\.{2,}"), dot.directlyAfter(dot));
  public static final NodePattern arrow = N.form("[←→↔⇐⇒⇔⟵⟶]|-{1,2}>|<-{1,2}|=>");
  public static final NodePattern openingParen = N.form("\\(");
  public static final NodePattern closingParen = N.form("\\)");
  public static final NodePattern parenthesis = N.form("[()]");
  public static final NodePattern slash = N.form("/");
  public static final NodePattern anySlash = N.form("[/\\\\⁄∕／]");
  public static final NodePattern beforeSlash = N.directlyBefore(slash);
  public static final NodePattern beforeSlashOrParenth = N.directlyBefore(or(anySlash, openingParen));
  /**
   * Hyphen-minus, hyphen and non-breaking hyphen; the dashes below are en, em and horizontal bar,
   * and the hyphen-like set adds the figure dash.
   */
  public static final NodePattern HYPHEN_NODE = N.form("[-‐‑]");
  public static final NodePattern DASH_NODE = N.form("[–—―]");
  public static final NodePattern HYPHEN_LIKE_NODE = N.form("[-‐‑‒–—―]");
  /** A hyphen inside a compound, as in "well-known". */
  public static final NodePattern noSpaceHyphen = HYPHEN_NODE.noSpaceAround();
  /** Hyphens that writers type for a dash. */
  public static final NodePattern dashLikeHyphens = N.form("-{1,3}|[‐‑]");
  /** A token of punctuation characters only. */
  public static final NodePattern punctForm = N.form("\\p{P}+");
  /** Punctuation or symbols by form, whatever relation the parser gave the token. */
  public static final NodePattern nonWordPunct = N.form("[\\p{P}\\p{S}]+");

  // ---------- the shape of a word

  /** A token with a letter in it. */
  public static final NodePattern letterWord = N.form(".*\\p{L}.*");
  /**
   * Only non-letters and Latin letters, with at least one Latin letter: "x2" and "e-mail" match,
   * "42" doesn't, nor does a word with any Cyrillic letter.
   */
  private static final String latinRegex = "[\\P{L}\\p{IsLatin}]*\\p{IsLatin}[\\P{L}\\p{IsLatin}]*";
  /** Latin letters and no others. */
  public static final NodePattern latin = N.formCaseSensitive(latinRegex);
  /**
   * The number alternative only needs a leading digit, so "3D" matches.
   */
  public static final NodePattern latinOrNumber = N.formCaseSensitive(latinRegex + "|\\p{N}.*");
  /**
   * E.g. "-1,000", "3.14", "12:30" or "1/2"; a separator must be followed by digits.
   */
  public static final NodePattern withNumberLikeForm = N.form("[-+±~]?\\p{N}+([.,:/']\\p{N}+)*");
  /**
   * The lookahead rules out the empty form, which all the optional groups would accept; lower-case
   * "mix" fails, as matching is case-sensitive.
   */
  public static final NodePattern romanNumeral = N.formCaseSensitive("(?=[MDCLXVI])M{0,3}(CM|CD|D?C{0,3})(XC|XL|L?X{0,3})(IX|IV|V?I{0,3})");
  /** A word glued to a "#" before it, as in "#browser_brawl". */
  public static final NodePattern hashtag = N.custom(node -> {
    // Walks back over tokens glued without space; the first space before any "#" ends the search.
    for (Node each = node; each != null; each = each.prevNode()) {
      if (each.form().startsWith("#")) return true;
      if (!each.spaceBefore().isEmpty()) return false;
    }
    return false;
  });
  /** The word lies in a code fragment of its sentence, as "foo" in "call foo(a, b) first". */
  public static final NodePattern inCodeContext = N.custom(node -> StreamEx.of(CodeDetector.findCodeFragments(node.tree().text()))
    .anyMatch(r -> r.start() <= node.startOffset() && node.endOffset() <= r.end()));
  public static final NodePattern capitalized = N.formCaseSensitive("\\p{Lu}.*");
  /** All capitals, at least two of them, as in abbreviations. */
  public static final NodePattern upperCase = N.formCaseSensitive("[^\\p{Ll}]*\\p{Lu}[^\\p{Ll}]*\\p{Lu}[^\\p{Ll}]*");
  public static final NodePattern lowerCase = N.formCaseSensitive("[^\\p{Lu}]*\\p{Ll}[^\\p{Lu}]*");

  // ---------- position in the sentence

  public static final NodePattern firstToken = N.custom(node -> node.prevNode() == null);
  public static final NodePattern lastToken = N.custom(node -> node.nextNode() == null);
  /**
   * Only punctuation, such as quotes or a dash, comes before it; such punctuation at the start
   * counts too, as an opening quote "is" the first word for quote pairing.
   */
  public static final NodePattern firstWord = N.custom(node -> node.back().skip(1).allMatch(nonWordPunct::matches));
  public static final NodePattern lastWord = N.custom(node -> node.forward().skip(1).allMatch(nonWordPunct::matches));
  /** A capital that the sentence start doesn't explain, so likely a name. */
  public static final NodePattern capitalizedMiddle = capitalized.andNot(firstWord);
  /** Headings Like This, where capitals say nothing about names. */
  public static final NodePattern inAllCapitalizedSentence = N.custom(node -> node.tree().treeSupport().hasAllCapitalizedStyle(node.tree()));

  /** A list marker such as "-", "*" or "1." at the start of a list item. */
  public static final NodePattern startsLikeListItem = or(
    N.form("[-*•+–—]"),
    N.form("\\d{1,2}|\\p{L}").directlyBefore(N.form("[.)]"))
  );

  // ---------- phrases

  /** The first dependent of its head, placed before it, so its phrase opens the head's phrase. */
  public static final NodePattern firstChildPhrase = N.beforeHead().and(node -> node.head().allDependents().getFirst() == node);
  public static final NodePattern lastChildPhrase = N.afterHead().and(node -> node.head().allDependents().getLast() == node);
  /** The phrase starts with a comma or right after one, as a parenthetical set off by commas. */
  public static final NodePattern phraseStartsWithComma = or(N.withPhraseStart(comma), N.withPhraseStart(N.directlyAfter(comma)));
  public static final NodePattern phraseEndsWithComma = or(N.withPhraseEnd(comma), N.withPhraseEnd(N.directlyBefore(comma)));
  public static final NodePattern parenthesizedPhrase = or(
    N.withPhraseStart(openingParen).withPhraseEnd(closingParen),
    N.withPhraseStart(N.directlyAfter(openingParen)).withPhraseEnd(N.directlyBefore(closingParen))
  );
  /** A single word between quotes, as in the word "since". */
  public static final NodePattern quotedWord = letterWord.and(node -> {
    Node prev = node.prevNode(), next = node.nextNode();
    Quotes quotes = node.tree().treeSupport().getAllQuotes();
    // The quotes must touch the word on both sides; "\" since \"" with spaces doesn't count.
    return prev != null && next != null && prev.spaceAfter().isEmpty() && node.spaceAfter().isEmpty() &&
           quotes.canBeOpeningQuote(prev.form()) && quotes.canBeClosingQuote(next.form());
  });
  public static final NodePattern insideQuotes = N.custom(node -> node.tree().treeSupport().isInsideQuotes(node));
  public static final NodePattern withQuestionMark = N.withDependent("punct", N.form(".*\\?.*"));
  public static final NodePattern nerPerson = N.label("PERSON");
  private static final Pattern mention = Pattern.compile("(?<![\\p{L}\\d])@[\\p{L}\\d_]+(\\.[\\p{L}\\d_]+)*");
  /** The last token of an "@name" mention. */
  public static final NodePattern personMentionEnd = N.custom(node -> {
    // Scans the whole sentence on every call; any mention ending exactly at the node's end counts.
    Matcher matcher = mention.matcher(node.tree().text());
    while (matcher.find()) {
      if (matcher.end() == node.endOffset()) return true;
    }
    return false;
  });
  /** Touches the node's ancestors, so a crazy-parse verdict covers them too. */
  public static final NodePattern touchHierarchy = N.and((node, match) -> match.withTouchedNodes(node.hierarchy().skip(1).toList()));

  // ---------- walking the tree

  /** The node, or a conjunct that it is joined to by a chain of conj relations, matches. */
  public static NodePattern possiblyConj(NodePattern pattern) {
    return possiblySkipUp("conj", pattern);
  }

  /** The topmost conjunct of the node's conj chain matches; the node itself when it is no conjunct. */
  public static NodePattern skipConjUp(NodePattern pattern) {
    return skipUp("conj", pattern);
  }

  /** Climbs while the head relation matches, then the node reached matches. */
  public static NodePattern skipUp(String relations, NodePattern pattern) {
    NodePattern via = N.withHeadRelation(relations);
    return N.and((node, match) -> {
      Node top = node;
      while (via.matches(top) && top.head() != null) top = top.head();
      return pattern.match(top, match);
    });
  }

  /** The node or the first ancestor reached through such relations that matches. */
  public static NodePattern possiblySkipUp(String relations, NodePattern pattern) {
    NodePattern via = N.withHeadRelation(relations);
    return N.and((node, match) -> {
      // Stops at the first node whose head relation is not among the given ones; the match nearest
      // the node wins.
      for (Node each = node; each != null; each = via.matches(each) ? each.head() : null) {
        NodeMatch result = pattern.match(each, match);
        if (result != null) return result;
      }
      return null;
    });
  }

  /** The node or the first descendant reached through such relations that matches. */
  public static NodePattern possiblySkipDown(String relations, NodePattern pattern) {
    return N.and((node, match) -> skipDown(node, relations, pattern, match));
  }

  private static @Nullable NodeMatch skipDown(Node node, String relations, NodePattern pattern, NodeMatch match) {
    NodeMatch result = pattern.match(node, match);
    // Depth-first: the node is tried before its dependents, and the first match found ends the
    // search.
    for (Node dependent : node.findDependents(relations)) {
      if (result != null) break;
      result = skipDown(dependent, relations, pattern, match);
    }
    return result;
  }

  public static NodePattern severalDependents(String relations) {
    return N.and(node -> node.findDependents(relations).size() > 1);
  }

  /** The first node from this one on that isn't to be skipped matches the target. */
  public static NodePattern skipForward(NodePattern skip, NodePattern target) {
    return N.and((node, match) -> firstNotSkipped(node.forward(), skip, target, match));
  }

  public static NodePattern skipBack(NodePattern skip, NodePattern target) {
    return N.and((node, match) -> firstNotSkipped(node.back(), skip, target, match));
  }

  /** A node after this one, with only skipped nodes between, matches the target. */
  public static NodePattern beforeSkipping(NodePattern skip, NodePattern target) {
    return N.and((node, match) -> firstNotSkipped(node.forward().skip(1), skip, target, match));
  }

  public static NodePattern afterSkipping(NodePattern skip, NodePattern target) {
    return N.and((node, match) -> firstNotSkipped(node.back().skip(1), skip, target, match));
  }

  private static @Nullable NodeMatch firstNotSkipped(StreamEx<Node> nodes, NodePattern skip, NodePattern target, NodeMatch match) {
    // Null when every node is skipped; skipForward and skipBack test the node itself first, while
    // beforeSkipping and afterSkipping start at its neighbor.
    Node first = nodes.dropWhile(skip::matches).findFirst().orElse(null);
    return first == null ? null : target.match(first, match);
  }

  // ---------- words and their readings

  /** The lower-cased form is a word the tagger knows with such a part of speech. */
  public static NodePattern lowercasedHasPos(String posRegex) {
    return N.and(node -> node.tagIndependentlyLowForm().hasPos(posRegex));
  }

  /** Rewriting the form with the regex gives a word with such a part of speech. */
  public static NodePattern replacementProduces(String regex, String replacement, String posRegex) {
    Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    return N.and(node -> {
      String replaced = pattern.matcher(node.form()).replaceAll(replacement);
      // An unchanged form never matches, so the word's own tags can't satisfy it; e.g. regex
      // "ise$" with "ize" turns "realise" into "realize", which must carry the tag.
      return !replaced.equals(node.form()) && node.tree().treeSupport().tagToken(replaced).hasPos(posRegex);
    });
  }

  /** Whether the word has capitals after its first letter but isn't all capitals, as "iPhone" or "McDonald". */
  public static boolean isCustomCase(String word) {
    // "iPhone" gives true; "NASA" (no lower case), "Paris" and "a" give false.
    return word.length() > 1 &&
           word.substring(1).chars().anyMatch(Character::isUpperCase) &&
           word.chars().anyMatch(Character::isLowerCase);
  }

  // ---------- fixes and highlighting

  public static final NodePattern capitalize = N.correct(m -> NodeCorrector.replace(m.anchor(), StringTools.uppercaseFirstChar(m.anchor().form())));
  /**
   * Lower-cases by the language's locale, so locale-specific casing rules apply.
   */
  public static final NodePattern toLowerCase = N.correct(m -> NodeCorrector.replace(m.anchor(), m.anchor().form().toLowerCase(m.anchor().language().getLocale())));
  /** Glues the node to the previous one whatever the spellchecker says. */
  public static final NodePattern forceConcatWithPrev = N.correct(NodeCorrector.concatenate(-1).preservingCase());
  public static final NodePattern reportWithNext = N.and((node, match) -> match.withReportedNodes(node, node.nextNode()));
  /**
   * Reports the text from this node through the anchor; it is meant for the word before the anchor,
   * and on the anchor itself takes the word before it.
   */
  public static final NodePattern reportWithPrevWord = N.and((node, match) -> {
    Node anchor = match.anchor();
    // The range spans the text between node and anchor, punctuation included.
    TextRange range = node == anchor ? withPrevWord(anchor) : TextRange.span(node.textRange(), anchor.textRange());
    return match.withReportedRange(range, node.tree());
  });

  /** Highlights the node with the whitespace after it, as the fix may change that too. */
  public static NodePattern highlightWithTrailingSpace() {
    // The range grows by the length of the whitespace after the node.
    return N.and((node, match) -> match.withReportedRange(new TextRange(node.startOffset(), node.endOffset() + node.spaceAfter().length()), node.tree()));
  }

  /** From the start of the nearest word before the node to the node's end. */
  public static TextRange withPrevWord(Node node) {
    // When only punctuation precedes, the range starts at the node itself.
    Node prev = node.back().skip(1).findFirst(n -> !nonWordPunct.matches(n)).orElse(node);
    return new TextRange(prev.startOffset(), node.endOffset());
  }

  /** The node repeats the word before it, and the predicate accepts the pair; the fix drops the repetition. */
  public static NodePattern repeatedWord(BiPredicate<Node, Node> accept) {
    return letterWord.and((node, match) -> {
      Node prev = node.prevNode();
      // Compared by lower-cased form, so "The the" is a repeat; the second word is removed, both
      // reported.
      if (prev == null || !prev.lowForm().equals(node.lowForm()) || !accept.test(prev, node)) return null;
      return match.withCorrector(NodeCorrector.removeNode(node)).withReportedNodes(prev, node);
    });
  }

  /** Two words that read as known words once the space between them is dropped or moved by one letter. */
  public static NodePattern misplacedSpace(String msgFormat) {
    return N.formCaseSensitive("\\p{L}+").and((first, match) -> {
      Node second = first.nextNode();
      // Needs exactly one space between two all-letter tokens.
      if (second == null || !second.form().matches("\\p{L}+") || !" ".equals(first.spaceAfter())) return null;
      TreeSupport support = first.tree().treeSupport();
      String a = first.form(), b = second.form();
      // Two known words are left alone.
      if (support.isAcceptedBySpellchecker(a) && support.isAcceptedBySpellchecker(b)) return null;
      List<String> suggestions = new ArrayList<>();
      // Candidates in order: joined, last letter of the first moved on, first letter of the second
      // moved back. E.g. "fo rthe": "forthe" and "f orthe" fail, "for the" is offered.
      if (support.isAcceptedBySpellchecker(a + b)) suggestions.add(a + b);
      // The length checks keep both words non-empty after moving a letter.
      if (a.length() > 1 && known(support, a.substring(0, a.length() - 1), a.substring(a.length() - 1) + b)) {
        suggestions.add(a.substring(0, a.length() - 1) + " " + a.substring(a.length() - 1) + b);
      }
      if (b.length() > 1 && known(support, a + b.charAt(0), b.substring(1))) {
        suggestions.add(a + b.charAt(0) + " " + b.substring(1));
      }
      if (suggestions.isEmpty()) return null;
      return match.withCorrector(NodeCorrector.replaceNodes(first, second, suggestions.toArray(String[]::new)))
        .withMessage(String.format(msgFormat, suggestions.getFirst()));
    });
  }

  private static boolean known(TreeSupport support, String word1, String word2) {
    return support.isAcceptedBySpellchecker(word1) && support.isAcceptedBySpellchecker(word2);
  }

  /** Right spellings of product names people often write otherwise. */
  private static final List<String> googleProductNames = List.of(
    "Gmail", "YouTube", "AdSense", "AdWords", "BigQuery", "Chromebook", "DoubleClick",
    "Google Docs", "Google Drive", "Google Maps", "Google Play", "Google Sheets");

  /** A product name spelled otherwise, in one or two tokens, as "Youtube", "G mail" or "google docs". */
  public static NodePattern googleProducts(String msgFormat) {
    // Skips all-caps words and a word glued to a glued dot, as in a web address.
    return N.andNot(upperCase).andNot(N.noSpaceAfter().directlyBefore(dot.noSpaceAfter())).and((node, match) -> {
      Node next = node.nextNode();
      for (String product : googleProductNames) {
        // Compared without spaces and case, so "google docs", "GoogleDocs" and "Google docs" all
        // map to "Google Docs"; the first listed product that fits wins.
        String letters = product.replace(" ", "").toLowerCase(Locale.ROOT);
        Node end = node.lowForm().equals(letters) ? node
                   : next != null && (node.lowForm() + next.lowForm()).equals(letters) ? next : null;
        // Text already spelled exactly as the product isn't reported; an extra space between the
        // tokens is.
        if (end != null && !node.tree().text().substring(node.startOffset(), end.endOffset()).equals(product)) {
          return match.withCorrector(NodeCorrector.replaceNodes(node, end, product)).withMessage(String.format(msgFormat, product));
        }
      }
      return null;
    });
  }

  /** Letters that look alike in the two alphabets, at the same positions. */
  private static final String latinLookalikes = "aceopxyi\u00ef\u00ebABCEHKMOPTXI\u00cf\u00cb";
  private static final String cyrillicLookalikes =
    "\u0430\u0441\u0435\u043e\u0440\u0445\u0443\u0456\u0457\u0451\u0410\u0412\u0421\u0415\u041d\u041a\u041c\u041e\u0420\u0422\u0425\u0406\u0407\u0401";

  /**
   * A word mixing Latin and Cyrillic letters: the letters of the script fewer of its letters are in
   * are the slips, those of the other alphabet when the two are even.
   *
   * @param otherAlphabetCharRegex the letters of the alphabet the language isn't written in
   * @param skipPosRegex tags of words to leave alone, such as abbreviations
   */
  public static NodePattern latinCyrillicConfusion(String latinAdj, String cyrillicAdj, String msgFormat,
                                                   String otherAlphabetCharRegex, @Nullable String skipPosRegex) {
    Pattern other = Pattern.compile(otherAlphabetCharRegex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    return N.form(".*\\p{L}.*").and((node, match) -> {
      // A null skipPosRegex skips no word by its tag.
      if (skipPosRegex != null && node.hasPos(skipPosRegex)) return null;
      String word = node.form();
      StringBuilder foreign = new StringBuilder(), own = new StringBuilder();
      word.codePoints().filter(Character::isLetter).forEach(c -> {
        Character.UnicodeScript script = Character.UnicodeScript.of(c);
        // Letters of other scripts count on neither side.
        if (script != Character.UnicodeScript.LATIN && script != Character.UnicodeScript.CYRILLIC) return;
        (other.matcher(Character.toString(c)).matches() ? foreign : own).appendCodePoint(c);
      });
      if (foreign.isEmpty() || own.isEmpty()) return null;
      // On a tie the foreign letters are the slips. E.g. an English word with one Cyrillic letter
      // among two Latin ones: foreign 1 ≤ own 2, so the Cyrillic letter is the slip.
      String slips = foreign.length() <= own.length() ? foreign.toString() : own.toString();
      // The first slip's script decides the direction, which assumes the regex names one of the
      // two scripts.
      boolean latinSlips = Character.UnicodeScript.of(slips.codePointAt(0)) == Character.UnicodeScript.LATIN;
      String message = (latinSlips ? latinAdj : cyrillicAdj) + String.format(msgFormat, Character.toString(slips.codePointAt(0)), word);
      String from = latinSlips ? latinLookalikes : cyrillicLookalikes, to = latinSlips ? cyrillicLookalikes : latinLookalikes;
      StringBuilder fixed = new StringBuilder();
      for (char c : word.toCharArray()) {
        // Every occurrence of a slip letter is replaced, not just the first.
        if (slips.indexOf(c) < 0) {
          fixed.append(c);
          continue;
        }
        // a slip without a lookalike is reported without a fix
        if (from.indexOf(c) < 0) return match.withMessage(message);
        fixed.append(to.charAt(from.indexOf(c)));
      }
      return match.withCorrector(NodeCorrector.replace(node, fixed.toString())).withMessage(message);
    });
  }

  // ---------- expressive punctuation, smileys and emoji

  /** An exclamation mark, to be replaced by a dot. */
  public static NodePattern exclamationMark(String message, NodePattern exceptions) {
    // Exceptions are checked first; the report starts at the word before the mark.
    return N.form("!").andNot(exceptions).correct(NodeCorrector.replace(".")).and(reportWithPrevWord).message(message);
  }

  /** Runs of "!" and "?" such as "!!" or "?!", to be replaced by a single mark. */
  public static Supplier<NodePattern> expressivePunctuation(String multiExclMsg, String multiQuestionMsg, String multiPunctMsg) {
    NodePattern mark = N.form("[!?]+");
    // Only the first mark of a glued run starts a match, so "?!" is reported once.
    NodePattern pattern = mark.andNot(N.noSpaceBefore().directlyAfter(mark)).and((node, match) -> {
      Node end = node;
      while (end.nextNode() != null && end.spaceAfter().isEmpty() && mark.matches(end.nextNode())) end = end.nextNode();
      String run = node.tree().text().substring(node.startOffset(), end.endOffset());
      // A single mark is fine.
      if (run.length() < 2) return null;
      // Any "?" in the run makes the fix "?": "!?" gives "?", "!!!" gives "!".
      boolean question = run.contains("?");
      String message = run.matches("!+") ? multiExclMsg : run.matches("\\?+") ? multiQuestionMsg : multiPunctMsg;
      return match.withCorrector(NodeCorrector.replaceNodes(node, end, question ? "?" : "!")).withMessage(message)
        .withReportedRange(withPrevWord(node).start(), end.endOffset(), node.tree());
    });
    // The pattern is built once; the supplier returns that same instance.
    return () -> pattern;
  }

  /**
   * Eyes, optional nose, a mouth that may repeat as the same character (":)))"), or hearts "<3"
   * and "</3", "^_^" and "xD".
   */
  private static final Pattern smiley = Pattern.compile("[:;=][-'^o]?([)(\\]\\[DPpOo3*|])\\1*|</?3+|\\^_*\\^|[xX]D+");

  /** A smiley such as ":)", ":-(" or "<3", of up to three tokens; its last token is marked "SmileyEnd", the fix removes it. */
  public static NodePattern smileyUse() {
    // A token glued after a number starts no smiley, so "2:3" isn't taken for one.
    return N.andNot(N.noSpaceBefore().directlyAfter(N.form("\\p{N}+"))).and((node, match) -> {
      Node end = null;
      StringBuilder text = new StringBuilder();
      Node each = node;
      for (int i = 0; i < 3 && each != null; i++, each = each.nextNode()) {
        // Only tokens joined without space form a smiley; end keeps the longest prefix that
        // matched, so ":" "-" ")" ends at the third token.
        if (i > 0 && !each.spaceBefore().isEmpty()) break;
        text.append(each.form());
        if (smiley.matcher(text).matches()) end = each;
      }
      if (end == null) return null;
      return match.withMarkedNode("SmileyEnd", end).withCorrector(NodeCorrector.replaceNodes(node, end, ""))
        .withReportedRange(node.startOffset(), end.endOffset(), node.tree());
    });
  }

  public static NodePattern emojiUse(String message) {
    // A token containing any pictographic character is removed whole.
    return N.formCaseSensitive(".*\\p{IsExtended_Pictographic}.*").correct(m -> NodeCorrector.removeNode(m.anchor())).message(message);
  }
}
