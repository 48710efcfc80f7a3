package ai.grazie.rules.common;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/** Grammatical features (case, number, ...) where null means "not known, so anything goes". */
public final class FeatureUtil {
  private FeatureUtil() {
  }

  /** The constant written as one of the sections of a POS tag, or null; constants say how they're written by toString. */
  public static <T extends Enum<T>> @Nullable T findEnumConstant(Collection<String> sections, T[] values) {
    for (T value : values) {
      // The first constant in declaration order that occurs wins, not the first section.
      if (sections.contains(value.toString())) return value;
    }
    return null;
  }

  public static <T> boolean areCompatible(@Nullable T a, @Nullable T b) {
    // Null is compatible with anything, including another null.
    return a == null || b == null || a.equals(b);
  }

  /** The value that is known; call only on compatible values. */
  public static <T> @Nullable T unifyValues(@Nullable T a, @Nullable T b) {
    // On incompatible values this silently returns a.
    return a != null ? a : b;
  }

  public static <T> @Nullable T singleOrNull(List<T> list) {
    // Null for an empty list and for more than one element.
    return list.size() == 1 ? list.getFirst() : null;
  }
}
