package ai.grazie.rules.tree;

/** Cheap facts about a node, computed once, for the patterns that test them. */
final class NodeFlags {
  static final int HAS_POS = 1;
  static final int SPACE_BEFORE = 2;
  static final int SPACE_AFTER = 4;

  private NodeFlags() {
  }

  /**
   * Empty readings or spacing leave their bit at 0: a tagged word with space only after it gives 1
   * | 4 = 5.
   */
  static int calcFlags(Node node) {
    return (node.posReadings().isEmpty() ? 0 : HAS_POS) |
           (node.spaceBefore().isEmpty() ? 0 : SPACE_BEFORE) |
           (node.spaceAfter().isEmpty() ? 0 : SPACE_AFTER);
  }
}
