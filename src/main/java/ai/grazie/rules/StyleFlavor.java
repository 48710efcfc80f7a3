package ai.grazie.rules;

/** What a style rule improves. */
public enum StyleFlavor {
  /**
   * Makes text easier to follow.
   */
  Readability,
  /**
   * Makes text fit formal writing.
   */
  Formality
}
