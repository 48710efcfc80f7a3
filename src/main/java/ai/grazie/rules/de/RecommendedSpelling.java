package ai.grazie.rules.de;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.NodePattern;

import static ai.grazie.rules.de.GermanTreePatterns.englishWord;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;

/** Where German prefers its own words to English ones, and where the English word stays. */
class RecommendedSpelling {
  /** An English word as part of an English name or phrase in German text: "Madison Square Garden", „Risk“. */
  static final NodePattern embeddedEnglishInGerman = or(
    N.label(".+"),
    N.withDependent("flat|compound|appos|amod", englishWord),
    N.withHead("flat|compound|appos", englishWord),
    N.directlyAfter(englishWord.noPos()),
    N.directlyBefore(englishWord.noPos()),
    CommonPatterns.quotedWord);
}
