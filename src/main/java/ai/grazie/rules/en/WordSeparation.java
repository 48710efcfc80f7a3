package ai.grazie.rules.en;

import ai.grazie.rules.tree.NodePattern;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;

/** Words written together or apart. */
class WordSeparation {
  /** "maybe" and either word of "may be", which are easily confused. */
  static final NodePattern mayBe = or(N.form("maybe"), N.form("be").directlyAfter(N.form("may")), N.form("may").directlyBefore(N.form("be")));
  /** An "-ing" word that is also a noun and modifies nouns: "training data". */
  static final NodePattern nounLikeGerund = N.form(".+ing").potentialPos("VBG").potentialPos("NN");
  /** A noun written as one word that is a phrasal verb when apart: "setup" for "set up". */
  static final NodePattern phrasalVerbAsNoun =
    N.form("(set|log|sign|check|back|pick|look|start|shut|clean|follow|roll|work|break|take|hand|print|walk|pop|drop|warm|mix|" +
           "hook|make|turn|write|pay)(up|in|out|down|over|off|through|back)").potentialPos("NN.*");
  /** "do it yourself", a noun phrase. */
  static final NodePattern doItYourself = N.inFormSequence(0, "do", "it", "yourself");
}
