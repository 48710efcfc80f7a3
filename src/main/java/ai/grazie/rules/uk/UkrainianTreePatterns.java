package ai.grazie.rules.uk;

import ai.grazie.rules.common.Quotes;
import ai.grazie.rules.tree.NodePattern;

/**
 * The quote string lists space-separated pairs, each an opening char then its closing one.
 */
class UkrainianTreePatterns {
  /** «ялинкові» quotes first, „лапки-лапки“ inside them, and the English ones met in typed text. */
  static final Quotes quotes = new Quotes("«» „“ “”");

  static final NodePattern openingQuotations = quotes.opening();
}
