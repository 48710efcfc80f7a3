package ai.grazie.rules;

import ai.grazie.gec.model.problem.ProblemFix;
import ai.grazie.rules.tree.ActionSuggestion;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.TextRange;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** A problem a rule found; ranges are in document offsets. */
public class RuleMatch {
  private final Rule rule;
  private final String message;

  public RuleMatch(Rule rule, String message) {
    this.rule = rule;
    this.message = message;
  }

  public Rule rule() {
    return rule;
  }

  public String message() {
    return message;
  }

  /**
   * By default there are no fixes, ranges or actions; NodeRuleMatch overrides these.
   */
  public List<ProblemFix> problemFixes() {
    return List.of();
  }

  public List<TextRange> reportedRanges() {
    return List.of();
  }

  /** The ranges highlighted while the problem is hovered, the reported ones among them. */
  public List<TextRange> hoverReportedRanges() {
    return reportedRanges();
  }

  public List<ActionSuggestion> actions() {
    return List.of();
  }

  public NodeMatch.@Nullable SuppressableKind suppressableKind() {
    return null;
  }

  @Override
  public String toString() {
    // Calls globalId, so printing a match of a rule without a language throws.
    return rule.globalId() + " " + reportedRanges() + ": " + message;
  }
}
