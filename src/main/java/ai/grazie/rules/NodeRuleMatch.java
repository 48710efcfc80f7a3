/*
 * Wraps one NodeMatch. Ranges, actions and suppressable kind are passed through unchanged. Fixes
 * are built on each call by running every corrector over the match and converting each resulting
 * text change into a ProblemFix.
 */
package ai.grazie.rules;

import ai.grazie.gec.model.problem.ProblemFix;
import ai.grazie.rules.tree.ActionSuggestion;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.TextChange;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;

import java.util.List;
import java.util.Objects;

import one.util.streamex.StreamEx;

import org.jspecify.annotations.Nullable;

/** A problem found by a pattern: its message, highlighting and fixes come from the node match. */
public class NodeRuleMatch extends RuleMatch {
  private final NodeMatch match;

  public NodeRuleMatch(Rule rule, NodeMatch match) {
    // The rule's display name stands in when the match carries no message.
    super(rule, Objects.requireNonNullElse(match.message(), rule.displayName()));
    this.match = match;
  }

  public NodeMatch match() {
    return match;
  }

  /** One fix per suggestion of each corrector, named and batched as the corrector says. */
  @Override
  public List<ProblemFix> problemFixes() {
    Tree tree = match.anchor().tree();
    // Fixes come grouped by corrector, in corrector order; a corrector yielding no changes adds
    // none.
    return StreamEx.of(match.correctors()).flatMap(c -> StreamEx.of(match.calcCorrectionChanges(c))
      .map(change -> fix(change, c, tree))).toList();
  }

  private static ProblemFix fix(TextChange change, NodeCorrector corrector, Tree tree) {
    // Only Change parts are made, so a fix's parts and changes are the same.
    ProblemFix.Part[] parts = StreamEx.of(change.changes()).map(TextChange.Replacement::toProblemChange).toArray(ProblemFix.Part[]::new);
    return new ProblemFix(parts, corrector.getBatchId(tree), corrector.getCustomDisplayName());
  }

  @Override
  public List<TextRange> reportedRanges() {
    return match.reportedRanges();
  }

  @Override
  public List<TextRange> hoverReportedRanges() {
    // Hover ranges come from the match, not the reported-ranges default of RuleMatch.
    return match.hoverReportedRanges();
  }

  @Override
  public List<ActionSuggestion> actions() {
    return match.actions();
  }

  @Override
  public NodeMatch.@Nullable SuppressableKind suppressableKind() {
    return match.suppressableKind();
  }
}
