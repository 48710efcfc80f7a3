/*
 * Builds a fix that swaps one word for forms of a fixed lemma, synthesized for each part-of-speech
 * tag of the word's readings, so the replacement keeps the word's grammatical form.
 */
package ai.grazie.rules.common;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.tree.TreeSupport;

import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

/** Replaces a word by the form of another lemma with the same tag, e.g. "cheaper" by "lower". */
public final class ChangeLemma implements NodeCorrector.Relative {
  private final String lemma;

  private ChangeLemma(String lemma) {
    this.lemma = lemma;
  }

  public static ChangeLemma to(String lemma) {
    return new ChangeLemma(lemma);
  }

  @Override
  public NodeCorrector eval(NodeMatch match) {
    return corrector(match.anchor());
  }

  public NodeCorrector corrector(Node node) {
    TreeSupport support = node.tree().treeSupport();
    // The node is both the first and the last node replaced. Readings without a tag are skipped.
    // Each tag is quoted so it is matched literally, not as a regex. Tags that synthesize the same
    // form give one suggestion.
    return NodeCorrector.replaceNodes(node, node, () -> StreamEx.of(node.tokenReadings())
      .map(Tree.Reading::pos).nonNull()
      .flatCollection(pos -> support.synthesize(node.form(), lemma, pos, Pattern.quote(pos)))
      .distinct().toList());
  }
}
