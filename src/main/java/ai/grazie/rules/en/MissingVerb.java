/*
 * Detects English clauses whose predicate has no finite verb and attaches corrections, such as
 * inserting a form of "be" or "have", re-inflecting a participle or gerund, swapping a noun for a
 * related verb, or taking a spelling suggestion. pattern() joins several detectors with or(), and
 * its result is stored once in the static field pattern. Most detectors mark a "Subj" node, and
 * some also mark a "Predicate" node, before handing over to fixMissingVerb. Its custom matcher
 * reads those marks, works out a verb number, and adds correctors and a message to the NodeMatch.
 * A null from any custom step means no match. nounsToVerbs is filled by the static initializer and
 * read by suggestVerbsByNouns.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.TreeMigration;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.TreeSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

class MissingVerb {
  /**
   * Package-visible default message for inserted copulas or verbs; the two private messages are
   * used for re-inflection and for noun-to-verb replacement.
   */
  static final String MISSING_VERB_MSG = "Missing verb?";
  private static final String INCORRECT_VERB_FORM_MSG = "Incorrect verb form?";
  private static final String NOUN_VERB_CONFUSION_MSG = "A noun possibly confused with a verb";
  /**
   * inflectBe uses this to pick a past "be", and the VBN-to-VBD rewrite in fixMissingVerb skips
   * it.
   */
  private static final NodePattern born = N.form("born");
  /**
   * A node with a det or advmod "no" placed before it; noInsertVerb uses it to tell apart gerund
   * predicates negated with "no".
   */
  private static final NodePattern withNoBeforeHead = N.withDependent("det|advmod", N.form("no").beforeHead());
  /**
   * Noun without an adjective reading, or "much"/"little", inanimate, with a human-like nsubj;
   * fixMissingVerb then inserts "have" instead of "be", including the "to have" choice for
   * missingInfinitiveWithFor.
   */
  private static final NodePattern insertHave = or(N.onlyPos("NNS?").noPotentialPos("JJ.*"), N.form("much|little"))
    .noDependents("case", N.noDependents()).and(Semantics.Animacy.inanimate.pattern)
    .withDependent("nsubj", Semantics.Animacy.humanLike.pattern);
  /**
   * Noun number that contradicts the subject pronoun (singular noun with "we"/"they", plural noun
   * with a singular-only pronoun); canInsertVerb is false for these.
   */
  private static final NodePattern numberMismatch = or(N.pos("NN").noPotentialPos("JJ.*").withDependent("nsubj", N.form("we|they")),
                                                       N.pos("NNS").withDependent("nsubj", AgreementSet.onlySgPronoun));
  /**
   * Noun with no verb reading that directly follows "to", which in turn follows a WP/WRB word; for
   * these the copula is not inserted and suggestVerbsByNouns keeps the base verb form.
   */
  private static final NodePattern howToX =
    N.noPotentialPos("VB").pos("NN").directlyAfter(N.form("to").directlyAfter(N.pos("WP|WRB")));
  /**
   * Predicates that block verb insertion only when they come right after the subject's phrase end
   * (see canInsertVerb); once something intervenes, insertion is allowed again.
   */
  private static final NodePattern noInsertVerb = or(N.pos("NNS|VBZ"),
      N.pos("VBG").noHeadRelation("ccomp").andOr(ROOT.directlyBefore(N.onlyPos("NN.*")), N.withDependent("nsubj.*|expl", withNoBeforeHead),
               N.withDependent("advmod", withNoBeforeHead.form("more"))),
      N.pos("NNP?S?").withDependent("obj|nsubj:pass"));
  /**
   * Signs that a VBN predicate is active rather than passive (an object, an npmod directly after
   * it, or certain relative-clause shapes); after the VBN-to-VBD rewrite these return "Incorrect
   * verb form?".
   */
  private static final NodePattern nonPassiveContext =
    or(N.withDependent("obj"), N.withDependent("obl:npmod", N.directlyAfterHead())
      , N.withHeadRelation("acl:relcl").andOr(N.noDependents("advmod|mark", N.pos("WRB")), N.withDependent("xcomp", EnglishTreePatterns.withToMark), N.withDependent("compound:prt")));

  /**
   * Candidate predicates tagged noun, adjective, adverb, VBG/VBN or UH that must also satisfy one
   * of the four andOr alternatives; each andNot then removes a construction where the word really
   * acts as or beside a verb.
   */
  private static final NodePattern nonVerb = N.pos(
      "NN.*|JJ.*|RB.*|VB[GN]|UH").andOr(N.pos("VBN").withDependent("advmod", N.beforeHead().pos("JJ[RS]")).and(PassiveToActive.hasPassiveLikeArguments),
                            N.noPotentialPos("VB[PZD]?|MD").noDependents(N.beforeHead().noPos().noForm("%|[$£€¥₽]"))
                              .andNot(N.pos("NN").withDependent("compound:prt", N.directlyAfterHead())),
                            N.withDependent("det|nmod:poss", N.noForm("both")),
                            N.inFormSequence(0, "back", "to").withDependent("nsubj", N.noPos("NNP?S"))
                          ).andNot(StyleRules.luv).andNot(Questions.questionWithOmittedAux).andNot(CommonPatterns.quotedWord)
      .andNot(N.lemma("inline").withDependent("obj|nsubj:pass")).andNot(N.onlyPos("JJ").withOnlyDependents(N.withHeadRelation("nsubj").noDependents()).trace("language inclusive"))
      .andNot(N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?").withDependent("compound", N.potentialPos("VBZ")))
      .andNot(N.form("more").withDependent("advcl|obl", N.potentialPos("VB.*")))
      .andNot(N.withDependent("case").withHead("conj|parataxis", or(N.withDependent("obl").trace("main verb ellipsis for different nsubj and obl"),
                                                                N.withHeadRelation("nmod").trace("misparsed nmod coordination"))));

  /**
   * Run on the subject to find the word after which an auxiliary is inserted. The last alternative
   * marks the subject's phrase end, and fixMissingVerb wraps the match in requireNonNull, so a
   * failed match there throws NullPointerException.
   */
  private static final NodePattern findAuxAnchor = or(
    N.withDependent("det", N.directlyAfterHead().form("all")).markAs("Anchor"),
    N.withDependent("nmod(:poss)?|det|nummod|acl(:relcl)?|compound|amod|case", N.afterHead())
      .withNextSibling(N.beforeHead().withHeadRelation("obl").withPhraseEnd(N.markAs("Anchor"))),
    ROOT.withDependent("acl", N.afterHead().withPhraseEnd(CommonPatterns.lastWord)).markAs("Anchor"),
    N.withPhraseEnd(N.markAs("Anchor")));

  /**
   * Lemmas rejected as spelling suggestions in fixMissingVerb, even when the speller offers them.
   */
  private static final Set<String> rareVerbs = Set.of("belie", "redo");
  /**
   * The node's head is a clause whose verb, or copula if one is present, is VBD; used to choose
   * past-tense be/have and VBD inflections.
   */
  private static final NodePattern headClauseVbd =
    N.withHead("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|clausal_comp|conj", EnglishTreePatterns.clause.and(CommonPatterns.possiblySkipDown("cop", N.pos("VBD"))));

  /**
   * Adverbial clause opened with "for" and not a gerund; fixMissingVerb inserts "to be" or "to
   * have" after the anchor.
   */
  private static final NodePattern missingInfinitiveWithFor =
    N.withHeadRelation("advcl").withDependent("mark", N.form("for")).noPos("VBG");
  /**
   * Bare VB with a "to" mark, either as a relative clause or without a wh-phrase subject;
   * wrongPredicate accepts these alongside nonVerb.
   */
  private static final NodePattern infinitiveWithTo =
    N.pos("VB").withDependent("mark", N.form("to")).andOr(
      N.withHeadRelation("acl:relcl"),
      N.noDependents("nsubj", Questions.whPhrase));
  /**
   * Two optional refinements. "ToXcomp" is a to-infinitive under one of the listed verbs, whose
   * "that" mark is removed. "ToCcomp" is under a verb that needs a complement subject, and its
   * "to" is dropped. Either mark makes fixMissingVerb report "Malformed sentence".
   */
  private static final NodePattern toXcompCcomp =
    infinitiveWithTo.andOptionally(N.withHead("[cx]comp", N.lemma("agree|appear|arrange|ask|attempt|beg|afford|care|chance|choose|claim|consent|dare|decide|deserve|determine|elect|endeavor|expect|fail|guarantee|hesitate|hope|hurry|incline|manage|neglect|offer|plan|prepare|pretend|proceed|profess|promise|prove|refuse|request|resolve|seek|shudder|strive|struggle|swear|tend|threaten|venture|volunteer|wait|wish|yearn")).withDependent("mark", N.form("that").correct(NodeCorrector.replace("")).includeIntoReport()).markAs("ToXcomp"))
        .andOptionally(N.withHead("[cx]comp", ClausalComplements.requiringCompSubject).withDependent("mark", N.form("to").markAs("To"))
                         .and((node, match) -> {
                           // Removes "to" and, for a singular subject, inflects VB/VBP to VBZ;
                           // "Subj" must already be marked by wrongPredicate, since getMarkedNode
                           // reads it here.
                           NodeCorrector corrector = NodeCorrector.replace(match.getMarkedNode("To"), "");
                           Number number = SubjectVerbAgreement.subjectNumber(match.getMarkedNode("Subj"), node);
                           if (number == Number.singular) {
                             corrector = corrector.join(NodeCorrector.inflect(node, "VBP?", "VBZ"));
                           }
                           return match.withCorrector(corrector);
                         }).markAs("ToCcomp"));

  /**
   * Main detector: a nonVerb or to-infinitive predicate with a subject before it and no cop/aux,
   * limited to allowed head relations and filtered by many exclusions; it ends in fixMissingVerb
   * and then concedes to other grammar checkers.
   */
  private static NodePattern wrongPredicate() {
    // Subject that is really the first part of a noun compound split off by the parser, sitting
    // directly before its head; such subjects are excluded.
    NodePattern misparsedCompound =
      or(N.pos("NN.*"), N.noPos()).withHead(N.potentialPos("NNS?").markAs("CompoundHead")).directlyBeforeHead().withHead(
      or(N.potentialPos("NN"), N.noDependents("obj"), N.directlyBefore(N.pos("NNS?"))));
    // "which exactly/particularly/specifically" or "which in particular" used as a subject is not
    // treated as a real subject.
    NodePattern whichExactly =
      or(N.inFormSequence(0, "which", "exactly|particularly|specifically"), N.inFormSequence(0, "which", "in", "particular"));
    // "Predicate" is marked before the subject check so later before("Predicate") tests can refer
    // to it; "Subj" must precede the head and be a noun, pronoun, determiner or WP.
    return or(nonVerb, infinitiveWithTo).markAs("Predicate").withDependent("nsubj(:pass)?|expl",
           N.beforeHead().pos("NN.*|PRP_S.+|P?DT|WP").noForm("twas")
              .andNot(misparsedCompound).andNot(whichExactly).andNot(CommonPatterns.quotedWord).andNot(CommonPatterns.personMentionEnd)
              .andNot(N.withDependent("punct", CommonPatterns.HYPHEN_LIKE_NODE.before("Predicate")))
              .andNot(CommonPatterns.capitalizedMiddle.withDependent("compound", CommonPatterns.capitalizedMiddle))
              .noDependents("nmod", QuantifierNounCompatibility.misparsedALotOfNounVerb).markAs("Subj"))
      .andOr(not(CommonPatterns.possiblySkipDown("mark", or(N.withDependent("cop|aux|aux:pass"), N.withDependent("ccomp", N.lemma("be").noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl"))))),
             N.withDependent("cop", N.form("in|on").correct(NodeCorrector.replace("is"))))
      .andOr(N.noHeadRelation("dep|xcomp|advcl|acl|parataxis|amod|appos|clausal_comp"),
             N.pos("VBG|NN.*").withHeadRelation("advcl").withDependent("mark|advmod", N.pos("CC").noPos("RP").before("Subj")).andNot(N.withDependent("obj", N.withDependent("amod", N.pos("VBN")))),
             missingInfinitiveWithFor,
             N.withHeadRelation("parataxis").andOr(N.pos("NN.*"), N.withDependent("det|nmod:poss"))
             ).andNot(N.directlyAfter(EnglishTreePatterns.startsWithApostrophe.form(".s")))
      .andOr(not(N.withHeadRelation("advmod")), EnglishTreePatterns.withThatMark)
      .noForm("scrum")
      // Bananas that were green.
      .andNot(N.withHead("acl:relcl", N.pos("WP")))
      .andNot(N.pos("JJR").withDependent("det"))
      .andNot(CommonPatterns.possiblyConj(N.potentialPos("VBG")
                             .andOr(
                               CommonPatterns.beforeSkipping(N.pos("RB.*"), N.potentialPos("VBD")),
                               N.withHeadRelation("csubj|acl"),
                               N.withHead("ccomp", not(N.lemma("agree|appear|arrange|ask|attempt|beg|afford|care|chance|choose|claim|consent|dare|decide|deserve|determine|elect|endeavor|expect|fail|guarantee|hesitate|hope|hurry|incline|manage|neglect|offer|plan|prepare|pretend|proceed|profess|promise|prove|refuse|request|resolve|seek|shudder|strive|struggle|swear|tend|threaten|venture|volunteer|wait|wish|yearn")))
                                 .andNot(EnglishTreePatterns.withThatMark),
                               // Local casinos enforcing contracts insisted no changes should be made.
                               ROOT.withDependent("advcl", N.noDependents("mark")))))
      .andNot(N.withHead("conj", or(N.withDependent("xcomp", N.withDependent("mark", N.form("to"))).pos("VB").noDependents("nsubj(:pass|:outer)?|csubj(:pass)?"),
                                  N.withHeadRelation("xcomp|acl.*|obj|advcl(:relcl)?|conj|amod|advmod|appos"),
                                  not(N.pos("VBG")).withDependent("cop|aux|aux:pass", N.lemma("be").pos("VB[DZP]?")))))
      .andNot(N.withHeadRelation("csubj").withDependent("mark"))
      .andNot(N.withHeadRelation("acl:relcl").withDependent("ccomp", N.directlyBeforeHead()).trace("X would be comfortable paying for Y"))
      .andNot(N.pos("JJ.*").withHead("conj", N.withDependent("xcomp", N.pos("JJ.*"))))
      .andNot(CommonPatterns.possiblySkipDown("nsubj", N.withDependent("mark", N.form("for"))).withDependent("mark", N.form("to")))
      .andNot(CommonPatterns.capitalized.withDependent("nsubj", CommonPatterns.capitalized)) // Aging Roller might look like an ordinary constant installation
      .andNot(WordSeparation.phrasalVerbAsNoun)
      .andNot(N.form("not").withHead("conj", N.pos("RB").noDependents("cop|aux|aux:pass"))) // He likes smoking, not drinking.
      .noDependents("advmod", N.withDependent("cop"))
      .noDependents("parataxis", N.beforeHead().after("Subj")) // Borsfoot's algebra is defeated Laconian
      .noDependents("compound", N.pos("VBZ").after("Subj"))
      .noDependents("discourse", N.pos("VB.*").beforeHead().after("Subj"))
      .noDependents("mark", CommonPatterns.firstWord.form("with")).noDependents("expl", N.after("Subj"))
      // So what's the difference between these three eggs and the others, exactly?
      .andNot(N.withDependent("nsubj", or(N.inFormSequence(0, "what", "a"), N.form("being").noDependents(), WordConfusion.youYourTypo.directlyBeforeHead())))
      .andNot(N.withHeadRelation("parataxis").withDependent("nsubj", N.form("all").directlyBefore(N.withHeadRelation("case"))).trace("many Xs (all of type Y)"))
      .andNot(N.withHead("conj", not(EnglishTreePatterns.verbalClause).trace("misparsed NP coordination: 'stgn, prod coming next week'")))
      .andNot(EnglishTreePatterns.withToMark.withHeadRelation("acl:relcl").withDependent("obl", N.pos("WP"))
                .trace("considerations on which X to prioritize"))
      .andOptionally(toXcompCcomp.trace("toXcompCcomp"))
      .and(fixMissingVerb())
      .and((node, match) -> match.concedingToOtherGrammarCheckers())
      .trace("wrong predicate");
  }

  /**
   * A noun after "wh- to" whose governing verb (possibly reached through obj) has its own subject,
   * marked "Subj" for fixMissingVerb.
   */
  private static NodePattern nounAfterXTo() {
    return howToX.withHead(CommonPatterns.possiblySkipUp("obj", N.withDependent("nsubj", N.markAs("Subj")))).includeIntoReport().and(fixMissingVerb());
  }


  /**
   * Reverse lookup from noun lemmas to candidate verbs, built from UnexpectedVerb.verbsToNouns.
   */
  static final Map<String, List<String>> nounsToVerbs = new HashMap<>();
  static {
    // Each verb is appended to the list of every noun it lists, so a noun shared by several verbs
    // collects all of them.
    for (Map.Entry<String, List<String>> entry : UnexpectedVerb.verbsToNouns.entrySet()) {
      for (String noun : entry.getValue()) {
        nounsToVerbs.computeIfAbsent(noun, __ -> new ArrayList<>()).add(entry.getKey());
      }
    }
    // put replaces any list the inversion built for these keys rather than adding to it.
    nounsToVerbs.put("extension", List.of("extend"));
    nounsToVerbs.put("fin", List.of("find"));
    nounsToVerbs.put("posse", List.of("possess"));
  }

  /**
   * Built after the fields above and after the static block, which pattern() needs already set;
   * suggestOnlyNoun, declared below, is only read inside fixMissingVerb's lambda at match time, so
   * its later initialization is harmless.
   */
  static final NodePattern pattern = pattern();
  /**
   * When the predicate has an obj/advmod or is howToX, the noun-to-verb replacement is the whole
   * suggestion.
   */
  private static final NodePattern suggestOnlyNoun = or(N.withDependent("obj|advmod"), howToX);

  /**
   * For each lemma reading, looks up candidate verbs and keeps only those the tagger reads as VB.
   * A singular subject gets the synthesized VBZ forms, except after "how to", and other subjects
   * get the base form. A form ending in "t" also gets VBD forms. The LinkedHashSet drops
   * duplicates but keeps insertion order.
   */
  private static List<String> suggestVerbsByNouns(Node verb, Node subj) {
    Set<String> result = new LinkedHashSet<>();
    for (String lemma : verb.lemmaReadings()) {
      for (String maybeVerb : nounsToVerbs.getOrDefault(lemma, List.of())) {
        TreeSupport ts = verb.tree().treeSupport();
        if (!ts.tagToken(maybeVerb).hasPos("VB")) continue;

        VerbInflectionNumber number = VerbInflectionNumber.from(verb, subj);
        if (number == VerbInflectionNumber.singular && !howToX.matches(verb)) {
          result.addAll(ts.synthesize(maybeVerb, maybeVerb, "VB", "VBZ"));
        } else {
          result.add(maybeVerb);
        }

        if (verb.lowForm().endsWith("t")) {
          result.addAll(ts.synthesize(maybeVerb, maybeVerb, "VB", "VBD"));
        }
      }
    }
    return new ArrayList<>(result);
  }

  /**
   * Root noun or pronoun with no subject, copula or conj. Either a gerund acl directly after it is
   * the predicate (fixMissingVerb), or a later amod/appos with a det, a ccomp or negation is, and
   * a present "be" goes before its phrase start.
   */
  private static NodePattern rootSubject() {
    return ROOT.pos("PRP|NN.*").noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|cop|conj").markAs("Subj").andOr(
      N.withDependent("acl",
         N.pos("VBG").markAs("Predicate").directlyAfterHead()
            .withDependent("xcomp").andNot(ClausalComplements.requiringCompSubject.noDependents("i?obj").withDependent("xcomp", EnglishTreePatterns.withToMark))
            .and(fixMissingVerb())),
      N.withDependent("amod|appos",
                      N.markAs("Predicate").afterHead().andOr(N.withDependent("det|ccomp"), EnglishTreePatterns.negated)
                       .andNot(CommonPatterns.capitalized)
                       .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?")
                       .noMatchUntil("Subj", PUNCT)
                       // Stop is a lawyer friend
                       .withPhraseStart(N.includeIntoReport().directlyAfter(N.includeIntoReport()))
                       // None got the finished article
                       .and(insertCopulaBeforePredicate())).noPotentialPos("CD").noDependents(N.between("Subj", "Predicate").noHeadRelation("nmod"))
        .andNot(CommonPatterns.severalDependents("appos"))
    ).andNot(CommonPatterns.insideQuotes)
      .andNot(CommonPatterns.inAllCapitalizedSentence) // CHANGE : 4G PPP - key for unlimiting access
      .trace("root subject");
  }

  /**
   * The imperative branch only matches when a similar VB word exists after "please" (orElse(null)
   * rejects otherwise), or when a subjectless root starts with "bee" as its copula, which is
   * replaced by "be".
   */
  private static NodePattern pattern() {
    NodePattern imperative = nonVerb
      .andOr(
        EnglishTreePatterns.rootAfterPlease
          .and((node, match) -> node.similarWordsOfPos("VB").findFirst()
                                     .map(s -> EnglishTreePatterns.typoReplacement(s).match(node, match)).orElse(null)),
        ROOT.and(EnglishTreePatterns.withoutSubject).withDependent("cop", CommonPatterns.firstWord.form("bee").and(EnglishTreePatterns.typoReplacement("be"))));
    // The MISSING_VERB_MSG message is set only on the coordination and question detectors; the
    // others set their own messages.
    return or(bout(), wrongPredicate(), rootSubject(), nounAfterXTo(),
              or(faultyCoordination(), missingVerbInQuestions()).message(MISSING_VERB_MSG),
              imperative)
      .andNot(EnglishCrazyParseDetector.nonClauseRelcl)
      // fancy shower curtain
      .andNot(N.pos("VBG").withDependent("nsubj", N.form("fancy")));
  }

  /**
   * "bout" with its subject right before it, or right after a pronoun, is replaced by the
   * subject's "be" form plus "about".
   */
  private static NodePattern bout() {
    return N.form("bout").andOr(N.withDependent("nsubj", N.directlyBeforeHead()), N.directlyAfter(N.pos("PRP")))
      .and((bout, match) -> {
        // In both alternatives the token before "bout" is the subject, so it is passed to
        // inflectBe as the subject.
        String copula = inflectBe(bout.neighbor(-1), bout);
        return match.withCorrector(NodeCorrector.replace(bout, copula + " about"));
      }).message("Did you mean 'about'?");
  }

  /**
   * A gerund conjoined by ", and/, or" to a main verb that has a subject but no copula or passive
   * aux, while the gerund has no subject, aux or mark of its own; a "be" form is inserted before
   * the gerund and the conjunction is removed.
   */
  private static NodePattern faultyCoordination() {
    return N.pos("VBG").withHead("conj", N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", N.markAs("Subj")).noDependents(
                                 "cop|aux:pass").withOptionalDependent("aux", EnglishTreePatterns.baseAux.markAs("BaseAux")).markAs("MainVerb"))
      .withDependent("cc", N.form("and|or").beforeHead().directlyAfter(CommonPatterns.comma).noDependents().markAs("CC")
                       // But, somehow slipping into the punchline anyway.
                       .withNeighbor(-2, not(N.inPhrase(N.pos("NN.*|VBG").between("MainVerb", "CC").withHeadRelation("conj")))))
      .noDependents("cop|aux|aux:pass|nsubj(:pass|:outer)?|csubj(:pass)?|expl|mark|case")
      .noDependents("advmod", N.form("when"))
      .noDependents("obl:npmod", N.beforeHead())
      .andNot(N.withDependent("ccomp", N.pos("VB[ZD]").withDependent("cop|aux|aux:pass")))
      // And finally arrived at the fact that we walked up and down quite a lot already.
      .andNot(N.after(N.pos("VBG")))
      .and((node, match) -> {
        // MainVerb and Subj are always marked by withHead above; BaseAux only when the main verb
        // has a base-form auxiliary.
        Node mainVerb = match.getMarkedNode("MainVerb");
        boolean needsBase = match.findMarkedNode("BaseAux") != null;
        // With a base auxiliary the plain "be" is used and the gerund becomes VB; otherwise "be"
        // follows the main verb's number and tense.
        String be = needsBase ? "be" : VerbInflectionNumber.from(mainVerb, match.getMarkedNode("Subj")).sameTense(mainVerb).inflectBe();
        match = match.withCorrector(NodeCorrector.insertBefore(node, be + " "));
        if (needsBase) {
          match = match.withCorrector(NodeCorrector.inflect(node, "VBG", "VB"));
        }
        return match;
      })
      .andOptionally(N.withDependent("advmod", N.directlyAfter("CC")).and(
                       NodePattern.markedNodeMatches("MainVerb", N.withDependent("advmod", N.afterHead()))).correct(NodeCorrector.insertAfterPrevious(",")))
        // There's another bag just sitting there and it was heavy...
      .correct(NodeCorrector.replace(NodePointer.marked("CC"), "")).trace("faultyCoordination");
  }

  /**
   * Two shapes of questions: a root with do/have aux and a wh-phrase but no verb reading and no
   * subject before it, or do/have whose object has a wh determiner. Both need a question mark.
   * missingBe adds the missing auxiliary before a gerund instead.
   */
  private static NodePattern missingVerbInQuestions() {
    NodePattern missingLexicalVerb =
      ROOT.andOr(TreeMigration.revise("try removing this condition", N.anyPos().noPotentialPos("VB.*").andNot(EnglishTreePatterns.unlikelyToBeNoun)
                                          .withDependent("aux", N.lemma("do|have"))).withDependent("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound", Questions.whPhrase)
                   .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?", N.beforeHead()),
                 N.lemma("do|have").noDependents("cop|aux|aux:pass|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|clausal_comp|mark")
                   .withDependent("obj", N.withDependent("det", Questions.whWord))
                   .withPhraseEnd(N.directlyAfter(CommonPatterns.lastWord.includeIntoReport())))
      .and(CommonPatterns.withQuestionMark);
    NodePattern missingBe = N.pos("VBG").and(Questions.questionWithOmittedAux).and(WordOrder.fixMissingAux());
    return or(missingLexicalVerb, missingBe).trace("missing verb in questions");
  }

  /**
   * Called when a case word directly follows the subject of a root predicate. "as" becomes "is" or
   * "was", "before" gets a past "be" inserted after it, and any other case word gives null, which
   * rejects the match.
   */
  @Nullable
  private static NodeMatch handleNmodAmbiguity(Node predicate, NodeMatch match, Node nmod, Node subj) {
    match = match.withMessage(MISSING_VERB_MSG);

    if (nmod.hasForm("as")) {
      return match.withCorrector(NodeCorrector.replace(nmod, List.of("is", "was")));
    } else if (nmod.hasForm("before")) {
      String wasWere = VerbInflectionNumber.from(predicate, subj).past(true).inflectBe();
      return match.withCorrector(NodeCorrector.insertAfter(nmod, " " + wasWere));
    }
    return null;
  }

  /**
   * Past only for "born" in a sentence with no VBZ/VBP token; otherwise the present "be" form
   * matching subject and predicate number.
   */
  private static @NotNull String inflectBe(Node subj, Node predicate) {
    boolean past = born.matches(predicate) && predicate.tree().nodes().stream().noneMatch(n -> n.hasPos("VB[ZP]"));
    return VerbInflectionNumber.from(predicate, subj).past(past).inflectBe();
  }

  /**
   * Inserts present "be" before the predicate's first word, not before the predicate itself, so
   * modifiers stay after the copula.
   */
  private static NodePattern insertCopulaBeforePredicate() {
    return NodePattern.custom((predicate, match) -> {
      Node subj = match.getMarkedNode("Subj");
      Node predicateStart = predicate.phraseStart();
      String beForm = VerbInflectionNumber.from(predicate, subj).past(false).inflectBe();
      return match.withCorrector(NodeCorrector.insertBefore(predicateStart, beForm + " ")).withMessage(MISSING_VERB_MSG);
    });
  }

  /**
   * Checks run in a fixed order: the case-word ambiguity, then participle/gerund re-inflection,
   * then noun-to-verb and speller replacements, then auxiliary insertion. Several branches return
   * early, and null rejects the match. Subj must be marked by the caller.
   */
  private static NodePattern fixMissingVerb() {
    // Adjectives/interjections with no non-punctuation dependents after them; for these a speller
    // replacement does not end processing, so a copula can still be inserted.
    NodePattern allowSuggestionsAfterLemmaChange = N.pos("JJ|UH").noDependents(not(PUNCT).afterHead());
    // Ray A sounds great
    NodePattern predicativeAdj = N.pos("JJ").withHeadRelation("root|[xc]comp").noDependents("obj|discourse").andNot(
      Semantics.unlikelyToBeAdj).andNot(Semantics.attributiveOnlyAdj);
    // Root possible adjective with determiner "an"; the "an" may itself be a typo, so no insertion
    // is proposed.
    NodePattern anPossibleTypo = ROOT.potentialPos("JJ").withDependent("det", N.form("an"));
    return NodePattern.custom((predicate, match) -> {
      Node subj = match.getMarkedNode("Subj");

      // Marks every result from here as an incomplete-sentence kind, so it can be suppressed as a
      // group.
      match = match.withSuppressableKind(NodeMatch.SuppressableKind.INCOMPLETE_SENTENCE);
      Node nmod = predicate.findSingleDependent("case");
      // Only a root predicate whose single case dependent comes right after the subject is routed
      // to the "as"/"before" handling.
      if (nmod != null && predicate.head() == null && nmod == subj.nextNode()) {
        return handleNmodAmbiguity(predicate, match, nmod, subj);
      }

      // May be null when the number is unclear; null skips the have insertion after the VBD
      // rewrite and the whole speller branch.
      VerbInflectionNumber number = VerbInflectionNumber.fromLikely(predicate, subj);
      Node subjEnd = subj.phraseEnd();
      // Insertion is blocked by number mismatch in all cases, but by noInsertVerb only when the
      // predicate directly follows the subject phrase.
      boolean canInsertVerb = (!noInsertVerb.matches(predicate) || subjEnd.nextNode() != predicate) && !numberMismatch.matches(predicate);
      // skip something after nsubj
      if ((long) subjEnd.nextUntil(predicate).filter(CommonPatterns.comma::matches).count() % 2 != 0) return null;

      // Auxiliaries are inserted after this anchor rather than after the subject token, so subject
      // modifiers stay in front.
      Node auxAnchor = Objects.requireNonNull(findAuxAnchor.match(subj)).getMarkedNode("Anchor");
      if (predicate.hasPos("VB[NG]")) {
        // A VBN that is not "born" and has no passive-like arguments is rewritten to VBD, with a
        // have-form added after the anchor when the number is known; active-context cases stop
        // here with the verb-form message.
        if (predicate.hasPos("VBN") && !born.matches(predicate) && !PassiveToActive.hasPassiveLikeArguments.matches(predicate)) {
          match = match.withCorrector(NodeCorrector.replace(predicate, predicate.tree().treeSupport().inflectNode(predicate, "VBN", "VBD")));
          if (number != null) {
            match = match.withCorrector(NodeCorrector.insertAfter(auxAnchor, " " + number.past(false).inflectHave()));
          }
          if (nonPassiveContext.matches(predicate) || AuxMainVerbForm.nonPassive.matches(predicate)) {
            return match.withMessage(INCORRECT_VERB_FORM_MSG);
          }
        }
        // Subjunctive context turns the gerund into the base VBP form.
        if (EnglishTreePatterns.subjunctiveExpected.matches(predicate) && predicate.hasPos("VBG")) {
          // I wish she not coming to the party
          return match.withCorrector(NodeCorrector.inflect(predicate, "VBG", "VBP")).withMessage(INCORRECT_VERB_FORM_MSG);
        }
        // For these gerunds the VBG is re-inflected instead of inserting "be": VBD under a past
        // clause, otherwise VBZ for singular and VBP for anything else, including a null number.
        if (NonProgressive.noSuggestions.matches(predicate) && predicate.hasPos("VBG")) {
          String expectedVerbPos = number == VerbInflectionNumber.singular ? "VBZ" : "VBP";
          if (headClauseVbd.matches(predicate)) {
            return match.withCorrector(NodeCorrector.inflect(predicate, "VBG", "VBD")).withMessage(INCORRECT_VERB_FORM_MSG).concedingToOtherGrammarCheckers();
          }
          return match.withCorrector(NodeCorrector.inflect(predicate, "VBG", expectedVerbPos)).withMessage(INCORRECT_VERB_FORM_MSG);
        }
      }

      // Candidate verbs for a noun-like predicate; an empty list leaves the match unchanged.
      List<String> verbsByNouns = suggestVerbsByNouns(predicate, subj);
      // A determiner marks the word as a real noun phrase, so no verb replacement is offered then.
      if (!verbsByNouns.isEmpty() && !predicate.hasDependent("det")) {
        match = match.withCorrector(NodeCorrector.replace(predicate, verbsByNouns));
        if (suggestOnlyNoun.matches(predicate)) {
          return match.withMessage(NOUN_VERB_CONFUSION_MSG);
        }
      }

      // Only when the predicate directly follows the subject token and is neither a verb nor a
      // valid predicative adjective.
      if (number != null && subj.nextNode() == predicate && !predicate.hasPos("VB.*") && !predicativeAdj.matches(predicate)) {
        // noun could be a too distorted adjective
        String expectedVerbPos = number == VerbInflectionNumber.singular ? "VB[ZD]" : "VB[PD]";
        // Picks the first speller suggestion tagged as a verb of the expected number, skipping any
        // whose lemma is in rareVerbs.
        Optional<String> fromSpeller =
          predicate.similarWordsOfPos(expectedVerbPos).findFirst(s -> predicate.tree().treeSupport().tagToken(s).lemmaReadings().stream().noneMatch(rareVerbs::contains));
        if (fromSpeller.isPresent()) {
          if (!allowSuggestionsAfterLemmaChange.matches(predicate)) {
            // she color
            return match.withCorrector(NodeCorrector.replace(predicate, fromSpeller.get())).withMessage(MISSING_VERB_MSG);
          }
          // she extremly stubborn
          match = match.withCorrector(NodeCorrector.replace(predicate, fromSpeller.get()));
        }
      }

      // Main insertion path; predicates lacking obligatory arguments are left to the fallback at
      // the end.
      if (canInsertVerb && !EnglishValences.lacksObligatoryArguments.matches(predicate)) {
        // A single-word subject "bee" is corrected to "be" alongside the insertion.
        if (subjEnd == subj && subj.lowForm().equals("bee")) {
          match = match.withCorrector(NodeCorrector.replace(subj, "be"));
        }

        // "he/she" with an inanimate predicate keeps "in" unchanged, since replacing it with "is"
        // would misread location as identity.
        boolean noSuggestInIt = subj.hasForm("she|he") && Semantics.Animacy.inanimate.pattern.matches(predicate);
        if (nmod != null && nmod.hasForm("in") && !noSuggestInIt) {
          match = match.withCorrector(NodeCorrector.replace(nmod, "is"));
        }

        // correct NNS is verb weird form
        if (subj.hasForm("this") && predicate.hasPos("NNS")) {
          // "this" with a plural noun predicate becomes "these are" and ends processing.
          return match.withCorrector(NodeCorrector.replace(subj, "these are")).withMessage(MISSING_VERB_MSG);
        }

        if (missingInfinitiveWithFor.matches(predicate)) {
          // The for-clause gets "to have" or "to be" after the anchor, chosen by insertHave.
          match = match.withCorrector(NodeCorrector.insertAfter(auxAnchor, " to " + (insertHave.matches(predicate) ? "have" : "be")));
        }

        if (insertHave.matches(predicate)) {
          // The have-form is past when the head clause is past, and the insertion returns without
          // a copula.
          String have = VerbInflectionNumber.from(predicate, subj).past(headClauseVbd.matches(predicate)).inflectHave();

          // after "noun" if we have something adverbial it should be corrected from anchor
          //  I have from another side
          return match.withCorrector(NodeCorrector.insertAfter(auxAnchor, " " + have)).withMessage(MISSING_VERB_MSG);
        }

        // Rejects the match rather than insert a verb.
        if (anPossibleTypo.matches(predicate)) {
          // she is an expert, okay maybe `an` could be typo, such as `and`
          return null;
        }
        // A pronoun subject with a bare noun that normally needs an article is rejected, since the
        // noun is likely a verb typo.
        if (Articles.requiresArticle.formPattern.matches(predicate) && !predicate.hasDependent("det|nmod:poss") && subj.hasPos("PRP")) {
          // My mind skyrockets rockets
          return null;
        }

        // The reported span covers the anchor and the word after it, where the insertion goes.
        match = match.withReportedNodes(auxAnchor, auxAnchor.nextNode());
        // Under a past head clause a past "be" is inserted as well, before the general copula
        // below.
        if (headClauseVbd.matches(predicate)) {
          // Me and Ty were jumping all around the singing competition room,
          // proud to be a part of the event and showcasing the bumpers
          // table passing of games in the open space.
          String copulaPast = VerbInflectionNumber.from(predicate, subj).past(true).inflectBe();
          match = match.withCorrector(NodeCorrector.insertAfter(auxAnchor, " " + copulaPast));
        }

        String copula = inflectBe(subj, predicate);
        // After "wh- to" no copula is added; only replacements gathered earlier remain.
        if (!howToX.matches(predicate)) {
          match = match.withCorrector(NodeCorrector.insertAfter(auxAnchor, " " + copula));
        }

        // Either marker from toXcompCcomp means the infinitive structure itself was rewritten.
        if (match.findMarkedNode("ToXcomp") != null || match.findMarkedNode("ToCcomp") != null) {
          return match.withMessage("Malformed sentence");
        }

        return match.withMessage(MISSING_VERB_MSG);
      }
      // When no insertion applies, a match survives only if an earlier replacement corrector was
      // added, reported as noun/verb confusion.
      return match.correctors().isEmpty() ? null : match.withMessage(NOUN_VERB_CONFUSION_MSG);
    }).andNot(CommonPatterns.startsLikeListItem);
  }
}
