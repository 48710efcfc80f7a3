/*
 * Models a language's quotation marks from a space-separated list of two-character opening/closing
 * pairs, stored in two mirrored maps. The straight and backtick marks count as symmetrical,
 * meaning usable on either side. Factory methods turn these sets into regex character classes, and
 * lookup methods map one side to the other. asymmetricalRule takes an asymmetric mark in opening
 * position, scans the raw text forward for its partner, and proposes replacements when the two do
 * not form a configured pair. The static patterns describe where an opening or closing mark may
 * stand relative to spaces and punctuation.
 */
package ai.grazie.rules.common;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.util.CharUtil;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import one.util.streamex.IntStreamEx;
import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.common.CommonPatterns.colon;
import static ai.grazie.rules.common.CommonPatterns.firstToken;
import static ai.grazie.rules.common.CommonPatterns.firstWord;
import static ai.grazie.rules.common.CommonPatterns.lastToken;
import static ai.grazie.rules.common.CommonPatterns.openingParen;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.or;

public class Quotes {
  /**
   * Every factory and lookup below accepts these marks on both sides.
   */
  public static final Set<String> SYMMETRICAL = Collections.unmodifiableSet(new LinkedHashSet<>(List.of("\"", "'", "`")));
  public static final String ALL = "'\"“”„«»‹›`‚‘’";
  public static final String APOSTROPHES = "'`‘’";
  public static final NodePattern ANY = N.form("[" + ALL + "]");

  private final Map<String, String> opening2Closing = new LinkedHashMap<>();
  private final Map<String, String> closing2Opening = new LinkedHashMap<>();

  /**
   * Each entry's first character is the opening mark and its second the closing mark; further
   * characters are ignored. A later pair sharing a mark overwrites the earlier mapping. An empty
   * entry, from an empty string or a double space, makes charAt throw.
   */
  public Quotes(String quotePairs) {
    String[] pairs = quotePairs.split(" ");
    for (String pair : pairs) {
      String opening = String.valueOf(pair.charAt(0));
      String closing = String.valueOf(pair.charAt(1));

      opening2Closing.put(opening, closing);
      closing2Opening.put(closing, opening);
    }
  }

  public NodePattern any() {
    // distinct drops marks present in several sets. Marks go into the character class unescaped.
    return N.form("[" + StreamEx.of(opening2Closing.keySet()).append(closing2Opening.keySet()).append(SYMMETRICAL).distinct().joining() + "]");
  }

  public NodePattern opening() {
    return N.form("[" + StreamEx.of(opening2Closing.keySet()).append(SYMMETRICAL).joining() + "]");
  }

  public NodePattern closing() {
    return N.form("[" + StreamEx.of(closing2Opening.keySet()).append(SYMMETRICAL).joining() + "]");
  }

  public NodePattern definitelyOpening() {
    // Only marks that are openings and never closings in any pair.
    return N.form("[" + StreamEx.of(opening2Closing.keySet()).filter(q -> !closing2Opening.containsKey(q)).joining() + "]");
  }

  public NodePattern definitelyClosing() {
    return N.form("[" + StreamEx.of(closing2Opening.keySet()).filter(q -> !opening2Closing.containsKey(q)).joining() + "]");
  }

  public NodePattern ambiguous() {
    // Marks that serve as an opening in one pair and a closing in another, plus the symmetrical
    // ones.
    return N.form("[" + StreamEx.of(opening2Closing.keySet()).filter(q -> closing2Opening.containsKey(q)).append(SYMMETRICAL).joining() + "]");
  }

  public NodePattern asymmetricalRule() {
    // All asymmetric marks from ALL, regardless of the configured pairs.
    Set<String> asymQuotes = IntStreamEx.of(ALL.chars())
      .mapToObj(c -> String.valueOf((char) c))
      .filter(q -> !SYMMETRICAL.contains(q))
      .toSet();

    return or(
      // general case: opening quote, nothing before
      N.form(asymQuotes).noSpaceAfter()
        .andOr(N.spaceBefore(), N.directlyAfter(openingParen), firstWord)
        .and((node, match) -> {

          int searchStart = node.startOffset() + 1;
          String sentence = node.tree().text();
          int pairPos = findClosingQuoteCandidate(searchStart, sentence);

          if (pairPos < 0) {
            return null;
          }
          String pairQuote = String.valueOf(sentence.charAt(pairPos));
          // The partner's token is marked as ClosingQuote when it can be found; otherwise the
          // match continues unmarked.
          Node pairNode = StreamEx.of(node.tree().findNodesAt(pairPos)).findFirst(n -> n.form().equals(pairQuote)).orElse(null);
          if (pairNode != null) {
            match = match.withMarkedNode("ClosingQuote", pairNode);
          }

          // clToOp values are non-null when a mark is a known closing mark, and opToCl values when
          // it is a known opening mark (index 1 for this node, index 2 for the partner).
          String clToOp1 = closing2Opening.get(node.form());
          String clToOp2 = closing2Opening.get(pairQuote);
          String opToCl1 = opening2Closing.get(node.form());
          String opToCl2 = opening2Closing.get(pairQuote);

          // The first mark opens a pair and either the partner closes it, or its proper closing
          // mark appears later after the partner, so the text is left alone.
          if (opToCl1 != null && (opToCl1.equals(pairQuote) || sentence.substring(pairPos).indexOf(opToCl1) > 0)) {
            return null;
          }

          String pair2OpToCl = opening2Closing.get(clToOp1);
          String pair1ClToOp = closing2Opening.get(opToCl2);

          // Neither side is in its expected role, for example both marks written as closing ones.
          // A first mark that is a closing mark is flipped to its opening mark and the partner set
          // to the matching closing mark. A partner that is an opening mark is flipped to its
          // closing mark and the first mark set to match. With neither possible, no match is
          // reported.
          if (opToCl1 == null && clToOp2 == null) {
            // both are unknowns

            if (clToOp1 != null) match = match.withCorrector(
              NodeCorrector.replace(node, clToOp1).join(
                NodeCorrector.rawReplace(pairPos, pairPos+1, pair2OpToCl)
              ));

            if (opToCl2 != null) match = match.withCorrector(
              NodeCorrector.rawReplace(pairPos, pairPos+1, opToCl2).join(
                NodeCorrector.replace(node, pair1ClToOp)
              )
            );

            if (match.correctors().isEmpty()) {
              return null;
            }
          } else {

            // Otherwise only the wrong side is changed, and the two changes are offered as
            // separate alternatives.
            if (opToCl1 != null) {
              match = match.withCorrector(NodeCorrector.rawReplace(pairPos, pairPos+1, opToCl1));
            }

            if (clToOp2 != null) {
              match = match.withCorrector(NodeCorrector.replace(node, clToOp2));
            }
          }

          // The reported range runs from the first mark through the partner inclusive.
          return match.withReportedRange(node.startOffset(), pairPos+1, node.tree());
        }),

      // a definitely closing quote right after a colon is meant as an opening one
      definitelyClosing()
        .noSpaceAfter()
        .directlyAfter(colon.spaceAfter())
        .and((node, match) -> match.withCorrector(NodeCorrector.replace(node, closing2Opening.get(node.form()))))
    );
  }

  /**
   * Returns the first quote mark at or after searchStart that follows a non-space and is not
   * followed by a letter or digit. An apostrophe between letters is skipped. Any other mark
   * preceded by a space or followed by a letter or digit yields -1. Example: in "«it's» x"
   * searching from 1, the apostrophe at 3 is skipped and 5 is returned.
   */
  private static int findClosingQuoteCandidate(int searchStart, String text) {
    for (int i = searchStart; i < text.length(); i++) {
      char c = text.charAt(i);
      if (ALL.indexOf(c) >= 0) {
        if (CharUtil.isAnySpace(text.charAt(i - 1))) {
          return -1;
        }
        if (i + 1 >= text.length() || !Character.isLetterOrDigit(text.charAt(i + 1))) {
          return i;
        }
        // an apostrophe inside a word is skipped
        if (APOSTROPHES.indexOf(c) < 0 || !Character.isLetter(text.charAt(i - 1)) || !Character.isLetter(text.charAt(i + 1))) {
          return -1;
        }
      }
    }

    return -1;
  }

  @Nullable
  public String closingToOpening(String closing) {
    // Symmetrical marks map to themselves; an unknown mark gives null.
    return SYMMETRICAL.contains(closing) ? closing : closing2Opening.get(closing);
  }

  @Nullable
  public String openingToClosing(String opening) {
    return SYMMETRICAL.contains(opening) ? opening : opening2Closing.get(opening);
  }

  public boolean canBeOpeningQuote(String form) {
    return SYMMETRICAL.contains(form) || opening2Closing.containsKey(form);
  }

  public boolean canBeClosingQuote(String form) {
    return SYMMETRICAL.contains(form) || closing2Opening.containsKey(form);
  }

  public boolean canBeAnyQuote(String form) {
    return SYMMETRICAL.contains(form) || closing2Opening.containsKey(form) || opening2Closing.containsKey(form);
  }

  public static final NodePattern punctAllowedBeforeClosingQuote = N.form("[,;:.!?]");
  /**
   * Opening position: no space after, and at the first token, after a space, or right after
   * punctuation that itself starts the text or follows a space. An apostrophe directly before a
   * two-digit token such as "'99" is excluded.
   */
  public static final NodePattern openingPosition = N.noSpaceAfter().andNot(N.form("'").directlyBefore(N.form("\\d\\d")))
    .andOr(
      firstToken, N.spaceBefore(),
      N.directlyAfter(PUNCT.andOr(firstToken, N.spaceBefore()))
    );
  /**
   * Mirror of openingPosition for the end of a quoted span.
   */
  public static final NodePattern closingPosition = N.noSpaceBefore()
    .andOr(
      lastToken, N.spaceAfter(),
      N.directlyBefore(PUNCT.andOr(lastToken, N.spaceAfter()))
    );
}
