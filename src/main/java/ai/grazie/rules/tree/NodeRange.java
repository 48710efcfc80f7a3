package ai.grazie.rules.tree;

import org.jspecify.annotations.Nullable;

/** The nodes from start to end, in text order. */
public record NodeRange(Node start, Node end) {
  public TextRange textRange() {
    // Spans from the first offset of start to the last of end, so both end nodes are covered.
    return new TextRange(start.startOffset(), end.endOffset());
  }

  /** Whether the node lies between start and end; a missing end leaves the range open. */
  public static boolean isInRange(Node node, @Nullable Node start, @Nullable Node end) {
    return (start == null || node.isAfter(start)) && (end == null || node.isBefore(end));
  }
}
