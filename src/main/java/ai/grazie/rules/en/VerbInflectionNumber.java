/*
 * Works out the grammatical number a finite verb should agree with, from its agent and predicate
 * nodes, and produces the matching form of be, do or have, or a corrector that reinflects the
 * verb. fromLikely checks pronoun forms first, then clausal subjects, then SubjectVerbAgreement's
 * number, breaking ties with the preferPlural and preferSingular patterns. An Inflector pairs that
 * number with a past flag, so callers fix the tense through past or sameTense before inflecting.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.en.EnglishTreePatterns.anyPercent;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.not;

enum VerbInflectionNumber {
  I,
  singular,
  plural;

  static VerbInflectionNumber from(@NotNull Node predicate, @Nullable Node agent) {
    // When fromLikely cannot decide and returns null, the verb is treated as plural.
    return Objects.requireNonNullElse(fromLikely(predicate, agent), plural);
  }

  static @Nullable VerbInflectionNumber fromLikely(@NotNull Node predicate, @Nullable Node agent) {
    // A missing agent counts as singular, like he, she, him, her and it.
    if (agent == null || agent.hasForm("s?he|him|her|it")) {
      return singular;
    }
    if (agent.hasForm("I|me")) {
      return I;
    }
    if (agent.hasForm("you|we|us|they|them")) {
      return plural;
    }
    String agentRel = agent.headRelation();
    // Because && binds tighter than ||, a clausal subject alone is enough, while "that" counts
    // only when the predicate has no head.
    if (agentRel.startsWith("csubj") || agent.hasForm("that") && predicate.head() == null) {
      return singular;
    }
    Number agentNumber = SubjectVerbAgreement.subjectNumber(agent, predicate);
    // Only an ambiguous number consults the preference patterns, and plural is tried first, so a
    // node matching both patterns is plural.
    if (agentNumber == Number.ambiguous) {
      if (preferPlural.matches(agent)) {
        return plural;
      }
      if (preferSingular.matches(agent)) {
        return singular;
      }
      return null;
    }
    return agentNumber == Number.singular ? singular : plural;
  }

  static String inflectDo(@NotNull Node verb, @Nullable Node subject) {
    return from(verb, subject).sameTense(verb).inflectDo();
  }

  static String inflectHave(@NotNull Node verb, @Nullable Node subject) {
    return from(verb, subject).past(false).inflectHave();
  }

  Inflector past(boolean past) {
    return new Inflector(this, past);
  }

  Inflector sameTense(Node verb) {
    // VBD or VBN means past, so a verb tagged VBD makes inflectDo return "did".
    return past(verb.hasPos("VB[DN]"));
  }

  /**
   * Matches several appos dependents, or several conj dependents where each dependent either is
   * not a conj or starts with a comma and has no cc.
   */
  private static final NodePattern commaOnlyEnumeration = NodePattern.or(
      CommonPatterns.severalDependents("conj").withOnlyDependents(NodePattern.or(
          N.noHeadRelation("conj"),
          N.noDependents("cc").and(Commas.commaStartingPhrase)
      )),
      CommonPatterns.severalDependents("appos")
  );
  private static final NodePattern theNationality = N.pos("NNP").inFormSequence(1, "the", ".+ish");
  private static final NodePattern preferPlural = NodePattern.or(
      anyPercent.withDependent("nummod", N.beforeHead()),  // 5% of the initiative is.. ~ 4.4% of cold exposures were
      commaOnlyEnumeration,
      // |Elaine| and |I|: the noun order is important. "I and Elaine are..." still looks awkward though
      N.withDependent("conj", N.withDependent("cc", N.form("and").directlyAfter(not(comma))))
          .noDependents("nmod").andNot(CommonPatterns.severalDependents("conj")),
      theNationality,
      Number.withEtAl,
      // "10 Slovenians are.." or "10 Americans are..", but not "$10 contribution is..."
      N.potentialPos("NNP?S").withDependent("nummod", QuantifierNounCompatibility.pluralNummod.markAs("Num"))
          .noDependents("compound", N.before("Num")),
      N.pos("NNP?S"), // plural nouns
      N.potentialPos("CD")
  );
  private static final NodePattern preferSingular = NodePattern.or(
      N.pos("NNP?|VBG|PRP\\$"),
      N.pos("WP").withHead(N.noHeadRelation("acl:relcl"))
  );

  record Inflector(VerbInflectionNumber number, boolean past) {
    static Inflector like(Node finiteVerb) {
      // Only VBZ gives singular; any other tag, VBD included, gives plural, and the tense is taken
      // from the same verb.
      VerbInflectionNumber number = finiteVerb.hasPos("VBZ") ? VerbInflectionNumber.singular : plural;
      return number.sameTense(finiteVerb);
    }

    /**
     * Matches a verb not already "were" that reaches a head with an "if" mark after climbing
     * through cop, aux or aux:pass relations.
     */
    private static final NodePattern suggestWereInConditional = N.noForm("were").and(
        CommonPatterns.skipUp("cop|aux|aux:pass", N.withDependent("mark", N.form("if")))
    );

    String inflectBe() {
      return switch (number) {
        case I -> past ? "was" : "am";
        case singular -> past ? "was" : "is";
        case plural -> past ? "were" : "are";
      };
    }

    String inflectDo() {
      return past ? "did" : number == singular ? "does" : "do";
    }

    String inflectHave() {
      return past ? "had" : number == singular ? "has" : "have";
    }

    @Nullable("when the verb already is correctly inflected")
    NodeCorrector inflectFinite(Node verb) {
      if (verb.hasLemma("be")) {
        String be = inflectBe();
        // Comparing from the second letter ignores the case of the first one, so "Is" against "is"
        // compares "s" with "s" and needs no correction.
        if (be.substring(1).equals(verb.lowForm().substring(1))) {
          return null;
        }
        // in "if" clauses, suggest the subjunctive "were" instead of "was"
        if ("was".equals(be) && suggestWereInConditional.matches(verb)) {
          return NodeCorrector.replace(verb, "were");
        }
        return NodeCorrector.replace(verb, be);
      }
      String targetPos = past ? "VBD" : number == singular ? "VBZ" : "VBP";
      // The verb is re-tagged on its own first; if it already carries the target tag, such as VBZ
      // for present singular, no corrector is returned.
      return verb.tagIndependently().hasPos(targetPos) ? null : NodeCorrector.inflect(verb, "VB.*", targetPos);
    }
  }
}
