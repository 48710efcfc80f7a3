package ai.grazie.rules.en;

import ai.grazie.rules.tree.NodePattern;

import static ai.grazie.rules.tree.NodePattern.N;

/** Quantifiers and numbers with the nouns they count. */
class QuantifierNounCompatibility {
  /** A number above one: "10 Americans". */
  static final NodePattern pluralNummod = N.pos("CD").noForm("1|one|1\\.0+");
  /** A verb read as the noun of "a lot of": "a lot of people think" with "think" as the noun. */
  static final NodePattern misparsedALotOfNounVerb = N.potentialPos("VB[PZD]?").withDependent("case", N.form("of"))
    .withHead(N.lemma("lot|plenty|number|majority|bunch|couple"));
}
