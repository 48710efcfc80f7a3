/*
 * Finds misused comparative and superlative adjective phrases in an English dependency tree and
 * proposes rewrites. pattern() joins three cases with or: "more much" or "most many" before an
 * adjective; "more/less/most/least" used with an adjective that is already comparative or
 * superlative, or where a one-syllable adjective has a short form; and a plain or superlative
 * adjective used after "way" or before "than", where a comparative is expected. Short forms come
 * from syntheticForms, which inflects only adjectives that hasSingleSyllable accepts.
 * Articles.fixArticle is joined to a rewrite so that an article before the old words suits the new
 * first word.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.util.CharUtil;

import java.util.List;
import java.util.Objects;
import java.util.function.IntPredicate;

class ComparativeSuperlative {
  static NodePattern pattern() {
    return NodePattern.or(duplication(), unnecessarySynthetic(), confusion());
  }

  /**
   * The adjective is taken two tokens after "more/most", past the "much/many" marked as Next.
   * Example: "more much tall" has one short form, "taller", and becomes "much taller", while "most
   * many tall" becomes "tallest" plus an article fix. With no short form, as for "more much
   * beautiful", only the first two words are rewritten, giving "much more beautiful" ("most many"
   * gives "most").
   */
  private static NodePattern duplication() {
    return NodePattern.N.form("more|most").directlyBefore(NodePattern.N.form("much|many").markAs("Next")).withNeighbor(2, NodePattern.N.pos("JJ"))
            .and((moreMost, match) -> {
              boolean comparative = moreMost.hasForm("more");
              String maybeMuch = comparative ? "much " : "";
              Node adj = moreMost.neighbor(2);
              List<String> syntheticForms = syntheticForms(moreMost, adj);
              if (!syntheticForms.isEmpty()) {
                // Each short form the inflection returns adds its own corrector, so one match can
                // carry several suggestions.
                for (String form : syntheticForms) {
                  match = match.withCorrector(
                          NodeCorrector.replaceNodes(moreMost, adj, maybeMuch + form).join(
                                  comparative ? null : Articles.fixArticle(moreMost, form)
                          ));
                }
                return match;
              }
              return match.withCorrector(NodeCorrector.replaceNodes(moreMost, moreMost.neighbor(1), maybeMuch + moreMost.form()));
            })
            .message("The word '$Next' is not used after '$_'");
  }

  /**
   * The candidate word must possibly be JJS, or possibly be JJ without advmod/amod dependents. It
   * must not possibly be JJR/RBR and must not be one of the listed directional words. It must be a
   * modifier, an adverbial clause placed before its head, or a root with a copula. It must then
   * either follow a dependent-less "way" that modifies a head not formed "around/round", or come
   * directly before a "than" with no next sibling attached by "case". The fix inflects the word to
   * JJR, and the match is kept only when a suggestion results.
   */
  private static NodePattern confusion() {
    return
            NodePattern.or(
                    NodePattern.N.potentialPos("JJS"),
                    NodePattern.N.potentialPos("JJ").noDependents("advmod|amod")
            )
                    .noPotentialPos("JJR|RBR")
                    .noForm("back|outside|inside|home|right|left|even")
                    .andOr(
                            NodePattern.N.withHeadRelation("amod|advmod"),
                            NodePattern.N.withHeadRelation("advcl").beforeHead(),
                            NodePattern.ROOT.withDependent("cop")
                    )
                    .andOr(
                            NodePattern.N.directlyAfter(
                                    NodePattern.N.form("way").directlyBeforeHead()
                                            .withHead("advmod|obl:npmod", NodePattern.N.noForm("a?round"))
                                            .noDependents()
                                            .message("The word '$_' is normally followed by a comparative")
                            ),
                            NodePattern.N.directlyBefore(
                                    NodePattern.N.form("than")
                                            .andNot(
                                                    NodePattern.N.withNextSibling(NodePattern.N.withHeadRelation("case"))
                                            )
                                            .message("A comparative is normally used before '$_'")
                            )
                    )
                    .correct(NodeCorrector.inflect("JJ.*", "JJR"))
                    .onlyWithSuggestions();
  }

  /**
   * Excluded adjectives: those with a conjunct; those with a "than" oblique whose head is
   * "anything" or a JJ; those with both an advmod and a "be/been" copula; modifiers of plural
   * nouns, of JJ heads, or of the listed noun lemmas; the listed fixed forms; a word glued to a
   * following hyphen; and "merrier/better" with a determiner.
   */
  private static NodePattern unnecessarySynthetic() {
    NodePattern adj = NodePattern.N
            .pos("JJ.*")
            .noDependents("conj")
            .noDependents("obl", NodePattern.N.withDependent("case", NodePattern.N.form("than"))
                    .andOr(NodePattern.N.form("anything"), NodePattern.N.pos("JJ")))
            .andNot(NodePattern.N.withDependent("advmod", NodePattern.N).withDependent("cop", NodePattern.N.form("be|been")))
            .andNot(NodePattern.N.withHead("amod", NodePattern.N.pos("NNS")))
            .andNot(NodePattern.N.withHead("advmod", NodePattern.N.pos("JJ")))
            .andNot(NodePattern.N.withHead("amod|advmod", NodePattern.N.lemma("key|end|level|income|cost")))
            .noForm("upper|lower|prone|real|apt|true|fun")
            .andNot(NodePattern.N.noSpaceAfter().directlyBefore(CommonPatterns.HYPHEN_NODE))
            .andNot(NodePattern.N.form("merrier|better").withDependent("det"))
            ;

    // The degree word must be an advmod of the adjective, reached upward through obl:npmod links
    // by skipUp. It must either be the last pre-head dependent (no next sibling also before the
    // head) or sit directly after the adjective. "more/less" directly after a number is skipped,
    // so "two more" never matches.
    return NodePattern.N.form("more|less|most|least").includeIntoReport()
            .withHead("advmod", CommonPatterns.skipUp("obl:npmod", adj.markAs("Adj")))
            .andOr(
                    NodePattern.N.beforeHead().andNot(NodePattern.N.withNextSibling(NodePattern.N.beforeHead())),
                    NodePattern.N.directlyAfter(NodePattern.N.alreadyMarkedAs("Adj")))
            .andNot(NodePattern.N.form("more|less").directlyAfter(EnglishTreePatterns.number))
            .andOr(moreBetter(), moreOld());
  }

  /**
   * Only for "more/most" directly before a JJ head that has no determiner. The head must not
   * modify a plural noun, a possibly uncountable lemma, or a noun with a compound. It must not be
   * followed by a "than" attached to an adjective, must not be a copular predicate with an
   * uncountable lemma, and must not be the xcomp of an object-less verb outside adjRequiringVerbs.
   */
  private static NodePattern moreOld() {
    // Used to drop "most" when its adjective is an xcomp or has a copula, unless that adjective
    // has an oblique plural noun after it.
    NodePattern excludeAfterCopulaLike =
            NodePattern.or(
                    NodePattern.N.withHeadRelation("xcomp"),
                    NodePattern.N.withDependent("cop")
            )
                    .noDependents("obl", NodePattern.N.afterHead().pos("NNS"));

    return NodePattern.N
            .form("more|most").directlyBeforeHead()
            .noDependents("det")
            .withHead(
                    NodePattern.N.pos("JJ").includeIntoReport()
                            .andNot(
                                    NodePattern.N.withHead("amod", NodePattern.or(
                                            NodePattern.N.pos("NNS"),
                                            Semantics.possiblyUncountableLemma,
                                            NodePattern.N.withDependent("compound")
                                    ))
                            )
                            .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("than").withHead(NodePattern.N.pos("JJ.*"))))
                            .andNot(
                                    NodePattern.N.withDependent("cop")
                                            .and(Semantics.possiblyUncountableLemma)
                            )
                            .andNot(
                                    NodePattern.N.withHead("xcomp",
                                                    NodePattern.not(AdverbAdjectiveConfusion.adjRequiringVerbs)
                                                            .noDependents("i?obj")
                                            )
                                            .trace("behave more rude")
                            )
            )
            .andNot(NodePattern.N.form("most").withHead(excludeAfterCopulaLike))
            .andNot(NodePattern.N.directlyAfter(NodePattern.N.pos("DT").withHeadRelation("fixed")))
            .and((moreMost, match) -> {
              // The head is non-null here because withHead above already required it.
              Node adj = Objects.requireNonNull(moreMost.head());
              List<String> syntheticForms = syntheticForms(moreMost, adj);
              if (!syntheticForms.isEmpty()) {
                for (String form : syntheticForms) {
                  match = match.withCorrector(NodeCorrector.replaceNodes(moreMost, adj, form)
                          .join(Articles.fixArticle(moreMost, form)));
                }
                String adjKind = moreMost.hasForm("more") ? "comparative" : "superlative";
                return match.withMessage("Did you mean the short " + adjKind + " form '" + syntheticForms.getFirst() + "'?");
              }
              // Without a short form, this returns null instead of a match, so this branch yields
              // nothing, and polysyllabic "more beautiful" is left alone.
              return null;
            });
  }


  private static List<String> syntheticForms(Node moreMost, Node adj) {
    // "more" asks for JJR and "most" for JJS; an adjective that is not single-syllable gets an
    // empty list, and so no short-form suggestion.
    return !hasSingleSyllable(adj.lowForm()) ? List.of() :
            adj.tree().treeSupport().inflectNode(adj, "JJ", moreMost.hasForm("more") ? "JJR" : "JJS");
  }

  /**
   * Strips leading consonants, one vowel run and one consonant run, then counts what remains; "y"
   * counts as a vowel. "tall" leaves 0 and passes. "large" leaves "e" and passes. "simple" leaves
   * "e" but ends in "le" and fails. "happy" leaves "y" and fails. An empty string leaves 0 and
   * passes.
   */
  static boolean hasSingleSyllable(String form) {
    IntPredicate isVowel = c -> CharUtil.isAnyOf("aeiouy", (char) c);
    IntPredicate isConsonant = isVowel.negate();
    long afterFirstSyllable = form.chars().dropWhile(isConsonant).dropWhile(isVowel).dropWhile(isConsonant).count();
    return afterFirstSyllable == 0 ||
            afterFirstSyllable == 1 && form.endsWith("e") && !form.endsWith("le");
  }

  /**
   * The degree word modifies a JJR/JJS word or directly follows one, and must not directly precede
   * a JJ.
   */
  private static NodePattern moreBetter() {
    NodePattern withAdvmod = NodePattern.or(
            NodePattern.N.withDependent("advmod"),
            NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("advmod"))
    );
    return
            NodePattern.or(
                    NodePattern.N.withHead(NodePattern.N.pos("JJ[RS]")),
                    NodePattern.N.directlyAfter(NodePattern.N.pos("JJ[RS]"))
            )
                    .andNot(NodePattern.N.directlyBefore(NodePattern.N.pos("JJ")))
                    .and((node, match) -> {
                      // When the degree word merely follows the comparative, its head is not
                      // JJR/JJS, so the previous token is used as the adjective instead.
                      Node head = Objects.requireNonNull(node.head());
                      boolean comparative = head.hasPos("JJR");
                      if (!head.hasPos("JJ[RS]")) {
                        head = node.neighbor(-1);
                        comparative = node.neighbor(-1).hasPos("JJR");
                      }
                      // "more/most" is deleted and the preceding article is refitted to the next
                      // word, e.g. "a more better" gives "a better"; "less/least" instead triggers
                      // inflecting the adjective back to plain JJ.
                      if (node.hasForm("more|most")) {
                        NodeCorrector remove = NodeCorrector.replace(node, "");
                        Node next = node.nextNode();
                        if (next != null) {
                          remove = remove.join(Articles.fixArticle(node, next.form()));
                        }
                        match = match.withCorrector(remove);
                      } else {
                        match = match.withCorrector(NodeCorrector.inflect(head, "JJ.*", "JJ"));
                      }

                      // A second suggestion is added only for a comparative whose degree word
                      // precedes it and lacks an adverb: "more bigger" also gets "much bigger",
                      // and "less bigger" gets "little bigger".
                      if (comparative && !withAdvmod.matches(node) && node.isBefore(head)) {
                        if (node.hasForm("more|most")) {
                          match = match.withCorrector(NodeCorrector.replace(node, "much"));
                        } else {
                          match = match.withCorrector(NodeCorrector.replace(node, "little"));
                        }
                      }

                      String adjKind = comparative ? "comparative" : "superlative";
                      return match.withMessage("The word '" + node.lowForm() + "' should not be used with a " + adjKind + " adjective");
                    });
  }

}
