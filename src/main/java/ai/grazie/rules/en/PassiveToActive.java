/*
 * Finds passive clauses whose agent is a trailing "by" phrase and builds a rewrite into active
 * voice, for example "The report was written by Anna" becomes "Anna wrote the report".
 * lessReadablePassive() chains tree patterns and stops early on any miss: ruleCommon and
 * PASSIVE_VOICE accept the participle, withSubject marks the patient as "Subj", passiveAgent marks
 * the agent as "Agent", and a custom filter weighs length, animacy, prominence and definiteness.
 * invokeAction then reads those marked nodes and combines four edits: makeAgentSubj moves the
 * agent into subject position, the patient goes after the verbs at objectInsertionOffset,
 * makeVerbsActive reinflects the verbs and auxiliaries, and a movable adverb is relocated. If any
 * step returns null, no correction is built and the match is dropped.
 */
package ai.grazie.rules.en;

import ai.grazie.nlp.langs.Language;
import ai.grazie.nlp.patterns.ext.AbbreviationPatterns;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.DateChecker;
import ai.grazie.rules.common.FeatureUtil;
import ai.grazie.rules.tree.Formatter;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodeRange;
import ai.grazie.rules.tree.TextChange;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.TreeSupport;
import ai.grazie.rules.tree.UnformattedChange;

import com.google.common.collect.Iterables;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PassiveToActive {
  /**
   * "by" complements that name a time, date, month or day, means of transport, number, magnitude
   * or a percentage after a change verb; phrases like "by Friday", "by train" or "increase by 5%"
   * fill another role and are not agents.
   */
  private static final NodePattern nonPassiveBy = NodePattern.or(
    Semantics.timePoints, NodePattern.N.form(StreamEx.of(EnglishDateChecker.INSTANCE.monthNames)
                                                       .append(EnglishDateChecker.INSTANCE.dayNames)
                                                       .joining("|")),
    Semantics.timeUnits, Semantics.isTransport.formPattern, NodePattern.N.lemma("post|(snail|e)?mail|point|either|phone"),
    NodePattern.N.lemma("one").noDependents("amod"), Semantics.orderOfMagnitude, NodePattern.N.form("number").noDependents("det|nmod"),
    NodePattern.N.form("name").withHead(NodePattern.N.lemma("call")),
    EnglishTreePatterns.anyPercent.withHead(NodePattern.N.lemma("increase|decrease|fluctuate|double|decline|dwindle|shrink|diminish|raise|lower|reduce")),
    NodePattern.N.pos("CD")
  );
  /**
   * A participle with a by-phrase after it that is not a non-agent phrase and has no numeric
   * modifier, and with no direct object.
   */
  static final NodePattern hasPassiveLikeArguments = NodePattern.N.withDependent("obl(:agent)?", EnglishTreePatterns.byPP.afterHead().andNot(nonPassiveBy).noDependents("nummod")).noDependents("obj");
  /**
   * Marks the "by" token as "By" so the advmod check can reject adverbs placed before it, then
   * strips lemmas and custom cases where "by" does not introduce an agent.
   */
  static final NodePattern passiveAgent = EnglishTreePatterns.byPP.withDependent("case", NodePattern.N.markAs("By")).noDependents("advmod", NodePattern.N.before("By"))
    .andNot(nonPassiveBy)
    .noLemmaCaseSensitive("time|date|moment|margin|default|transfer|mistake|hand|luck|pint|dozen|horn|design|means")
    .andNot(NodePattern.custom(node -> {
      // Walks up every ancestor except the phrase itself. If the ancestor's valences, or those of
      // its single subject, already treat this by-phrase as a regular argument, the lambda returns
      // true and andNot excludes the phrase.
      for (Node head : node.hierarchy().skip(1)) {
        if (EnglishValences.potentialValences(head).stream().anyMatch(a -> a.recognizesArgument(node))) return true;
        Node subj = head.findSingleDependent("nsubj.*");
        if (subj != null && EnglishValences.potentialValences(subj).stream().anyMatch(a -> a.recognizesArgument(node))) return true;
      }
      return false;
    }))
    .andNot(NodePattern.N.inFormSequence(0, "nature", "of"))
    .andNot(NodePattern.N.noPos("NNP").withHead("obl(:agent)?", NodePattern.N.inPhrase(NodePattern.N.lemma("send|publish"))));
  /**
   * Relation regex for the passive auxiliary or copula. It serves both as the pattern constraint
   * and in invokeAction/makeVerbsActive to find the auxiliary that gets removed or turned into
   * "do".
   */
  private static final String AUX_PASS_COP = "aux:pass|cop";
  /**
   * Requires a past participle that is not an xcomp, whose be-auxiliary is not cut off from it by
   * an odd number of quotes. An apostrophe-s auxiliary is rejected when its head has an object, as
   * are compounds like "well-known" and misparsed "were valued members" readings where a noun
   * object directly follows.
   */
  static final NodePattern PASSIVE_VOICE = NodePattern.N.pos("VBN")
    .noHeadRelation("xcomp").noDependents("advmod", NodePattern.N.form("as"))
    .withDependent(AUX_PASS_COP, NodePattern.not(NodePattern.custom(aux -> hasQuotationsBetween(aux, aux.head())))
                   .andNot(EnglishTreePatterns.apostropheS.withHead(NodePattern.N.withDependent("obj"))))
    .andNot(NodePattern.N.inFormSequence(2, "well|home", "-", ".*"))
    .andNot(NodePattern.N.withDependent("obj", NodePattern.N.pos("NN.*").directlyAfterHead().noPos("VBG").noLemma("much|little"))
            .and(EnglishValences.mayHaveArgument("obj").andNot(EnglishValences.mayHaveArgument("iobj")))
            .trace("misparsed 'they were valued members'"));
  private static final NodePattern withSubjectModifier = NodePattern.N.withDependent("advcl", SemanticRules.subjectModifier);
  /**
   * An odd number of quotation tokens between the two nodes means a quote opens or closes in
   * between, so they belong to different quoted spans.
   */
  private static boolean hasQuotationsBetween(Node start, Node end) {
    return start.nextUntil(end).filter(EnglishTreePatterns.quotations::matches).count() % 2 != 0;
  }
  /**
   * The marked "Participle" gets the optional "be" dependent's report range extended onto it. The
   * subject must not carry an agreement error, because reinflection depends on a reliable number.
   * The final andOr accepts an explicit agent, an expletive "know" construction, or a participle
   * outside the adjective-like lemma list.
   */
  private static final NodePattern ruleCommon =
    PASSIVE_VOICE.markAs("Participle")
      .withOptionalDependent("cop|aux|aux:pass", NodePattern.N.lemma("be").reportRangeTo("Participle"))
      .withDependent("cop|aux|aux:pass", NodePattern.N.lemma("be").noPos("VBG"))
      .andNot(CommonPatterns.insideQuotes)
      .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl", SubjectVerbAgreement.errorPattern)
      .andNot(NodePattern.N.directlyBefore(CommonPatterns.noSpaceHyphen))
      .noLemma("please|devastate|bore|interest")
      .andOr(NodePattern.N.withDependent("obl(:agent)?", passiveAgent.unmark("By")),
             NodePattern.N.lemma("know").withDependent("(nsubj|csubj).*").withDependent("expl"),
             NodePattern.N.noLemma("bind|mean|suppose|get|marry|addict|condition|lose|know|commit|prepare|oppose").andNot(NodePattern.N.form("left").withDependent("xcomp")).noForm(".*shit").noPos("JJ"))
      .andNot(NodePattern.N.form("wed").and(CommonPatterns.capitalizedMiddle).trace("Wednesday"))
      .andNot(NodePattern.N.form("made").withDependent("nsubj:pass", NodePattern.N.form("rules?|promises?")));
  /**
   * Marks the nominal or clausal subject as "Subj" unless its own phrase holds unbalanced quotes.
   * An expletive "it" also counts, but not with "are/were", which would not agree with it.
   */
  private static final NodePattern withSubject =
    NodePattern.or(NodePattern.N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?",
                                               NodePattern.N.markAs("Subj").andNot(NodePattern.custom(node -> hasQuotationsBetween(node.phraseStart(), node.phraseEnd())))),
                   NodePattern.N.withDependent("expl", NodePattern.N.form("it").markAs("Subj")).noDependents("cop|aux|aux:pass", NodePattern.N.form("are|were")));
  /**
   * An agent whose phrase ends in a comma-led adverbial or relative clause needs a comma after it
   * once it becomes the subject. makeAgentSubj appends that comma.
   */
  private static final NodePattern needCommaAfter =
    CommonPatterns.possiblySkipDown("acl", NodePattern.N.withDependent("advcl|acl:relcl", CommonPatterns.phraseStartsWithComma));

  private static final String LESS_READABLE_MSG = "This sentence might be clearer in the active voice";
  private static final NodePattern awkwardPostHeadAdverb = NodePattern.N.form("only|(any|some|no|every)(day|where)");
  /**
   * Spaced dashes and dash tokens open or close parentheticals, but a hyphen tight between two
   * number-like tokens is a range such as "3-5" and is ignored.
   */
  private static final NodePattern parentheticalDashLike = NodePattern
    .or(CommonPatterns.dashLikeHyphens.spaceAround(), CommonPatterns.DASH_NODE)
    .andNot(NodePattern.N.noSpaceAround().directlyAfter(CommonPatterns.withNumberLikeForm).directlyBefore(CommonPatterns.withNumberLikeForm));
  /**
   * E.g. "a case, such as experience — or gumption — that’s better than others"
   */
  private static final NodePattern unclosedParenthetical = NodePattern.custom(n -> n.phraseStart().nextUntil(n.phraseEnd()).filter(parentheticalDashLike::matches).count() % 2 == 1);
  /**
   * A dot counts as an abbreviation dot when some case-sensitive abbreviation match over the whole
   * text ends exactly at its end offset.
   */
  private static final NodePattern abbrDot =
    CommonPatterns.dot.and(n -> AbbreviationPatterns.withPunctCaseSensitive(Language.ENGLISH).find(n.tree().text())
      .stream().anyMatch(r -> r.getEndExclusive() == n.endOffset()));
  /**
   * An abbreviation dot not followed by a lowercase word may also end the sentence, so the agent
   * phrase cannot be cut cleanly there.
   */
  private static final NodePattern abbrOrSentenceEndDot = abbrDot.andNot(NodePattern.N.directlyBefore(CommonPatterns.lowerCase));
  /**
   * Comma-led appositions or compounds, conjunctions without a coordinator on the first conjunct,
   * three-part plural coordinations, and comma-led postposed adjectives. Moving such phrases into
   * subject position tends to scramble their punctuation.
   */
  private static final NodePattern withApposLike = NodePattern.or(
    NodePattern.N.withDependent("appos|compound", NodePattern.N.afterHead().and(CommonPatterns.phraseStartsWithComma).andNot(CommonPatterns.parenthesizedPhrase)),
    NodePattern.N.withDependent("conj", NodePattern.N.markAs("Conj1"))
      .andOr(
        NodePattern.not(CommonPatterns.severalDependents("conj")).and(NodePattern.markedNodeMatches("Conj1", NodePattern.N.noDependents("cc"))),
        NodePattern.N.pos("NNS")
          .withDependent("conj", NodePattern.N.after("Conj1").markAs("Conj2"))
          .noDependents("conj", NodePattern.N.after("Conj2"))
          .and(NodePattern.markedNodeMatches("Conj1", NodePattern.N.noDependents("cc")))
          .and(NodePattern.markedNodeMatches("Conj2", NodePattern.N.withDependent("cc").noDependents("punct", CommonPatterns.comma)))
      )
    ,
    NodePattern.N.withDependent("amod", NodePattern.N.afterHead().and(CommonPatterns.phraseStartsWithComma))
  );
  /**
   * Agents whose phrase cannot be lifted as a unit: bare determiners or "anyone"-type words,
   * possessive pronouns, coordinated participles or by-phrases, trailing abbreviations, "from" or
   * "only"-type adverbs, citations, parentheticals, and appositive-like tails unless
   * needCommaAfter would repair them.
   */
  private static final NodePattern nonMovableAgent = NodePattern.or(NodePattern.N.form("the|any(one|body|thing)"),
                                                                    NodePattern.N.withDependent("nmod:poss", NodePattern.N.form("his|her|its|their")),
                                                                    NodePattern.N.withDependent("conj", NodePattern.or(
                                                                      NodePattern.N.pos("VBN"), NodePattern.N.withDependent("case", NodePattern.N.form("by")))),
                                                                    NodePattern.N.pos("NN.*").withDependent("nmod", NodePattern.N.withDependent("case", NodePattern.N.form("in|at"))),
                                                                    NodePattern.N.withPhraseEnd(NodePattern.or(
                                                                      NodePattern.N.directlyBefore(NodePattern.N.form("from")), abbrOrSentenceEndDot,
                                                                      NodePattern.N.directlyBefore(abbrOrSentenceEndDot),
                                                                      awkwardPostHeadAdverb,
                                                                      NodePattern.N.directlyBefore(awkwardPostHeadAdverb.withHead(EnglishTreePatterns.clause))
                                                                      )
                                                                    ),
                                                                    NodePattern.N.withNextSibling(NodePattern.or(
                                                                      CommonPatterns.comma.withNextSibling(NodePattern.N.withHeadRelation("obl").withDependent("conj")).trace("misparsed appos followed by agent conj"),
                                                                      DateChecker.year.and(CommonPatterns.parenthesizedPhrase).trace("misattached academic citation"))),
                                                                    unclosedParenthetical,
                                                                    CommonPatterns.parenthesizedPhrase,
                                                                    NodePattern.N.withDependent("appos", NodePattern.N.withDependent("mark|det", NodePattern.N.form("that"))),
                                                                    withApposLike.andNot(needCommaAfter),
                                                                    NodePattern.N.withDependent("nmod", NodePattern.N.afterHead().and(withApposLike)),
                                                                    NodePattern.N.withPhraseEnd(CommonPatterns.openingParen));
  /**
   * "it" as the subject of a passive with a clausal complement, as in "it is said that…".
   * invokeAction leaves such a patient in place instead of moving it to object position.
   */
  static final NodePattern expletiveIt = NodePattern.N.form("it").withHead("nsubj:pass|expl", NodePattern.N.withDependent("ccomp|csubj(:pass)?"));
  /**
   * An "it" whose by-phrase carries a that-relative, or whose clause has a that-led parataxis;
   * these look like misparsed expletive constructions.
   */
  private static final NodePattern misparsedExpletiveIt = NodePattern.N.form("it")
    .withHead("nsubj:pass|expl", NodePattern.or(
      NodePattern.N.withDependent("obl(:agent)?", EnglishTreePatterns.byPP.withDependent("acl:relcl", EnglishTreePatterns.withThatMark)),
      NodePattern.N.withDependent("parataxis", NodePattern.N.withDependent("nsubj.*|mark", NodePattern.N.form("that")))));
  /**
   * A noun subject inside a complement or relative clause whose phrase starts with "that", where
   * "that" may be a complementizer rather than a determiner.
   */
  private static final NodePattern thatComplementizerPronounAmbiguity = NodePattern.N.pos("NNP?")
    .withHead("nsubj.*", NodePattern.N.afterHead().withHeadRelation("ccomp|acl:relcl"))
    .withDependent("det", CommonPatterns.firstChildPhrase.form("that"));
  /**
   * The subject is preceded by a "like" phrase attached to its verb, which would lose its anchor
   * if the subject moved.
   */
  private static final NodePattern withExternalSubjectModifyingPhrase = NodePattern.N.markAs("Subj")
    .withHead("nsubj:pass", NodePattern.N.withDependent("obl", NodePattern.N.before("Subj").withDependent("case", NodePattern.N.form("like"))));
  /**
   * Patients that invokeAction refuses to move: unknown non-entity words, the it/that ambiguities
   * above, phrases ending at dashes, before an unmandated comma or before "too ,", and wh-words
   * with modifiers.
   */
  private static final NodePattern nonMovablePatient =
    NodePattern
      .or(CommonPatterns.letterWord.noPos().andNot(CommonPatterns.capitalized.label("PERSON|PRODUCT|ORGANIZATION")),
          misparsedExpletiveIt,
          withExternalSubjectModifyingPhrase,
          thatComplementizerPronounAmbiguity,
          NodePattern.N.withPhraseEnd(NodePattern.or(
            EnglishTreePatterns.dashes, NodePattern.N.directlyBefore(EnglishTreePatterns.dashes),
            NodePattern.N.directlyBefore(PunctuationRules.unmandatedComma),
            CommonPatterns.beforeSkipping(CommonPatterns.comma, NodePattern.N.inFormSequence(0, "too", ",")))),
          Questions.whWord.withDependent("nmod"));
  /**
   * Adverbs before the verb that invokeAction moves after the verbs, such as "well" or "all" with
   * a pronoun or wh subject ("they were all invited by…" becomes "…invited them all").
   */
  private static final NodePattern movableAdverb = NodePattern.N.beforeHead().andOr(
    NodePattern.N.form("well"),
    NodePattern.N.form("all").withHead(NodePattern.N.withDependent("nsubj:pass", NodePattern.N.pos("W.*|PRP"))));
  /**
   * Structures where the rewrite is skipped even after the pattern matched: subject-modifying
   * adverbials, wh-subjects, "not only" and "solely by" emphasis, several agents, a conjunct
   * misparsed as advcl, a non-agent obl plus a subjectless conjunct, and comma-enclosed adverbs.
   */
  private static final NodePattern skipSuggestion = NodePattern.or(
    withSubjectModifier,
    NodePattern.N.withDependent("nsubj:pass", NodePattern.N.withDependent("det", NodePattern.N.pos("WP\\$?|WDT"))),
    NodePattern.N.withDependent("nsubj:pass", Questions.whPhrase)
      .withHead("conj", NodePattern.N.withHead("advcl", NodePattern.N.withHeadRelation("acl:relcl"))),
    NodePattern.N.withPrevSibling(NodePattern.N.pos("WP\\$?").afterHead()),
    NodePattern.N.withDependent("cc:preconj|advmod", NodePattern.N.directlyAfter(EnglishTreePatterns.notOnly)),
    NodePattern.N.withDependent("advmod", NodePattern.or(
      movableAdverb.directlyBefore(CommonPatterns.HYPHEN_NODE),
      NodePattern.N.inFormSequence(0, "solely|only|exactly|precisely|exclusively", "by")
    )),
    NodePattern.N.withDependent("obl.*", passiveAgent).withDependent("advcl", NodePattern.N.afterHead().pos("VBN").before("By").and(EnglishTreePatterns.withoutSubject)).trace("conj misparsed as advcl"),
    CommonPatterns.severalDependents("obl:agent"),
    NodePattern.N.withDependent("obl", NodePattern.N.noDependents("case", NodePattern.N.form("by")).afterHead())
      .withDependent("conj", NodePattern.N.noDependents("nsubj")),
    NodePattern.N.withDependent("advmod", NodePattern.N.afterHead().directlyBefore(CommonPatterns.comma).directlyAfter(CommonPatterns.comma))
  );
  /**
   * Superlatives, "very/only" modifiers, or a phrase starting right after a coordinator make the
   * subject look emphasised, so keeping it first is preferred.
   */
  private static final NodePattern seemsProminent =
    NodePattern.or(NodePattern.N.pos("JJS"),
                   NodePattern.N.withDependent("amod", NodePattern.or(NodePattern.N.pos("JJS"), NodePattern.N.withDependent("advmod", NodePattern.N.form("very|only")))),
                   NodePattern.N.withPhraseStart(NodePattern.N.directlyAfter(NodePattern.N.withHeadRelation("cc.*"))));
  private static final NodePattern seemsIndefinite =
    NodePattern.or(NodePattern.N.withDependent("det", NodePattern.N.form("an?")),
                   NodePattern.or(NodePattern.N.pos("NNS"), nonMovablePatient.form(".*s")).noDependents("det"));
  private static final NodePattern seemsMoreDefinite =
    NodePattern.or(NodePattern.N.form("some"),
                   NodePattern.N.withDependent("det", NodePattern.N.form("the|this|that|both")),
                   NodePattern.N.withDependent("amod", NodePattern.N.form("other")),
                   NodePattern.N.withDependent("nmod:poss"));
  /**
   * A relative or interrogative pronoun subject whose agent follows the participle directly as "by
   * X", with nothing after X. Only this shape may become an object relative, e.g. "which was
   * written by Anna" to "which Anna wrote".
   */
  private static final NodePattern allowObjectRelative =
    NodePattern.N.form("that|which|who|what").directlyBefore(NodePattern.N.withHeadRelation("cop|aux|aux:pass"))
      .withHead("nsubj:pass", NodePattern.N.markAs("PassiveVerb")
        .withDependent("obl(:agent)?", NodePattern.N.withDependent("case", NodePattern.N.form("by").directlyBeforeHead().directlyAfter("PassiveVerb"))
          .noDependents(NodePattern.N.afterHead())));
  /**
   * The clause is a relative or complement clause with a "that"/wh subject, or an adverbial or
   * parataxis with "which", possibly through conjunctions. Swapping roles there would leave the
   * pronoun as an object.
   */
  private static final NodePattern willProduceObjectRelative =
    CommonPatterns.possiblyConj(NodePattern.or(
      NodePattern.N.withHeadRelation("acl:relcl|ccomp").and(NodePattern.markedNodeMatches("Subj", NodePattern.or(NodePattern.N.form("that"), Questions.whPhrase))),
      NodePattern.N.withHeadRelation("advcl.*|parataxis").and(NodePattern.markedNodeMatches("Subj", NodePattern.N.form("which")))));
  /**
   * Returns null whenever any step cannot produce a clean edit, which cancels the whole
   * suggestion.
   */
  @Nullable
  private static TextChange invokeAction(Node head, NodeMatch match) {
    if (skipSuggestion.matches(head)) return null;
    Node patient = head.findSingleDependent("nsubj.*|expl");
    // With the "to be" clausal-complement branch of lessReadablePassive, the subject lives in the
    // outer clause and arrives as the marked "ClausalCompSubj".
    if (patient == null) patient = match.findMarkedNode("ClausalCompSubj");
    Node auxPass = head.findSingleDependent(AUX_PASS_COP);
    if (patient == null || auxPass == null || nonMovablePatient.matches(patient)) return null;
    boolean tracePatient = false;
    // For an object relative, the pronoun stays where it is and the agent is inserted after it;
    // tracePatient records this for makeAgentSubj and makePatientObj.
    if (willProduceObjectRelative.match(head, NodeMatch.EMPTY.withMarkedNode("Subj", patient)) != null) {
      if (!allowObjectRelative.matches(patient)) return null;
      tracePatient = true;
    }
    // The head plus its conjoined verbs that share the subject. takeWhile stops at the first
    // conjunct with its own subject and drops every conjunct after it.
    List<Node> allVerbs = StreamEx.<Node>of(head)
      .append(head.findDependents("conj"))
      .takeWhile(n -> n == head || !n.hasDependent("nsubj(:pass|:outer)?|csubj(:pass)?"))
      .toList();
    // Exactly one agent among all dependents of these verbs is required; singleOrNull yields null
    // for none or several.
    Node agent = FeatureUtil.singleOrNull(
      StreamEx.of(allVerbs).flatCollection(Node::allDependents).filter(passiveAgent::matches).toList());
    if (agent == null || agent.isBefore(head) || nonMovableAgent.matches(agent)) return null;

    // Any touched node flagged by the tree's unreliable-parse check cancels the rewrite.
    Set<Node> touched = StreamEx.of(allVerbs).append(patient, auxPass, agent).filter(Objects::nonNull).toSet();
    if (touched.stream().anyMatch(n ->
      head.tree().crazyParseNodes().getCrazyMessage(n) != null)) return null; // don't rewrite unreliably parsed nodes
    // Conjuncts with their own finite auxiliary or that are not participles do not share the
    // passive auxiliary, so they cannot be reinflected the same way.
    NodePattern differentStructure = NodePattern.or(
      NodePattern.N.withDependent("aux", NodePattern.N.pos("VBZ|VBD")),
      NodePattern.N.noPos("VBN"),
      NodePattern.N.pos("VBP?") // e.g. has had it written about
    );
    if (allVerbs.stream().anyMatch(n -> n != head && differentStructure.matches(n))) return null;
    // With a reflexive "itself" agent, the patient stays the subject and only the " by" is
    // deleted. "The door was closed by itself" becomes "The door closed itself", and the patient
    // supplies the verb's number.
    boolean itself = agent.hasForm("itself");
    TextChange makeVerbsActive = makeVerbsActive(auxPass, allVerbs, itself ? patient : agent, patient);
    if (makeVerbsActive == null) return null;
    if (itself) {
      Node by = agent.phraseStart();
      TextChange removeBy = TextChange.replace(Objects.requireNonNull(by.prevNode()).endOffset(), by.endOffset(), "");
      return makeVerbsActive.and(removeBy);
    }
    NodeRange patientPhrase = patientPhrase(patient);
    TextChange makeAgentSubj = makeAgentSubj(tracePatient, agent, patientPhrase);
    if (makeAgentSubj == null) return null;
    // The patient is inserted after the last coordinated verb and any particle, so "was looked
    // after by" keeps "looked after" together.
    int afterVerbs = objectInsertionOffset(Iterables.getLast(allVerbs), patient);
    // Inserts a space at the insertion offset, then moves the patient text there in objective
    // case. It stays in place for object relatives and expletive "it".
    TextChange makePatientObj =
      tracePatient || expletiveIt.matches(patient)
      ? TextChange.EMPTY
      : TextChange.insert(afterVerbs, " ").and(
        Formatter.moveFragment(toObjective(patient, avoidDanglingPunctuation(patientPhrase, agent)),
                                             patientPhrase, TextRange.fromLength(afterVerbs, 0)));
    TextChange moveAdvAfter = StreamEx.of(head.findDependents("advmod")).findFirst(movableAdverb::matches)
      .map(adv -> TextChange.insert(afterVerbs, " ").and(movePhrase(adv, afterVerbs)))
      .orElse(TextChange.EMPTY);
    // The four edits cover disjoint source ranges and are merged into one change.
    return makeAgentSubj.and(moveAdvAfter).and(makePatientObj).and(makeVerbsActive);
  }

  /**
   * Copies the phrase text to the target offset and deletes it from its start up to the start of
   * the next node, so the trailing whitespace goes too.
   */
  private static TextChange movePhrase(Node head, int toOffset) {
    return Formatter.moveFragment(head.phraseText(), phraseNodeRange(head), TextRange.fromLength(toOffset, 0))
      .and(TextChange.replace(head.phraseStart().startOffset(), head.phraseEnd().neighbor(1).startOffset(), ""));
  }

  /**
   * Particles and prepositions right after the verb that belong with it; "before" is excluded.
   */
  private static final NodePattern verbParticle = NodePattern.N.directlyAfterHead().andOr(
    NodePattern.N.withHeadRelation("compound:prt"),
    NodePattern.N.pos("IN").withHeadRelation("obl|advmod").noForm("before")); // PENDING how about 'but'
  /**
   * The anchor is a particle right after the verb, or the preposition after a direct object that
   * follows the verb. The last alternative marks the verb itself, so some alternative always
   * matches.
   */
  private static final NodePattern objectInsertionAnchor =
    NodePattern.or(NodePattern.N.directlyBefore(NodePattern.or(
              verbParticle.markAs("Anchor"),
              NodePattern.N.withHeadRelation("obj").directlyBefore(NodePattern.N.pos("IN").withHeadRelation("obl").markAs("Anchor")))),
            NodePattern.N.markAs("Anchor"));
  /**
   * requireNonNull holds because objectInsertionAnchor always has a fallback. For a pronoun
   * patient before a particle, the anchor steps back one node, giving "picked it up" rather than
   * "picked up it".
   */
  private static int objectInsertionOffset(Node verb, Node patient) {
    Node anchor = Objects.requireNonNull(objectInsertionAnchor.match(verb)).getMarkedNode("Anchor");
    if (anchor.prevNode() != null && verbParticle.matches(anchor) && EnglishTreePatterns.pronounToPlaceBeforeParticle.matches(patient)) {
      anchor = anchor.prevNode();
    }
    return anchor.endOffset();
  }

  /**
   * Builds one change over all verbs; returns null as soon as a number or inflected form cannot be
   * found.
   */
  @Nullable
  private static TextChange makeVerbsActive(Node auxPass, List<Node> allVerbs, Node agent, Node patient) {
    Node head = allVerbs.getFirst();
    TextChange makeVerbsActive = TextChange.EMPTY;
    for (Node verb : allVerbs) {
      Node localAux = Objects.requireNonNullElse(verb.findSingleDependent(AUX_PASS_COP), auxPass);
      boolean past = isPast.matches(localAux);
      VerbInflectionNumber number = VerbInflectionNumber.fromLikely(verb, agent);
      // Do-support is needed for negation or for an auxiliary placed before the patient (question
      // inversion), unless an earlier auxiliary such as "has" already carries tense.
      boolean needsDoSupport = (EnglishTreePatterns.negated.matches(verb) || localAux.isBefore(patient))
                               && verb.findDependents("aux").stream().noneMatch(n -> n.isBefore(localAux));
      // Conjuncts sharing the head's auxiliary were handled when the head was processed, so only
      // their own verb form changes.
      if (verb != head && localAux == auxPass) {
        // nothing to do
      } else if (needsDoSupport) {
        if (number == null) return null;
        // Adverbs between the auxiliary and the verb, up to any negation, move before the new "do"
        // so that "was rarely seen" becomes "rarely did … see".
        List<Node> advBeforeDo = StreamEx.of(verb.findDependents("advmod"))
          .filter(adv1 -> adv1.isAfter(localAux) && adv1.isBefore(verb)).takeWhile(adv1 -> !EnglishTreePatterns.negation.matches(adv1)).toList();
        for (Node adv : advBeforeDo) {
          makeVerbsActive = makeVerbsActive
            .and(movePhrase(adv, localAux.startOffset()))
            .and(TextChange.insert(localAux.startOffset(), " "));
        }
        makeVerbsActive = makeVerbsActive
          .and(TextChange.replace(localAux.textRange(),
                TreeSupport.preserveCase(localAux.form(), number.past(past).inflectDo(), verb.language())));
      } else {
        TextChange.Replacement removal = new TextChange.Replacement(localAux.textRange(), "");
        makeVerbsActive = makeVerbsActive
          .and(UnformattedChange.from(removal).formatChange(localAux.tree()));
      }
      // Only the head verb agrees with the agent; conjuncts get a null subject, which matters for
      // contracted "have" forms.
      String finite = inflectMainVerb(verb, needsDoSupport, past, number, verb == head ? agent : null, localAux);
      if (finite == null) return null;

      makeVerbsActive = makeVerbsActive.and(
        TextChange.replace(verb.textRange(), TreeSupport.preserveCase(verb.form(), finite, verb.language())));
    }
    // Reinflects the first have/be auxiliary of the patient's clause when it is not the removed
    // passive auxiliary. For example, "The books have been written by Anna" ends with "has"
    // agreeing with "Anna".
    Node patientClause = patient.head();
    Node firstCopAux = patientClause == null ? null : EnglishTreePatterns.findFirstCopAux(patientClause);
    if (firstCopAux == null && patientClause != null && patientClause.hasLemma("be")) {
      firstCopAux = patientClause;
    }
    if (firstCopAux != null && firstCopAux != auxPass && firstCopAux.hasLemma("have|be")) {
      String finite = toFinite(firstCopAux, false, isPast.matches(firstCopAux),
                               VerbInflectionNumber.fromLikely(patientClause, agent), agent);
      if (finite == null) return null;
      if (!finite.equalsIgnoreCase(firstCopAux.form())) {
        makeVerbsActive = makeVerbsActive.and(TextChange.replace(firstCopAux.textRange(), finite));
      }
    }
    return makeVerbsActive;
  }

  /**
   * Extends the phrase over a following comma that closes a comma span begun inside it, or drops a
   * final comma that opens a span continuing past it. A leading "not" or comma is left behind.
   */
  private static NodeRange patientPhrase(Node patient) {
    Node end = patient.phraseEnd();
    Node next = end.nextNode();
    Node prev = end.prevNode();
    Node adjustedEnd = end;
    if (CommonPatterns.comma.matches(next) && Commas.allCommaLicenses(next.tree()).stream().anyMatch(c -> c.start.isBefore(next) && c.allows(next))) {
      adjustedEnd = next;
    } else if (CommonPatterns.comma.matches(end) && prev != null && Commas.allCommaLicenses(end.tree()).stream().anyMatch(c -> c.end.isAfter(end) && c.allows(end))) {
      adjustedEnd = prev;
    }
    Node start = patient.phraseStart();
    if (start.hasForm("not|,") && start.nextNode() != null) {
      start = start.nextNode();
    }
    return new NodeRange(start, adjustedEnd);
  }

  @Nullable
  private static TextChange makeAgentSubj(boolean tracePatient, Node agent, NodeRange patientPhrase) {
    // For object relatives the agent is inserted at an empty range after the patient; otherwise it
    // replaces the patient phrase.
    TextRange patientPhraseRange = tracePatient ? TextRange.fromLength(patientPhrase.end().endOffset(), 0) : patientPhrase.textRange();
    NodeRange agentPhrase = phraseNodeRange(agent);
    Node npEnd = agentPhrase.end();
    Node by = agentPhrase.start();
    Node npStart = by.nextNode();
    Node beforeBy = by.prevNode();
    // Without a node before "by", there is no end offset to delete from.
    if (beforeBy == null) return null;
    String subjText = toNominative(agent, npStart, npEnd);
    if (needCommaAfter.matches(agent) && !subjText.endsWith(",")) {
      subjText += ",";
    }
    // An abbreviation dot after the agent travels with it and widens the moved range.
    if (abbrDot.matches(npEnd.nextNode())) {
      subjText += ".";
      npEnd = npEnd.nextNode();
    }
    // Deletion stops at "by" for reflexive agents, so "He was hurt by himself" keeps "himself" as
    // object: "He hurt himself".
    boolean leaveReflexive = agent.hasForm("(my|your|him|her|them|our)(self|selves)");
    TextChange makeAgentSubj = Formatter.moveFragment(subjText, new NodeRange(npStart, npEnd), patientPhraseRange)
      .and(TextChange.replace(beforeBy.endOffset(), (leaveReflexive ? by : npEnd).endOffset(), ""));
    return tracePatient ? TextChange.insert(patientPhrase.end().endOffset(), " ").and(makeAgentSubj) : makeAgentSubj;
  }

  /**
   * Past tense is read from a VBD tag or a contracted "'d" in any apostrophe variant.
   */
  private static final NodePattern isPast = NodePattern.or(NodePattern.N.pos("VBD"), NodePattern.N.form("['’`‘]d"));

  /**
   * A non-finite passive auxiliary fixes the active form: "being written" gives "writing", "been
   * written" gives "written", "be written" gives "write". Otherwise a finite form is built.
   */
  @Nullable
  private static String inflectMainVerb(Node verb, boolean needsDoSupport, boolean past, @Nullable VerbInflectionNumber number, @Nullable Node agent,
                                        Node auxPass) {
    if (auxPass.hasPos("VBG")) {
      return inflectParticiple(verb, "VBG");
    }
    if (auxPass.hasPos("VBN")) {
      return inflectParticiple(verb, "VBN");
    }
    if (auxPass.hasPos("VB")) {
      return inflectParticiple(verb, "VB");
    }
    return toFinite(verb, needsDoSupport, past, number, agent);
  }

  /**
   * Returns null when agreement needs a number that could not be determined.
   */
  @Nullable
  private static String toFinite(Node verb, boolean needsDoSupport, boolean past, @Nullable VerbInflectionNumber number, @Nullable Node localSubject) {
    // Past "have" is "had" for every person, so singular is forced. A contraction is kept only
    // with a pronoun subject: from "’s" to "’ve", the first character is reused and "have" drops
    // to "ve". A contraction after a noun subject expands to " has" with a space.
    if (verb.hasForm("(ha|['’`‘])(ve|s|d)")) {
      if (past) {
        number = VerbInflectionNumber.singular;
      }
      if (number == null) return null;
      boolean pronounSubject = localSubject != null && localSubject.hasPos("PRP");
      boolean wasContracted = EnglishTreePatterns.startsWithApostrophe.matches(verb);
      boolean contract = wasContracted && pronounSubject;
      String prefix = wasContracted && !pronounSubject ? " " : "";
      String full = number.past(past).inflectHave();
      return contract ? verb.form().charAt(0) + full.substring(2) : prefix + full;
    }
    if (verb.hasLemma("be") && !needsDoSupport) {
      if (number == null) return null;
      return number.past(past).inflectBe();
    }
    if (needsDoSupport) {
      return inflectParticiple(verb, "VB");
    }
    if (past) {
      return inflectParticiple(verb, "VBD");
    }
    if (number == null) return null;
    return inflectParticiple(verb, number == VerbInflectionNumber.singular ? "VBZ" : "VB");
  }

  @Nullable
  private static String inflectParticiple(Node verb, String pos) {
    // Asks tree support to reinflect the node as if it were a VBN into the requested tag, and
    // takes the first suggestion.
    List<String> sug = verb.tree().treeSupport().inflectNode(verb, "VBN", pos);
    return sug.isEmpty() ? null : sug.getFirst();
  }

  private static NodeRange phraseNodeRange(Node node) {
    return new NodeRange(node.phraseStart(), node.phraseEnd());
  }

  /**
   * Object and reflexive pronouns become nominative; any other agent keeps its source text.
   */
  private static String toNominative(Node node, Node npStart, Node npEnd) {
    return node.hasForm("me|myself") ? "I" :
           node.hasForm("him(self)?") ? "he" :
           node.hasForm("her(self)?") ? "she" :
           node.hasForm("them(selves)?") ? "they" :
           node.hasForm("us|ourselves") ? "we" :
           node.hasForm("you(rself|rselves)?") ? "you" : rangeText(npStart, npEnd);
  }

  private static String rangeText(NodeRange range) {
    return rangeText(range.start(), range.end());
  }

  private static String rangeText(Node start, Node end) {
    return start.tree().text().substring(start.startOffset(), end.endOffset());
  }

  /**
   * Subject pronouns become objective; any other patient keeps its source text from the adjusted
   * range.
   */
  private static String toObjective(Node node, NodeRange range) {
    return node.hasForm("I") ? "me" :
           node.hasForm("he") ? "him" :
           node.hasForm("she") ? "her" :
           node.hasForm("they") ? "them" :
           node.hasForm("we") ? "us" : rangeText(range);
  }

  /**
   * A trailing patient comma is dropped when the agent phrase ends the text or is followed by
   * punctuation, to avoid ", ." style output.
   */
  private static NodeRange avoidDanglingPunctuation(NodeRange range, Node agent) {
    if (CommonPatterns.comma.matches(range.end())) {
      Node next = agent.phraseEnd().nextNode();
      if (next == null || NodePattern.PUNCT.matches(next)) {
        return new NodeRange(range.start(), range.end().neighbor(-1));
      }
    }
    return range;
  }

  /**
   * The returned pattern reports LESS_READABLE_MSG only when invokeAction also produces a
   * correction.
   */
  static NodePattern lessReadablePassive() {
    NodePattern unknownProminencePronoun = NodePattern.N.form("it|they");
    NodePattern unknownWord = CommonPatterns.letterWord.noPos().andNot(CommonPatterns.capitalized);
    NodePattern ignoreOnSameProminence = NodePattern.N.lemma("cause");
    return ruleCommon.message(LESS_READABLE_MSG)
      .withDependent("obl(:agent)?", passiveAgent.afterHead().markAs("Agent").noLemma("some|this|that|all")
        .noDependents("nmod:poss", NodePattern.N.form("his|her|their|its"))
        .noDependents("det|amod", NodePattern.N.form("(an)?other|different"))
      ).andNot(NodePattern.N.noDependents("aux").and(NodePattern.markedNodeMatches("Agent", NodePattern.N.noPos())))
      .noDependents("conj")
      .andOr(withSubject,
             NodePattern.N.withDependent("mark", NodePattern.N.inFormSequence(0, "to", "be")).withHead("clausal_comp", withSubject)
               .and(NodePattern.markedNodeMatches("Subj", NodePattern.N.markAs("ClausalCompSubj"))))

      .noForm("backed|accompanied|borne?|inspired")
      .markAs("Passive")

      .andNot(

        NodePattern.markedNodeMatches("Subj",
          NodePattern.or(unknownProminencePronoun,
                         unknownWord,
                         CommonPatterns.possiblySkipDown("nmod|obl", NodePattern.N.withDependent("acl", NodePattern.N.sameWordAs("Passive"))),
                         NodePattern.N.inFormSequence(1, "how", "many|much"))))
      .andNot(NodePattern.N.withDependent("advmod", NodePattern.N.form("yet")).and(NodePattern.markedNodeMatches("Subj", NegativePhrases.negativeNominal)))
      .andNot(willProduceObjectRelative.andNot(NodePattern.markedNodeMatches("Subj", allowObjectRelative)))
      .andNot(
        NodePattern.N.withPhraseStart(CommonPatterns.afterSkipping(NodePattern.PUNCT, NodePattern.N.inPhrase(PASSIVE_VOICE))))
      .and(NodePattern.custom((node, match) -> {
      Node subj = match.getMarkedNode("Subj");
      Node agent = match.getMarkedNode("Agent");
      // Length of the agent text without "by ". For example, "by the committee" gives 13, so it is
      // rejected when the subject phrase is 13 characters or shorter; any agent over 20 is always
      // rejected.
      int agentLength = agent.phraseText().length() - "by ".length();
      if (agentLength > 20 || agentLength > 10 && subj.phraseText().length() <= agentLength) return null;
        CompoundAnimacy subjAnimacy = CompoundAnimacy.forNode(subj);
        CompoundAnimacy agentAnimacy = CompoundAnimacy.forNode(agent);
        // Skips when the subject's animacy orders below the agent's.
        if (subjAnimacy != null && agentAnimacy != null && subjAnimacy.compareTo(agentAnimacy) < 0) return null;
        if ((subjAnimacy == null || agentAnimacy == null || subjAnimacy.equals(agentAnimacy)) &&
            ignoreOnSameProminence.matches(node)) return null;
        if (seemsProminent.matches(subj)) return null;
        if (seemsIndefinite.matches(agent) && seemsMoreDefinite.matches(subj)) return null;
        // Capitalized names on both sides whose relative importance cannot be judged.
        if (properNamesOfUnknownRelativeImportance(subj, agent)) return null;
        return match;
      })).and((node, match) -> {
        // A failed rewrite returns null, so the match disappears rather than being reported
        // without a fix.
        TextChange change = invokeAction(node, match);
        return change == null ? null : match.withCorrector(NodeCorrector.fromChanges(List.of(change)));
      }
    );
  }

  /**
   * Animacy of a noun plus the highest animacy among its compound and adjective modifiers.
   */
  private record CompoundAnimacy(@NotNull Semantics.Animacy primary, @Nullable Semantics.Animacy secondary)
    implements Comparable<CompoundAnimacy> {
    /**
     * Folds human-like groups into human-like, so groups and people compare as equal.
     */
    private static Semantics.Animacy animacyIgnoringGroups(Node node) {
      Semantics.Animacy a = Semantics.animacy(node);
      return a == Semantics.Animacy.humanLikeGroup ? Semantics.Animacy.humanLike : a;
    }

    @Nullable
    static CompoundAnimacy forNode(Node node) {
      Semantics.Animacy primary = animacyIgnoringGroups(node);
      if (primary == null) return null;
      Semantics.Animacy secondary = StreamEx.of(node.findDependents("compound|amod"))
        .map(CompoundAnimacy::animacyIgnoringGroups).nonNull().max(Comparator.naturalOrder()).orElse(null);
      return new CompoundAnimacy(primary, secondary);
    }

    @Override
    public int compareTo(@NotNull CompoundAnimacy o) {
      // On equal primaries, each side's secondary is compared with the other's primary, and
      // finally the two secondaries. For example, equal primaries with only the other side's
      // secondary set give primary.compareTo(o.secondary).
      int result = primary.compareTo(o.primary);
      if (result == 0 && secondary != null) {
        result = secondary.compareTo(o.primary);
      }
      if (result == 0 && o.secondary != null) {
        result = primary.compareTo(o.secondary);
      }
      if (result == 0 && secondary != null && o.secondary != null) {
        result = secondary.compareTo(o.secondary);
      }
      return result;
    }

    @SuppressWarnings("unused")
    public @NotNull Semantics.Animacy primary() { return primary; }

    @SuppressWarnings("unused")
    public @Nullable Semantics.Animacy secondary() { return secondary; }
  }

  /**
   * Returns false only when the subject is a person name and the agent is not, so "Smith was hired
   * by Acme" still gets the suggestion.
   */
  private static boolean properNamesOfUnknownRelativeImportance(Node subj, Node agent) {
    if (!CommonPatterns.capitalizedMiddle.matches(subj)) return false;
    if (!CommonPatterns.capitalizedMiddle.matches(agent)) return false;
    if (!CommonPatterns.nerPerson.matches(subj)) return true;
    return CommonPatterns.nerPerson.matches(agent);
  }
}
