package ai.grazie.rules.tree;

/** An action offered with a match besides its text fixes. */
public enum ActionSuggestion {
  /** Make a long sentence shorter. */
  SHORTEN
}
