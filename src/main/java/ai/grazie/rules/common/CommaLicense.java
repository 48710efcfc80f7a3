package ai.grazie.rules.common;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodeRange;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Describes where commas may stand around a node range and how to insert missing ones; "need" says
 * which sides need a comma.
 */
public class CommaLicense {
  /**
   * Maps each closing mark to its opening mark; guillemets map both ways, and symmetric quotes map
   * to themselves.
   */
  private static final Map<String, String> closing2OpeningPunct =
    Map.of("`", "`", "}", "{", ")", "(", "]", "[", "’", "‘", "'", "'", "“", "„", "»", "«", "«", "»", "\"", "\"");

  private static final NodePattern punctuationToMergeAfterWord = NodePattern.N.form("[*$]");
  private static final NodePattern ellipsisBeforeQuote =
    NodePattern.N.form("…").noSpaceAfter().directlyBefore(NodePattern.N.and(node -> closing2OpeningPunct.get(node.form()) != null));

  public final Node start;
  public final Node end;
  public final NeedCommas need;
  public final boolean obligatory;

  private CommaLicense(Node start, Node end, NeedCommas need, boolean obligatory) {
    this.start = start;
    this.end = end;
    this.need = need;
    this.obligatory = obligatory;
  }

  /**
   * A comma is allowed in the gap before start, or the gap after end, skipping adjacent
   * punctuation, depending on need.
   */
  public boolean allows(Node comma) {
    if (!",".equals(comma.form())) return false;

    if (need != NeedCommas.after) {
      if (NodeRange.isInRange(comma, PhraseCommaChange.findNonPunctuation(start.back().skip(1)), PhraseCommaChange.findNonPunctuation(start.forward()))) return true;
    }
    if (need != NeedCommas.before) {
      if (NodeRange.isInRange(comma, PhraseCommaChange.findNonPunctuation(end.back()), PhraseCommaChange.findNonPunctuation(end.forward().skip(1)))) return true;
    }
    return false;
  }

  public static CommaLicense forRange(Node start, Node end, NeedCommas need) {
    return new CommaLicense(start, end, need, false);
  }

  public static CommaLicense forPhrase(Node head, NeedCommas need) {
    return forRange(head.phraseStart(), head.phraseEnd(), need);
  }

  public static CommaLicense forWord(Node node, NeedCommas need) {
    return forRange(node, node, need);
  }

  public enum NeedCommas {before, after, around}

  public CommaLicense markObligatory() {
    return new CommaLicense(start, end, need, true);
  }

  public CommaLicense markObligatoryIf(boolean condition) {
    return condition ? markObligatory() : this;
  }

  @Override
  public String toString() {
    return "[" + (obligatory ? "obligatory " : "") + need + " " + start.tree().text().substring(start.startOffset(), end.endOffset()) + "]";
  }

  /**
   * @param alreadyHaveCommaBefore a pattern to identify commas we shouldn't add a duplicate next to
   * @param alreadyHaveCommaAfter a pattern to identify commas we shouldn't add a duplicate next to
   * @return a change to make sure the phrase has commas before and after as needed, or null if we can't add commas here
   */
  @Nullable
  public PhraseCommaChange addMissingCommas(NodePattern alreadyHaveCommaBefore, NodePattern alreadyHaveCommaAfter) {
    Node beforeComma = firstCommaInsertionPosition(alreadyHaveCommaBefore);
    Node afterComma = secondCommaInsertionPosition(alreadyHaveCommaAfter);
    // Null means neither side needs a comma, or both sides already have one.
    if (beforeComma == null && afterComma == null) return null;

    NodeCorrector addBefore = beforeComma == null ? null : addCommaDirectlyAfter(beforeComma);
    NodeCorrector addAfter = afterComma == null ? null : addCommaDirectlyAfter(afterComma);
    // Each anchor yields null when a comma already follows it, so both may be null even with
    // anchors found.
    if (addBefore == null && addAfter == null) return null;

    return new PhraseCommaChange(start, end, addBefore, addAfter);
  }

  /**
   * @return a node to the right of which we add the first missing comma (if any)
   */
  @Nullable
  public Node firstCommaInsertionPosition(NodePattern alreadyHaveCommaBefore) {
    return need == NeedCommas.after ? null : findCommaBeforeInsertionAnchor(start, alreadyHaveCommaBefore);
  }

  /**
   * @return a node to the right of which we add the second missing comma (if any)
   */
  @Nullable
  public Node secondCommaInsertionPosition(NodePattern alreadyHaveCommaAfter) {
    return need == NeedCommas.before ? null : findCommaAfterInsertionAnchor(start, end, alreadyHaveCommaAfter);
  }

  @Nullable
  private static Node findCommaBeforeInsertionAnchor(Node start, NodePattern alreadyHaveCommaBefore) {
    start = PhraseCommaChange.findNonPunctuation(start.forward());
    if (start == null || alreadyHaveCommaBefore.matches(start)) return null;

    Node prev = start.prevNode();
    // A comma is placed after prev only if a letter word exists somewhere before it, so no comma
    // is added at the start of a sentence.
    return prev != null && !alreadyHaveCommaBefore.matches(prev) && prev.skipBack(n -> !CommonPatterns.letterWord.matches(n)) != null ? prev : null;
  }

  @Nullable
  private static Node findCommaAfterInsertionAnchor(Node start, Node end, NodePattern alreadyHaveCommaAfter) {
    // Inspects the last non-punctuation node of the phrase, so trailing punctuation inside the
    // range is skipped.
    end = PhraseCommaChange.findNonPunctuation(end.back());
    if (end == null || alreadyHaveCommaAfter.matches(end)) return null;

    Node next = end.nextNode();
    // A parenthetical directly after the phrase stays with it, so the comma goes after the closing
    // ")".
    if (next != null && "(".equals(next.form())) {
      Node head = next.head();
      Node pair = head == null ? null : head.phraseEnd();

      if (pair != null && ")".equals(pair.form())) {
        end = pair;
        next = end.nextNode();
      }
    }
    // Keeps an ellipsis that is directly followed by a closing mark with the phrase, so the comma
    // comes after both.
    if (ellipsisBeforeQuote.matches(next)) {
      end = next;
      next = end.nextNode();
    }
    // take closing punctuation whose opening counterpart is inside the phrase
    while (next != null) {
      String opening = closing2OpeningPunct.get(next.form());
      if (opening != null && !start.nextUntil(end).noneMatch(n -> opening.equals(n.form()))) {
        end = next;
        next = end.nextNode();
      } else {
        break;
      }
    }
    // "*" or "$" written directly against the preceding node belongs to that word, so the comma
    // goes after it.
    while (next != null && end.endOffset() == next.startOffset() && punctuationToMergeAfterWord.matches(next)) {
      end = next;
      next = end.nextNode();
    }

    next = end.nextNode();
    // No comma goes before "(" or at the end of a sentence; a letter word must follow somewhere
    // after the anchor.
    return next != null && !alreadyHaveCommaAfter.matches(next) && !"(".equals(next.form()) && next.skipForward(n -> !CommonPatterns.letterWord.matches(n)) != null
      ? end
      : null;
  }

  public static NodeCorrector addCommaDirectlyAfter(Node node) {
    Node next = node.nextNode();
    if (CommonPatterns.comma.matches(next)) return null;
    // When the next node touches the anchor with no space, the insertion also adds a space,
    // turning "a,b" into "a, b".
    return NodeCorrector.insertAfter(node, next != null && node.endOffset() == next.startOffset() ? ", " : ",");
  }

  /**
   * Returns null when no anchor is found or a comma already follows the anchor.
   */
  @Nullable public static NodeCorrector addCommaBefore(Node start, NodePattern alreadyHaveCommaBefore) {
    Node prev = findCommaBeforeInsertionAnchor(start, alreadyHaveCommaBefore);
    return prev != null ? addCommaDirectlyAfter(prev) : null;
  }

  /**
   * Creates a match required to insert commas before and after the specified phrase.
   * @param match a partially prepared match
   * @param start the start of the phrase to be enclosed in commas
   * @param end the end of the phrase to be enclosed in commas
   * @param messageNeedBefore a message to use if we need to insert a comma before a phrase, while a comma is already there after the phrase
   * @param messageNeedAfter a message to use if we need to insert a comma after a phrase, while a comma is already there before the phrase
   * @param messageNoCommas a message to use if we need to insert both commas
   * @param alreadyHaveCommaBefore a pattern to identify commas we shouldn't add a duplicate next to
   * @param alreadyHaveCommaAfter a pattern to identify commas we shouldn't add a duplicate next to
   * @return a completed match, or null if we can't add commas here
   */
  @Nullable
  public static NodeMatch surroundWithCommas(NodeMatch match,
                                             Node start,
                                             Node end,
                                             String messageNeedBefore,
                                             String messageNeedAfter,
                                             String messageNoCommas,
                                             NodePattern alreadyHaveCommaBefore,
                                             NodePattern alreadyHaveCommaAfter) {
    PhraseCommaChange change = forRange(start, end, NeedCommas.around).addMissingCommas(alreadyHaveCommaBefore, alreadyHaveCommaAfter);
    return change == null ? null : change.highlightAndCorrect(match).withMessage(change.selectMessage(messageNeedBefore, messageNeedAfter, messageNoCommas));
  }
  
  public static NodeCorrector getCorrectorForSurroundWithCommas(NodeRange range, NodePattern alreadyHaveCommaBefore, NodePattern alreadyHaveCommaAfter) {
    PhraseCommaChange change = forRange(range.start(), range.end(), NeedCommas.around).addMissingCommas(alreadyHaveCommaBefore, alreadyHaveCommaAfter);
    return change == null ? null : change.correct();
  }
}
