/*
 * Flags a regular plural noun used as the modifier inside an English noun compound, as in "parse
 * results" before a head noun or "users-aware", and proposes the singular, a possessive form, or a
 * hyphenated singular. pattern() combines two detectors: compoundNounChild() handles plurals
 * attached to a following noun head and compoundAware() handles plurals before the word "aware".
 * Both use toRegularSingular() to derive the singular. That method keeps only plurals made with
 * "s", "es" after "x", or "ies" from "y", so irregular plurals are never reported. The constant
 * patterns at the top decide which suggestions are offered or suppressed.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.TreeSupport;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.ROOT;

class PluralsInCompounds {

  /**
   * Lemmas of compound heads for which no possessive is proposed, only the singular. For example,
   * "drugs proliferation" gets "drug proliferation" but never "drug’s proliferation".
   */
  private static final NodePattern possessiveProhibitingHead = N.lemma(
    "proliferation|enumeration|(de)?nominator|" +
      "devastation|obesity|pregnancy|mortality|violence|shortage|" +
      "improvement|development"
  );
  /**
   * Matches "games" followed by "console" or "consoles". It is used both to forbid the possessive
   * and, further down, to suppress the whole report unless the English variant is US or CA.
   */
  private static final NodePattern gamesConsole = N.inFormSequence(0, "games", "consoles?");
  /**
   * Determiners that rule out the plural-possessive suggestion when the singular is also being
   * proposed.
   */
  private static final NodePattern sgRequiringDet = NodePattern.or(EnglishTreePatterns.sgRequiringDet, N.form("this|that"));
  /**
   * Plurals that get only the singular-possessive fix, never a bare singular or a plural
   * possessive. The third branch covers kin words right after a possessive "my", "his" or "her",
   * as in "my husbands car" becoming "my husband’s car".
   */
  private static final NodePattern sgPossessiveOnly = NodePattern.or(
    N.form("todays|yesterdays|tomorrows"),
    N.lemma("master|bachelor|associate"),
    N.form("husbands|sweethearts|mothers|fathers|mums|dads").directlyAfter(N.withHeadRelation("nmod:poss").form("my|his|her").beforeHead())
  );
  /**
   * Non-head plurals, such as "humans" or "profits warning", for which only the singular is
   * suggested.
   */
  private static final NodePattern possessiveProhibitingNonHead = NodePattern.or(
    gamesConsole,
    N.inFormSequence(0, "profits", "warnings?"),
    N.form("humans|rights|computers")
  );
  /**
   * A word that could be a third-person verb rather than a plural noun: it follows a possible noun
   * other than hide/get/make, or it is a sentence-initial token whose head is the root. Such words
   * are skipped so that "user needs help" is not read as a compound.
   */
  private static final NodePattern possibleFiniteVerb =
    N.potentialPos("VBZ").andNot(EnglishValences.definitelyIntransitive)
      .andOr(
        N.directlyAfter(N.potentialPos("NN.*").noForm("hide|get|make")),
        CommonPatterns.firstToken.withHead(NodePattern.ROOT)
      ).andNot(N.form("masters|prompts").withHeadRelation("compound"));

  static NodePattern pattern() {
    //frequent errors like "parse result", "education attainment"
    return NodePattern.or(compoundNounChild(), compoundAware());
  }

  /**
   * Builds the main detector. It first marks a plural as "Plural" and its noun head as "Head" in
   * one of several tree shapes, then applies a long list of exclusions. Finally it either inserts
   * an apostrophe in capitalized human-like names or computes singular and possessive corrections.
   */
  private static NodePattern compoundNounChild() {
    // A noun conjoined to an xcomp noun; such a noun is excluded as a head because it is
    // elliptical.
    NodePattern ellipsisPart = N.withHead("conj", N.pos("NN.*").withHeadRelation("xcomp"));
    // The head must have no modifier or determiner placed between the plural and itself. It must
    // also not be a name-like, quantifier-like or location noun. This keeps the plural as the
    // leftmost modifier of the compound.
    NodePattern head = NodePattern.or(
      N.pos("NN.*"),
      N.withHeadRelation("compound").potentialPos("NN.*")
    )
      .noPos("IN")
      .noDependents("amod|compound", N.before("Plural"))
      .noDependents("compound|nummod", N.noLemma(".*").after("Plural"))
      .noDependents("amod", N.noPos("JJ").after("Plural").beforeHead())
      .noDependents("det", N.after("Plural"))
      .andNot(CommonPatterns.capitalizedMiddle.withDependent("conj", CommonPatterns.capitalizedMiddle))
      .andNot(Semantics.allowedCompoundPluralHead)
      .andNot(EnglishTreePatterns.someAnyEveryNoThing)
      .andNot(EnglishTreePatterns.someAnyEveryNoAnimate)
      .noLabel("LOCATION")
      .andNot(N.withHead("compound|amod", N.pos("NNS")).potentialPos("VBG"))
      .andNot(Number.misparsedVsCompound)
      .andNot(ellipsisPart)
      .markAs("Head");
    // Capitalized or upper-case sequences treated as names. The general branch skips plurals that
    // match here, so "Diners Club" is left alone.
    NodePattern properName = NodePattern.or(
      NodePattern.or(CommonPatterns.capitalizedMiddle,
        CommonPatterns.capitalized.and(Semantics.needsCapitalization))
        .withHead(NodePattern.not(CommonPatterns.capitalizedMiddle))
        .noForm("presidents"),
      CommonPatterns.capitalizedMiddle.directlyBeforeHead()
        .withHead(CommonPatterns.capitalized.pos("NNS|NNP").noForm("digest")),
      CommonPatterns.upperCase.directlyBefore(NodePattern.not(CommonPatterns.upperCase)),
      N.inFormSequence(0, "diners", "club"),
      N.inFormSequence(0, "extensions", "marketplace").and(CommonPatterns.capitalized)
    );
    // An object of a verb that can take two objects but has no iobj; the parser may have fused the
    // two objects into one compound.
    NodePattern misparsedIObj = N.withHead("obj", EnglishValences.mayHaveTwoObjects.noDependents("iobj"));
    // Every alternative below passes through the head pattern, so "Head" is always marked when the
    // lambda further down runs.
    return N.markAs("Plural").andOr(
      N.pos("NNS").andOr(
        N.beforeHead().withHead("compound|nmod(:poss)?|nmod:tmod",
          head.andNot(N.potentialPos("VBG").withDependent(".*", N.afterHead()))
            .andNot(CommonPatterns.possiblySkipUp("list",
              NodePattern.ROOT.potentialPos("VBP")
                .withDependent("nmod(:poss)?|obl", NodePattern.not(N.alreadyMarkedAs("Plural")))
                .noDependents("det")))
            .andNot(misparsedIObj)
            .noDependents("nmod", N.potentialPos("VB[PZD]").withDependent("case").withDependent("compound"))
            .andNot(N.withHeadRelation("parataxis").andNot(EnglishTreePatterns.clause))
            .andNot(CommonPatterns.capitalized.and(NodePattern.markedNodeMatches("Plural", CommonPatterns.capitalized))
              .and(NodePattern.custom(n -> n.allDependents().stream().filter(d -> d.hasHeadRelation("compound|amod")).count() > 2)))
            .andNot(N.withDependent("cc", N.markAs("CC"))
              .withHead("conj",
                N.directlyBefore("CC").pos("NNS").noDependents("compound", N.withDependent("compound")))
              .noDependents("advmod|det|nmod:poss"))
            .andNot(N.withHead("conj", N.withHeadRelation("i?obj|obl")).and(NodePattern.markedNodeMatches("Plural", N.potentialPos("VBZ"))))
            .noDependents("cc", N.after("Plural")))
          .noDependents(N.noHeadRelation("conj").afterHead())
          .noDependents("conj", N.pos("NNS")),
        N.withHead("nmod:poss|nmod:tmod", N.withHead("amod", head))
      ),
      N.withHead("nsubj|compound", head.withHead("xcomp|ccomp", N.directlyBefore("Plural"))).directlyBeforeHead(),
      N.withHeadRelation("obj").directlyBefore(head.withHeadRelation("obj").afterHead()).andNot(N.inPhrase(misparsedIObj)),
      ROOT.withDependent("flat", N.directlyAfterHead().and(head)).noPotentialPos("VBZ"), //microservices topology
      N.potentialPos("NNS").andNot(EnglishTreePatterns.unlikelyToBeNoun)
        .withHead("compound", ROOT.and(head).noLabel(".*").noDependents(N.afterHead())),
      CommonPatterns.nerPerson.withHead("nmod:poss", head)
    ).noPos("NN|PRP.*")
      .noLabel("LAW")
      .noLemma("master|bachelor|associate")
      .andNot(possibleFiniteVerb)
      .andNot(N.directlyBefore(NodePattern.or(N.form("[/'’`‘]"), N.withHeadRelation("punct|case"))))
      .andNot(N.directlyAfter(N.form("_").noSpaceAfter()))
      .andNot(Semantics.allowedCompoundPluralNonHead)
      .andNot(Semantics.potentiallyNamedCompound.noForm("prompts"))
      .noForm("ones")
      .andNot(N.directlyBefore(N.noPos()))
      .andNot(N.inFormSequence(0, "properties", "files?"))
      .andNot(N.inFormSequence(0, "factions", "games?"))
      .andNot(N.inFormSequence(0, "awards", "seasons?"))
      .andNot(N.inFormSequence(0, "honou?rs", "program(me)?s?"))
      .andNot(N.inFormSequence(0, "solutions", "engineers?"))
      .andNot(N.inFormSequence(0, "champions", "league"))
      .andNot(N.inFormSequence(0, "bees", "algorithm"))
      .andNot(N.inFormSequence(0, "works", "council"))
      .andNot(N.inFormSequence(0, "payments", "industry"))
      .andNot(N.inFormSequence(0, "requirements", "collection|gathering|management|page"))
      .andNot(N.inFormSequence(1, "find", "usages"))
      .andNot(N.inFormSequence(2, "call", "for", "papers|talks|submissions|proposals"))
      .andNot(N.inFormSequence(0, "owners|custumers|investors", "money"))
      .andNot(N.inFormSequence(0, "integrations", "framework"))
      .andNot(N.inFormSequence(0, "standards", "timeline"))
      .andNot(N.formCaseSensitive("Features").directlyBefore(N.formCaseSensitive("Trainer")))
      .andNot(N.formCaseSensitive("Braces").directlyBefore(N.form("diagram")))
      .andNot(gamesConsole.andNot(EnglishParameters.VARIANT.withValue("US|CA")))
      .noDependents(N.beforeHead().noHeadRelation("det|nmod:poss").andNot(N.withHeadRelation("advmod").directlyBefore(N.withHeadRelation("det"))))
      .andNot(N.form("degrees").withHead(CommonPatterns.capitalized))
      .andNot(N.form("roles").withHead(N.lemma("matrix")))
      .andNot(N.form("workflows").withHead(N.form("community")))
      .andNot(N.form("rights").withHead(N.form("movement|activist|activism")))
      .andNot(N.inFormSequence(0, ".+wards", "conflation"))
      .noDependents("conj", NodePattern.or(N.noPos("NNS"), N.sameWordAs("Plural")))
      .andNot(EnglishTreePatterns.inShortCapitalizedSentence)
      .andNot(N.noSpaceBefore().directlyAfter(EnglishTreePatterns.quotations).withNeighbor(2, EnglishTreePatterns.quotations.noSpaceBefore()))
        .trace("2 words in quotes")
      .andNot(NodePattern.markedNodeMatches("Head", EnglishTreePatterns.argumentParsedAsAdvcl))
      .reportEverythingTouched()
      .andOr( //Yandex.News, Procter & Gamble's "No poo", penny.hoarders.com
        CommonPatterns.capitalized.and(GrammarRules.endsWithS)
          .noDependents(".*", N.afterHead())
          .withHead("nmod:poss|compound", N.noPos("NNP"))
          .and(Semantics.Animacy.humanLike.pattern)
          .and(GrammarRules.removePluralInProperName)
          .and(NodePattern.custom((node, match) -> match.withMessage("The word '" +
            node.form().substring(0, node.form().length() - 1) + "' should probably be possessive in a compound noun")))
          .andOptionally(N.withHead(N.pos("NNS")).correct(NodeCorrector.insertAfter("’"))),
        N.potentialPos("NNS").noPos("NNP").andNot(properName).and((node, match) -> {
          // Irregular or uninflectable plurals produce no match.
          String singular = toRegularSingular(node);
          if (singular == null) return null;

          // The determiner decides further down whether the plural-possessive "files’" is offered.
          Node det = node.findSingleDependent("det");
          if (det == null) {
            // a determiner may be attached to an enclosing compound head
            det = node.hierarchy()
              .takeWhile(n -> n.hasHeadRelation("compound"))
              .map(n -> Objects.requireNonNull(n.head()).findSingleDependent("det"))
              .findFirst(Objects::nonNull)
              .orElse(null);
          }
          // Repeats the check from toRegularSingular against the lower-cased form.
          if (!isRegularPlural(singular, node.lowForm())) return null;

          // A head "number" with at most one compound dependent is rewritten into an "of" phrase.
          // For example, "users number" becomes "the number of users". If the head already has a
          // determiner, only "number of " is inserted.
          Node compoundHead = match.getMarkedNode("Head");
          if (compoundHead.hasForm("number") && !CommonPatterns.severalDependents("compound").matches(compoundHead)) {
            String article = compoundHead.hasDependent("det") ? "" : "the ";
            match = match.withCorrector(NodeCorrector.removeNode(compoundHead)
              .join(NodeCorrector.insertBefore(node.phraseStart(), article + "number of ")));
          }
          // A noun like "files" is not human-like, so both flags are true and the message reads
          // "singular or possessive". A noun like "users" is human-like and allows the possessive,
          // so it gets only the possessive fixes.
          boolean suggestPossessive = !possessiveProhibitingNonHead.matches(node) &&
                                      !possessiveProhibitingHead.matches(compoundHead);
          boolean suggestSingular = !suggestPossessive || singular.equalsIgnoreCase("other") ||
                                    !Semantics.humanOrGroup.matches(node);
          String form = node.form();
          // Corrections are added in a fixed order: singular, then plural possessive, then
          // singular possessive. preserveCase keeps the capitalization of the original word.
          if (suggestSingular && !sgPossessiveOnly.matches(node)) {
            match = match.withCorrector(NodeCorrector.replace(node,
              TreeSupport.preserveCase(form, singular, node.language())));
          }
          if (suggestPossessive) {
            // The plural possessive is offered when there is no determiner. With a determiner, it
            // is offered only if the singular is also suggested and the determiner does not demand
            // a singular, so "this" blocks it.
            if ((det == null || suggestSingular && !sgRequiringDet.matches(det)) && !sgPossessiveOnly.matches(node)) {
              match = match.withCorrector(NodeCorrector.replace(node, form + "’"));
            }
            match = match.withCorrector(NodeCorrector.replace(node,
              TreeSupport.preserveCase(form, singular + "’s", node.language())));
          }
          // The message names the singular, not the original form, because the singular is the
          // word being discussed in the suggestion.
          String expectedForm = suggestSingular && suggestPossessive ? "singular or possessive" :
                                suggestSingular ? "singular" : "possessive";
          return match.withMessage("The word '" + singular + "' should probably be " + expectedForm +
                                   " in a compound noun").concedingToOtherGrammarCheckers();
        })
      );
  }

  /**
   * Detects "<plural> aware" or "<plural>-aware", as in "users aware design", and suggests
   * "user-aware". Plurals with an obl dependent ("aware of") or an xcomp relation are excluded
   * because they are not compounds.
   */
  private static NodePattern compoundAware() {
    // The plural token is the one matched before "aware", optionally through a hyphen with no
    // space around it.
    NodePattern plural = N.pos("NNS")
      .markAs("Plural")
      .noPos("NNP?")
      .noLabel("LAW")
      .andNot(possibleFiniteVerb)
      .andNot(N.directlyBefore(N.form("/")))
      .andNot(Semantics.allowedCompoundPluralNonHead)
      .and((node, match) -> {
        String singular = toRegularSingular(node);
        if (singular == null) return null;

        // The node after the plural is either the hyphen or "aware" itself, so it is expected to
        // exist.
        Node next = Objects.requireNonNull(node.nextNode());
        NodeCorrector corrector = NodeCorrector.replace(node, singular);
        // When there is no hyphen, the whitespace between the plural and "aware" is replaced by
        // "-". For example, "users aware" becomes "user-aware".
        if (!next.hasForm("-")) {
          corrector = corrector.join(NodeCorrector.rawReplace(new TextRange(node.endOffset(), next.startOffset()), "-"));
        }
        return match.withCorrector(corrector)
          .withMessage("The word '" + singular + "' should probably be singular in a compound noun");
      });
    return N.form("aware")
      .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, plural))
      .noHeadRelation("xcomp")
      .noDependents("obl");
  }

  /**
   * The plural counts as regular only if it is the singular plus "s", an "x"-final singular plus
   * "es", or a "y"-final singular with "y" replaced by "ies". For example, "city"/"cities" passes,
   * while "bus"/"buses" fails.
   */
  private static boolean isRegularPlural(String singular, String lowForm) {
    return lowForm.equals(singular + "s") ||
           (singular.endsWith("x") && lowForm.equals(singular + "es")) ||
           (singular.endsWith("y") && lowForm.equals(singular.substring(0, singular.length() - 1) + "ies"));
  }

  @Nullable
  static String toRegularSingular(Node node) {
    // Asks the tree's inflector for NN forms of this NNS node; only the first candidate is
    // considered.
    List<String> sg = node.tree().treeSupport().inflectNode(node, "NNS", "NN");
    // Returns null when no singular exists or when the plural is irregular, such as "children".
    return sg.isEmpty() || !isRegularPlural(sg.getFirst(), node.lowForm()) ? null : sg.getFirst();
  }
}
