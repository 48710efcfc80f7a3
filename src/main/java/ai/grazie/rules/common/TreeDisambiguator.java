package ai.grazie.rules.common;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.Tree;

import java.util.List;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

/**
 * Narrows the readings of a tree's nodes by their place in the tree. The tree changes with every
 * step, so nodes are found by index in its current version.
 */
public abstract class TreeDisambiguator {
  protected Tree tree;

  protected TreeDisambiguator(Tree tree) {
    this.tree = tree;
  }

  public abstract Tree disambiguateByTree();

  protected List<Node> currentNodes() {
    return tree.nodes();
  }

  /** The node's readings whose part of speech matches the regex. */
  protected List<Tree.Reading> filterReadings(Node node, String posRegex) {
    Pattern pattern = Pattern.compile(posRegex);
    // The node is looked up by index in the current tree, since the node passed in may come from
    // an older one. Readings without a part of speech never match, and the regex must match the
    // whole tag.
    return StreamEx.of(tree.nodes().get(node.index).tokenReadings()).filter(r -> r.pos() != null && pattern.matcher(r.pos()).matches()).toList();
  }

  /** Removes the readings matching the regex unless none would be left; gives the node of the new tree. */
  protected Node removeIfPossible(Node node, String posRegex) {
    return removeIfPossible(node, filterReadings(node, posRegex));
  }

  /** Removes the readings unless none would be left; gives the node of the new tree. */
  protected Node removeIfPossible(Node node, List<Tree.Reading> toRemove) {
    List<Tree.Reading> readings = tree.nodes().get(node.index).tokenReadings();
    List<Tree.Reading> left = StreamEx.of(readings).remove(toRemove::contains).toList();
    // The tree is left unchanged when no reading matches or when removing would leave the node
    // with no reading.
    if (!left.isEmpty() && left.size() < readings.size()) {
      tree = tree.withReadings(node, left);
    }
    // Always the node from the current tree, whether it changed or not.
    return tree.nodes().get(node.index);
  }
}
