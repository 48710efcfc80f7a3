package ai.grazie.rules.tree;

import ai.grazie.gec.model.problem.ProblemFix;

import java.util.List;

import one.util.streamex.StreamEx;

/**
 * Replacements in one text, all against its original offsets, sorted by start.
 */
public record TextChange(List<Replacement> changes) {
  public static final TextChange EMPTY = new TextChange(List.of());

  /**
   * Tests switch this on to make Formatter fail on intersecting changes instead of dropping them.
   */
  public static boolean diagnoseIntersections = false;

  public TextChange(Replacement change) {
    this(List.of(change));
  }

  public static TextChange insert(int offset, String text) {
    // An insert is a zero-length replacement at the offset.
    return replace(TextRange.fromLength(offset, 0), text);
  }

  public static TextChange replace(int start, int end, String text) {
    return replace(new TextRange(start, end), text);
  }

  public static TextChange replace(TextRange range, String text) {
    return new TextChange(new Replacement(range, text));
  }

  /**
   * Both sets of replacements sorted by start; the sort is stable, so of two at one offset this
   * one's comes first.
   */
  public TextChange and(TextChange other) {
    // Offsets stay against the original text, so changes from both sides combine without shifting.
    return new TextChange(StreamEx.of(changes).append(other.changes).sortedByInt(r -> r.range().start()).toList());
  }

  public TextRange changedRange() {
    // Throws when there are no replacements, as for EMPTY.
    return TextRange.spanRanges(changes.stream().map(Replacement::range));
  }

  /**
   * Assembles replacements that are already formatted and in text order, dropping those that
   * would leave the text as it is.
   */
  static TextChange mergeReplacements(String text, StreamEx<Replacement> replacements) {
    // Compares against the original text, so an empty insert or a replacement with the same text
    // is dropped.
    return new TextChange(replacements.remove(r -> r.range().substring(text).equals(r.replacement())).toList());
  }

  public record Replacement(TextRange range, String replacement) {
    public Replacement withString(String replacement) {
      return new Replacement(range, replacement);
    }

    /**
     * Moves the start by dStart and the end by dEnd, so a negative dStart grows the range leftwards.
     */
    public Replacement growRange(int dStart, int dEnd) {
      return new Replacement(new TextRange(range.start() + dStart, range.end() + dEnd), replacement);
    }

    public ProblemFix.Part toProblemChange() {
      // Converts to the other library's range with the same offsets.
      return new ProblemFix.Part.Change(new ai.grazie.text.TextRange(range.start(), range.end()), replacement);
    }
  }
}
