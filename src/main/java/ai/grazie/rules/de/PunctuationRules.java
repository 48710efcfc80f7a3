package ai.grazie.rules.de;

import ai.grazie.rules.common.Quotes;

/** Punctuation that German rules share. */
class PunctuationRules {
  /** Quotes German texts use: „…“ and ‚…‘ in Germany and Austria, »…« in books, «…» and ‹…› in Switzerland, and “…” from English keyboards. */
  static final Quotes genericQuotes = new Quotes("„“ ‚‘ »« ›‹ «» ‹› “” ‘’");
}
