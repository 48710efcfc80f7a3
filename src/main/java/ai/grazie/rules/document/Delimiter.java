package ai.grazie.rules.document;

/** A marker of the source document's structure that precedes a sentence. */
public enum Delimiter {
  /**
   * Each constant marks a structure of the source document.
   */
  listStart,
  listItemBoundary,
  listEnd,
  codeCommentStart
}
