package ai.grazie.rules.tree;

import ai.grazie.rules.tree.TextChange.Replacement;

import java.util.Comparator;
import java.util.List;

import one.util.streamex.StreamEx;

/**
 * Replacements as a rule suggests them, before Formatter fixes spaces and case; only those lying
 * in one of rangesToFormat get formatted, the rest stay exactly as given.
 */
public record UnformattedChange(List<Replacement> changes, List<TextRange> rangesToFormat) {
  public static UnformattedChange from(Replacement change) {
    // The change's own range is the only range to format.
    return new UnformattedChange(List.of(change), List.of(change.range()));
  }

  /**
   * Every alternative of the first list combined with every alternative of the second.
   */
  public static List<UnformattedChange> join(List<UnformattedChange> alternatives1, List<UnformattedChange> alternatives2) {
    // The result has one entry per pair: 2 and 3 alternatives give 6, and an empty list on either
    // side gives none.
    return StreamEx.of(alternatives1).flatMap(c1 -> StreamEx.of(alternatives2).map(c1::union)).toList();
  }

  /**
   * Changes sorted by start, an insertion before a replacement at one offset as ProblemFix.apply
   * puts them (otherwise stably), as Formatter works strictly left to right.
   */
  private UnformattedChange union(UnformattedChange other) {
    // Insertions (length 0) sort first at one start, as false comes before true; other ties keep
    // this change's order before other's. The ranges are only concatenated, neither merged nor
    // sorted.
    return new UnformattedChange(
      StreamEx.of(changes).append(other.changes)
        .sorted(Comparator.comparingInt((Replacement r) -> r.range().start()).thenComparing(r -> r.range().length() > 0)).toList(),
      StreamEx.of(rangesToFormat).append(other.rangesToFormat).toList());
  }

  public TextChange formatChange(Tree tree) {
    return new Formatter(tree).formatChanges(rangesToFormat, changes);
  }
}
