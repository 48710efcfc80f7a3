package ai.grazie.rules.tree;

import org.jspecify.annotations.NullMarked;

/**
 * Pointers are resolved lazily against each match, so one pointer can be reused across many
 * matches.
 */
@NullMarked
public interface NodePointer {

  /**
   * Find the node to which this pointer points according to given match result
   */
  Node findNode(NodeMatch match);

  /**
   * Returns current selected node
   */
  static NodePointer anchor() {
    return new NodePointer() {
      @Override
      public Node findNode(NodeMatch m) {
        return m.anchor();
      }

      @Override
      public String toString() {
        return "anchor()";
      }
    };
  }

  /**
   * Returns arbitrary labelled node
   */
  static NodePointer marked(String nodeLabel) {
    return new NodePointer() {
      @Override
      public Node findNode(NodeMatch match) {
        // Which node is returned for an unknown label depends on NodeMatch.getMarkedNode, not on
        // this pointer.
        return match.getMarkedNode(nodeLabel);
      }

      @Override
      public String toString() {
        return "marked(" + nodeLabel + ")";
      }
    };
  }

  /**
   * Returns neighbor of anchor node.
   * The neighbor's offset is determined by anchor's position and given index delta from it.
   * Delta value can be negative, it means that requested node will precede the anchor.
   */
  static NodePointer neighbor(int indexDelta) {
    return new NodePointer() {
      @Override
      public Node findNode(NodeMatch match) {
        // Delta 0 would point to the anchor itself; concatenate(0) then breaks the distinct-nodes
        // assertion in Concatenating.
        return match.anchor().neighbor(indexDelta);
      }

      @Override
      public String toString() {
        return "neighbor(" + indexDelta + ")";
      }
    };
  }

  /**
   * Returns neighbor of labeled node.
   * The neighbor's offset is determined by labeled node's position and given index delta from it.
   * Delta value can be negative, it means that requested node will precede the labeled node.
   */
  static NodePointer neighbor(String label, int indexDelta) {
    return new NodePointer() {
      @Override
      public Node findNode(NodeMatch match) {
        // The delta is counted from the labelled node, not from the anchor; -1 selects the node
        // just before the label.
        return match.getMarkedNode(label).neighbor(indexDelta);
      }

      @Override
      public String toString() {
        return "neighbor(" + label + "," + indexDelta + ")";
      }
    };
  }


  static NodePointer phraseStart(NodePointer head) {
    return new NodePointer() {
      public Node findNode(NodeMatch m) {
        // The head is resolved first, so phraseStart of a marked pointer gives the start of the
        // phrase around the marked node.
        return head.findNode(m).phraseStart();
      }

      public String toString() {
        return "phraseStart(" + head + ")";
      }
    };
  }

  static NodePointer phraseStart() {
    return phraseStart(anchor());
  }

  static NodePointer phraseEnd(NodePointer head) {
    return new NodePointer() {
      public Node findNode(NodeMatch m) {
        return head.findNode(m).phraseEnd();
      }

      public String toString() {
        return "phraseEnd(" + head + ")";
      }
    };
  }

  static NodePointer phraseEnd() {
    return phraseEnd(anchor());
  }
}
