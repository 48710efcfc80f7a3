package ai.grazie.rules.common;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;

import java.util.Objects;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

/** The comma changes around a phrase from start to end: one on each side, either of which may be absent. */
public class PhraseCommaChange {
  private final Node start;
  private final @Nullable NodeCorrector before;
  private final @Nullable NodeCorrector after;

  /**
   * The end node is not stored; start is only needed to reach the tree.
   */
  public PhraseCommaChange(Node start, Node end, @Nullable NodeCorrector before, @Nullable NodeCorrector after) {
    this.start = start;
    this.before = before;
    this.after = after;
  }

  public static @Nullable Node findNonPunctuation(StreamEx<Node> nodes) {
    return nodes.findFirst(n -> !CommonPatterns.nonWordPunct.matches(n)).orElse(null);
  }

  /**
   * Removes the commas that enclose the phrase (the start and end nodes themselves, or their
   * neighbours). Returns null when there are none or one of them doesn't match unmandatedComma.
   */
  public static @Nullable PhraseCommaChange removeSurroundingCommas(Node start, Node end, NodePattern unmandatedComma) {
    // A comma at start or end is itself the enclosing comma; otherwise the neighbour outside the
    // phrase is checked.
    Node before = ",".equals(start.form()) ? start : start.prevNode();
    Node after = ",".equals(end.form()) ? end : end.nextNode();
    if (before != null && !",".equals(before.form())) before = null;
    if (after != null && !",".equals(after.form())) after = null;
    // Null when neither side has a comma, or when any comma present is not unmandated, since
    // removing only one of them would be partial.
    if (before == null && after == null ||
        before != null && !unmandatedComma.matches(before) || after != null && !unmandatedComma.matches(after)) {
      return null;
    }
    return new PhraseCommaChange(start, end,
                                 before == null ? null : NodeCorrector.removeNode(before),
                                 after == null ? null : NodeCorrector.removeNode(after));
  }

  public NodeCorrector correct() {
    // Both changes are joined into one when both exist; at least one corrector must be non-null.
    return before != null ? before.join(after) : Objects.requireNonNull(after);
  }

  /** Adds the change and highlights the words on both sides of each changed comma position. */
  public NodeMatch highlightAndCorrect(NodeMatch match) {
    match = match.withCorrector(correct());
    for (NodeCorrector c : StreamEx.of(before, after).nonNull()) {
      int offset = c.calcChangeRange().start();
      // The left word is the node ending where the change starts; when no node ends there, that
      // comma gets no highlight.
      Node left = StreamEx.of(start.tree().nodes()).findFirst(n -> n.endOffset() == offset).orElse(null);
      if (left != null) match = match.withReportedNodes(left, left.nextNode());
    }
    return match;
  }

  public String selectMessage(String needBefore, String needAfter, String noCommas) {
    // Only the before change gives needBefore, only the after change gives needAfter, both give
    // noCommas.
    return after == null ? needBefore : before == null ? needAfter : noCommas;
  }
}
