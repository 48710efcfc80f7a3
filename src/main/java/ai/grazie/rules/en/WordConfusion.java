package ai.grazie.rules.en;

import ai.grazie.rules.tree.NodePattern;

import static ai.grazie.rules.tree.NodePattern.N;

/** Words written for other words that sound or look alike. */
class WordConfusion {
  /** "won't" written for "want": "I won't to go". */
  static final NodePattern wontWant = N.form("wo").directlyBefore(EnglishTreePatterns.contractedNot.directlyBefore(N.form("to")));
  /** "were" without a subject, written for "we're" or "where". */
  static final NodePattern wereWeTypo = N.form("were").withHead(EnglishTreePatterns.withoutSubject);
  /** A verb after "be" that is a typo of an adjective or noun: "to be lose" for "loose". */
  static final NodePattern copHeadTypo = N.form("lose|breathe|advise|affect|accept|except|devise|prophesy").withDependent("cop");
  /** "you" written for "your" before a noun: "you car". */
  static final NodePattern youYourTypo = N.form("you|u").directlyBefore(N.pos("NN.*").noPotentialPos("VB.*"));
}
