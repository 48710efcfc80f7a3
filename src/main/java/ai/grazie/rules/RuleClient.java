package ai.grazie.rules;

/** The program that shows the rules' results. */
public interface RuleClient {
  /** Whether the client is an IDE, which offers styles for code documentation too. */
  boolean showIdeStyles();
}
