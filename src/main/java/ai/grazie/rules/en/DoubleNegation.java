/*
 * Defines the Style.DOUBLE_NEGATION rule, which flags clauses that combine a negation with another
 * negative word. rule() pairs pattern() with the message, an explanation and an example, and sets
 * the readability style flavor. pattern() has two top-level cases. In the first, a "not", a
 * contracted "not" or a single-token "cannot" modifies a head that also has a negative dependent:
 * a second "not", "nowhere", a negative adverb, or a "no/nobody/neither" phrase. In the second, a
 * negative subject's predicate is negated or has a negative object. Marks such as "Not", "NoX",
 * "NoXSubj", "Start" and "Prep" pass nodes between subpatterns. Suggested corrections either
 * remove the negation or turn the negative word into its "any"/"either"/"ever" form.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.StyleFlavor;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.ReportingKind;

class DoubleNegation {
  private static final String DOUBLE_NEGATION_MSG = "Avoid double negation";

  static Rule.PatternRule rule() {
    return new Rule.PatternRule("Style.DOUBLE_NEGATION", DOUBLE_NEGATION_MSG,
            "Sentences with several negating words can be perceived as colloquial and nonstandard.",
            "https://www.niu.edu/writingtutorial/grammar/double-negatives.shtml",
            DoubleNegation::pattern,
            new Example("I <b>didn’t</b> meet <b>nobody</b>.", "I <b>met</b> nobody.", "I didn’t <b>meet</b> anybody.")
    ).styleFlavor(StyleFlavor.Readability)
            .honorCrazyParses();
  }

  private static NodePattern pattern() {
    // An auxiliary "do" whose head has no subject or expletive, i.e. an imperative "do".
    NodePattern imperativeDo = EnglishTreePatterns.auxDo.withHead(
            NodePattern.N.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl")
    );
    // A negation directly after an imperative "do" matches without a removal corrector; elsewhere,
    // removeNegation supplies the corrector that deletes the negation.
    NodePattern removeNegation = NodePattern.or(
            NodePattern.N.directlyAfter(imperativeDo),
            NodePattern.N.correct(EnglishTreePatterns.removeNegation(NodePointer.anchor()))
    );
    // Rewrites the negative word: "nothing" becomes "anything", "nowhere" becomes "anywhere", "no"
    // becomes "any", and "neither" becomes "either".
    NodePattern noXToAny = NodePattern.N.includeIntoReport()
            .correct(NodeCorrector.regexReplace("no(.*)", "any$1"))
            .correct(NodeCorrector.regexReplace("neither", "either"));
    NodePattern quotesParens =
            NodePattern.or(EnglishTreePatterns.quotations, NodePattern.N.form("[()]"));
    // These keep quotation marks and parentheses out of the stretch between the current node and
    // the marked negation or negative subject.
    NodePattern noQuotesParensToNot = NodePattern.N.noMatchUntil("Not", quotesParens);
    NodePattern noQuotesParensToSubj = NodePattern.N.noMatchUntil("NoXSubj", quotesParens);
    // Handles "with no X" and "for no reason": the preposition marked Prep becomes "without", and
    // "no" becomes an indefinite article fitted to the next word. "no" is deleted instead when the
    // noun is not a singular countable noun or is allowed without an article after "without".
    NodePattern toWithoutPhrase =
            NodePattern.N.form("no").beforeHead()
                    .withHead(NodePattern.or(
                            NodePattern.N.withDependent("case", NodePattern.N.form("with").markAs("Prep")),
                            NodePattern.N.lemma("reason").withDependent("case", NodePattern.N.form("for").markAs("Prep"))
                    ))
                    .and((no, match) -> {
                      Node noun = no.head();
                      String det = Articles.singularCountableNoun.matches(noun) &&
                              !Articles.allowMissingArticleAfterWithout.matches(noun) ?
                              Articles.getIndefiniteArticle(no.neighbor(1)) : "";
                      NodeCorrector fixDet = NodeCorrector.replace(no, det);
                      return match.withCorrector(
                              NodeCorrector.replace(match.getMarkedNode("Prep"), "without")
                                      .join(fixDet)
                      );
                    });

    // When the negation is glued to the preceding word, as in "didn't", that word is included in
    // the report too.
    NodePattern reportPossiblyContracted =
            NodePattern.N.includeIntoReport()
                    .andOptionally(NodePattern.N.noSpaceBefore().directlyAfter(
                            CommonPatterns.letterWord.includeIntoReport()
                    ));

    // The negated head qualifies in one of three ways. It may have an xcomp marked by "to" right
    // after a later "not", where "not to" is rewritten as "to not". It may have an advmod that is
    // "nowhere"/"no where" (rewritten to "anywhere"), a negative adverb (with "never" rewritten to
    // "ever"), or a second "not". Or it may have a negative object or oblique, unless its lemma is
    // "mean" or "constitute".
    NodePattern notHead =
            NodePattern.or(
                    NodePattern.N.withDependent("xcomp", NodePattern.N.withDependent("mark",
                            NodePattern.N.form("to").includeIntoReport()
                                    .directlyAfter(
                                            NodePattern.N.form("not").after("Not").and(noQuotesParensToNot).includeIntoReport()
                                    )
                                    .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "to not"))
                    )),
                    NodePattern.N.withDependent("advmod", NodePattern.or(
                            NodePattern.or(
                                    NodePattern.N.form("nowhere").markAs("Start"),
                                    NodePattern.N.form("where").directlyAfter(NodePattern.N.form("no").includeIntoReport().markAs("Start"))
                            ).and(noQuotesParensToNot)
                                    .includeIntoReport().and(NodePattern.markedNodeMatches("Not", removeNegation))
                                    .correct(NodeCorrector.replaceNodes(NodePointer.marked("Start"), NodePointer.anchor(), "anywhere")),
                            NegativePhrases.negativeContentAdverb.after("Not").includeIntoReport(ReportingKind.Hover)
                                    .and(noQuotesParensToNot)
                                    .andOptionally(NodePattern.N.form("never").correct(NodeCorrector.replace("ever")))
                                    .and(NodePattern.markedNodeMatches("Not", removeNegation)),
                            NodePattern.N.form("not")
                                    .after("Not").noMatchUntil("Not", CommonPatterns.slash)
                                    .and(noQuotesParensToNot)
                                    .andNot(NodePattern.N.inFormSequence(2, "not", "to", "not"))
                                    .andNot(NodePattern.N.directlyAfter(NodePattern.N.withHeadRelation("cop")))
                                    .includeIntoReport()
                                    .and(removeNegation)
                    )),
                    NodePattern.N.withDependent("i?obj|obl", negativeNP("NoX").and(noQuotesParensToNot))
                            .noLemma("mean|constitute")
                            .andOptionally(NodePattern.markedNodeMatches("NoX", toWithoutPhrase))
                            .and(NodePattern.markedNodeMatches("Not", removeNegation))
                            .and(NodePattern.markedNodeMatches("NoX", noXToAny))
            );
    // "ain't" is excluded from both negation-based alternatives below.
    NodePattern aint = EnglishTreePatterns.contractedNot.directlyAfter(NodePattern.N.form("ai"));
    return
            NodePattern.or(
                    NodePattern.or(
                            NodePattern.N.lemma("not").markAs("Not").and(reportPossiblyContracted)
                                    .withHead("advmod", notHead)
                                    .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("only"))),
                            NegativePhrases.singleTokenCannot.markAs("Not").includeIntoReport()
                                    .withHead("aux", notHead)
                    ).andNot(aint),
                    negativeNP("NoXSubj")
                            .withHead(
                                    "nsubj(:pass)?",
                                    NodePattern.or(
                                                    NodePattern.N.withDependent("advmod",
                                                                    NodePattern.N.lemma("not").markAs("Not").and(noQuotesParensToSubj).andNot(aint)
                                                                            .and(reportPossiblyContracted).and(removeNegation)
                                                            )
                                                            .andNot(NodePattern.N.withDependent("nsubj|expl", NodePattern.N.beforeHead().after("Not"))),
                                                    NodePattern.N.withDependent("i?obj|obl", negativeNP("NoX").and(noQuotesParensToSubj))
                                                            .noLemma("mean|constitute")
                                                            .and(
                                                                    NodePattern.markedNodeMatches(
                                                                            "NoXSubj",
                                                                            NodePattern.N.includeIntoReport(ReportingKind.Hover)
                                                                    )
                                                            )
                                                            .and(NodePattern.markedNodeMatches("NoX", noXToAny))
                                            )
                                            .noMatchUntil("NoXSubj", CommonPatterns.comma)
                                            .andOptionally(NodePattern.N.withDependent("expl").and(
                                                    NodePattern.markedNodeMatches("NoXSubj", noXToAny)
                                            ))
                            )
                            .andNot(CommonPatterns.beforeSkipping(
                                    NodePattern.N.withHeadRelation("cop|aux|aux:pass"),
                                    NodePattern.N.form("not")
                            ))
            ).message(DOUBLE_NEGATION_MSG);
  }

  // "nobody"/"nothing"/"nowhere", or a noun phrase with a "no"/"neither" determiner
  private static NodePattern negativeNP(String markAs) {
    // "nobody/nothing/nowhere" directly after "for" is skipped, as is a "no" followed by "-" or
    // "name".
    return NodePattern.or(
            NodePattern.N.form("no(body|thing|where)").andNot(NodePattern.N.directlyAfter(NodePattern.N.form("for"))).markAs(markAs),
            NodePattern.N.withDependent(
                    "det", NodePattern.N.form("no|neither")
                            .andNot(NodePattern.N.inFormSequence(0, "no", "-|name"))
                            .markAs(markAs)
            )
    );
  }
}
