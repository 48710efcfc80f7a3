/*
 * Finds Russian introductory words and phrases in a dependency tree and builds comma licenses for
 * them. A static map pairs each anchor pattern with a function that turns the match into a
 * CommaLicense. analyze tries the entries in insertion order, which ImmutableMap keeps, and uses
 * only the first that matches. Most entries go through commasAround, which puts commas around a
 * word, phrase or explicit range and marks them obligatory when an entry-specific pattern holds
 * and no "же"/"ж" follows. When conjunctions or particles directly precede the construction,
 * analyze returns two alternative licenses and picks the obligatory one by what precedes them.
 */
package ai.grazie.rules.ru;

import ai.grazie.rules.common.CommaLicense;
import ai.grazie.rules.common.CommaLicense.NeedCommas;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;

import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import static ai.grazie.rules.common.CommaLicense.forRange;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.firstWord;
import static ai.grazie.rules.common.CommonPatterns.openingParen;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.ru.RussianTreePatterns.clause;
import static ai.grazie.rules.ru.RussianTreePatterns.finiteVerb;
import static ai.grazie.rules.ru.RussianTreePatterns.foreignWord;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * Introductory words and such dependency structures which sound best as comma-separated after some introductory word.
 */
class IntroductoryConstructions {
  /**
   * Anchors on the verb of "видишь ли", "понимаете ли" and similar (index 0 of the sequence), and
   * rejects it if it has an nsubj dependent placed after it.
   */
  static final NodePattern youSee = N.inFormSequence(0, "(види|понимае|знае)(шь|те)", "ли")
    .noDependents("nsubj", N.afterHead());

  /**
   * Matches the noun of "к сожалению", "к счастью" and so on: one of the listed forms with a "к"
   * case dependent.
   */
  private static final NodePattern unfortunately = N.form("огорчению|ужасу|изумлению|досаде|счастью|несчастью|прискорбию|радости|сожалению|стыду|удивлению")
    .withDependent("case", N.form("к"));
  /**
   * Used by analyze to step the license start backward over conjunctions and particles. The listed
   * forms are never stepped over, and neither is "но" directly before the preposition of an "к
   * сожалению"-type phrase, so "но к сожалению" keeps its own boundary.
   */
  private static final NodePattern afterConjOrParticle = N.directlyAfter(N.pos("CONJ|PARTICLE").noForm("это|что|там|то|бы")
                                                                           .andNot(N.form("но").directlyBefore(N.withHead("case", unfortunately))));
  /**
   * When "же" or "ж" directly follows, commasAround never marks the commas obligatory.
   */
  private static final NodePattern beforeZhe = N.directlyBefore(N.form("же?"));
  /**
   * An adverb with an advmod or obl dependent standing immediately before it. The "Adverb" mark
   * lets the inner pattern refer back to this node.
   */
  private static final NodePattern afterDependentAdverb = N.pos("ADV").markAs("Adverb").withDependent("advmod|obl", N.directlyBefore("Adverb"));
  private static final NodePattern separablePhrase = N.withHeadRelation("acl|amod|appos|advcl");
  /**
   * Listed adverbs that may be introductory: either no csubj or mark dependents, or a root whose
   * clausal subject has an indirect object. Uses as a complement of "стать/становиться", adverbs
   * inside an xcomp (except "конечно"), short neuter adjectives after a neuter nominative head,
   * and obl dependents of an amod word are excluded.
   */
  static final NodePattern maybeLikeAdv = N.form("несомненно|конечно|возможно|видимо")
    .andOr(N.noDependents("csubj|mark"), ROOT.withDependent("csubj", N.withDependent("iobj")))
    .andNot(N.withHead("obl|xcomp", N.lemma("стать|становиться")))
    .andNot(N.noForm("конечно").withHead("advmod", N.withHeadRelation("xcomp")))
    .andNot(N.pos("ADJ:Short:Neut").afterHead().withHead("parataxis", N.pos(".*Neut:Sin:Nom.*")))
    .andNot(N.withHead("obl", N.withHeadRelation("amod")));

  /**
   * "правда" with only commas or det dependents, except when it directly precedes the root without
   * being its subject.
   */
  static final NodePattern pravda = N.form("правда")
    .withOnlyDependents(or(comma, N.withHeadRelation("det")))
    .andNot(N.directlyBefore(ROOT).noHeadRelation("nsubj"));

  /**
   * Obligatory-comma test shared by both maybeLikeAdv entries. It holds for a non-clause, non-root
   * word without ccomp or cc dependents, not attached by parataxis or advmod to a non-clause root.
   * It also holds for a word with a reflexive-infinitive clausal subject and no copula or
   * auxiliary. Either way, it fails when the word modifies a separable phrase.
   */
  static final NodePattern advAsIntroWordConditions =
    or(not(clause).andNot(ROOT).noDependents("ccomp|cc")
         .andNot(N.withHead("parataxis|advmod", ROOT.andNot(clause))),
       N.withDependent("csubj", N.form(".+ться")).noDependents("cop|aux"))
    .andNot(N.withHead("advmod", separablePhrase));

  /**
   * A node whose only dependents, if any, are punctuation.
   */
  private static final NodePattern loneWord = N.withOnlyDependents(PUNCT);

  static final NodePattern firstPersonSgVerbIntro = N.form("думаю|надеюсь|полагаю");

  /**
   * Words that join "может" into "может быть" or "может статься".
   */
  private static final NodePattern beLike = N.form("быть|статься");

  /**
   * The first number in inFormSequence selects which word is the anchor. For example, "кроме
   * этого" anchors at index 1, "этого", so its range runs from prevNode to node. Order matters:
   * the phrase entry for maybeLikeAdv, with a dependent adverb or "конечно же", comes before the
   * single-word entry, so the phrase wins. The first entry passes N as its obligatory pattern, so
   * its commas are obligatory unless "же" follows.
   */
  private static final Map<NodePattern, Function<NodeMatch, CommaLicense>> patterns = ImmutableMap.<NodePattern, Function<NodeMatch, CommaLicense>>builder()
    .put(or(N.inFormSequence(0, "во?", "-").withNeighbor(2, N.pos("Ord:.*")),
            N.inFormSequence(0, "по", "-", "видимому"),
            N.inFormSequence(2, "по", "-", "моему|твоему|вашему"),
            N.inFormSequence(2, "по", "всей", "видимости"),
            N.form("впрочем")),
         commasAround(CommaLicense::forPhrase, N))
    .put(or(N.inFormSequence(1, "как", "всегда"),
            N.inFormSequence(1, "таким", "образом"),
            N.inFormSequence(0, "скорее", "всего"),
            N.inFormSequence(1, "тем", "более"),
            N.inFormSequence(1, "в", "принципе"),
            N.inFormSequence(1, "[иа]", "ещ[её]"),
            N.inFormSequence(2, "на", "самом", "деле"),
            N.inFormSequence(2, "во", "всяком", "случае"),
            N.form("взгляд").withDependent("case", N.form("на")),
            N.form("слов").withDependent("case", N.form("со")),
            pravda,
            N.form("словам|данным|мнен[иь]ю|информации|версии|понят[иь]ю|пословице|предан[иь]ю|рассужден[иь]ю|сведен[иь]ям|слухам|соображен[иь]ям|сообщен[иь]ям|убежден[иь]ю|замыслу|замыслам").withDependent("case", N.form("по"))),
         commasAround(CommaLicense::forPhrase, or()))
    .put(N.form("наоборот|естественно|действительно|известно|верно|поистине|бесспорно|безусловно|вероятно|видно|очевидно|пожалуй|точнее|случайно|собственно|предположительно|почитай|разумеется|кстати|похоже|наконец|например|так|напротив|значит|итак|ну").noDependents("ccomp"),
         commasAround(CommaLicense::forWord, or()))
    .put(firstPersonSgVerbIntro.noDependents("ccomp"),
         commasAround(CommaLicense::forWord, or()))
    .put(N.form("оказывается|оказалось").noDependents("ccomp"),
         commasAround(CommaLicense::forWord, N.withDependent("xcomp", finiteVerb.andNot(possiblySkipDown("obl.*", Case.T.posPattern)))))
    .put(N.form("наверное?"),
         commasAround(CommaLicense::forWord,
                      or(N.withHead("parataxis", not(separablePhrase)),
                         loneWord.withHead("advmod", not(separablePhrase).noLemma("знать|сказать").noHeadRelation("conj")),
                         N.withHeadRelation("amod"))))
    .put(N.form("пожалуйста"),
         commasAround(CommaLicense::forWord,
                      not(N.directlyAfter(N.form("здравствуйте|здрасьте|(под)?скажи(те)?|всегда")))))
    .put(N.form("привет"),
         commasAround(CommaLicense::forWord,
                      ROOT.and(firstWord)
                        .directlyBefore(N.inPhrase(N.withHead("parataxis|vocative", ROOT)))))
    .put(youSee, commasAround((node, need) -> CommaLicense.forRange(node, node.nextNode(), need),
                              or(N.withHeadRelation("parataxis|amod|advmod|csubj"),
                                 ROOT.withDependent("obl", Case.Nom.posPattern.noDependents("case")))))
    .put(N.inFormSequence(1, "кроме", "э?того"),
         commasAround((node, need) -> CommaLicense.forRange(node.prevNode(), node, need),
                      N.withDependent("case", loneWord.directlyBeforeHead()).withHead(not(separablePhrase))))
    .put(N.inFormSequence(0, "более", "э?того"),
         commasAround((node, need) -> CommaLicense.forRange(node, node.nextNode(), need),
                      N.withHead("parataxis", not(separablePhrase))
                        .withDependent("ob[jl]", loneWord.directlyAfterHead())))
    .put(N.form("кажется"), commasAround(CommaLicense::forWord, loneWord.withHead("parataxis", N.pos("VB.*"))))
    .put(maybeLikeAdv.andOr(afterDependentAdverb, N.inFormSequence(0, "конечно", "же")),
         commasAround(CommaLicense::forPhrase, advAsIntroWordConditions))
    .put(maybeLikeAdv,
         commasAround(CommaLicense::forWord, advAsIntroWordConditions))
    .put(N.inFormSequence(1, "так", "сказать"),
         commasAround(CommaLicense::forPhrase, N.withHeadRelation("advmod|parataxis")))
    .put(N.inFormSequence(1, "как", "обычно|водится|правило|исключение|следствие|нарочно|сейчас"),
         commasAround(CommaLicense::forPhrase, N.withHead("parataxis", not(separablePhrase).withDependent("nsubj.*"))
           .andNot(N.withPrevSibling(N.withHeadRelation("obl"))).noDependents("nmod")))
    .put(N.lemma("говорить(ся)?").directlyAfter(N.form("как")),
         commasAround(CommaLicense::forPhrase, N.withHead("advcl|parataxis", not(separablePhrase))))
    .put(N.inFormSequence(1, "другими", "словами"),
         commasAround(CommaLicense::forPhrase, N.withHead("obl", not(separablePhrase)).and(RussianValences.notArg)))
    .put(N.inFormSequence(0, "надо", "полагать"),
         commasAround(CommaLicense::forPhrase, N.withHead("parataxis", not(separablePhrase)).andNot(N.withNextSibling(not(PUNCT)))))
    .put(N.inFormSequence(0, "в", "частности"),
         commasAround(CommaLicense::forPhrase, N.withHead("discourse", not(separablePhrase).noHeadRelation("conj|parataxis|det|flat:foreign"))
           .andNot(N.withNextSibling(foreignWord))))
    .put(N.inFormSequence(0, "не", "в", "обиду", "будь|будет", "сказано"),
         commasAround((node, need) -> CommaLicense.forRange(node, node.neighbor(4), need), N))
    .put(N.inFormSequence(0, "точки", "зрения").withDependent("case", N.form("с").markAs("Prep")),
         commasAround(CommaLicense::forPhrase,
                      or(N.withDependent("det", N.form("моей|твоей|его|е[её]|[нв]ашей|их")),
                         N.directlyBefore(N.withDependent("nmod|compound",
                                                          Case.R.posPattern.and(N.pos(".*:Anim($|:.*)")))))
                        .andNot(N.withHead("nmod", possiblyConj(ROOT)))
                        .andNot(N.withHead("obl|parataxis", N.lemma("выглядеть")))))
    .put(N.form("может").andNot(N.directlyAfter(N.form("не"))), match -> {
      // "может" is not matched after "не", so "не может" never reaches this code.
      Node node = match.anchor();
      Node next = node.nextNode(), prev = node.prevNode();
      // The range widens to an adjacent "быть"/"статься" on either side. In "может быть" it runs
      // from "может" to "быть"; alone, start and end are both "может".
      Node start = beLike.matches(prev) ? prev : node;
      Node end = beLike.matches(next) ? next : node;
      // Commas are obligatory when "может" governs a real, past or future verb as xcomp that is
      // not "быть" directly after it. They are also obligatory when it precedes a parataxis head
      // that is such a verb, has no subject, and is not in "(а может, ...".
      NodePattern obligatory = N.markAs("Maybe").andOr(N.withDependent("xcomp", N.pos("VB:(Real|Past|Fut).*").andNot(beLike.directlyAfter("Maybe"))),
                                                       N.beforeHead().withHead("parataxis", N.pos("VB:(Real|Past|Fut).*")).noDependents("nsubj.*").andNot(N.directlyAfter(N.pos("CONJ").directlyAfter(openingParen)).trace("(а может, ...")));
      return CommaLicense.forRange(start, end, NeedCommas.around).markObligatoryIf(obligatory.matches(node));
    })
    .put(IntroductoryConstructions.unfortunately, match -> {
      Node node = match.anchor();
      // Obligatory when the noun is a parataxis dependent of a non-separable head, or an obl
      // dependent of a root other than "вести/водить/привести/приводить". The obl case is dropped
      // when the noun has an nmod dependent.
      NodePattern obligatory = or(N.withHead("parataxis", not(separablePhrase)), N.withHead("obl", ROOT.noLemma("(при)?в(ести|одить)")))
        .andNot(N.withHeadRelation("obl").withDependent("nmod.*"));
      return CommaLicense.forPhrase(node, NeedCommas.around).markObligatoryIf(obligatory.matches(node));
    })
    .build();

  /**
   * Adapts a license constructor to the map's function type, always requesting commas on both
   * sides. The "же" check is applied after the entry's own pattern.
   */
  private static Function<NodeMatch, CommaLicense> commasAround(BiFunction<Node, NeedCommas, CommaLicense> constructor,
                                                                NodePattern obligatoryPattern) {
    return match -> {
      Node node = match.anchor();
      CommaLicense commas = constructor.apply(node, NeedCommas.around);
      return commas.markObligatoryIf(obligatoryPattern.matches(node) && !beforeZhe.matches(node));
    };
  }

  /**
   * Returns at most two licenses, from the first matching map entry, or an empty list when no
   * entry matches.
   */
  static List<CommaLicense> analyze(Node node) {
    for (Map.Entry<NodePattern, Function<NodeMatch, CommaLicense>> entry : patterns.entrySet()) {
      NodeMatch match = entry.getKey().match(node);
      if (match != null) {
        CommaLicense license = entry.getValue().apply(match);
        // If any conjunction or particle directly precedes the license start, skip moves back past
        // it. For example, "а конечно" gives skip at "а".
        Node skip = license.start.skipBack(afterConjOrParticle::matches);
        if (skip != license.start) {
          // The two results are alternatives with the same end: commas around the construction
          // alone, or around it together with the skipped words. At most one is obligatory, and
          // only if the original license was. If the skipped word begins the sentence or follows a
          // comma or stronger mark, the wider range gets the obligation; otherwise the narrower
          // one does.
          boolean needCommaBefore = afterCommaEquivalent.matches(skip);
          return List.of(forRange(license.start, license.end, NeedCommas.around).markObligatoryIf(license.obligatory && !needCommaBefore),
                         forRange(skip, license.end, NeedCommas.around).markObligatoryIf(license.obligatory && needCommaBefore));
        } else {
          return List.of(license);
        }
      }
    }
    return List.of();
  }

  /**
   * True for the first word of a sentence, or a word directly after a comma or stronger
   * punctuation.
   */
  private static final NodePattern afterCommaEquivalent = or(firstWord, N.directlyAfter(RussianTreePatterns.commaOrStronger));
}
