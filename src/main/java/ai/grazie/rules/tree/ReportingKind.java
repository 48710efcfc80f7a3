package ai.grazie.rules.tree;

/** How a part of a match is shown besides the main highlighting. */
public enum ReportingKind {
  /** Highlighted only while the match is hovered. */
  Hover
}
