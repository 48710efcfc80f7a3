package ai.grazie.rules.en;

import ai.grazie.rules.common.Quotes;
import ai.grazie.rules.tree.NodePattern;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;

/** Patterns that English rules share. */
class EnglishTreePatterns {
  static final Quotes quotes = new Quotes("“” ‘’");

  /** "n't" split off its auxiliary. */
  static final NodePattern contractedNot = N.form("n['’`‘]t");
  static final NodePattern negation = or(N.form("not"), contractedNot);

  /** A verb with an infinitive "to". */
  static final NodePattern withToMark = N.withDependent("mark", N.form("to"));

  /** A token of double quotes only. */
  static final NodePattern onlyQuotes = N.form("[\"“”]+");
  /** A token of apostrophes or single quotes only. */
  static final NodePattern onlyApos = N.form("['‘’`]+");
  /** A token with a double quote attached to other characters. */
  static final NodePattern withOnlyQuote = N.form("[^\"“”]*[\"“”][^\"“”]*").andNot(onlyQuotes);
}
