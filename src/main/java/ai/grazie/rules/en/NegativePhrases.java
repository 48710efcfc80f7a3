package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.TreeMigration;
import ai.grazie.rules.tree.NodePattern;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;

class NegativePhrases {
  static final NodePattern negativeContentAdverb = N.lemma("never|barely|hardly|scarcely|rarely|nowhere");
  static final NodePattern mistypedNot = or(
    N.form("nt").noSpaceBefore(),
    N.form("(is|are|were|was|had|has|have|did|does|do|could|must|should|would|need)nt"),
    N.form(".+not").noLemma(".*"),
    N.form(".+ns['’`‘]t").noLemma(".*")
  );
  /**
   * "not" inside "not to mention" and before "only" does not count as a negation.
   */
  static final NodePattern negativeAdverb = or(negativeContentAdverb,
    N.lemma("not?").andNot(N.inFormSequence(0, Commas.notToMention)).andNot(N.directlyBefore(N.form("only"))),
    mistypedNot,
    N.form("longer").withDependent("advmod", N.form("no")) // no longer matters
  );
  static final String NEGATION = "Negation";
  static final NodePattern lexicallyNegativePredicate =
    N.lemma("doubt|dislike|unlikely|improbable|impossible|prevent|devoid|forget|unwilling|unable|rid|lucky|fail|unaware");
  private static final NodePattern lexicallyNegativeNoun = N.lemma("doubt|dislike|unlikeliness|improbability|impossibility|prevention|unwilingness|inability|luck|failure");
  /**
   * A contracted "not" as the first phrase of its head is treated as misattached, so it is not
   * counted as negating that head.
   */
  private static final NodePattern misattachedContractedNot = EnglishTreePatterns.contractedNot
    // single NEGATIVES: "I want nothing. Not ever."
    .and(CommonPatterns.firstChildPhrase);
  static final NodePattern negativeNominal = or(
    lexicallyNegativeNoun.markAs(NEGATION),
    N.form("nobody|nothing|none").markAs(NEGATION),
    N.withDependent("det", N.form("no|neither").markAs(NEGATION)),
    N.withDependent("cc:preconj", N.form("neither").markAs(NEGATION)),

    // I'll make little progress
    // there'll be little progress
    // little progress has been made
    // little will be told
    N.pos("NN").withDependent("amod", N.form("little").markAs(NEGATION)).noDependents("det"),
    N.withDependent("amod", or(
      // no particular person; have little hope; little particular concern
      N.withDependent("advmod", negativeAdverb.markAs(NEGATION)).noDependents("advmod", N.form("even")),
      N.form("few").markAs(NEGATION).andOr(
        N.withDependent("advmod", N.form("only|very")),
        // only a few, a few only, few, if any
        N.withPrevSibling(N.inFormSequence(1, "only", "a"))
      )
    )),

    N.withDependent("advmod", negativeAdverb.andNot(misattachedContractedNot).markAs(NEGATION)));
  /**
   * Adverbs with a fixed dependent are excluded, so multiword expressions built on them do not
   * count as negation.
   */
  static final NodePattern adverbNegatedClause = N.withDependent("advmod", negativeAdverb.noDependents("fixed")
    .andNot(misattachedContractedNot).markAs(NEGATION));

  // TODO create `clause` pattern that ignores tokenization issues and fix
  static final NodePattern singleTokenCannot = TreeMigration.revise("check if 'cannot' tokenization is fixed", N.form("cannot"));

  // TODO review this set for precision & recall
  static final NodePattern negativeClause = or(
    // 'No one was to be spared.' was connected by the AUX.
    N.withDependent("det", N.form("no").markAs(NEGATION)),
    N.withDependent("aux", singleTokenCannot.markAs(NEGATION)),
    adverbNegatedClause,
    // He had not yet eaten.
    N.withDependent("advmod", N.form("yet").withDependent("advmod", negativeAdverb.markAs(NEGATION))),
    N.withDependent("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound", or(
      negativeNominal,
      // 'nothing but' is parsed as compound phrase with 'but' in objects.
      // And nominal that doesn't have the negativity itself passes at least 'nor anything'. We focus on matches from another list.
      N.withDependent("nmod", negativeNominal))),
    N.withDependent("cop|aux|aux:pass", mistypedNot.markAs(NEGATION)),
    N.withDependent("advmod|obl:npmod|obj", N.form("little").noDependents().markAs(NEGATION)),
    negativeNominal,
    lexicallyNegativePredicate.markAs(NEGATION)
  );

}
