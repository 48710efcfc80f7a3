/*
 * Builds dependency-tree patterns that flag time adverbials whose governing verb has a tense that
 * does not fit them. Future markers are "tomorrow", "next X" and "in (the) future"; Past Simple
 * markers are "ago", "yesterday", "in <year>", "from <year> to <year>" and "last/first X"; Present
 * Perfect markers are "since", "for years" and "it's the first time". Each of the three builder
 * methods returns an or() of chained NodePattern conditions, and pattern() joins them. Each branch
 * needs a TenseChanges callback to produce a rewrite, carries a message whose $Name placeholders
 * refer to nodes marked with markAs, and widens the hover range to the marked words.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.ReportingKind;

import java.time.LocalDateTime;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

@SuppressWarnings({"PointlessBooleanExpression", "FinalStaticMethod"})
class TenseAdverbials {

  // Shared suffix, so a message reads e.g. "The word 'tomorrow' typically goes with Future tense".
  private static final String FUTURE_TENSE_MSG = " typically goes with Future tense";

  // A verb with a "mark" dependent "to", that is an infinitive; it has no tense of its own, so
  // several branches exclude it.
  private static final NodePattern infinitiveExpected = N.withDependent("mark", N.form("to"));

  // A head with a modal auxiliary other than "can"; "ago" and "yesterday" skip such heads.
  private static final NodePattern withTenselessModal = N.withDependent("aux", N.pos("MD").noLemma("can"));

  // a year number later than the current one
  private final static NodePattern futureYear = EnglishTreePatterns.singleYearCD
    .and(node -> currentYear() < Integer.parseInt(node.form()));

  // Reads the clock on every call, so futureYear and inYear judge each node against the year
  // current at match time, not at class load.
  private static int currentYear() {
    return LocalDateTime.now().getYear();
  }

  // A year other than the current one, introduced by in/over/between (marked Prep for the
  // message), and without an "of" or "like" dependent.
  static final NodePattern inYear = EnglishTreePatterns.singleYearCD
    .andNot(NodePattern.custom(node -> node.hasForm(String.valueOf(currentYear()))))
    .noDependents(N.lemma("of|like"))
    .withDependent("case", N.form("in|over|between").markAs("Prep"));

  // Assembles the three future-time adverbials; each matches only when its head is not already in
  // a context where a non-future form is acceptable and TenseChanges::toFuture yields a rewrite.
  private static NodePattern useFuture() {
    // Verbs whose present form with a future adverbial should become future. The cognition group
    // is excluded when it has an "about" obl before the adverbial. The activity group needs an
    // object and may also offer a going-to rewrite when it has no auxiliary and is not itself a
    // complement or adverbial clause.
    final var headToFuture = or(
      N.lemma("see|call|create|try|tell|ask|find|add|offer|happen|hear|check|win|lose|identify|encourage|mention|miss|discover|surprise|experience|knock|ring"),
      N.lemma("think|decide|plan|consider|understand|believe|remember|know|realize|feel|miss|dream|fear|enjoy|hope|ensure|agree|disagree|determine|recognize|approve|want|care")
        .noDependents("obl", N.withDependent("case", N.form("about")).before("Adverbial")),
      N.lemma("study|practice|research|prepare|clean|pack|paint|play|fix|repair|install|download|upload|keep|save|watch|avoid|recommend|learn|store")
        .withDependent("obj")
        .andOptionally(N.noDependents("aux.*").noHeadRelation("[xc]comp|advcl").and(TenseChanges::presentToGoingTo))
    );

    // Contexts where a present or past head is fine next to a future adverbial: wish/plan verbs,
    // modals, "need" with a complement, infinitives, questions, marked or "when" adverbial
    // clauses, complements of cognition verbs, and clauses under "in case"/"in event".
    final var allowNonFuture = or(
      N.lemma("want|wish|intend|plan|envision"),
      EnglishTreePatterns.withModal,
      N.lemma("need").withDependent("xcomp"),
      infinitiveExpected,
      CommonPatterns.withQuestionMark,

      N.withHeadRelation("advcl").andOr(N.withDependent("mark"), N.withDependent("advmod", CommonPatterns.firstChildPhrase.form("when"))),
      N.withHead("ccomp", N.lemma("think|decide|plan|consider|understand|believe|remember|know|realize|feel|miss|dream|fear|enjoy|hope|ensure|agree|disagree|determine|recognize|approve|want|care")),
      N.withHead("acl", N.form("event|case").withDependent("case", N.form("in")))
    );

    // Rejects the adverbial when its previous sibling carries an infinitival acl, since the time
    // word may then belong to that infinitive rather than to the head.
    final NodePattern misattachedNonFuture = N.withPrevSibling(N.withDependent("acl", infinitiveExpected));

    final var tomorrow = N.form("tomorrow").markAs("Adverbial").withHead("obl:tmod", or(
      N.pos("VB[ZP]").and(headToFuture),
      N.pos("VBN?").withDependent("aux").and(headToFuture),
      N.pos("VBD")
    ).andNot(allowNonFuture).and(TenseChanges::toFuture)).message("The word 'tomorrow'" + FUTURE_TENSE_MSG);

    // "next week" or "next time" after its head with no determiner, so "the next week" is not
    // flagged; the head must be present tense.
    NodePattern nextTimeUnit = or(Semantics.timeUnits, N.form("time")).afterHead().markAs("Adverbial")
      .withDependent("amod", N.form("next").includeIntoReport(ReportingKind.Hover)).noDependents("det")
      .withHead("obl:tmod", N.pos("VB[ZP]").and(headToFuture).andNot(allowNonFuture).and(TenseChanges::toFuture))
      .message("The phrase 'next $Adverbial'" + FUTURE_TENSE_MSG);

    // Covers "in the <adj> future" (an amod is required to fill $Adj), "in future", and "in future
    // hours/versions" nouns. The head verb must be present, not a relative clause head, not an
    // event verb such as happen/occur, and not "take(s) place".
    var inFuture = or(
      N.form("future").andOr(
        N.withDependent("det", N.form("the")).withDependent("amod", N.markAs("Adj"))
          .message("The phrase 'in the $Adj future'" + FUTURE_TENSE_MSG),
        N.message("The phrase 'in future'" + FUTURE_TENSE_MSG)
      ),
      or(
        N.form("hours|days|weeks|months|years|decades|ages|eons|yonks"),
        N.lemma("version|release|edition|update|publication").pos("NN.*")
      ).markAs("HeadNoun").withDependent("amod", N.form("future"))
         .message("The phrase 'in future $HeadNoun'" + FUTURE_TENSE_MSG)
      
    ).withDependent("case", N.form("in").markAs("In")).withHead("obl", N.pos("VB[ZP]").andNot(allowNonFuture)
      .noHeadRelation("acl:relcl")
      .andNot(N.lemma("think|decide|plan|consider|understand|believe|remember|know|realize|feel|miss|dream|fear|enjoy|hope|ensure|agree|disagree|determine|recognize|approve|want|care").withDependent("[xc]comp|advcl"))
      .noLemma("see|anticipate|expect|envision|occur|happen|transpire|unfold|lay|lie")
      .andNot(N.inFormSequence(0, new String[]{"takes?", "place"}))
      .and(TenseChanges::toFuture)).reportRangeTo("In", ReportingKind.Hover);

    // misattachedNonFuture is checked once for all three branches instead of being repeated in
    // each.
    return or(tomorrow, nextTimeUnit, inFuture)
      .andNot(misattachedNonFuture)
      .includeIntoReport(ReportingKind.Hover);
  }


  // Matches only perfect predicates: when no perfect "have" is found the callback returns null, so
  // no Past Simple rewrite is produced.
  private static final NodePattern perfectShouldBePastSimple = custom((predicate, match) -> {
    final var have = TenseChanges.findPerfectHave(predicate);
    return have != null ? TenseChanges.perfectToSimple(predicate, match, have) : null;
  }).andNot(EnglishTreePatterns.withModal).andNot(infinitiveExpected);

  private static final String REQUIRES_PAST_SIMPLE = " requires Past Simple";

  // Unlike perfectShouldBePastSimple, also accepts non-perfect predicates by turning a present
  // form into past via nonPastToPast.
  private static final NodePattern anyToPastSimple =
    custom((predicate, match) -> {
      final var have = TenseChanges.findPerfectHave(predicate);
      return have != null ? TenseChanges.perfectToSimple(predicate, match, have)
                          : TenseChanges.nonPastToPast(predicate, match);
    }).andNot(infinitiveExpected);

  // Collects the Past Simple adverbials; most reuse attachmentAmbiguity to skip time words that
  // may hang off a noun or another clause rather than the reported verb.
  private static NodePattern usePastSimple() {
    final var forNP = N.withDependent("case", N.form("for"));
    // "in 2010" on a perfect verb, except when the head has recent/last, is past perfect with a
    // "for" phrase, or follows a "since" phrase.
    var prep = inYear
      .reportEverythingTouched(ReportingKind.Hover)
      .withHead(perfectShouldBePastSimple.noDependents("amod", N.lemma("recent|last"))
                                         .andNot(pastPerfect.withDependent("obl", forNP)))
      .andNot(N.withPrevSibling(N.withDependent("case", N.form("since")).afterHead()))
      .message("The phrase '$Prep $_'" + REQUIRES_PAST_SIMPLE);

    // "in the selected year" or "in year 3" (number after the noun, marked Num), climbing nmod
    // links to a perfect head whose first word is not "had".
    var prep_Year = N.lemma("year")
      .withDependent("case", N.form("at|in").markAs("Prep"))
      .andOr(
        N.withDependent("amod", N.form("selected")).message("The phrase '$Prep selected $_'" + REQUIRES_PAST_SIMPLE),
        N.withDependent("nummod", N.pos("CD").afterHead().markAs("Num").includeIntoReport(ReportingKind.Hover)).message("The phrase '$Prep $_ $Num'" + REQUIRES_PAST_SIMPLE)
      ).reportRangeTo("Prep", ReportingKind.Hover)
      .and(CommonPatterns.skipUp("nmod", N.withHead(perfectShouldBePastSimple
        .noDependents(CommonPatterns.firstWord.form("had")))));

    // Shapes where the time word may attach elsewhere: a preceding nominal argument with modifiers
    // or an event noun, a preceding adverbial clause ending right before this phrase, a preceding
    // obl with a particle, or a nominal predicate or VBD-governed xcomp as obl:tmod head.
    var attachmentAmbiguity = or(

      N.withPrevSiblingIncludingOtherSide(
        N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound")
          .andOr(N.withDependent("amod|nmod.*"), Semantics.event)),

      N.withPrevSibling(N.withHeadRelation("advcl").markAs("Advcl")).withPhraseStart(N.directlyAfter("Advcl")),

      N.withPrevSibling(N.withHeadRelation("obl").withDependent("compound:prt")).trace("misparsed acl 'set up some time ago'"),

      N.withHead("obl:tmod", or(N.pos("NN.*").withDependent("cop"), N.withHead("xcomp", N.pos("VBD"))))
    );

    // Same preceding-argument test but for nouns with a numeric modifier; only
    // lastFirstSecondTimePeriod uses it.
    var nummodAttachmentAmbiguity =
      N.withPrevSibling(N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound")
                         .withDependent("nummod"));

    // Heads where a "last week" phrase clearly modifies the verb: time unit before the head,
    // intransitive, go/be, with object or copula, or an obl/xcomp between head and time unit.
    final var lastEtcClause = or(
      NodePattern.markedNodeMatches("TimeUnit", N.beforeHead()),
      EnglishValences.definitelyIntransitive,
      N.lemma("go|be"),
      N.withDependent("obj|cop"),
      N.withDependent("obl|xcomp", N.afterHead().before("TimeUnit"))
    ).and(anyToPastSimple);

    // First branch: singular "last/initial X" without "the" or preposition. Second: "at/in/during
    // the first/second/third/initial X" on a perfect verb. Both reject a copula on the time noun.
    var lastFirstSecondTimePeriod = Semantics.timeUnits.andNot(attachmentAmbiguity).andNot(nummodAttachmentAmbiguity).markAs("TimeUnit")
      .andOr(
        N.pos("NN").noDependents("det", N.form("the")).andOr(
          N.withHead("obl:tmod", lastEtcClause),
          N.withHead("nmod:tmod", N.withHead("xcomp", lastEtcClause).andNot(EnglishTreePatterns.clause))
        ).noDependents("case").withDependent("amod", N.lemma("last|initial").markAs("Adj"))
          .reportRangeTo("Adj", ReportingKind.Hover)
          .message("The phrase '$Adj $_'" + REQUIRES_PAST_SIMPLE),

        N.pos("NN.*").withHead("obl", perfectShouldBePastSimple)
          .withDependent("amod", N.lemma("first|second|third|initial").markAs("Adj"))
          .withDependent("case", N.lemma("at|in|during").markAs("Prep"))
          .reportRangeTo("Prep", ReportingKind.Hover)
          .message("The phrase '$Prep $Adj $_'" + REQUIRES_PAST_SIMPLE)
      ).noDependents("cop");

    // A relative clause whose xcomp is a to-infinitive not tagged bare VB; "ago" under such a head
    // is skipped.
    var suspiciousRelCl = N.withHeadRelation("acl:relcl").withDependent("xcomp", EnglishTreePatterns.withToMark.noPos("VB"));

    // Excludes "since/like/than/from ... ago", "as ... ago", "less/more/fewer ... ago", modal
    // heads, that relative clause shape, and third conditionals ("if you had asked a month ago").
    // No VBD match is allowed up to Head, and an ambiguous attachment is tolerated only when the
    // previous sibling is an object.
    var ago = N.lemma("ago")
      .noDependents(CommonPatterns.possiblySkipDown("case", N.form("since|like|than|from")))
      .andNot(CommonPatterns.possiblySkipDown("obl:npmod", N.withDependent("mark|case", N.form("as"))))
      .noDependents("obl.*", N.withDependent("advmod", N.form("less|more|fewer")))
      .withHead("advmod", anyToPastSimple
        .andNot(withTenselessModal)
        .andNot(suspiciousRelCl)
        .andNot(pastPerfect.noDependents("aux:pass").withDependent("mark", N.form("if"))
                           .trace("3rd conditional: 'if you had asked a month ago'"))
        .markAs("Head"))
      .noMatchUntil("Head", N.pos("VBD"))
      .andOr(
        N.withPrevSibling(N.withHeadRelation("obj")),
        not(attachmentAmbiguity)
      )
      .andNot(CommonPatterns.quotedWord)
      .includeIntoReport(ReportingKind.Hover)
      .message("The word 'ago'" + REQUIRES_PAST_SIMPLE);


    // Chart and trend words; their contexts are kept out of since_from_to.
    var graphLike = N.lemma("graph|diagram|table|section|period|tendency|chart");
    var changeLike = N.lemma("increase|decrease|change");
    var withGraphLikeAround = or(
      graphLike,
      Semantics.numberLike,
      N.withDependent("nsubj.*", or(graphLike, changeLike)),
      N.pos("JJR"));

    var future = N.withDependent("aux", N.lemma("will|shall"));

    // A subject directly before its head that has no part of speech and is not capitalized; such
    // heads are skipped in since_from_to.
    final var withTyposAround = N.withDependent("nsubj", N.directlyBeforeHead().noPos().andNot(CommonPatterns.capitalized));

    // "from 2001 to 2005" with nothing between the three tokens, the second year not in the
    // future, and "from" not after an apostrophe or quote. Climbing nmod links, either the head or
    // one non-auxiliary dependent must take a past rewrite, outside future and graph-like
    // contexts.
    var since_from_to = EnglishTreePatterns.singleYearCD.markAs("Year1")
      .withDependent("case", N.form("from|since").andNot(EnglishTreePatterns.afterAposOrQuote).markAs("From"))
      .directlyBefore(N.form("to|till").markAs("To")
        .directlyBefore(
          EnglishTreePatterns.singleYearCD.andNot(futureYear).markAs("Year2")
        )
      ).reportEverythingTouched(ReportingKind.Hover)
      .and(
        CommonPatterns.skipUp("nmod", or(
          N.withHead(anyToPastSimple.andNot(future).andNot(withGraphLikeAround).andNot(withTyposAround)),
          N.withDependent(".*", anyToPastSimple.andNot(N.withHeadRelation("cop|aux|aux:pass")).andNot(withGraphLikeAround).andNot(withTyposAround))
        ).andNot(graphLike)
          .andNot(changeLike)
          .andNot(N.withPrevSibling(graphLike)))
      ).andNot(attachmentAmbiguity)
      .message("The phrase '$From $Year1 $To $Year2'" + REQUIRES_PAST_SIMPLE);

    // "yesterday" as obl:tmod of a head that takes a past rewrite and has no modal other than
    // "can".
    var yesterday = N.form("yesterday").withHead("obl:tmod", anyToPastSimple.andNot(withTenselessModal))
      .andNot(attachmentAmbiguity)
      .andNot(CommonPatterns.quotedWord)
      .includeIntoReport(ReportingKind.Hover)
      .message("The word '$_'" + REQUIRES_PAST_SIMPLE);

    return or(prep, prep_Year, ago, since_from_to, yesterday, lastFirstSecondTimePeriod);
  }


  // Past perfect detected through a VBD "have" auxiliary. As a static field declared below the
  // methods that read it, it is set before pattern() can run. A static initializer above it would
  // see null.
  private static final NodePattern pastPerfect = N.withDependent("aux", N.pos("VBD").lemma("have"));

  // Builds the since, for-period and "Nth time" checks. Each needs TenseChanges::simpleToPerfect
  // to accept the host clause.
  private static NodePattern usePresentPerfect() {
    // An amod that could be a verb after a compound or possessive sibling, as in "since X returned
    // Y"; such since-phrases are dropped.
    var misparsedReason = N.withDependent("amod", N.potentialPos("VB.*")
                                                   .withPrevSibling(N.withHeadRelation("compound|nmod:poss")))
      .trace("since X returned Y");

    // The node must be "since" at index 1 of the sequence "ever since".
    var everSince = N.inFormSequence(1, new String[]{"ever", "since"});

    // Picks the message: "ever since" when directly after "ever", plain "since" when it heads its
    // phrase; a capitalized mid-sentence "Since" is skipped.
    var sinceWithMessage = N.form("since")
      .includeIntoReport(ReportingKind.Hover)
      .andNot(EnglishTreePatterns.beforeAposOrQuote)
      .andOr(
        N.directlyAfter(N.form("ever").includeIntoReport(ReportingKind.Hover)).message("Use the Present Perfect tense with 'ever since'"),
        CommonPatterns.firstChildPhrase.message("Use the Present Perfect tense with 'since'")
      ).andNot(CommonPatterns.capitalizedMiddle);

    // Host for a stranded "since": the root or its conjunct, without a non-"do" auxiliary or
    // "been", and accepted by simpleToPerfect.
    var sinceClauseFinalHost = CommonPatterns.possiblyConj(ROOT)
      .noDependents("aux", N.noLemma("do"))
      .noDependents("cop|aux|aux:pass", N.form("been"))
      .and((node, match) -> TenseChanges.simpleToPerfect(node, match));

    // A number with a preposition two tokens away or nested under the nummod, i.e. a range end
    // point; such hosts are skipped.
    var withEndPoint = or(N.withNeighbor(2, N.pos("CD").withDependent("case")),
                          N.withDependent("nummod", N.withDependent("nmod", N.pos("CD").withDependent("case"))));

    var firstX = N.withDependent("amod", or(N.form("first|second"), N.pos("ORD")))
      .trace("first X since Y");

    var stative = or(
      N.lemma("apply").withDependent("obl", N.withDependent("case", N.form("to"))),
      N.lemma("pertain|govern")).trace("stative verb with since");

    // Host of a nominal "since X". It is either a verbal clause without auxiliaries, stative verbs
    // or containment verbs such as include/have, or a root with "be" (not "been" or "'s") or "do"
    // support. Clauses with modals, direct speech, later "after/then" conjuncts, "from <number>"
    // obls or clauses between host and "since" are excluded.
    var sinceNominalDependent =
      N.withHead("obl|advmod|nmod", N.noHeadRelation("advcl").andOr(

        EnglishTreePatterns.verbalClause
          .noLemma("include|contain|consist|incorporate|constitute|have")
          .noDependents("aux(:pass)?")
          .andNot(stative)
          .and((node, match) -> TenseChanges.simpleToPerfect(node, match)),

        CommonPatterns.skipUp("xcomp", ROOT.andOr(

          N.withDependent("cop|aux|aux:pass", N.lemma("be").noForm("been")
                                                .andNot(EnglishTreePatterns.apostropheS)).andNot(firstX).noDependents("case"),
          N.withDependent("aux", N.lemma("do"))
        ).and((node, match) -> TenseChanges.simpleToPerfect(node, match)))
      ).andNot(EnglishTreePatterns.withModal)
        .andNot(Semantics.directSpeech)
        .noDependents("conj", N.after("SinceHost").withDependent("obl", N.withDependent("case", N.form("after|then"))))
        .noDependents("obl", or(N.pos("CD"), N.withDependent("nummod")).withDependent("case", N.form("from")))
        .noDependents(N.afterHead().before("SinceHost").and(EnglishTreePatterns.clause).andNot(EnglishTreePatterns.withToMark))
        .noDependents("advcl|acl", N.pos("VBG?").after("SinceHost")))
      ;

    // Present-tense clause: bare present verb, "do/does" plus base verb, or a present copula on a
    // noun with an adverb as case.
    var clausePresentTense = EnglishTreePatterns.clause.andOr(
      N.pos("VB[ZP]").noDependents("aux"),
      N.pos("VB").withDependent("aux", N.lemma("do").pos("VB[ZP]")),
      N.pos("NN.*").withDependent("case", N.pos("RB")).withDependent("cop", N.pos("VB[ZP]")));

    // SinceHost is the "since" phrase, a past-tense "since" clause under a present clause with no
    // punctuation in between, or an "ever since" clause; the exclusions apply to all three.
    var sinceHost = N.anyPos().markAs("SinceHost")
      .andOr(
        sinceNominalDependent
          .noLemma("version|release|edition|update|publication").noForm("then")
          .andNot(Questions.whPhrase)

          .andNot(withEndPoint),

        CommonPatterns.possiblySkipDown("cop", N.pos("VBD"))
          .withHead("advcl", clausePresentTense.andNot(N.anyMatchUntil("SinceHost", PUNCT.andNot(EnglishTreePatterns.aposOrQuote)))
                                               .andNot(Semantics.toHaveOpinion.withHeadRelation("acl:relcl"))
                                               .and(TenseChanges::simpleToPerfect)),

        N.withDependent("mark", everSince)
          .withHead("advcl", EnglishTreePatterns.verbalClause.noDependents("aux(:pass)?", N.noLemma("do"))
                                                .and(TenseChanges::simpleToPerfect))

      ).andNot(misparsedReason)
        .andNot(N.withHead(Semantics.raisingVerb))
        .andNot(N.withHead(N.withDependent("advmod", N.form("now|currently"))))
        .andNot(N.withPrevSibling(firstX))
        .andNot(EnglishParameters.VARIANT.withValue("GB.*").withHead(
          N.withDependent("nsubj", N.form("it")).withDependent("cop")))
      ;

    // Final "since" (not the last token) attaches to its clause via advmod; otherwise "since" is
    // the case or mark of a host.
    NodePattern since =
      sinceWithMessage.andOr(
        CommonPatterns.lastChildPhrase.andNot(CommonPatterns.lastToken).withHead("advmod", sinceClauseFinalHost),
        N.withHead("case|mark", sinceHost));

    var thisIsNthTime =
      N.inFormSequence(3, new String[]{"['’`‘i]s", "the", ".+", "time"})
        .withDependent("nsubj", N.form("this|that|it").markAs("Subj"))
        .withDependent("amod", or(N.pos("ORD"), N.form("first")).directlyBeforeHead().markAs("Ordinal"))
        .andNot(N.inPhrase(N.withDependent("aux", N.lemma("will").form(".+ll"))))
        .withDependent("acl:relcl", N.pos("VB[ZP]").noDependents("aux")
                                                   .noDependents("advmod", N.form("ever"))
                                                   .and((node, match) -> TenseChanges.simpleToPerfect(node, match)))
        .message("Use Present Perfect with '$Subj is the $Ordinal time'");

    var specificSubject = or(
      N.pos("NNP|DT|PRP"),
      N.withDependent("det", N.form("the")),
      N.withDependent("nmod:poss"));

    // "for years" under a present activity verb or a negated event verb, with a specific subject,
    // no frequency adverb, no later adverbial clause, and no dependent after the time noun; both a
    // perfect and a past rewrite must succeed.
    var forYears = N.form("for").withHead("case", N.form("hours|days|weeks|months|years|decades|ages|eons|yonks").markAs("TimeUnit")
      .noDependents(N.afterHead())
      .withHead("obl", or(
        N.lemma("go|walk|drive|sleep|live|work|store|expand|run"),
        EnglishTreePatterns.negated.lemma("see|call|create|try|tell|ask|find|add|offer|happen|hear|check|win|lose|identify|encourage|mention|miss|discover|surprise|experience|knock|ring|put|place|lay|locate|position|bury|leave|step|stomp|park|stack")
      ).withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", specificSubject)
        .noDependents(Semantics.frequencyAdverb)
        .noDependents("advcl", N.after("TimeUnit"))
        .and(
          clausePresentTense
            .and(TenseChanges::simpleToPerfect).and(TenseChanges::nonPastToPast))))
      .reportRangeTo("TimeUnit", ReportingKind.Hover)
      .message("Use Present Perfect or Past Simple with 'for $TimeUnit'");

    return (or(since,
      forYears,
      thisIsNthTime
    ));
  }

  // Entry point; drops any match that follows its head and opens with a parenthesis.
  static NodePattern pattern() {
    return or(
      usePastSimple(),
      useFuture(),
      usePresentPerfect()
    ).andNot(N.afterHead()
              .withPhraseStart(CommonPatterns.openingParen)
    );
  }
}
