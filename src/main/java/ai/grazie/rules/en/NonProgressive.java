package ai.grazie.rules.en;

import ai.grazie.rules.tree.NodePattern;

import static ai.grazie.rules.tree.NodePattern.N;

/** Stative verbs, which are rarely used in the progressive. */
class NonProgressive {
  /** "-ing" forms that are wrong in the progressive: "is knowing", "is belonging". */
  static final NodePattern prohibit = N.pos("VBG").lemma("know|belong|consist|contain|own|possess|seem|exist|deserve|matter|prefer|owe|resemble|recognize|realize");
  /** Verbs not to turn into "-ing" forms. */
  static final NodePattern noSuggestions = N.lemma("know|belong|consist|contain|own|possess|seem|exist|deserve|matter|prefer|owe|resemble|" +
                                                   "recognize|realize|like|love|hate|want|need|believe|understand|remember|forget|mean|" +
                                                   "appear|sound|cost|weigh|include");
  /** "is used for", which stays passive. */
  static final NodePattern useFor = N.lemma("use").withDependent("obl", N.withDependent("case", N.form("for|as")));
}
