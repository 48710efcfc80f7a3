/*
 * Builds dependency-tree patterns that catch wrong verb forms in English clausal complements. It
 * flags participles or -ing forms where a to-infinitive is needed, base forms where an -ing form
 * is needed, a missing 'to' before a bare verb, and an inflected verb after the particle 'to'.
 * Each method chains conditions on a node, its head and its dependents, then attaches a message
 * and correctors that inflect, insert, replace or remove words. Nodes are passed between parts of
 * one pattern through named marks such as "Head", "To" and "GerundHead". Static lemma lists and
 * patterns are shared between the methods.
 */
package ai.grazie.rules.en;

import ai.grazie.nlp.similarity.Levenshtein;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.ReportingKind;

import java.util.List;
import java.util.Locale;

import one.util.streamex.StreamEx;

/**
 * Holds only static pattern constants and factory methods; gerundVsInfinitive joins
 * synonymizeGerundHead, useGerund and useInfinitive into one alternative.
 */
class ClausalComplements {

  /**
   * Pipe-separated alternation passed to lemma(), so it can be prefixed with more alternatives, as
   * the "eager|" branch of useInfinitive does.
   */
  static final String infinitiveRequiringVerbs =
    "agree|appear|arrange|ask|attempt|beg|afford|care|chance|choose" +
    "|claim|consent|dare|decide|deserve|determine|elect|endeavor" +
    "|expect|fail|guarantee|hesitate|hope|hurry|incline|manage|neglect" +
    "|offer|plan|prepare|pretend|proceed|profess|promise|prove|refuse" +
    "|request|resolve|seek|shudder|strive|struggle|swear|tend|threaten" +
    "|venture|volunteer|wait|wish|yearn";

  /**
   * Verbs that take either an object plus a to-infinitive or a gerund ("advise them to go" /
   * "advise going"). useGerund treats them as gerund heads when they have no object, and uses them
   * to decide when adding a pronoun is also offered.
   */
  static final NodePattern verb_NPToInf_Gerund = NodePattern.N.lemma("advise|encourage|require|tell|allow");
  /**
   * Matches a node with an obl dependent that comes before its head and carries the case word
   * 'to'; useGerund rejects such verbs because that 'to' belongs to a prepositional phrase rather
   * than an infinitive.
   */
  static final NodePattern withMisplacedTo = NodePattern.N.withDependent(
    "obl",
    NodePattern.N.beforeHead().withDependent("case", NodePattern.N.form("to"))
  ).trace("withMisplacedTo");

  /**
   * Flags a verb that looks like a participle or -ing form but should be a to-infinitive after its
   * governing word, e.g. "decided going" to "decided to go".
   */
  static NodePattern useInfinitive() {
    // Inflects the verb to its base form and puts "to " in front of it, turning "going" into "to
    // go".
    NodeCorrector.Relative toToInfinitive = NodeCorrector.inflect("VB").join(NodeCorrector.insertBefore("to "));
    // When the verb already has a 'to' marker, the first branch only re-inflects it. The second
    // branch covers the case without a marker and also inserts 'to'.
    NodePattern correctToInfinitive = NodePattern.or(
      EnglishTreePatterns.withToMark.correct(NodeCorrector.inflect("VB")),
      NodePattern.N.correct(toToInfinitive)
    );
    
    // The message is set through withHead, so each branch that joins addMessage reports about the
    // governing word.
    NodePattern addMessage = NodePattern.N.withHead(NodePattern.N.message("The word '$_' requires a base verb form"));
    // Excludes words that may be adjectives directly before a noun, as in "want improved
    // performance", where no infinitive is meant.
    NodePattern possiblyAdjNoun = NodePattern.N.potentialPos("JJ").directlyBefore(NodePattern.N.pos("NN.*"));
    // A candidate must possibly be VBN or VBG but never VB, and it must follow its head. It must
    // have no copula or auxiliary, sit under a non-noun head with no punctuation in between, and
    // not be capitalized mid-sentence. One branch then fits the context: infinitive-requiring
    // verbs, 'want' with an object, 'advise/remind' with an object, an existing 'to' right after
    // such a head ("decided to going"), 'help', or object-less 'remind'. That last case gets both
    // a placeholder object and a 'remember' suggestion.
    NodePattern mainPattern = 
      NodePattern.N
      .potentialPos("VB[NG]").noPotentialPos("VB")
      .afterHead()
      .noDependents("cop|aux|aux:pass")

      .withHead(NodePattern.not(NodePattern.N.pos("NN.*")).markAs("Head")).noMatchUntil("Head", NodePattern.PUNCT)
      .andNot(CommonPatterns.capitalizedMiddle)

      .andOr(
        NodePattern.N.withHead("xcomp|acl", NodePattern.N
          .lemma(infinitiveRequiringVerbs)
          .noDependents("obj")
        )
        .noPos("VBN")
        .andNot(NodePattern.N.potentialPos("JJ").withHead("xcomp", NodePattern.N.lemma("prove|appear")))
        .andNot(NodePattern.N.withHeadRelation("xcomp").onlyPos("VBG").noDependents("obj"))
        .and(addMessage)
        .and(correctToInfinitive),

        // possibly gerund
        NodePattern.N.withHead("xcomp", NodePattern.N.lemma("want").noHeadRelation("acl:relcl").noDependents("i?obj"))
          .andNot(possiblyAdjNoun).withDependent("obj|obl")
          .and(addMessage)
          .and(correctToInfinitive),

        // use infinitive
        NodePattern.N.withHead("xcomp", NodePattern.N.lemma("advise|remind").withDependent("obj").noDependents("ccomp"))
          .andNot(possiblyAdjNoun)
          .and(addMessage)
          .and(correctToInfinitive),
        
        NodePattern.N
          .withHead("xcomp|advcl", NodePattern.N.lemma("eager|" + infinitiveRequiringVerbs))
          .withDependent("mark", NodePattern.N.form("to").directlyAfter("Head"))
          .andNot(NodePattern.N.pos("VBG")
            .withDependent("cc:preconj", NodePattern.N.form("both"))
            .withDependent("conj", NodePattern.N.pos("NN.*|VBG"))
            .trace("both adding and preserving")
          )
          .andNot(NodePattern.N.lemma("have").withDependent("xcomp", NodePattern.N.pos("VBN")).trace("having my info stored"))
          .and(addMessage)
          .correct(NodeCorrector.inflect("VB")),
        
        NodePattern.N
          .withHead(NodePattern.N.lemma("help")
            .noDependents("aux", NodePattern.N.lemma("can"))
            .noDependents("obj", NodePattern.N.pos("NN.*"))
          )
          .andOr(
            NodePattern.N.withHeadRelation("[xc]comp"),
            NodePattern.N.withHeadRelation("advcl").andOr(EnglishTreePatterns.withToMark, EnglishTreePatterns.negated, NodePattern.N.noDependents(NodePattern.N.beforeHead()))
          )
          .andNot(
            NodePattern.N.pos("NN").and(
              Semantics.possiblyUncountableLemma.withHead(NodePattern.N.noDependents("obj")).trace("misparsed obj of 'help'")
            )
          )
          .and(addMessage)
          .and(NodePattern.or(EnglishTreePatterns.negated, NodePattern.N.correct(NodeCorrector.inflect("VB"))))
          .and(correctToInfinitive),
        
        // "remind" without an object: suggest "remember", or insert a placeholder object
        NodePattern.N.withHead("xcomp", NodePattern.N
          .lemma("remind").noDependents("obj|ccomp").markAs("Remind"))
          .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?")
          .andNot(possiblyAdjNoun)
          .and(addMessage)
          .correct(NodeCorrector.inflect("VB").join(NodeCorrector.insertBefore("__________ to ")))
          .and(NodePattern.markedNodeMatches("Remind", NodePattern.N.correct(EnglishTreePatterns.changeVerbLemma("remember"))))
      );

    // Catches "possible" directly before an -ing word, as in "makes possible sharing data". The
    // fix inserts "it " before the marked "possible" and adds 'to' with the base form, giving
    // "makes it possible to share data". It applies either in the double-xcomp configuration or
    // when the -ing word modifies an object that follows "possible".
    NodePattern possible = NodePattern.N
      .form("possible").withHeadRelation("xcomp").markAs("Possible")
      .directlyBefore(NodePattern.N.potentialPos("VBG"))
      .andOr(
        EnglishTreePatterns.possibleDoubleXComp.directlyBefore(NodePattern.N.withHead("xcomp", NodePattern.N.noDependents("obj"))),
        NodePattern.N.directlyBefore(NodePattern.N.withHead(
          "amod",
          NodePattern.N.withHeadRelation("obj").withPrevSibling(NodePattern.N.alreadyMarkedAs("Possible"))
        ))
      )
      .directlyBefore(NodePattern.N.correct(
        NodeCorrector.insertBefore(NodePointer.marked("Possible"), "it ").join(toToInfinitive)
      ))
      .message("The word 'possible' requires 'to' with the base verb form");

    // The noForm filter applies to both alternatives, so "sharing" is never flagged by either.
    return NodePattern.or(
      possible, 
      mainPattern
    ).noForm("sharing"); // "sharing is caring"
  }

  /**
   * Flags a base or present-tense verb that should be an -ing form after its governing word, e.g.
   * "enjoy to swim" to "enjoy swimming". It may also offer adding a pronoun or a form of 'be'.
   */
  static NodePattern useGerund() {
    // remember taking care of that
    // They are known to be trained with differentially private algorithms

    String gerundRequiringVerbs =
      "abhor|acknowledge|admit|anticipate|appreciate|avoid|celebrate" +
      "|confess|consider|defend|delay|detest|discontinue" +
      "|discuss|dislike|dispute|dread|endure|enjoy|escape|evade" +
      "|fancy|fear|feign|finish|forgive|mention|mind|miss" +
      "|necessitate|omit|permit|picture|postpone|practice" +
      "|prevent|recall|recollect|recommend|report|resent|resist" +
      "|resume|risk|shirk|shun|suggest|support|tolerate|urge|warrant";

    // Nominal heads that take a gerund: "worth" with a copula ("is worth doing"), and difficulty,
    // problem or fun as the object of 'have'. It also covers "time", either in "have a hard time"
    // or with a possessor under spend or waste ("waste your time doing").
    NodePattern gerundRequiringNominals = NodePattern.or(
      NodePattern.N.form("worth").withDependent("cop"),
      NodePattern.N.lemma("difficulty|problem|fun").withHead("obj", NodePattern.N.lemma("have")),
      NodePattern.N.form("time").andOr(
        NodePattern.N.inFormSequence(2, "an?", "good|hard|difficult|easy", "time").withHead("obj", NodePattern.N.lemma("have")),
        NodePattern.N.withDependent("nmod:poss").withHead(NodePattern.N.lemma("spend|waste"))
      )
    );

    // A VBN with no subject of its own, and no subject on the head it is conjoined to, is likely a
    // participle ("known to be trained"), so it is excluded as a gerund head.
    NodePattern possiblyParticiple = NodePattern.N.pos("VBN")
      .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?")
      .andNot(NodePattern.N.withHead("conj", NodePattern.N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?")));

    // Decides when "you"/"one" may be added after an advise-type verb. It is skipped for a
    // do-auxiliary without a subject ("don't allow"), when the subject is already "you", and for a
    // VBN that has an auxiliary.
    NodePattern shouldAddPronoun = verb_NPToInf_Gerund
      .andNot(NodePattern.N.withDependent("aux", NodePattern.N.lemma("do")).noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl"))
      .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?", NodePattern.N.form("you"))
      .andNot(NodePattern.N.pos("VBN").withDependent("aux"));

    // what about "you don't want", "would you want", etc. in the context of another person?
    NodePattern gerundRequiringHead = NodePattern.or(
      NodePattern.N.lemma(gerundRequiringVerbs),

      verb_NPToInf_Gerund.noDependents("i?obj|aux:pass")
        .andNot(NodePattern.N.pos("VBD").withDependent("aux", NodePattern.N.lemma("will")))
        .andNot(NodePattern.N.withHeadRelation("acl:relcl").noDependents("nsubj", NodePattern.N.form("which")))
        .andNot(NodePattern.N.withHeadRelation("parataxis").withPrevSibling(NodePattern.N.afterHead().pos("NN.*"))) // requires reporting, subsequent test for "was"?
    )
      .noPos("VBG")
      .andNot(possiblyParticiple)
      .andNot(CommonPatterns.possiblyConj(
        NodePattern.or(
          NodePattern.N.withDependent("i?obj|aux:pass|cop|compound"),
          NodePattern.N.withDependent("obl", NodePattern.N.withDependent("case", NodePattern.N.form("for|to")))
        )
      ));

    // Heads whose 'to' is a preposition taking a gerund: "accustomed to", "used to" with be and a
    // personal subject, and "look forward to" without an existing to-phrase.
    NodePattern toGerundRequiringHead = NodePattern.or( // can be changed to a more generic "requireGerundForms" lemma:label map
      NodePattern.N.form("accustomed").withDependent("cop|aux:pass"),
      NodePattern.N.form("used").withDependent("cop|aux:pass")
        .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", NodePattern.N.lemma("I|we|s?he")),
      NodePattern.N.form("look")
        .withDependent("advmod", NodePattern.N.form("forward"))
        .noDependents("obl", NodePattern.N.withDependent("case", NodePattern.N.form("to")))
    );

    // The candidate is a VB or VBP after its head under one of three head types. Many exclusions
    // then follow for quotes, wh-words, subjects and adjectives. Optional marks record an existing
    // 'to' and a possible pronoun typo before it. A lambda builds the correction, and a final
    // optional step may insert a form of 'be' before the head.
    return NodePattern.N.pos("VBP?").afterHead().andOr(
      NodePattern.N.withHead("xcomp|advcl", toGerundRequiringHead.markAs("ToGerundHead")),

      NodePattern.N.withHead("ccomp|xcomp", gerundRequiringHead.markAs("GerundHead"))
        .andNot(NodePattern.N.directlyAfterHead().sameWordAs("GerundHead"))
        .noMatchUntil("GerundHead", NodePattern.PUNCT)
        .andNot(withMisplacedTo),

      NodePattern.N.withHead("acl|csubj", gerundRequiringNominals.markAs("GerundHead"))
        .andOr(
          NodePattern.N.withDependent("obj|[xc]comp|advcl"),
          NodePattern.N.withHead(NodePattern.or(
            EnglishTreePatterns.negated, NodePattern.N.withDependent("det", NodePattern.N.form("no"))
          ))
        )
      )
        .andNot(NodePattern.N.directlyBefore(EnglishTreePatterns.quotations))
        .andNot(NodePattern.N.directlyAfter(EnglishTreePatterns.quotations))
        .noDependents("mark", NodePattern.N.form("for|how|as"))
        .noDependents("i?obj|mark|advmod", NodePattern.N.pos("W.*"))
        .noDependents("obl", Questions.whPhrase)
        .noDependents("i?obj", NodePattern.N.beforeHead().trace("subject misparsed as iobj"))
        .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?")
        .andNot(NodePattern.N.withHeadRelation("xcomp").pos("JJ.*"))
        .andNot(EnglishTreePatterns.verbsMissingNounPosTags.noForm("do"))
        .andOptionally(NodePattern.N.withDependent("mark", NodePattern.N.form("to").markAs("To")))
        .andOptionally(NodePattern.N.withDependent(".*", CommonPatterns.firstChildPhrase.noDependents().markAs("SubjTypo").and(
          NodePattern.markedNodeMatches("To", NodePattern.N.after("SubjTypo"))
        )))
        .and((verb, match) -> {
          // Null when the verb has no 'to' marker.
          Node to = match.findMarkedNode("To");

          // All -ing forms of the verb. With none, there is nothing to suggest, and returning null
          // rejects the match.
          List<String> gerunds = verb.tree().treeSupport().inflectNode(verb, "VB.*", "VBG");
          if (gerunds.isEmpty()) return null;

          // Each gerund form becomes one replacement suggestion.
          NodeCorrector corrector = NodeCorrector.replace(verb, gerunds);
          // The report starts at the verb; later steps may add 'to' or move it to the phrase
          // start.
          match = match.withReportedNode(verb);

          Node toGerundHead = match.findMarkedNode("ToGerundHead");
          // For "accustomed/used to" or "look forward to", a match needs the 'to', which stays as
          // the preposition. Only the verb changes: "looking forward to see" becomes "looking
          // forward to seeing".
          if (toGerundHead != null) {
            return (to == null) ? null : match
              .withCorrector(corrector)
              .withMessage("The word " + toGerundHead.quotedPresentableText() + " requires an -ing form");
          }
          
          // Reaching this line, the ToGerundHead case did not return, so the head comes from a
          // GerundHead branch.
          Node head = match.getMarkedNode("GerundHead");
          if (to != null) {
            // Only advmod words may stand between 'to' and the verb ("enjoy to really swim"). Any
            // other word suggests that 'to' starts something else, so the match is dropped.
            if (to.nextUntil(verb).anyMatch(n -> !n.hasHeadRelation("advmod"))) return null; // likely non-infinitive
            // The 'to' is removed together with the re-inflection, so "enjoy to swim" becomes
            // "enjoy swimming".
            corrector = corrector.join(NodeCorrector.removeNode(to));
            // The 'to' is reported too, because the fix deletes it.
            match = match.withReportedNode(to);
          }

          // Locale.ROOT keeps lowercasing independent of the default locale, e.g. no dotless i
          // under a Turkish locale.
          String useGerundMessage = "Use gerund '" + gerunds.getFirst().toLowerCase(Locale.ROOT) + "'"; // todo check "doing"?

          // Nominal heads such as "worth" or "time" take only the gerund fix, since adding an
          // object after them makes no sense.
          if (!head.hasPos("VB.*")) return match
            .withCorrector(corrector)
            .withMessage(useGerundMessage + " after " + head.quotedPresentableText());

          // Advise-type verbs accept either a gerund or an object plus to-infinitive, so both
          // fixes are offered when shouldAddPronoun holds.
          if (shouldAddPronoun.matches(head)) {
            Node subjTypo = match.findMarkedNode("SubjTypo");
            if (subjTypo != null) {
              // A word between head and 'to' that is one Damerau edit from an object pronoun is
              // treated as a typo. findFirst follows list order: "tem" is two edits from "me" and
              // "him" but one from "them", so it becomes "them".
              String fix = StreamEx.of("me", "you", "him", "her", "it", "us", "them", "one")
                .findFirst(sug -> Levenshtein.WithDamerau.distance(sug, subjTypo.lowForm()) == 1).orElse(null);
              // A pronoun typo replaces the whole gerund suggestion with a typo fix on that word.
              if (fix != null) return EnglishTreePatterns.typoReplacement(fix).match(subjTypo, match.withReportedNode(subjTypo));
            }

            // Without 'to' ("advise go"), the options are "advise going", "advise you to go" and
            // "advise one to go". The insertions go before the verb's phrase start, so the report
            // moves there.
            if (to == null) {
              Node phraseStart = verb.phraseStart();
              match = match
                .withReportedNode(phraseStart)
                .withCorrectors(List.of(
                corrector,
                NodeCorrector.insertBefore(phraseStart, "you to "),
                NodeCorrector.insertBefore(phraseStart, "one to ")
              ));
            } else {
              // With 'to' present ("advise to go"), the first corrector gives "advise going". The
              // other two keep 'to' and add a pronoun after the head: "advise you to go".
              match = match.withCorrectors(List.of(
                corrector, NodeCorrector.insertAfter(head, " you"), NodeCorrector.insertAfter(head, " one")
              ));
            }
          }
          else match = match.withCorrector(corrector);

          // The same message is used whether or not the pronoun correctors were added.
          return match.withMessage(useGerundMessage + " or add a noun/pronoun after " + head.quotedPresentableText());
        })
        .andOptionally(NodePattern.markedNodeMatches("GerundHead", verb_NPToInf_Gerund
          .potentialPos("VBN").directlyBefore(NodePattern.N.form("to"))
          .withDependent("nsubj(:pass)?", NodePattern.N.markAs("Subj"))
          .noDependents("cop|aux|aux:pass")
          .directlyAfter(NodePattern.N.includeIntoReport())
          .and((node, match) -> {
            // Any other past-tense verb in the sentence makes the inserted 'be' past, otherwise
            // present.
            boolean hasPast = node.tree().nodes().stream().anyMatch(n -> n != node && n.hasPos("VBD"));
            // Agreement comes from the head and its marked subject, so "Students required to
            // submit" can become "Students are required to submit".
            String be = VerbInflectionNumber.from(node, match.getMarkedNode("Subj")).past(hasPast).inflectBe();
            return match.withCorrector(NodeCorrector.insertBefore(node, be + " "));
          }))
        );
  }

  /**
   * Verbs whose infinitive complement takes its subject from the main subject, from the object, or
   * under constraints, grouped as the inline comments show.
   */
  static final NodePattern requiringCompSubject =
        NodePattern.N.lemma("afford|aim|allow|bother|care|condescend|consent|endeavour|fail|hasten|hesitate" + // do we need expect?
        "|learn|long|manage|offer|prepare|proceed|refuse|seek|strive|tend|trouble|undertake|volunteer" +
        // obj subj
        "|accustom|aid|appoint|assist|cause|challenge|defy|drive|empower|enable" +
        "|encourage|entice|entitle|entreat|force|get|incite|induce|inspire|invite" +
        "|lead|leave|oblige|prompt|provoke|stimulate|summon|teach|tell|tempt|elect" +
        "|want|command|direct|implore|instruct|order|persuade|remind|require|warn" +
        // constrained subj
        "|ask|beg|desire|expect|request"); // todo expect there is questionable

  /**
   * Flags a bare verb that lacks the 'to' of its infinitive, e.g. "decided go" to "decided to go".
   * It also covers verbs after a copula adjective, aspect verbs, and 'like' used as discourse.
   */
  static NodePattern missingInfinitiveTo() {
    // Subject-control verbs, excluding the modal-like 'need' and heads directly before a
    // contracted 'not'.
    NodePattern implyingCompSubject =
      NodePattern.N.lemma("agree|appear|arrange|claim|decide|demand|determine|guarantee|happen|hope|like|love" +
        "|need|pretend|promise|resolve|seem|swear|threaten|vow").andNot(SemiModal.possiblyModalNeed)
      .andNot(NodePattern.N.directlyBefore(EnglishTreePatterns.contractedNot));
    // After these verbs the complement may be a finite clause with its own subject ("remind him he
    // left"), so a "that" insertion is offered alongside 'to'.
    String objCompSubjectPossibleAmbiguity = "remind|learn|warn";
    
    // An xcomp that looks adjectival yet has an object under an adjective-taking head is a
    // misparse, so the requiringCompSubject branch without an object skips it.
    NodePattern objAfterXcompAdj = NodePattern
      .N.withDependent("obj").potentialPos("JJ.*")
      .and(NodePattern.markedNodeMatches(
        "Head", NodePattern.or(AdverbAdjectiveConfusion.adjRequiringVerbs, AdverbAdjectiveConfusion.adjAllowingVerbs)
      ))
      .trace("misattached obj placed after the misparsed xcomp");

    // Five head configurations: control verbs without a subject; requiring verbs without an object
    // and no personal-pronoun subject; requiring verbs whose object is the previous sibling;
    // 'dare' with an object; and 'wish'.
    NodePattern withTransitiveHead = NodePattern.or(
      NodePattern.markedNodeMatches("Head", implyingCompSubject)
        .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?")
        .trace("implyingCompSubject"),

      NodePattern.markedNodeMatches("Head", requiringCompSubject.noDependents("i?obj"))
        .noDependents("nsubj", NodePattern.N.form("that|I|we|they|s?he"))
        .andNot(objAfterXcompAdj)
        .trace("requiringCompSubject no obj"),

      NodePattern.N
        .withPrevSibling(NodePattern.N.markAs("Prev"))
        .and(NodePattern.markedNodeMatches(
          "Head", requiringCompSubject.withDependent("i?obj", NodePattern.N.alreadyMarkedAs("Prev")))
        )
        .noDependents("nsubj")
        .trace("requiringCompSubject with obj"),

      NodePattern.markedNodeMatches("Head", NodePattern.N.lemma("dare").withDependent("obj"))
        .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?")
        .trace("dare"),

      NodePattern.N
        .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?")
        .and(NodePattern.markedNodeMatches("Head", NodePattern.N.lemma("wish")))
        .trace("wish")
    );
    // Verbs such as stop, try or remember take both forms, so 'to' is inserted and an -ing
    // alternative is also built ("stop smoke" to "stop to smoke" / "stop smoking"). This is
    // skipped when an object precedes the verb.
    NodePattern withIntransitiveHead = NodePattern.N
      .withHead(NodePattern.N.lemma("start|begin|stop|try|remember|forget"))
      .andNot(NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("i?obj")))
      .trace("withIntransitiveHead");
    // A phrase start of "so" or 't' plus one letter is taken as a typo of "to" and replaced. Any
    // other start gets "to " inserted before it.
    NodePattern insertTo = NodePattern.N.withPhraseStart(NodePattern.or(
        NodePattern.N.form("so|t[a-z]").correct(NodeCorrector.replace("to")).includeIntoReport(),
        NodePattern.N.correct(NodeCorrector.insertBefore("to ")))
      .includeIntoReport()
    );
    // Excludes words that can be nouns in this position ("need help"), or "build" before a noun.
    // Without this, noun objects would get 'to' inserted.
    NodePattern couldBeNoun = NodePattern.or(
        NodePattern.N.potentialPos("NN.*"),
        NodePattern.N.form("advise"),
        EnglishTreePatterns.verbsMissingNounPosTags
      ).andOr(
        NodePattern.or(
          NodePattern.N.noDependents("obj|advmod|compound:prt").noDependents("obl", NodePattern.N.pos("NN.*|PRP")),
          NodePattern.N.withHeadRelation("xcomp").withDependent("obj", NodePattern.N.directlyAfterHead().pos("NNS?")),
          NodePattern.N.pos("NN").directlyBefore(NodePattern.N.form("of"))
        ).andNot(EnglishTreePatterns.unlikelyToBeNoun),
        EnglishTreePatterns.build.directlyBefore(NodePattern.N.pos("NN.*"))
      );

    // "If someone passed the word on . . . " ; todo complement-complementizer-confusion (mark underspecified, msg no subject: "Use 'that' before the second subject/second the second subject")
    // "He must not mix what religion means to him with what the church say it means to the congregation" ; todo also "underspecified" complementizer message
    // IMHO must be ccomp & not csubj: "Many of the places where that occurs say that people should not feed the ducks"
    NodePattern root_vs_relclComp_ambiguity = NodePattern.N.withHead("acl:relcl", NodePattern.ROOT.noDependents("cop"));
    // A "that" subject under a ccomp of a participle that follows a noun likely reads as a
    // relative clause, not a bare complement.
    NodePattern misparsedRelCl = NodePattern.N
      .withDependent("nsubj.*", NodePattern.N.form("that"))
      .withHead("ccomp", NodePattern.N.pos("VBN").directlyAfter(NodePattern.N.pos("NN.*")));

    // The verb follows its head and has no preposed dependents except subjects and adverbs. It has
    // no auxiliary, wh-phrase or post-head negation. Its head is marked "Head" through a
    // complement, an object of try or need, a copula head, or a preceding verb. Many misparse and
    // idiom exclusions follow. Then a transitive head inserts 'to' after the subject (or "that"
    // before it), an intransitive head inserts 'to' or inflects to -ing, or a copula adjective
    // inserts 'to', with a comma after thank/leave/sorry.
    NodePattern headedPattern = NodePattern.N.afterHead()
    .noDependents(
      NodePattern
        .not(NodePattern.N.anyPos().withHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?|advmod"))
        .beforeHead()
    )
    .noDependents("cop|aux|aux:pass")

    .noDependents(Questions.whPhrase)
    // should we check for all afterHead() advmods?
    .noDependents("advmod", EnglishTreePatterns.negation.afterHead())

    .andOr(
      NodePattern.N.withHead("xcomp|ccomp", NodePattern.not(root_vs_relclComp_ambiguity).noPos("NNS").markAs("Head")),
      NodePattern.N.withHead("obj", NodePattern.N.lemma("try|need").markAs("Head")),
      NodePattern.N.directlyAfterHead().withHead(
        NodePattern.N.withDependent("cop|aux:pass").markAs("Head")
      ),
      NodePattern.N.directlyAfter(NodePattern.N.pos("VB.*").markAs("Head")).withPrevSibling(NodePattern.N.alreadyMarkedAs("Head"))
    )
    .andNot(NodePattern.N.pos("JJ.*"))
    .andNot(NodePattern.N.pos("VBN").directlyAfterHead()
      .withHead(NodePattern.N.lemma("seem"))
      .noDependents("i?obj|obl.*"))
    .andNot(NodePattern.N.withHead("xcomp|ccomp", NodePattern.N.lemma("afraid|remember"))
      .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?"))
    .andNot(NodePattern.N.withHead("ccomp", NodePattern.N.lemma(objCompSubjectPossibleAmbiguity))
      .withDependent("nsubj", NodePattern.N.form("I|we|they"))
      .trace("definitely subjects of ccomp"))
    .andNot(NodePattern.N.pos("VBN").andOr(
      NodePattern.markedNodeMatches("Head", NodePattern.N.lemma("get")),
      NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("obj"))
    ))
    .andNot(NodePattern.N.withHeadRelation("ccomp").withPrevSibling(NodePattern.or(CommonPatterns.comma, CommonPatterns.colon)))
    .andNot(NodePattern.N.inFormSequence(2, "if", "needs?", "be"))
    .andNot(NodePattern.N.form("be").withHead("[xc]comp", NodePattern.N.lemma("leave").withDependent("obj")))
    .andNot(NodePattern.N.pos("NN.*").withHead("xcomp", NodePattern.N.form("allowed")))
    .andNot(NodePattern.N.directlyAfter(EnglishTreePatterns.quotations))
    .andNot(WordSeparation.doItYourself)
    .andNot(NodePattern.N.formCaseSensitive("Go"))
    .andNot(misparsedRelCl)
    .andNot(CommonPatterns.repeatedWord((w1, w2) -> true))
    .andNot(CommonPatterns.capitalizedMiddle)
    .andNot(CommonPatterns.inAllCapitalizedSentence)
    .includeIntoReport()
    .andOptionally(NodePattern.N.directlyAfter(NodePattern.N.alreadyMarkedAs("Head").includeIntoReport()))
    .message("Use 'to' with the base verb form after '$Head'")
    .andOr(
      withTransitiveHead.andOr(NodePattern.N
        .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", 
          NodePattern.N.beforeHead()
          .withPhraseEnd(NodePattern.N.directlyBefore(
            NodePattern.N.includeIntoReport().correct(NodeCorrector.insertBefore("to "))
          ))
          .andOptionally(NodePattern.markedNodeMatches(
            "Head", NodePattern.N.lemma(objCompSubjectPossibleAmbiguity)).andNot(NodePattern.N.onlyPos("NN"))
              .noForm("it|this|that").withHead(NodePattern.not(EnglishTreePatterns.negated)).includeIntoReport()
              .withPhraseStart(NodePattern.N.correct(NodeCorrector.insertBefore("that ")))
          )
        ), insertTo
      ),
      withIntransitiveHead.and(insertTo).andOr(
        NodePattern.N.withHead(NodePattern.N.pos("VBG")),
        NodePattern.N.correct(NodeCorrector.inflect("VBG"))
      ),
      NodePattern.N.withHead(
        "advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|clausal_comp",
        NodePattern.N.pos("JJ.*")
          .withDependent("cop|aux:pass")
      )
      .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?")
      .andNot(EnglishTreePatterns.negated)
      .andNot(NodePattern.N.withPrevSibling(NodePattern.N.afterHead().withHeadRelation("csubj"))) // "why first lady is darkfaced?"
      .andOptionally(
        NodePattern.or(
          NodePattern.N.form("thank|leave").withHead(NodePattern.N.correct(NodeCorrector.insertAfter(","))),
          NodePattern.N.withHead(NodePattern.N.form("sorry").correct(NodeCorrector.insertAfter(",")))
        )
      )
      .and(insertTo)
      .trace("adjective copula")
    );

    // "be what time I get home"
    NodePattern discourseLike = NodePattern.N.directlyAfter(
      NodePattern.N.form("like").withHeadRelation("discourse").directlyBeforeHead()
    )
      .message("Use 'to' with the base verb form after 'like'")
      .correct(NodeCorrector.insertBefore("to "))
      .trace("discourseLike");

    // "She wants to come back without him knowing."
    return NodePattern.N.pos("VBP?").andOr(headedPattern, discourseLike).andNot(couldBeNoun.trace("couldBeNoun"));
  }

  // "It is alleged to be the world's first"
  
  static NodePattern gerundVsInfinitive() {
    // 'refrain from gambling from gambling'
    // 'you forgotten' -> 'you forgetting'
    // negative special cases like 'don't forget'? also longer spans ('don't miss an opportunity to..')?

    return NodePattern.or(
      synonymizeGerundHead(),
      useGerund(),
      useInfinitive()
    ).andNot(CommonPatterns.capitalizedMiddle);
  }

  /**
   * "demands going" is fixed by swapping the verb for "require", keeping the -ing complement.
   * Subjects I, we and you are skipped.
   */
  private static NodePattern synonymizeGerundHead() {
    // "Exception: Not all evidence demands going to the world of legend."
    // todo "demand they go" plural -> can't figure out whether it's "any" + "they"
    return NodePattern.N
      .lemma("demand")
      .withDependent(
        "xcomp|ccomp",
        NodePattern.N.pos("VBG")
          .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?")
          .includeIntoReport(ReportingKind.Hover)
      )
      .noDependents("nsubj", NodePattern.N.lemma("I|we|you").trace("no good fix for personal pronouns"))
      .correct(EnglishTreePatterns.changeVerbLemma("require"))
      .message("The verb 'demand' " + "is not compatible with '-ing'");

        // "What programs require a user to connect an EPSON printer" -- ok
  }

  /**
   * Flags an inflected verb after the particle 'to', e.g. "to goes" or "to went", and re-inflects
   * it to the base form.
   */
  static NodePattern toFinite() {
    // A plural noun parsed as xcomp after 'to' is a prepositional object ("returned to him his
    // status"), so it is excluded.
    NodePattern oblMisparsedAsXcomp = NodePattern.N.pos("NNS").withHeadRelation("xcomp").andOr(
      // "The bus returned to him his transcential status" -> think of "returned something"
      NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("obj"))
        .withOnlyDependents(NodePattern.N.alreadyMarkedAs("To")),
      NodePattern.N.withDependent("compound", NodePattern.N.beforeHead())
        .withDependent("mark", NodePattern.N.alreadyMarkedAs("To"))
    );

    NodePattern withFrom = NodePattern.N.withDependent("case", NodePattern.N.form("from"));
    // Excludes 'to' in a from–to construction, where the word after 'to' belongs to an ellipsis
    // rather than an infinitive.
    NodePattern fromToEllipsis = NodePattern.or(
      NodePattern.N.potentialPos("VBN")
        .withHead(
          "advcl",
          NodePattern.N.pos("VBN").andOr(
            NodePattern.N.withHead("acl", withFrom),
            NodePattern.N.withPrevSibling(withFrom)
          )
        ),
      NodePattern.N.withHead("obl|nmod", withFrom)
    );

    // The verb is possibly VBZ or VBD but never VB, in a clausal relation or conjoined to one,
    // with no verbal auxiliary. Its 'to' marker must come before it, not follow "prior", and not
    // precede a wh-word or quote. No other marker may sit after that 'to'. Exclusions then drop
    // wh-clauses, "ask" with a noun, participles before adjectives or nouns, from–to ellipses and
    // misparsed objects.
    return NodePattern.N
      .potentialPos("VB[ZD]")
      .noPotentialPos("VB")

      // it may not be the best idea to exclude any "-ing" verb but who am I to bring criteria
      .and(CommonPatterns.possiblyConj(
        NodePattern.N.withHeadRelation("root|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|clausal_comp")
      ))
      // consequently, also check for gerunds.
      // If to-infinitive is the correct one, such forms are likely part of nominal (NODES_VBING seems to do that...)
      .noDependents("cop|aux|aux:pass", NodePattern.N.pos("VB[GN]?"))
      .andNot(CommonPatterns.capitalizedMiddle)
      .withDependent("mark", NodePattern.N.form("to").beforeHead()
        .markAs("To")
        .andNot(NodePattern.N.directlyAfter(NodePattern.N.form("prior")))
        .andNot(NodePattern.N.directlyBefore(NodePattern.or(Questions.whWord, EnglishTreePatterns.quotations)))
      )
      .noDependents("mark", NodePattern.N.after("To"))
      .andNot(NodePattern.N.withHead(
          "advcl", // "if ever" isn't caught anyway (except for incoming cross-sent edge)
          NodePattern.or(
            NodePattern.N.withDependent(".*", Questions.whPhrase),
            NodePattern.N.withHeadRelation("acl:relcl")
          )
        ))
      // todo possibly misplaced punctuation before "To": "The students who want, to go camping"
      .andNot(NodePattern.N.potentialPos("NN.*").withHead(NodePattern.N.lemma("ask")))
      .andNot(NodePattern.N.withHead("advcl", NodePattern.N.pos("VB.*"))
        .potentialPos("VBN")
        .directlyBefore(NodePattern.N.pos("JJ.*|NN.*"))) // "a brochure with details to be arranged"
      .andNot(fromToEllipsis)
      .andNot(oblMisparsedAsXcomp)

      .correct(NodeCorrector.inflect("VB"))
      .nonCrazy()
      .message("The particle 'to' requires a base verb form");
  }

  // "I am a child hostage in wartime. This war is what got me into this situation and can get me killed. I don't know how to handle it to get out of it all."
  // todo "The museum is west the Xiba Depot Hotel"
}
