package ai.grazie.rules.util;

public final class CharUtil {
  private CharUtil() {
  }

  public static boolean isAnyOf(String chars, char c) {
    return chars.indexOf(c) >= 0;
  }

  /**
   * Space within a line (tabs, NBSP and other Unicode spaces), never a line break.
   */
  public static boolean isInlineSpace(char c) {
    // A tab is a control char, not a space separator, so it is checked on its own; line and
    // paragraph separators have other types.
    return c == '\t' || Character.getType(c) == Character.SPACE_SEPARATOR;
  }

  /**
   * Any whitespace, line breaks and NBSP included.
   */
  public static boolean isAnySpace(char c) {
    // isWhitespace leaves out NBSP and isSpaceChar adds it; isWhitespace adds tabs and line
    // breaks.
    return Character.isWhitespace(c) || Character.isSpaceChar(c);
  }
}
