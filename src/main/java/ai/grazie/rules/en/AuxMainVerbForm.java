package ai.grazie.rules.en;

import ai.grazie.nlp.similarity.Levenshtein;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.WordSet;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.ReportingKind;
import ai.grazie.rules.tree.Tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.common.CommonPatterns.noSpaceHyphen;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipUp;
import static ai.grazie.rules.common.CommonPatterns.quotedWord;
import static ai.grazie.rules.common.CommonPatterns.severalDependents;
import static ai.grazie.rules.en.EnglishTreePatterns.afterAposOrQuote;
import static ai.grazie.rules.en.EnglishTreePatterns.apostropheS;
import static ai.grazie.rules.en.EnglishTreePatterns.argumentParsedAsAdvcl;
import static ai.grazie.rules.en.EnglishTreePatterns.beforeAposOrQuote;
import static ai.grazie.rules.en.EnglishTreePatterns.clause;
import static ai.grazie.rules.en.EnglishTreePatterns.findSubject;
import static ai.grazie.rules.en.EnglishTreePatterns.imperativePossible;
import static ai.grazie.rules.en.EnglishTreePatterns.itsConfusion;
import static ai.grazie.rules.en.EnglishTreePatterns.mayName;
import static ai.grazie.rules.en.EnglishTreePatterns.negation;
import static ai.grazie.rules.en.EnglishTreePatterns.startsWithApostrophe;
import static ai.grazie.rules.en.EnglishTreePatterns.typoReplacement;
import static ai.grazie.rules.en.EnglishTreePatterns.unlikelyToBeNoun;
import static ai.grazie.rules.en.EnglishTreePatterns.unlikelyToBeVerb;
import static ai.grazie.rules.en.EnglishTreePatterns.vbAposS;
import static ai.grazie.rules.en.EnglishTreePatterns.verbsMissingAdjPosTags;
import static ai.grazie.rules.en.EnglishTreePatterns.verbsMissingNounPosTags;
import static ai.grazie.rules.en.EnglishTreePatterns.withToMark;
import static ai.grazie.rules.en.EnglishTreePatterns.wordSlashWord;
import static ai.grazie.rules.en.EnglishValences.lacksObligatoryArguments;
import static ai.grazie.rules.en.Number.singular;
import static ai.grazie.rules.en.Number.verbNumber;
import static ai.grazie.rules.en.PassiveToActive.hasPassiveLikeArguments;
import static ai.grazie.rules.en.SemCompatibility.Likely;
import static ai.grazie.rules.en.SemCompatibility.Unlikely;
import static ai.grazie.rules.en.SubjectVerbAgreement.subjectNumber;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.or;

/***
 * For sentences containing auxiliary and main verbs, suggests corrections for their forms and presence/absence
 */
class AuxMainVerbForm {
  private static final NodePattern possiblyFinite = NodePattern.N.potentialPos("VB[PZD]");
  private static final NodePattern surpriseThat = NodePattern.N.lemma("surprise").withDependent("ccomp");
  private static final NodePattern goingTo = NodePattern.N.lemma("go").directlyBefore(NodePattern.N.form("to"));
  private static final NodePattern beforeContractedNot = NodePattern.N.noSpaceAfter().directlyBefore(negation);
  private static final NodePattern auxCcAux = NodePattern.N
    .and(possiblySkipDown("advmod", NodePattern.N.withDependent("cc", NodePattern.N.after("FirstAux").markAs("CC"))))
    .withDependent("cop|aux|aux:pass", NodePattern.N.after("CC"));
  private static final NodePattern suggestHaveTo = NodePattern.N.pos("VB").markAs("Predicate")
    .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", NodePattern.N.pos("PRP|NNP"))
    .withDependent("aux", NodePattern.N.form("have|has|had").directlyBefore("Predicate"))
    .noDependents("aux", NodePattern.N.lemma("should|must"));
  private static final NodePattern baseFormVerb =
    NodePattern.N.potentialPos("VB|MD").noDependents("nmod(:poss)?|det|nummod|acl(:relcl)?|compound|amod|case");
  private static final NodePattern wordInternalPunctuation = NodePattern.N.form("\\p{L}+\\p{P}+\\p{L}+")
    .noForm("\\p{L}+['’`‘]+\\p{L}+");
  private static final NodePattern wendWentTypo = NodePattern.N.form("wend")
          .and(CommonPatterns.possiblyConj(NodePattern.N.withDependent("nsubj.*")));
    private static final NodePattern suggestOnlyPassive = NodePattern.or(
    PassiveToActive.hasPassiveLikeArguments,
    Semantics.rareIntransitiveMeaning,
    NodePattern.N.withDependent("nsubj:pass").withDependent("aux:pass")
      .and(possiblySkipDown("aux:pass", NodePattern.N.withDependent("aux"))),
    NodePattern.N.withDependent("conj",
                                NodePattern.N.pos("VBN").noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl|cop|aux|aux:pass"))
  );
  private static final NodePattern skipBaseFormSuggestion = NodePattern.or(
    NodePattern.N.lemma("will"),
    EnglishValences.definitelyTransitive.noDependents("obj"),
    suggestOnlyPassive.pos("VBN")
  );
  private static final NodePattern mainHaveVerb =
    NodePattern.N.form("have").andOr(NodePattern.N.withDependent("obj"),
                                     NodePattern.N.withDependent("xcomp", withToMark));
  private static final NodePattern beTypo = NodePattern.N.withHeadRelation("cop|aux:pass|mark|nsubj")
    .noPos("VB.*").andNot(NodePattern.N.form("[hw]e").andNot(NodePattern.N.directlyAfter(NodePattern.N.form("will"))))
    .and(n -> Levenshtein.INSTANCE.distance(n.lowForm(), "be") == 1);
  private static final NodePattern beenTypo = NodePattern.or(NodePattern.N.withHeadRelation("cop|aux.*|obj"),
                                                            NodePattern.N
                                                              .withDependent("aux", NodePattern.N.lemma("have").markAs("Have"))
                                                              .noDependents("cop|aux|aux:pass",
                                                                            NodePattern.N.after("Have")))
    .noPos("VB.*")
    .and(n -> Levenshtein.INSTANCE.distance(n.lowForm(), "been") == 1);
  private static final NodePattern gotTypo = NodePattern.N.form("go").withDependent("obj");
  private static final NodePattern toCopulaSubject =
    NodePattern.N.form("solution|option|strategy|tactics|approach|idea|thing|step");
  private static final NodePattern suggestGerundAfterBe =
    NodePattern.or(NodePattern.N.noLemma("be"),
                   NodePattern.N.form("be.*").withHead("cop|aux|aux:pass", NodePattern.N.pos("VBN")));
  static final String INCOMPATIBLE_VERB_FORMS = "Incompatible verb forms";
  private static final NodePattern subjectObjectDuplication =
    NodePattern.N.withDependent("obj", NodePattern.N.markAs("Obj"))
      .withDependent("nsubj:pass", NodePattern.N.sameWordAs("Obj"));
  private final List<Node> auxVerbs;
  private final Map<Node, Integer> indices = new HashMap<>();
  private final Node predicate;
  @Nullable private final Node subject;
  
  AuxMainVerbForm(List<Node> auxVerbs, Node predicate) {
    this.auxVerbs = auxVerbs;
    this.predicate = predicate;
    Node subject = findSubject(predicate);
    // A conjunct predicate borrows the subject of the verb it is conjoined to, so "he came and was
    // seen" finds "he" for "seen" too.
    this.subject = subject != null ? subject : predicate.hasHeadRelation("conj") ? findSubject(Objects.requireNonNull(predicate.head())) : null;
    for (int i = 0; i < auxVerbs.size(); i++) {
      indices.put(auxVerbs.get(i), i);
    }
    // The predicate gets the index one past the last auxiliary, so indices mirror word order: for
    // "could have been done", could=0, have=1, been=2, done=3.
    indices.put(predicate, auxVerbs.size());
  }

  private Node next(Node aux) {
    // Throws if aux is neither an auxiliary in the list nor the predicate, since unboxing a null
    // index fails; the last auxiliary maps to the predicate.
    int index = indices.get(aux);
    return index == auxVerbs.size() - 1 ? predicate : auxVerbs.get(index + 1);
  }
  
  static NodePattern pattern() {
    return NodePattern.or(
      copDoubling().trace("copDoubling"), 
      clausalCopDoubling().trace("clausalCopDoubling"), 
      auxCompatibility().trace("auxCompatibility"),
      haveComp().trace("haveComp"),
      haveBee().trace("haveBee"),
      beVb().trace("beVB"),
      canHas().trace("canHas")
    );
  }

  private static NodePattern beVb() {
    // "those benefits are to improve" is fine, "we are be testing" in middle of dialog is not
    return NodePattern.N.pos("NN").potentialPos("VB")
      .withDependent("cop", NodePattern.N.form("be").directlyBeforeHead().includeIntoReport().markAs("Be"))
      .withDependent("aux", EnglishTreePatterns.baseAux.markAs("Aux"))
      .noDependents("aux", NodePattern.N.after("Aux")) // may being able
      .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl", NodePattern.N.markAs("Subj"))
      .and((pred, match) -> {
        Node subj = match.getMarkedNode("Subj");
        Node vbPred = pred.copyWithForm(pred.form(), List.of(new Tree.Reading("VB", pred.lowForm())));
        return SemCompatibility.forSubject(pred, subj) == Unlikely && 
               SemCompatibility.forSubject(vbPred, subj) == Likely ? match : null;
      })
      .includeIntoReport()
      .correct(NodeCorrector.replace(NodePointer.marked("Be"), ""))
      .message(INCOMPATIBLE_VERB_FORMS);
  }
  
  private static NodePattern haveBee() {
    return NodePattern.N.lemma("have").andOr(
      NodePattern.N.withDependent("obj", NodePattern.N.directlyAfterHead().and(beenTypo).markAs("Been")),
      NodePattern.N.withHead("aux", beenTypo.markAs("Been").noDependents("case|nmod.*|det"))
    ).and(NodePattern.markedNodeMatches("Been", typoReplacement("been")));
  }

  private static NodePattern canHas() {
    return NodePattern.or(
                      NodePattern.N.pos("VBZ").noHeadRelation("discourse").andNot(NodePattern.N.inFormSequence(1, "must", "needs")),
                      NodePattern.N.pos("VB[DN]").noPotentialPos("VB").noHeadRelation("amod|advcl"))
      .noHeadRelation("cop|aux|aux:pass")
      .directlyAfter(
        NodePattern.N.form("can|could|may|might|will|would|shall|should|must")
          .andOr(NodePattern.N.pos("VB.?"), NodePattern.N.pos("MD").noPos("NN"))
          .andNot(NodePattern.N.directlyAfter(NodePattern.N.pos("DT")))
          .andNot(mayName).andNot(CommonPatterns.capitalizedMiddle))
      .andOr(NodePattern.N.lemma("have")
               .directlyBefore(NodePattern.N.form("to"))
               .directlyAfter(NodePattern.N.form("can"))
               .correct(NodeCorrector.removeNodes(NodePointer.anchor(), NodePointer.neighbor(1))),
             NodePattern.N
               .correct(NodeCorrector.inflect("VBP"))
               .andOptionally(NodePattern.N.pos("VBN").andOr(NodePattern.N.noDependents("i?obj|obl")
                                                 .andNot(NodePattern.N.withHead("acl:relcl", NodePattern.N.withHeadRelation("obl"))),
                                               NodePattern.N.withDependent("aux:pass"))
                                .correct(NodeCorrector.insertBefore("be "))))
      .message(INCOMPATIBLE_VERB_FORMS);
  }

  private static final NodePattern withLastAuxContracted = NodePattern.N
    .withDependent("aux", EnglishTreePatterns.startsWithApostrophe.markAs("Contracted"))
    .noDependents("aux", NodePattern.N.after("Contracted"));
  private static final NodePattern possibleVerbEllipsis = NodePattern.or(NodePattern.N.withDependent(".*", 
                                                                                      NodePattern.N.form("so|neither|than")),
                                                                         NodePattern.N
    .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?")
    .withHeadRelation("conj"),
  NodePattern.N.withHeadRelation("advcl") // people do than President Roosevelt
    .andOr(NodePattern.N.withDependent("mark", NodePattern.N.form("than")), NodePattern.N.lemma("do")), 
  NodePattern.N.withDependent("aux").potentialPos("NNS").withHead(NodePattern.N.withHeadRelation("obl").withPrevSibling(NodePattern.N.withHeadRelation("obj"))), // tools for removing something, for adding smth and for census lovers
  NodePattern.N
    .pos("VB[GN]").afterHead().andOr(NodePattern.N.withDependent("mark", NodePattern.N.form("as")),
                                     NodePattern.N.withHeadRelation("acl:relcl"),
                                     NodePattern.N.withHeadRelation("advcl").withPrevSibling(NodePattern.N.pos("NN.*")))
    .andNot(withLastAuxContracted) 
    .andNot(NodePattern.N.pos("VBD").withDependent("aux", NodePattern.N.form("do")).noDependents("mark", NodePattern.N.form("as"))));
  private static final NodePattern baseAntipatterns = NodePattern.or(
    possibleVerbEllipsis, 
    NodePattern.N.withDependent("aux", or(WordConfusion.wontWant, 
                                          NodePattern.N.inFormSequence(0, "must", "needs").withNeighbor(2, NodePattern.N.pos("VB")))), // must must have finished; They need #done
    NodePattern.N.directlyAfter(NodePattern.N.pos("DT").withHeadRelation("nsubj")).withDependent("ccomp")
  );
  private enum AuxKind {NeedsBase, Be, Have}
  private static final NodePattern couldBePassiveParticiple = NodePattern.N.potentialPos("VBN").noForm("come|become|been")
          .andNot(NodePattern.N.form("overcome").withDependent("obj")); // more subject than object: "the company overcome", "the defence overcame them".
  private static final NodePattern possibleCopulaHead = NodePattern.N.potentialPos("NN.*|JJ.*|RB.*")
    .andNot(unlikelyToBeNoun)
    .andNot(hasPassiveLikeArguments.form("cause")) // "power cut can be caused by" 
    .noDependents("advmod", NodePattern.N.form("recently|completely|yet")); // to be recently matched
  private static final NodePattern withImperativeAllowingSubject = NodePattern.N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", 
    NodePattern.or(NodePattern.or(NodePattern.N.form("all|what|(any|every)?thing"), NodePattern.N.noPos())
                     .withDependent("acl:relcl"),
                   NodePattern.N.pos("NNP?").withDependent("det", NodePattern.N.form("all"))));
  private static final NodePattern beAntipatterns = NodePattern.or(
    withImperativeAllowingSubject, // "Be the change"/"The indexers are very well described as to what ... is relevant" for output, "all salaries would be ..." (all changes), "what it is is really really unpleasant"
    NodePattern.N.lemma("be").withHead("cop", withImperativeAllowingSubject),
    itsConfusion, // it's done, unless ...
    imperativePossible, // "Sprinkle the chips with ..."
    vbAposS,
    couldBePassiveParticiple.withDependent("cop|aux|aux:pass"), // "all you need to do was got with"
    NodePattern.N.withDependent("case"), // "the future had turned from was"
    possibleCopulaHead.noDependents("advmod", negation.before("Aux")),
    unlikelyToBeVerb, // be to blame
    markedNodeMatches("Aux", or(NodePattern.N.directlyAfter(noSpaceHyphen), // auto-done
                                WordSeparation.mayBe, // maybe done
                                startsWithApostrophe.and(ToggleContraction.possiblyContractedDoes), // didn't is done, don't have to
                                WordConfusion.wereWeTypo,
                                CommonPatterns.firstChildPhrase.withHead("cop", 
                                                                         NodePattern.or(NodePattern.N.withHeadRelation("parataxis|ccomp|csubj"), 
                                                                                        NodePattern.N.withHeadRelation("acl:relcl").and(severalDependents("cop"))))
                                  .trace("misattached cop")))
  );
  private static final NodePattern beModalAntipatterns = NodePattern.or(
    NodePattern.N.directlyBefore(CommonPatterns.HYPHEN_NODE), // n't have to be sold in winter.
    NodePattern.N.withHeadRelation("cop|aux|aux:pass").and(markedNodeMatches("Be", NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("det")))), // va be a problem
    markedNodeMatches("Be", NodePattern.N.directlyBefore(NodePattern.N.pos("JJ.*").withHeadRelation("amod"))) // should be sandy soil, can be big food blog
  );
  private static final NodePattern misparsedCompound = WordSeparation.nounLikeGerund.directlyBefore(NodePattern.N.pos("NN.*").directlyAfterHead());
  private static final NodePattern haveAntipatterns = NodePattern.or(
    NodePattern.N.withHead("cop|aux|aux:pass", 
                           NodePattern.N.withDependent("aux", 
                                                       NodePattern.N.form("have|has|had")).noDependents("cop|aux|aux:pass", NodePattern.N.before("Aux"))
                             .withHeadRelation("acl:relcl").withDependent("nsubj").noDependents("i?obj")
    ),
    NodePattern.N.directlyAfter(NodePattern.N.form("to")),
    markedNodeMatches("Aux", NodePattern.N.directlyBefore(NodePattern.N.form("to"))),
    NodePattern.N.withHead("acl:relcl", ROOT.andNot(EnglishTreePatterns.clause)), 
    NodePattern.N.potentialPos("JJ").noDependents("obj").directlyAfter("Aux"), // have high and dry
    NodePattern.N.pos("VBP?")
      .andOr(NodePattern.N.directlyAfter(NodePattern.N.pos("NN.*")).trace("have somebody do something"), // "We have #hosting"
             NodePattern.N.markAs("Base").withHead("cop|aux|aux:pass", NodePattern.N.withDependent("mark", NodePattern.N.form("to").between("Aux", "Base")))
               .trace("Y have to be VBed")),
    // not bare because of many adjectives that looks like nouns (consideration, distance, hope, etc)
    NodePattern.N.potentialPos("JJR").withDependent("obj"), // "have any further idea" is ok
    NodePattern.N.form("ringed"), // asteroid is stared in a ring system (wrong POS tag)
    misparsedCompound,
    verbsMissingNounPosTags.noForm("do").noDependents("obj"), // have also returned
    NodePattern.N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", NodePattern.N.form("that|who|which")),  // have that holding down, who being hit, which resulting
    NodePattern.N.withDependent("advmod", NodePattern.N.form("better")),
    NodePattern.N.potentialPos("NN.*").directlyBefore(NodePattern.N.pos("CD")),
    NodePattern.N.markAs("Next").withDependent("discourse", NodePattern.N.between("Aux", "Next")),
    NodePattern.N.withHead("cop|aux|aux:pass", withImperativeAllowingSubject),
    NodePattern.N.inFormSequence(0, "double", "the")
  );
  private static final NodePattern beDoAntiPatterns = NodePattern.or(WordSeparation.mayBe,
                                                                     NodePattern.N.withHead("cop|aux|aux:pass", NodePattern.N.withDependent(".*", Questions.whWord)));
  private static final NodePattern possiblePlural =
    apostropheS.directlyAfter(CommonPatterns.upperCase); // "Farm's" is more likely a plural than a possessive

  private static NodePattern copDoubling() {
    return NodePattern.N
      .withDependent("cop", NodePattern.N.markAs("FirstCop").includeIntoReport())
      .withDependent("cop", NodePattern.N.markAs("SecondCop").directlyAfter("FirstCop").includeIntoReport())
      .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", NodePattern.N.markAs("Subj"))
      .and((pred, match) -> {
        Node firstCop = match.getMarkedNode("FirstCop");
        Node secondCop = match.getMarkedNode("SecondCop");
        Node subject = match.getMarkedNode("Subj");
        Number subjectNumber = subjectNumber(subject, pred);
        Number firstCopNumber = verbNumber(firstCop);
        Number secondCopNumber = verbNumber(secondCop);
        if (subjectNumber.conflictsWith(firstCopNumber) && !subjectNumber.conflictsWith(secondCopNumber)) {
          return match.withCorrector(NodeCorrector.removeNode(firstCop));
        }
        if (subjectNumber.conflictsWith(secondCopNumber) && !subjectNumber.conflictsWith(firstCopNumber)) {
          return match.withCorrector(NodeCorrector.removeNode(secondCop));
        }
        return null;
      }
      )
      .message(INCOMPATIBLE_VERB_FORMS);
  }

  private static NodePattern clausalCopDoubling() {
    return NodePattern.N.withHeadRelation("clausal_comp")
      .withPhraseStart(NodePattern.N.form("as").withHeadRelation("mark"))
      .withDependent("cop", NodePattern.N.markAs("Cop").correct(NodeCorrector.replace("")))
      .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl", NodePattern.N.directlyBefore("Cop"))
      .message(INCOMPATIBLE_VERB_FORMS);
  }

  private static NodePattern auxCompatibility() {
    NodePattern possiblyMainDo = NodePattern.N.markAs("Finite")
      .withDependent("aux", NodePattern.N.lemma("do").markAs("Do"))
      .noDependents("nsubj", NodePattern.N.between("Do", "Finite"))
      .noDependents("advmod", negation) // "is not do"
      .noDependents("xcomp")
      .andOr(NodePattern.N.withDependent("advmod", NodePattern.N.pos("RB.*").between("Do", "Finite")),
             NodePattern.N.noDependents("i?obj", NodePattern.N.afterHead()),
             NodePattern.N.withHead("acl:relcl", CommonPatterns.skipUp("nmod", ROOT)))
      // 'Do this'/'Do mowing, Tom', but 'He saw the picture did you?'
      .potentialPos("NN.*|VBG");
    NodePattern willAmbiguity = NodePattern.N.inFormSequence(1, "at", "will");
    return NodePattern.N
      .withDependent("cop|aux|aux:pass", NodePattern.N.markAs("FirstAux"))
      .noDependents("cop|aux|aux:pass",
                    or(CommonPatterns.capitalizedMiddle, 
                       wordSlashWord, 
                       quotedWord,
                       willAmbiguity, // keep "will" out of a noun phrase or after an adverb; [Will] it be done // "binary/tertiary" // "[would] /hear"; [can] (Kevin)
                       NodePattern.N.afterHead(), // "(big?) ? they must be well known"; "then required to to"
                       afterAposOrQuote,
                       beforeAposOrQuote,
                       NodePattern.N.noPotentialPos("VB.*|MD").noForm("ca|wo").andNot(beTypo).andNot(beenTypo)))
      .andNot(auxCcAux)
      .andOr(NodePattern.N.noPos("VB.*"), NodePattern.not(CommonPatterns.capitalizedMiddle)) // "Can [] being omitted"; mixed expressions m------------- Miocene
      .andNot(possiblyMainDo) // "[do not] run for mayor. It'll take ...", "[can can]"
      .noDependents("acl:relcl|compound|nummod") // "0ld nonintuitive approach" is not
      .andNot(NodePattern.N.pos("VBN").withDependent("obl:npmod", NodePattern.N.potentialPos("VBP?")).directlyBefore(NodePattern.N.pos("NN.*"))) // Advertisements running fly tipping campaign urgently called on ... to...
      .andNot(NodePattern.N.inFormSequence(0, "fed", "ex"))  // "Fedex is online"
      .andNot(NodePattern.N.withDependent("expl").withDependent("nsubj(:pass|:outer)?|csubj(:pass)?").and(severalDependents("cop"))) // "There is an idea to do"
      .andNot(NodePattern.N.pos("VBG").andOr(NodePattern.not(CommonPatterns.possiblyConj(NodePattern.N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl"))), 
                                             NodePattern.N.anyMatchUntil("FirstAux", CommonPatterns.comma)))
      .noForm("thanks|bollocks") // discourse questions
      .noMatchUntil("FirstAux", or(wordInternalPunctuation, NodePattern.N.withHeadRelation("advmod").noPos())) // "here [?] must"; too many false positives otherwise
      .andNot(NodePattern.N.noSpaceAfter().directlyBefore(CommonPatterns.HYPHEN_NODE)) // auto-generated
      .andNot(NodePattern.N.noSpaceBefore().directlyAfter(CommonPatterns.HYPHEN_NODE)) // not part of a compound
      .andNot(NodePattern.ROOT.directlyAfter(CommonPatterns.ellipsis)) // "The future . . . is uncertain"
      .noDependents("det|advmod", NodePattern.N.form("no")) // "We will have no lower limit in importance"; no is done
      .noDependents("csubj", NodePattern.N.beforeHead().withDependent("nsubj", Questions.whWord)) // "comments which are very helpful to users to go through before closing"
      .and((predicate, match) -> {
        // All cop/aux dependents are collected in tree order; the first auxiliary that yields a
        // report wins, and every auxiliary is marked as touched so other rules skip them.
        List<Node> auxVerbs = predicate.findDependents("cop|aux|aux:pass");
        AuxMainVerbForm sequence = new AuxMainVerbForm(auxVerbs, predicate);
        for (Node verb : auxVerbs) {
          // Auxiliaries are checked left to right, and each one is compared only with the word
          // that follows it in the chain.
          NodeMatch result = sequence.checkAux(verb, match);
          if (result != null) {
            return result.withTouchedNodes(auxVerbs);
          }
        }
        return null;
      })
      .andNot(CommonPatterns.beforeSlashOrParenth)
      .noDependents("advcl", argumentParsedAsAdvcl)
      .noDependents(NodePattern.N
                      .beforeHead().after("FirstAux").form("since|when") // "'when' is more likely a mark here than 'advmod' 
                      .trace("misparsed mark"))
      .andNot(NodePattern.N.form("do").withDependent("cop").withDependent("nsubj", NodePattern.N.lemma("note")).trace("the note Do")) // The Do note defines...
      .andNot(possiblySkipUp("cop|aux|aux:pass", apostropheS.noSpaceBefore().directlyAfter(NodePattern.PUNCT)).trace("possibly possessive 's"))
      .andNot(
        NodePattern.N.pos("VBG")
          .and(markedNodeMatches("FirstAux", NodePattern.N.form("is|was")))
          .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", NodePattern.N.pos("NN.*").noDependents("det", NodePattern.N.noForm("the")))
          .noDependents("cop|aux|aux:pass", NodePattern.not(NodePattern.N.alreadyMarkedAs("FirstAux"))) // "seeing is believing"
          .trace("seeing is believing"))
      .andNot(NodePattern.N.potentialPos("VB").withDependent("cop|aux|aux:pass", NodePattern.N.lemma("be")).withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", toCopulaSubject).andNot(avoidActive).trace("missing infinitive to"))
      .andNot(NodePattern.N.withDependent("dep", NodePattern.N.potentialPos("VB.*|MD").after("FirstAux").beforeHead()).trace("suspicious dep")) 
      ;
  }

  private AuxKind classify(Node aux, Node next) {
    if (EnglishTreePatterns.baseAux.matches(aux)) {
      return baseAntipatterns.matches(predicate) ? null : AuxKind.NeedsBase;
    }
    if (possiblePlural.matches(aux)) {
      return null; // surf's up
    }
    if (aux.hasLemma("be")) {
      return AuxKind.Be;
    }
    if (aux.hasLemma("have") && !aux.hasLemma("will") && haveAntipatterns.match(next, NodeMatch.EMPTY.withMarkedNode("Aux", aux)) == null) {
      return AuxKind.Have;
    }
    return null;
  }

  private NodeMatch checkAux(Node aux, NodeMatch match) {
    Node next = next(aux);

    // A subject that is not a noun, pronoun or verb makes "can"/"will" likely a noun itself, as in
    // "can wave", so nothing is reported.
    if (aux.hasForm("can|will") && subject != null && !subject.hasPos("NN.*|PRP|VB.*")) {
      return null; // can wave
    }
    // An empty list of POS readings means the tagger gave nothing to reason about, so no
    // correction can be picked.
    if (WordSeparation.mayBe.matches(next.nextNode()) ||
      next.posReadings().isEmpty()) {
      // could probably etc
      return null;
    }
    // Only when the next element is the predicate itself may it lack a verb tag; then it must
    // still be a verb or modal, or an adjective after "do".
    if (next == predicate) {
      if (afterAposOrQuote.matches(next)) return null; // we're trying to fix ''<NNS nmod case nsubj> <MD nsubj VB aux>'''s, which annoys me
      if (!next.hasPos("VB.*|MD") && !isNonBeCopula(aux, next)) {
        return null;
      }
    }

    AuxKind kind = classify(aux, next);
    if (kind == null) {
      return null;
    }
    
    // shouldFixNonBase is checked only for base-form auxiliaries, so "did eaten" is fixed while
    // "did eat" is left alone.
    if (kind == AuxKind.NeedsBase && shouldFixNonBase(aux, next)) {
      if (isNonBeCopula(aux, next)) {
        return match.withMessage("Did you mean the verb 'be'?")
          .withCorrectors(finiteAuxToBe(aux))
          .withReportedRange(aux.startOffset(), next.endOffset(), aux.tree());
      }

      match = match.withMessage(INCOMPATIBLE_VERB_FORMS)
        .withReportedNode(next, ReportingKind.Hover);
      // "can have to" is collapsed by deleting "have to", leaving "can".
      if (aux.hasForm("can") && next.hasLemma("have") && next.nextNode() != null && next.nextNode().hasForm("to")) {
        return match.withCorrector(NodeCorrector.replaceNodes(next, next.neighbor(1), ""));
      }
      if (aux.hasLemma("do")) {
        // With "do" followed by "be", both are merged into one inflected "be" instead of
        // inflecting each word.
        if (next.hasLemma("be")) { // Don't keep being unfair, don't be must be going
          return match.withCorrector(doBeCorrector(aux, next));
        }
        else if (next != aux.nextNode() && baseFormVerb.matches(next) && !next.hasLemma("do")) {
          match = replaceDoWithNext(match, aux, next);
        }
      }
      return match.withCorrectors(baseFormCorrectors(aux, next));
    }
    if (kind == AuxKind.Be) {
      // "be" followed by an auxiliary "do" gets a message of its own; removeBe is offered only
      // when the predicate is a bare VB and a subject is known.
      if (isBeDo(aux, next) && !beDoAntiPatterns.matches(aux)) {
        return match.withCorrector(subject != null && predicate.hasPos("VB") ? removeBe(aux, next) : null)
          .withCorrectors(NonProgressive.noSuggestions.matches(predicate) ? List.of() : auxCorrectors(aux, next, "VBG"))
          .withMessage("Auxiliary 'do' should not be placed after auxiliary 'be'");
      }
      if (next == predicate && NonProgressive.prohibit.matches(next)) {
        // orElseThrow relies on NonProgressive.prohibit matching only words that carry a VBG
        // reading.
        String lemma = StreamEx.of(next.tokenReadings()).findFirst(r -> r.hasPos("VBG")).orElseThrow().lemma();
        return match.withCorrector(removeBe(aux, next)).withMessage("The verb '"+lemma+"' is usually not used in '-ing' form");
      }
      if (next.hasPos("MD") && beModalAntipatterns.match(next, match.withMarkedNode("Be", aux)) == null) {
        // A modal after "be" inside the chain means "be" is extra: it is removed together with a
        // following negation, so "is not can" drops "is not".
        if (next != predicate) { // there is more to remove
          return match.withMessage("Excessive " + aux.quotedPresentableText() + "?").withCorrector(NodeCorrector.replaceNodes(aux, negation.matches(aux.nextNode()) ? aux.nextNode() : aux, ""));
        }
        // "been" + modal predicate turns the modal into VBN, and a contracted "n't" attached to
        // the modal is removed as well.
        if (aux.hasForm("been")) {
          NodeCorrector corrector = NodeCorrector.inflect(next, "VB.*", "VBN")
            .join(beforeContractedNot.matches(next) ? NodeCorrector.removeNode(next.neighbor(1)) : null);
          return match.withMessage(INCOMPATIBLE_VERB_FORMS)  
            .withCorrector(corrector);
        }
      }
      // A gerund or adjective-like word after "be" is treated as correct, and so is VBN after an
      // apostrophe-s, since "'s done" can read as "has done".
      if (next.hasPos("VBG") || verbsMissingAdjPosTags.matches(next) || next.hasPos("VBN") && apostropheS.matches(aux)) {
        return null; // couldn't have been doing something, then "couldn't have been doing" is fine ("having"+VBN is probably a mistake, though)
      }
      if (beAntipatterns.match(next, match.withMarkedNode("Aux", aux)) != null) {
        return null;
      }

      List<NodeCorrector> correctors = beCorrectors(aux, next);
      match = match.withCorrectors(correctors);
      // When a typo directly follows an apostrophe and the reported range covers the auxiliary,
      // the report is widened to every change plus the word before the apostrophe.
      if (startsWithApostrophe.noSpaceBefore().matches(aux) &&
          match.withAnchor(predicate).reportedRanges().stream().anyMatch(r -> r.containsInclusive(aux.startOffset()))) {
        // special message range logic when there is a typo right after the apostrophe (e.g., just in "that's tye example")
        for (NodeCorrector corrector : correctors) {
          match = match.withReportedRange(corrector.calcChangeRange(), aux.tree());
        }
        match = match.withReportedNode(aux.prevNode());
      }
      return match.withMessage(INCOMPATIBLE_VERB_FORMS).withReportedNode(next, ReportingKind.Hover);
    }
    if (kind == AuxKind.Have) {
      // A "have" auxiliary is flagged only when the next word is not a VBN; "have" as a main verb
      // right after the auxiliary also gets a correction that drops the auxiliary.
      if (!next.hasPos("VBN")) {
        if (next == aux.nextNode() && mainHaveVerb.matches(next)) {
          match = match.withCorrector(NodeCorrector.removeNode(aux));
        }
        return match.withMessage(INCOMPATIBLE_VERB_FORMS)
          .withCorrectors(auxCorrectors(aux, next, "VBN"))
          .withReportedNode(next, ReportingKind.Hover);
      }
    }
    return null;
  }

  private boolean shouldFixNonBase(Node aux, Node next) {
    // Any one of these is enough: a repeated "do", a word whose own tags contain no base form, a
    // modal inside the chain, or "will".
    return next != predicate && aux.hasLemma("do") && next.hasLemma("do") || // do[aux] do
           !next.tagIndependently().hasPos("VB") || // do eating, did eaten 
           next.hasPos("MD") && next != predicate || // did can fly
           next.hasForm("will") // do will
      ;
  }

  @Nullable
  private NodeCorrector doBeCorrector(Node auxDo, Node auxBe) {
    // The merged "be" form is only built for the first auxiliary with a known subject, since
    // agreement depends on both; in any other case the result is null, which means no correction.
    if (subject != null && auxDo == auxVerbs.getFirst()) {
      Node nt = beforeContractedNot.matches(auxBe) ? auxBe.neighbor(1) : null;
      String be = VerbInflectionNumber.from(predicate, subject).sameTense(auxBe).inflectBe();
      // For "don't be" with a contracted negation, "do" becomes the inflected be plus the negation
      // text, and the separate be and "n't" tokens are removed.
      return NodeCorrector.replace(auxDo, be + (nt != null ? nt.lowForm() : "")).join(NodeCorrector.replaceNodes(auxBe, nt != null ? nt : auxBe, ""));
    }
    return null;
  }

  private boolean isBeDo(Node aux, Node next) {
    return next.hasLemma("do") && next != predicate && aux.hasLemma("be");
  }

  private static NodePattern haveComp() {
    NodePattern havePattern = NodePattern.N.lemma("have").pos("VB[ZPD]?").noLemma("will");
    return NodePattern.N.pos("VBG?").noPos("VBN").andOr(
      NodePattern.N.withHeadRelation("ccomp|xcomp").directlyAfter(havePattern.withHeadRelation("root|ccomp").noDependents("obj")),
      // yet to have 0 clue; "having sexual
      ROOT.withDependent("aux", havePattern.directlyBeforeHead())) // "had done"
      .andNot(misparsedCompound)
      .andNot(unlikelyToBeVerb) // had what, had well
      .and((node, match) -> {
        // The auxiliary "have" is assumed to stand right before the node, which both branches of
        // the pattern require via directlyAfter/directlyBeforeHead.
        Node have = node.neighbor(-1);
        return match.withCorrectors(
          new AuxMainVerbForm(List.of(have), node).auxCorrectors(have, node, "VBN"));
      }).andOptionally(NodePattern.N.pos("VB").correct(NodeCorrector.insertBefore("to ")))
      .and((node, match) -> {
        node.head();
        // "Isn't it what have we always wanted?" -> Please, no completions for have
        return match.withMessage(INCOMPATIBLE_VERB_FORMS);
      });
  }

  private static NodeMatch replaceDoWithNext(NodeMatch match, Node aux, Node next) {
    match = match.withReportedNodes(aux, next);
    // Past "did" with "can" gives "could", so "did can fly" becomes "could fly"; in every other
    // case the next word's form replaces the "do".
    String replacement = aux.hasPos("VBD") && next.hasLemma("can") ? "could" : next.lowForm();
    if (beforeContractedNot.matches(aux)) {
      match = match.withReportedNode(aux.nextNode());
      // "doesn't can" is rewritten into one token, "can’t", because the negation belongs to "do"
      // and cannot stand after "can".
      if ("can".equals(replacement)) {
        return match.withCorrector(NodeCorrector.replaceNodes(aux, aux.neighbor(1), "can’t").join(NodeCorrector.removeNode(next))); // n't -> can't        
      }
    }
    return match.withCorrector(
      NodeCorrector.replace(aux, replacement).join(NodeCorrector.removeNode(next)));
  }

  private static boolean isNonBeCopula(Node aux, Node next) {
    // Only "do" whose head is the adjective next to it counts, as in "do happy", so the fix
    // proposes a "be" form.
    return next == aux.head() && !next.hasPos("VB.*") && next.hasPos("JJ.*") && aux.hasLemma("do");
  }

  private List<NodeCorrector> baseFormCorrectors(Node aux, Node next) {
    // "becoming" after a base auxiliary is split into "be coming" rather than being inflected to
    // "become".
    if (next.lowForm().equals("becoming")) {
      return List.of(NodeCorrector.replace(next, "be coming"));
    }
    Node afterAux = aux.nextNode();
    if (beTypo.matches(afterAux)) {
      return List.of(NodeCorrector.replace(afterAux, "be"));
    }
    if (next != afterAux && beTypo.matches(next)) {
      // avoid 'we will would be', 'will be be'
      return List.of(NodeCorrector.replace(next, "be"));
    }
    // Corrections for later auxiliaries are computed by checking next recursively, then joined
    // onto this fix so a single suggestion repairs the whole chain.
    List<NodeCorrector> nextCorrectors = next == predicate ? List.of() : nextAuxCorrectors(next);
    List<NodeCorrector> result = new ArrayList<>();
    if (!skipBaseFormSuggestion.matches(next)) {
      // Only later fixes starting after next are joined, so two changes never overlap on the same
      // token.
      result.addAll(joinWithNextFixes(NodeCorrector.inflect(next, "VB.*", "VB"), filterAfter(nextCorrectors, next.endOffset())));
    }
    if (predicate == next && !next.hasLemma("please")) {
      if (aux.hasLemma("do")) {
        if (!NonProgressive.noSuggestions.matches(next) || next.tagIndependently().hasPos("VBN")) {
          result.addAll(finiteAuxToBe(aux));
        }
      } else if (next.tagIndependently().hasPos("VB[NG]")) {
        result.addAll(insertBeOrHave(aux, next));
      }
    }

    if (next != predicate) {
      Node overNext = next(next);
      // Two base-form verbs in a row make the middle auxiliary redundant, so removal of it, or of
      // the first auxiliary, is proposed.
      if (baseFormVerb.matches(overNext) || overNext == predicate && overNext.tagIndependently().hasPos("VB")) {
        // "Do" or "have" is redundant, since there are two main verbs.
        boolean isNextNegated = beforeContractedNot.matches(next);
        // A negated middle auxiliary cannot simply be dropped, since its "n't" would be left
        // dangling; removeNegatedNext deals with it.
        if (!isNextNegated) {
          result.add(NodeCorrector.removeNode(next));
        }
        if (subject != null && aux.isAfter(subject) && baseFormVerb.matches(aux) && !negation.matches(afterAux)) {
          // "he + can + do" -> "he + do"; "not" is problematic, "we just were not" -> "we just wera not"
          result.addAll(joinWithNextFixes(NodeCorrector.removeNode(aux), filterAfter(nextCorrectors, next.startOffset())));
        }
        if (isNextNegated) {
          result.add(removeNegatedNext(aux, next));
        }
      }
    }
    // Used only when nothing else was produced: "will" is read as a noun typo, giving "wish" for
    // the predicate and "become" in the middle of the chain.
    if (result.isEmpty() && next.hasForm("will")) {
      // won't be done hopefully, won't help
      return List.of(NodeCorrector.replace(next, next == predicate ? "wish" : "become")); // avoid "Could you maintain?" -> "maintain"
    }
    return result;
  }

  private static NodeCorrector removeNegatedNext(Node aux, Node next) {
    NodeCorrector removeNext = NodeCorrector.removeNode(next).join(NodeCorrector.removeNode(next.neighbor(1)));
    String contracted = ToggleContraction.contractNegation(aux.lowForm());
    // The negation moves onto aux in contracted form, e.g. "can" plus removed "not" becomes
    // "can't", unless aux already carries a contraction.
    if (contracted != null && !beforeContractedNot.matches(aux)) {
      removeNext = removeNext.join(NodeCorrector.replace(aux, contracted));
    }
    return removeNext;
  }

  private static List<NodeCorrector> filterAfter(List<NodeCorrector> correctors, int offset) {
    // Keeps only correctors whose change starts at offset or later; equal offsets are kept.
    return correctors.stream().filter(c -> c.calcChangeRange().start() >= offset).toList();
  }

  private static List<NodeCorrector> joinWithNextFixes(NodeCorrector corrector, List<NodeCorrector> fixesForNext) {
    // An empty list still yields the corrector alone; in any other case one combined corrector is
    // produced per later fix.
    return fixesForNext.isEmpty() ? List.of(corrector) : 
           fixesForNext.stream().map(corrector::join).toList();
  }

  private List<NodeCorrector> nextAuxCorrectors(Node next) {
    NodeMatch match = checkAux(next, NodeMatch.EMPTY);
    if (match == null) return List.of();
    return match.correctors();
  }

  private static List<NodeCorrector> insertBeOrHave(Node aux, Node next) {
    // "have" is inserted for a participle with an object or after "may"/"might", as in "may gone"
    // → "may have gone"; "be" is inserted everywhere else.
    String toInsert = !next.hasPos("VBG") && (next.hasDependent("i?obj") || aux.hasForm("may|might")) ? "have" : "be";
    if ("have".equals(toInsert) && aux.hasLemma("can")) return List.of(); // The home can called a bungalow.
    if ("be".equals(toInsert) && next.hasPos("VBN") && nonPassive.matches(next)) return List.of(); // go replaced, but nothing supplied
    // With no subject or "never" between aux and next, the word goes right after aux, or after the
    // negation that follows aux; otherwise it goes right before next.
    if (!next.hasPos("VBG") &&
        !aux.nextUntil(next).anyMatch(n -> n.hasForm("never") || // may be never drafted
                                           n.hasHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?|expl"))) {
      return List.of(NodeCorrector.insertAfter(negation.matches(aux.nextNode()) ? Objects.requireNonNull(aux.nextNode()) : aux, " " + toInsert));
    }
    return List.of(NodeCorrector.insertBefore(next, toInsert + " "));
  }

  private List<NodeCorrector> finiteAuxToBe(Node aux) {
    // A finite auxiliary and a known subject are required, since the "be" form is inflected from
    // both; otherwise the list is empty.
    if (subject != null && aux.hasPos("VB[ZDP]")) {
      if (suggestBeAux.matches(predicate)) {
        String be = VerbInflectionNumber.from(predicate, subject).sameTense(aux).inflectBe();
        // "am" cannot take a contracted negation, so "don't" becomes "am not" rather than "amn't".
        if (beforeContractedNot.matches(aux) && "am".equals(be)) {
          return List.of(NodeCorrector.replaceNodes(aux, aux.neighbor(1), "am not"));
        }
        return List.of(NodeCorrector.replace(aux, be));
      }
    }
    return List.of();
  }

  static final NodePattern nonPassive = 
    or(NodePattern.N.lemma("seem|keep|try|occur|happen|arise|exist|result|belong|differ|talk"), // happening, existing
       NodePattern.N.lemma("lack|suffer"), // lacking, suffering  // "everyone will was be" 
       NodePattern.N.lemma("disappear|work|sleep"), // "is now came into play"
       NodePattern.N.lemma("begin"),
       NodePattern.N.lemma("go").andOr(NodePattern.N.noPos("VBN"), // "go wrong" is both an active adjective phrase and a passive
                  NodePattern.N.withDependent("xcomp", NodePattern.N.pos("JJ.*").noDependents("cop|aux|aux:pass")).trace("go wrong"),
                  NodePattern.N.withDependent("obl", NodePattern.N.withDependent("case", NodePattern.N.form("to"))).trace("go to")),
       NodePattern.N.lemma("consist").withDependent("obl", NodePattern.N.withDependent("case", NodePattern.N.form("of"))),
                 // rely, smth rely upon smth
       NodePattern.N.lemma("depend").noDependents("obl", NodePattern.N.form("(up)?on").noDependents()),
       NodePattern.N.lemma("agree").noDependents("nsubj.*", NodePattern.N.form("it")),
       // it can be known by many
       NodePattern.N.lemma("know|realize").noDependents("nsubj.*|expl", NodePattern.N.form("it")).noDependents("obl").noDependents("xcomp|advcl", withToMark),
       NodePattern.N.lemma("forget|tend").withDependent("advcl|xcomp", withToMark)
    );
  private static final NodePattern avoidActive = 
    or(goingTo, // going to mean
       NodePattern.N.lemma("know|seem").noDependents("ccomp|obj|expl"), // know being X; know to do Y
       surpriseThat, // the court of appeal ruled that it was a surprise that the cost comparisons had not been properly done.
       Semantics.useSupposeTo,
       Semantics.rareIntransitiveMeaning,
       NonProgressive.useFor,
       lacksObligatoryArguments,
       NodePattern.N.withDependent("nsubj:pass", NodePattern.N.markAs("Subj")).and(Unlikely.between(SemCompatibility.Relation.Subject, NodePointer.anchor(), NodePointer.marked("Subj"))) // could be being done, rather than that could be doing
    );
  private static final NodePattern suggestBeAux = or(NodePattern.N.pos("VBG|JJ.*").noDependents("conj", NodePattern.N.noPos("VBG|JJ.*")),
                                     NodePattern.N.potentialPos("VBN").andOr(EnglishValences.definitelyTransitive,
                                                                             Semantics.rareIntransitiveMeaning));
  private static final NodePattern suggestNounCopulaHeads = NodePattern.N.withDependent("nmod(:poss)?|det|nummod|acl(:relcl)?|compound|amod|case")
    .noDependents("obj");
  private static final NodePattern onlyCopulaSuggestions = or(unlikelyToBeVerb,
                                             // they same but could have more different
                                             NodePattern.N.withDependent("obl", NodePattern.N.withDependent("case", NodePattern.N.form("than"))),
                                             NodePattern.N.withDependent("nmod(:poss)?|det|nummod|acl(:relcl)?|compound|amod|case"));
  static final Map<String, List<String>> verbsToAdjectives =
    WordSet.multiValueMap(WordSet.loadLines("en/words/verbs_to_adjectives.txt"));

  private List<NodeCorrector> beCorrectors(Node be, Node next) {
    NodeCorrector fixAgreement = fixAgreement(be);
    List<NodeCorrector> result = new ArrayList<>();
    if (next == predicate) {
      if (wendWentTypo.matches(next)) {
        result.add(NodeCorrector.replace(next, "went").join(NodeCorrector.removeNode(be)));
      }
      result.addAll(replaceByMap(next, verbsToAdjectives));
      if (suggestNounCopulaHeads.matches(next)) {
        result.addAll(replaceByMap(next, UnexpectedVerb.verbsToNouns));
      }
      // Noun- or adjective-like heads keep only the mapped word replacements when any exist;
      // verb-form fixes would mislead there.
      if (!result.isEmpty() && onlyCopulaSuggestions.matches(next)) return result;
      // A passive subject repeating the object, e.g. "the car was bought the car", gets a
      // participle and the duplicate object phrase removed.
      NodeMatch match = subjectObjectDuplication.match(next);
      if (match != null) {
        Node obj = match.getMarkedNode("Obj");
        result.add(NodeCorrector.inflect(next, "VB.*", "VBN")
                     .join(fixAgreement)
                     .join(NodeCorrector.replaceNodes(obj.phraseStart(), obj.phraseEnd(), "")));
      }
    }
    if (next.tagIndependently().hasPos("VB") && apostropheS.matches(be)) {
      // An apostrophe-s before a base verb is replaced by the same apostrophe plus "d", keeping
      // the typed apostrophe character.
      result.add(NodeCorrector.replace(be, be.form().charAt(0) + "d"));
    }
    // A next word with contracted "n't" is never inflected or removed, because the contraction
    // attaches to it.
    boolean mayChangeNext = !beforeContractedNot.matches(next);
    boolean suggestVbn = suggestVbn(next, be) && !nonPassive.matches(next); // could be were
    if (suggestVbn && mayChangeNext) {
      result.add(NodeCorrector.inflect(next, "VB.*", "VBN").join(fixAgreement));
    }
    boolean doubleBe = next.hasLemma("be");
    if (next != predicate ||
      !suggestOnlyPassive.matches(predicate)) {
      if (!NonProgressive.noSuggestions.matches(next)) {
        if (doubleBe) {
          if (be.hasForm("being") && !predicate.hasDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl")) return List.of(); // being great is here

          // A present or past "be" directly before a past "be" form ("were was") keeps the first
          // and drops the second.
          boolean presentPast = be.nextNode() == next && be.hasPos("VB[PZD]") && next.hasPos("VBD"); // were was; "is was" is ok, but "is were" is not
          if ((be.hasForm("be") && next.hasForm("be") && be.nextNode() != next) ||
              !mayChangeNext || presentPast) {
            result.add(NodeCorrector.removeNode(be)); // avoid be being be
          }
          if (mayChangeNext && !presentPast) {
            result.add(NodeCorrector.removeNode(next).join(fixAgreement)); // be being -> being
          }
        }
        // Gerund suggestions need a finite or participle "be", so "be run" is not changed to "be
        // running".
        if (mayChangeNext && be.hasPos("VB[ZPDN]") && suggestGerundAfterBe.matches(next)) {
          result.add(NodeCorrector.inflect(next, "VB.*", "VBG").join(fixAgreement));
        }
      }
      if (!doubleBe && suggestRemovingBe(be, next) && !avoidActive.matches(next)) {
        NodeCorrector toFinite = removeBe(be, next);
        if (toFinite != null) result.add(toFinite);
      }
    }

    if (next.hasPos("VBN")) {
      // A contracted "'m"/"'re" before a participle becomes "'ve" with the same apostrophe
      // character.
      if (be.hasForm("['’`‘](m|re)")) {
        result.add(NodeCorrector.replace(be, be.form().charAt(0) + "ve"));
      }
      else if (be.hasForm("am|are")) {
        result.add(NodeCorrector.replace(be, "have"));
      }
      else if (be.hasForm("is")) {
        result.add(NodeCorrector.replace(be, "has"));
      }
      else if (be.hasForm("were")) {
        result.add(NodeCorrector.replace(be, "have").join(fixAgreement));
      }
      else if (be.hasForm("was")) {
        // With no subject, or any other subject, "was" becomes "has"; plural, "I" and "you"
        // subjects get "have".
        if (subject != null && (subject.hasForm("I|you") || subject.hasPos("NNS"))) {
          result.add(NodeCorrector.replace(be, "have"));
        } else {
          result.add(NodeCorrector.replace(be, "has"));
        }
      }
    }

    if (suggestVbn && next == predicate) {
      // no synonyms allowed since they may be antonyms ("race was stopped")
      Set<String> nextLemmas = new HashSet<>(next.lemmaReadings());
      // Other VBN forms that share a lemma with next are filtered out, and at most one similar
      // word is offered.
      result.add(NodeCorrector.replace(next,
        next.similarWordsOfPos("VBN").filter(s -> next.tree().treeSupport().tagToken(s).lemmaReadings().stream().
          noneMatch(nextLemmas::contains)).limit(1).toList()));
    }

    return result;
  }

  @Nullable
  private NodeCorrector fixAgreement(Node aux) {
    // Agreement is fixed only on the first auxiliary, the one that carries the subject's number.
    if (aux == auxVerbs.getFirst() && subject != null) {
      Number subjectNumber = subjectNumber(subject, predicate);
      if (subjectNumber.conflictsWith(verbNumber(aux))) {
        List<NodeCorrector> correctors = new AgreementSet(subject, subjectNumber).changeVerbNumber(aux, false);
        return correctors == null || correctors.isEmpty() ? null : correctors.getFirst();
      }
    }
    return null;
  }

  static List<NodeCorrector> replaceByMap(Node node, Map<String, List<String>> map) {
    // Each lemma reading with an entry in the map gives one replacement; readings without an entry
    // are skipped.
    return StreamEx.of(node.lemmaReadings())
      .map(map::get)
      .nonNull()
      .map(suggestions -> NodeCorrector.replace(node, suggestions))
      .toList();
  }

  @Nullable
  private NodeCorrector removeBe(Node be, Node next) {
    // A "be" with any dependents is left in place, because removing it could strand them.
    if (be.hasDependent(".*")) return null; // more risky

    // "be" before its subject is removed only when next repeats the same form, and then next is
    // the token cleared.
    if (subject != null && be.isBefore(subject)) {
      // "there other applications are possible"
      return next.lowForm().equals(be.lowForm()) ? NodeCorrector.replace(next, "") : null;
    }
    if (isToBeVB(be, next)) return NodeCorrector.replace(be, "");

    // After a VBN or VBG "be", next takes that same form; a non-finite next becomes a base form; a
    // finite next stays as is.
    NodeCorrector inflectNext = be.hasPos("VBN") ? NodeCorrector.inflect(next, "VB.*", "VBN") :
                                be.hasPos("VBG") ? NodeCorrector.inflect(next, "VB.*", "VBG") :
                                !next.hasPos("VBP?") ? NodeCorrector.inflect(next, "VB.*", "VB") :
                                null;
    VerbInflectionNumber number = VerbInflectionNumber.fromLikely(predicate, subject);
    // Returns null when the subject's number cannot be guessed, since no finite form can be built.
    if (number == null) return null;
    
    VerbInflectionNumber.Inflector inflector = next.hasPos("VBD") && !next.hasPos("VBN") ?
                                               number.past(true) : number.sameTense(be);

    boolean negated = negation.matches(be.nextNode());
    if (be == auxVerbs.getFirst()) {
      // "were not being" is left as it is, because replacing it with "do" would give "did not be".
      if (negated && next.hasLemma("be")) return null; // they were not being managed professionally
      // A negated first "be" turns into the matching "do" form, so "was not go" becomes "did not
      // go"; a non-negated one is removed and next becomes finite.
      return negated ?
             NodeCorrector.replace(be, (startsWithApostrophe.matches(be) ? " " : "") + inflector.inflectDo())
               .join(inflectNext) :
             NodeCorrector.replace(be, "").join(inflector.inflectFinite(next));
    } else {
      return negated ? inflectNext : NodeCorrector.replace(be, "").join(inflectNext);
    }
  }

  private boolean suggestRemovingBe(Node be, Node next) {
    // Without a subject, "be" is removed only in the "to be VB" case.
    if (subject == null) return isToBeVB(be, next);
    Node firstAux = auxVerbs.getFirst();
    return EnglishTreePatterns.baseAux.matches(firstAux) && next.hasPos("VB") ||
      next == predicate && be.hasForm("being") || // "Arguing being a tough job" is redundant
      be == firstAux && possiblyFinite.matches(next) || // being do
      be == firstAux && nonPassive.matches(predicate) && subjectNumber(subject, predicate) == singular; // /was/ attended
  }

  private static boolean isToBeVB(Node be, Node next) {
    return be.prevNode() != null && "to".equals(be.prevNode().lowForm()) && next.hasPos("VB") &&
      // avoid should have to be paying
      !WordConfusion.copHeadTypo.matches(next);
  }

  private static final NodePattern noDirectObject =
      NodePattern.N.noDependents("xcomp", NodePattern.N.pos("NN.*").andNot(clause))
        .andNot(possiblySkipDown("obl", NodePattern.N.withDependent("i?obj", NodePattern.or(NodePattern.N.afterHead(), // Database views and sets are defined by
                                                                                            NodePattern.N.form("what|which").withHead(NodePattern.N.noDependents("nsubj:pass")))))) // a transformation is described by
        .andNot(NodePattern.N.withHeadRelation("acl:relcl").withOnlyDependents(NodePattern.N.withHeadRelation("cop|aux|aux:pass")).trace("aux-only clause"));
  private static final NodePattern toAmodCopula =
    NodePattern.N.directlyBefore(NodePattern.N.pos("NN.*").withHeadRelation("i?obj")).directlyAfter(
      NodePattern.N.withHeadRelation("advmod")).withDependent("cop");

  private boolean suggestVbn(Node next, Node be) {
    if (next.hasLemma("be")) {
      // A "be" form after "be" becomes "been" only after apostrophe-s, or when it is the predicate
      // and has no clausal complement.
      return next.lowForm().startsWith("be") &&
             (apostropheS.matches(be) || next == predicate && next.findDependents("clausal_comp").isEmpty());
    }
    if (next == predicate) {
      if (EnglishValences.definitelyIntransitive.matches(predicate)) return false;
      return noDirectObject.matches(predicate) ||
             EnglishValences.mayHaveTwoObjects.matches(predicate) ||
             toAmodCopula.matches(predicate);
    }
    // A word that could be finite in the middle of the chain is not made into a participle.
    if (possiblyFinite.matches(next)) return false;
    return predicate.hasPos("VBN");
  }

  List<NodeCorrector> auxCorrectors(Node aux, Node next, String basePosReplacement) {
    if (beforeContractedNot.matches(next)) {
      List<String> fullAux = ToggleContraction.decontractVerb(aux);
      NodeCorrector removeAux = NodeCorrector.replace(aux, "");
      List<NodeCorrector> result = new ArrayList<>();
      if (!isBeDo(aux, next) || !predicate.hasPos("VB")) {
        result.addAll(StreamEx.of(baseFormCorrectors(next, predicate)).map(removeAux::join).toList());
      }
      result.add(removeAux.join(NodeCorrector.replace(next, fullAux)).join(NodeCorrector.inflect(predicate, "VB.*", basePosReplacement)));
      return result;
    }
    List<NodeCorrector> result = new ArrayList<>();
    if (!negation.matches(next.nextNode())) {
      if (beenTypo.matches(next)) {
        result.add(NodeCorrector.replace(next, "been"));
      }
      if (gotTypo.matches(next)) {
        result.add(NodeCorrector.replace(next, "got"));
      }
      else {
        result.add(NodeCorrector.inflect(next, "VB.*", "VBN"));
      }
    }
    if (next == predicate && next.hasPos("VB[ZPG]?") && !next.hasPos("VB[DP]")) {
      result.add(NodeCorrector.insertBefore(next, "been ").join(NodeCorrector.inflect(next, "VB.*", "VBG")));
    }
    if (suggestHaveTo.matches(next)) {
      result.add(NodeCorrector.insertBefore(next, "to "));
    }
    return result;
  }
}
