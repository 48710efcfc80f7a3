package ai.grazie.rules.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

/**
 * Offsets from start up to end, exclusive; sentence-local or document-wide depending on the caller.
 */
public record TextRange(int start, int end) {
  public static TextRange fromLength(int start, int length) {
    // For example, fromLength(4, 3) is [4, 7).
    return new TextRange(start, start + length);
  }

  public int length() {
    return end - start;
  }

  /**
   * From the earlier start to the later end, including any text between the two ranges.
   */
  public static TextRange span(TextRange r1, TextRange r2) {
    return new TextRange(Math.min(r1.start, r2.start), Math.max(r1.end, r2.end));
  }

  public static TextRange spanRanges(Stream<TextRange> ranges) {
    // Throws NoSuchElementException on an empty stream.
    return ranges.reduce(TextRange::span).orElseThrow();
  }

  /**
   * Folds each range into the span accumulated before it while the condition holds for that span
   * and the range; otherwise the range starts a new span.
   */
  public static List<TextRange> mergeConditionally(StreamEx<TextRange> sortedByStart, BiPredicate<TextRange, TextRange> condition) {
    List<TextRange> result = new ArrayList<>();
    for (TextRange range : sortedByStart) {
      // The condition sees the merged span so far, not just the previous input range, so a long
      // early range can absorb several later ones.
      if (!result.isEmpty() && condition.test(result.getLast(), range)) {
        // For example, [0, 3) and [2, 5) become [0, 5).
        result.set(result.size() - 1, span(result.getLast(), range));
      } else {
        result.add(range);
      }
    }
    return result;
  }

  /**
   * Overlapping or adjacent.
   */
  public boolean touches(TextRange other) {
    // [0, 3) and [3, 5) touch but do not overlap.
    return start <= other.end && other.start <= end;
  }

  /**
   * Sharing a position strictly inside both: two inserts at one offset, or an insert at a
   * replacement's end, don't overlap.
   */
  public boolean overlaps(TextRange other) {
    return start < other.end && other.start < end;
  }

  public boolean containsInclusive(int offset) {
    // Unlike the range itself, the end counts here: [2, 5) contains 5.
    return start <= offset && offset <= end;
  }

  public String substring(String text) {
    // Throws when the range lies outside the text, so the offsets must match this text.
    return text.substring(start, end);
  }

  public TextRange shiftLeft(int delta) {
    return shiftRight(-delta);
  }

  public TextRange shiftRight(int delta) {
    return new TextRange(start + delta, end + delta);
  }
}
