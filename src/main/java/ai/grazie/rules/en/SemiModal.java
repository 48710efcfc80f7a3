package ai.grazie.rules.en;

import ai.grazie.rules.tree.NodePattern;

import static ai.grazie.rules.tree.NodePattern.N;

/** Verbs that also work as modals, taking a bare verb. */
class SemiModal {
  /** "need" as a modal: "you need not worry", "need I say more". */
  static final NodePattern possiblyModalNeed = N.lemma("need").andOr(
    N.directlyBefore(EnglishTreePatterns.negation),
    N.withDependent("nsubj", N.afterHead()),
    N.withDependent("advmod", N.form("only|hardly|scarcely|never").beforeHead()));
}
