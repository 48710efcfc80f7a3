package ai.grazie.rules.tree;

import ai.grazie.nlp.langs.Language;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Finds the nodes of a tree that are likely misparsed: each pattern describes a suspicious shape,
 * and every node a match goes through gets the pattern's message.
 */
@NullMarked
public class CrazyParseDetector {
  private final Language language;
  private final List<NodePattern> patterns;

  public CrazyParseDetector(Language language, NodePattern... patterns) {
    this.language = language;
    this.patterns = List.of(patterns);
  }

  CrazyParseNodes detect(Tree tree) {
    // A detector's patterns are written for one language; checked only with assertions enabled.
    assert tree.treeSupport().getGrazieLanguage() == language;
    AccessedParameters parameters = AccessedParameters.current();
    // The previous state is kept so that a nested detection restores it, instead of lifting an
    // outer prohibition.
    boolean prohibited = parameters != null && parameters.prohibitAccess;
    // Parameter access is prohibited while patterns run, so the verdicts don't depend on it.
    if (parameters != null) parameters.prohibitAccess = true;
    try {
      Map<Integer, String> messages = new HashMap<>();
      for (Node node : tree.nodes()) {
        for (NodePattern pattern : patterns) {
          NodeMatch match = pattern.match(node);
          if (match != null) {
            // String.valueOf turns a match without a message into the text "null", so every
            // touched node still counts as suspected.
            String message = String.valueOf(match.message());
            for (Node touched : match.touchedNodes()) {
              // Nodes are visited in sentence order and patterns in the given order; the first
              // message for a node wins.
              messages.putIfAbsent(touched.index, message);
            }
          }
        }
      }
      return new CrazyParseNodes(messages);
    }
    finally {
      // Restored even when a pattern throws.
      if (parameters != null) parameters.prohibitAccess = prohibited;
    }
  }

  /** The verdicts of a detector on one tree. */
  public static final class CrazyParseNodes {
    private final Map<Integer, String> messages;

    private CrazyParseNodes(Map<Integer, String> messages) {
      this.messages = messages;
    }

    /** Why the node is suspected, or null when it isn't. */
    public @Nullable String getCrazyMessage(Node node) {
      return messages.get(node.index);
    }
  }
}
