package ai.grazie.rules.common;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.Example;
import ai.grazie.rules.MatchingResult;
import ai.grazie.rules.NodeRuleMatch;
import ai.grazie.rules.Rule;
import ai.grazie.rules.RuleMatch;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.util.CharUtil;

import com.hankcs.algorithm.AhoCorasickDoubleArrayTrie;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class AsciiApproximations extends Rule {
  /**
   * Matches a single parenthesized letter other than c, such as "(a)", anywhere in the text;
   * allowCopyright then treats "(c)" as a list marker.
   */
  private static final Pattern parenthesizedNonC = Pattern.compile("\\([abd-z]\\)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  /**
   * Each predicate runs on the whole text, so one occurrence anywhere suppresses every hit of that
   * key in the text.
   */
  private static final Map<String, Predicate<String>> exceptions = Map.of(
    "-->", AsciiApproximations::containsHtmlComment, // to preserve html inline comment
    "<=", Pattern.compile("<=\\s*(\\d|max|min|less)").asPredicate(), // preserve comparison operator
    "(R)", Pattern.compile("\\([A-QS-Z]\\)").asPredicate(), // other parenthesized capital letters in the text
    "<-", Pattern.compile("<-[^>\\n]{0,200}>").asPredicate(), // followed by a closing '>' later on the line
    "=>", Pattern.compile("\\{.*?}\\s*\\)\\s*=>\\s*[({]|\\b([a-z_$][a-zA-Z0-9_$]*)\\s*=>\\s*\\1\\s*[(\\[.]", Pattern.DOTALL).asPredicate() // to preserve arrow functions in JS/TS
  );

  /**
   * The search for "-->" starts four characters after "<!--", so in "<!-->" the opener's own
   * dashes do not count as a closer.
   */
  private static boolean containsHtmlComment(String text) {
    var open = text.indexOf("<!--");
    return open >= 0 && text.indexOf("-->", open + 4) >= 0;
  }

  /**
   * Each line holds the ASCII form and its replacement separated by a single space; StreamEx toMap
   * rejects duplicate keys.
   */
  private static final Map<String, String> replacements = StreamEx.of(WordSet.loadLines("international/ascii-approximations.txt"))
    .mapToEntry(s -> s.split(" ")[0], s -> s.split(" ")[1]).toMap();
  // maximal munch of multiple chars that must not be separated by word boundaries
  private static final String sameTokenChars = "<-=|>?";
  /**
   * Hits equal to one of these strings are still reported, but without auto-fix.
   */
  private static final Set<String> programmingTokens = Set.of("->", "=>", "<=");
  private static final AhoCorasickDoubleArrayTrie<String> trie = new AhoCorasickDoubleArrayTrie<>();

  static {
    // parseText needs a built trie, so it is built once when the class loads.
    trie.build(replacements);
  }

  private final String msgFormat;

  public AsciiApproximations(Language language, String displayName, String description, String url, String msgFormat) {
    super("Typography.ASCII_APPROXIMATIONS", displayName, description, url, arrowExample(language));
    this.msgFormat = msgFormat;
  }

  @Override
  public boolean supportsFlatTrees() {
    return true;
  }

  private static final NodePattern mightModifyWordStartingWithC =
    NodePattern.or(
      // '(c)' as an appositive of a word starting with 'c'
      NodePattern.N.withHead("appos", NodePattern.N.form("c.+")),
      // '(c)' right after a word starting with 'c' in a flat tree
      NodePattern.N.inFlatTree().after(NodePattern.N.form("c.+"))
    );

  @Override
  public @NotNull MatchingResult match(Tree parsed) {
    // Falls back to the flat tree when parsing produced no nodes; if that is empty too, nothing is
    // reported.
    var tree = parsed.nodes().isEmpty() ? parsed.getFlatTree() : parsed;
    if (tree.nodes().isEmpty()) return MatchingResult.EMPTY;

    var result = new ArrayList<RuleMatch>();
    var text = tree.text();
    // Exception results depend on the whole text, so the cache lives only for this call.
    var exceptionCache = new HashMap<String, Boolean>();

    trie.parseText(text, (begin, end, value) -> {
      // The check at end tests the boundary after the hit, not before it.
      if (!isBoundaryBefore(text, begin) || !isBoundaryBefore(text, end)) return;
      // A hit with a quote mark on both sides, as in '->', is treated as the quoted token itself
      // and skipped.
      if (begin > 0 && CharUtil.isAnyOf("'\"\u201c\u201d\u201e\u00ab\u00bb\u2039\u203a`\u201a\u2018\u2019", text.charAt(begin - 1)) &&
        end < text.length() && CharUtil.isAnyOf("'\"\u201c\u201d\u201e\u00ab\u00bb\u2039\u203a`\u201a\u2018\u2019", text.charAt(end)))
        return;
      var hit = text.substring(begin, end);
      if (isException(hit, text, exceptionCache)) return;
      if (hit.equalsIgnoreCase("(c)") && !allowCopyright(begin, end, tree)) {
        return;
      }

      var range = new TextRange(begin, end);
      // The match is anchored to the first node, while the reported range and the raw replacement
      // use character offsets.
      NodeMatch match = NodeMatch.EMPTY.withAnchor(tree.nodes().getFirst())
        .withMessage(msgFormat.formatted(value))
        .withCorrector(NodeCorrector.rawReplace(range, value).batchCapable("AsciiApproximation:" + hit))
        .withReportedRange(range, tree);
      if (!programmingTokens.contains(hit)) {
        match = match.enableAutoFix();
      }
      result.add(new NodeRuleMatch(this, match));
    });

    return MatchingResult.from(result);
  }

  static int countNonSuppressedHits(String text) {
    // A one-element array lets the callback lambda increment the count.
    var count = new int[]{0};
    var exceptionCache = new HashMap<String, Boolean>();
    trie.parseText(text, (begin, end, value) -> {
      if (!isBoundaryBefore(text, begin) || !isBoundaryBefore(text, end)) return;
      if (begin > 0 && CharUtil.isAnyOf("'\"\u201c\u201d\u201e\u00ab\u00bb\u2039\u203a`\u201a\u2018\u2019", text.charAt(begin - 1)) &&
        end < text.length() && CharUtil.isAnyOf("'\"\u201c\u201d\u201e\u00ab\u00bb\u2039\u203a`\u201a\u2018\u2019", text.charAt(end)))
        return;
      var hit = text.substring(begin, end);
      if (isException(hit, text, exceptionCache)) return;
      count[0]++;
    });
    return count[0];
  }

  private static boolean isException(String hit, String text, Map<String, Boolean> cache) {
    // Keys without a predicate cache false, so later hits of the same string skip the map lookup.
    return cache.computeIfAbsent(hit, k -> {
      Predicate<String> p = exceptions.get(k);
      return p != null && p.test(text);
    });
  }

  /**
   * A position between two characters of "<-=|>?" is never a boundary; in "<=>" the "<=" hit fails
   * because "=" and ">" are both such characters.
   */
  private static boolean isBoundaryBefore(String text, int i) {
    return i == 0 || i == text.length() || (
      (sameTokenChars.indexOf(text.charAt(i - 1)) < 0 || sameTokenChars.indexOf(text.charAt(i)) < 0)
        && ai.grazie.nlp.patterns.Pattern.isWordBoundaryBefore(text, i));
  }

  private static boolean allowCopyright(int begin, int end, Tree tree) {
    String text = tree.text();
    if (parenthesizedNonC.matcher(text).find()) {
      return false;
    }
    String before = text.substring(0, begin).trim();
    if (before.isEmpty()) {
      return false;
    }
    if (before.toLowerCase(Locale.ROOT).endsWith("copyright")) {
      return true;
    }
    // begin + 1 points at the letter inside the parentheses.
    Node c = tree.findBestNodeAt(begin + 1);
    if (mightModifyWordStartingWithC.matches(c)) {
      return false;
    }

    // A "(c)" at the very end of the text, such as "Acme (c)", is not reported.
    return !text.substring(end).isBlank();
  }

  private static Example arrowExample(Language lang) {
    // Cyrillic alphabets get Cyrillic letters in the example so it reads naturally.
    boolean isCyrillic = lang.getAlphabet().matchEntire("А");
    String x = isCyrillic ? "А" : "X", y = isCyrillic ? "Б" : "X";
    return new Example(x + "<b>-></b>" + y, x + "<b>→</b>" + y);
  }
}
