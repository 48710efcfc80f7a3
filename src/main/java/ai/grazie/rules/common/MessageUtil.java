package ai.grazie.rules.common;

import java.util.List;

/** Pieces of rule messages. */
public final class MessageUtil {
  private MessageUtil() {
  }

  /** The items joined by the separator, the last two by the last separator: "a, b or c". */
  public static String coordinate(List<String> items, String separator, String lastSeparator) {
    // Fewer than two items need no separators: no items give "" and one item is returned as is.
    if (items.size() < 2) return String.join("", items);
    return String.join(separator, items.subList(0, items.size() - 1)) + lastSeparator + items.getLast();
  }
}
