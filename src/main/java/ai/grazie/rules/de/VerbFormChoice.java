package ai.grazie.rules.de;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.ChangeLemma;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.WordSet;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.languagetool.tools.StringTools;

class VerbFormChoice {

  /**
   * Package-visible message for suggestions that insert a missing finite auxiliary;
   * missingFiniteVerb uses it as well.
   */
  static final String MISSING_VERB_MSG = "Fehlt ein Verb?";

  private static final String REDUNDANT_AUX = "Redundantes Hilfsverb?";
  private static final String REDUNDANT_VERB = "Redundantes Verb?";
  /**
   * Matches a node whose governing verb, reached after climbing out of any coordination, is itself
   * preterite or has a preterite auxiliary or copula. calculatePossibleVerbReplacements uses it to
   * choose PRT over PRÄ for the inserted verb.
   */
  private static final NodePattern pastTense = NodePattern.N.withHead(
      CommonPatterns.skipConjUp(
          NodePattern.or(
              NodePattern.N.pos(".*PRT.*"),
              NodePattern.N.withDependent("aux|cop", NodePattern.N.pos(".*PRT.*"))
          )
      )
  );

  /**
   * Matches words starting with "de" whose only reading is the predicative verbal participle tag;
   * missingFiniteVerb rejects them, so they are not treated as participles lacking an auxiliary.
   */
  static final NodePattern deVerbsOnlyParticiple = NodePattern.N.form("de.+").onlyPos("PA2:PRD:GRU:VER");

  /**
   * Used by misparsedAuxiliary and as the fallback message of
   * finiteVerbInsteadOfInfinitiveOrParticiple.
   */
  private static final String PERFECT_MSG = "Das Perfekt wird mit dem Partizip II des Verbs gebildet";

  /**
   * The examples cover a finite form after a modal, a dass clause whose participle lacks its
   * auxiliary, and a superfluous trailing finite verb.
   */
  static Rule.PatternRule rule() {
    return new Rule.PatternRule(
        "Grammar.VERB_FORM_CHOICE",
        "Falsche Verwendung von Verbformen",
        "Nach Hilfsverben sollte Infinitiv oder Partizip verwendet werden.",
        null,
        () -> NodePattern.or(
            finiteVerbInsteadOfInfinitiveOrParticiple(),
            missingFiniteVerb(),
            redundantVerb(),
            unnecessaryKonjunktiv(),
            substituteInfinitive(),
            incorrectVerbChoice(),
            wordeWurde(),
            incongruentConjVerb(),
            falseImperative(),
            unnecessaryExpletive(),
            finiteVerbInInfinitiveClause(),
            misparsedAuxiliary()
        ),
        new Example("Danach kannst du es <b>anpasse</b>.", "Danach kannst du es <b>anpassen</b>."),
        new Example("Er sagte, dass wir es schon <b>gemacht</b>.", "Er sagte, dass wir es schon <b>gemacht hatten</b>."),
        new Example("Da musste ich im Krankenhaus bleiben <b>wird</b>.", "Da musste ich im Krankenhaus <b>bleiben</b>.")
    );
  }

  /**
   * Finds a root tagged as a singular imperative ending in "e" that behaves like a clause-final
   * infinitive. It has no subject, auxiliary, copula, clausal subject or xcomp, has at least one
   * object or oblique before it, and has no arguments or modifiers after it. "siehe" is spared
   * when its only dependents are objects or obliques, or when it stands directly before a
   * capitalized ccomp, optionally after an opening quote. The corrector re-inflects the imperative
   * reading into an infinitive.
   */
  private static NodePattern finiteVerbInInfinitiveClause() {
    return NodePattern.ROOT.pos("VER:IMP:SIN.*").form(".+e").
        noDependents("nsubj(:pass)?|aux(:pass)?|cop|csubj|xcomp").
        withDependent("i?obj|obl", NodePattern.N.beforeHead()).
        noDependents("nsubj(:pass)?|i?obj|obl|nmod|compound|advmod|conj", NodePattern.N.afterHead()).
        andNot(NodePattern.N.form("siehe").
            andOr(
                NodePattern.N.withOnlyDependents(NodePattern.N.withHeadRelation("ob[jl]")),
                NodePattern.N.directlyBefore(
                    CommonPatterns.skipForward(
                        GermanTreePatterns.openingQuotation,
                        CommonPatterns.capitalized.andOr(
                            NodePattern.N.withHead(NodePattern.N.withHeadRelation("ccomp")),
                            NodePattern.N.withHeadRelation("ccomp")
                        )
                    )
                )
            )
        ).
        correct(NodeCorrector.inflect("VER:IMP:SIN.*", "VER:INF:.*")).
        message("Meinten Sie Infinitiv?");
  }

  /**
   * Catches a parse where a preterite form of "haben" was attached as the subject of a
   * present-tense non-auxiliary root, either directly or through an acl whose "haben" form has no
   * arguments of its own. The root's finite reading is then inflected into a participle, so that
   * it combines with that "haben" form.
   */
  private static NodePattern misparsedAuxiliary() {
    // Any preterite reading of "haben"; it is reused below with the extra condition that it has no
    // subject, object, oblique, nmod or compound of its own.
    NodePattern hatte = NodePattern.N.lemma("haben").pos("VER.*PRT.*");
    return NodePattern.ROOT.pos("VER:[123].*PRÄ.*").noPos(".*AUX.*").
        withDependent("nsubj", NodePattern.or(
            hatte,
            NodePattern.N.withDependent("acl", hatte.noDependents("nsubj(:pass)?|i?obj|obl|nmod|compound"))
        )).correct(
            NodeCorrector.inflect("VER:[123].*", "(VER:PA2|PA2:PRD).*")
        ).message(PERFECT_MSG);
  }

  /**
   * Targets sentences that start with a second person singular present verb directly followed by
   * "du" (not followed by "aber") and ending without a question mark. skipUp("cop") lets the verb
   * be the copula of the root. The root must have no clause-like dependents, and a dot right after
   * "Mt" does not count as the ending. At the phrase end, the alternatives add nothing when the
   * verb has a "bitte" discourse dependent, turn a final dot, ellipsis or "!" into "?", or else
   * insert "?". The outer corrector inflects the verb to the singular imperative and blanks the
   * next token, which the pattern requires to be "du".
   */
  private static NodePattern falseImperative() {
    return CommonPatterns.firstWord.pos(".*2:SIN:PRÄ.*").markAs("Verb").
        and(CommonPatterns.skipUp(
            "cop",
            NodePattern.ROOT.withDependent(
                "nsubj",
                NodePattern.N.form("du").directlyAfter("Verb").directlyBefore(NodePattern.N.noForm("aber"))
            ).
                noDependents("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis").
                withPhraseEnd(
                    CommonPatterns.skipBack(
                        GermanTreePatterns.anyQuotation,
                        NodePattern.N.noForm(".*\\?.*")
                    ).
                        andNot(CommonPatterns.dot.directlyAfter(NodePattern.N.form("Mt"))).
                        andOr(
                            NodePattern.markedNodeMatches(
                                "Verb",
                                NodePattern.N.withDependent("discourse", NodePattern.N.form("bitte"))
                            ),
                            NodePattern.or(CommonPatterns.dot, CommonPatterns.ellipsis, NodePattern.N.form(".*!.*")).
                                correct(NodeCorrector.replace("?")),
                            NodePattern.N.correct(NodeCorrector.insertAfter("?"))
                        )
                )
        )).noLemma("sehen|gucken|kennen|haben").noPos(".*MOD.*").
        correct(
            NodeCorrector.inflect("VER:2:SIN:PRÄ.*", "VER:IMP:SIN.*").join(NodeCorrector.replace(NodePointer.neighbor(1), ""))
        ).message("Meinten Sie eine Aufforderung oder eine Frage?");
  }

  /**
   * Rejects a node that has an adverbial or adnominal clause, ccomp or conj dependent lying after
   * the node and before the node marked with label. An auxiliary and its verb are then not
   * separated by another clause. The label must already have been marked earlier in the same
   * match.
   */
  private static NodePattern withoutClauseBetween(String label) {
    return NodePattern.N.noDependents("a(dv)?cl|ccomp|conj", NodePattern.N.before(label).afterHead());
  }

  /**
   * Builds one insertion per finite form of lemma that agrees with the marked "Subj" node, each
   * placed after anchor with a leading space. An empty synthesis yields an empty list. The match
   * must contain a "Subj" mark, since getMarkedNode is used.
   */
  static List<NodeCorrector> calculatePossibleVerbReplacements(Node head, NodeMatch match, String lemma, Node anchor) {
    // A preterite governor or preterite governing auxiliary gives PRT; anything else gives PRÄ.
    String tense = pastTense.matches(head) ? "PRT" : "PRÄ";
    Node subj = match.getMarkedNode("Subj");

    String subjLowForm = subj.lowForm();
    // "wir" and "ihr" are plural, and "ich" and "du" singular. A subject with POS readings but no
    // nominative singular one, and no named-entity label, is plural when it has a nominative
    // plural reading and unrestricted (".*") otherwise. Every other subject, including one without
    // POS readings, counts as singular.
    String number = subjLowForm.equals("wir") || subjLowForm.equals("ihr") ? "PLU" :
        subjLowForm.equals("ich") || subjLowForm.equals("du") ? "SIN" :
            subj.hasPos(".*") && !subj.hasPos(".*NOM:SIN.*") && subj.nerLabel() == null ? // exclude named entities
                subj.hasPos(".*NOM:PLU.*") ? "PLU" : ".*"
                : "SIN";
    // Only the four personal pronouns set the person; every other subject is third person.
    String person = subjLowForm.equals("ich") || subjLowForm.equals("wir") ? "1" :
        subjLowForm.equals("du") || subjLowForm.equals("ihr") ? "2" : "3";

    // Example: in "Er sagte, dass wir es schon gemacht." the subject "wir" gives person 1 and PLU,
    // and "gemacht" depends on the preterite "sagte". Forms tagged "VER:1:PLU:PRT.*" of "haben"
    // are therefore synthesized, giving the insertion " hatten" after "gemacht".
    return head.tree().treeSupport().synthesize(lemma, lemma, "VER:INF.*",
              "VER:" + person + ":" + number + ":" + tense + ".*"
            ).stream().map(s -> NodeCorrector.insertAfter(anchor, " " + s)).toList();
  }

  /**
   * Flags a subordinate, relative, adverbial or subject clause headed by a predicative participle
   * with no finite or infinitive reading, and with no auxiliary or copula on itself or on a
   * conjunct. The participle needs a subject, must close its clause, since every other dependent
   * except conjuncts and punctuation precedes it, and must not directly precede an auxiliary.
   * Relative clauses need a "der"-lemma word opening the phrase, and adverbial clauses need a
   * subordinating marker. The lambda suggests finite forms of "sein" or "haben" right after the
   * participle.
   */
  private static NodePattern missingFiniteVerb() {
    // The lemma pattern of the verbs listed in this resource decides whether "sein" rather than
    // "haben" is inserted.
    NodePattern seinVerb = WordSet.loadResource("de/sein_verben.txt").lemmaPattern;

    return NodePattern.N.withHeadRelation("ccomp|a(dv)?cl|csubj").pos("PA2:PRD.*").noPos("VER:([123]|INF).*").
        andOr(
            NodePattern.not(NodePattern.N.withHeadRelation("acl")),
            NodePattern.N.withDependent(".*", GermanTreePatterns.firstInPhraseAfterCommasOrConj.lemma("der"))
        ).
        andOr(
            NodePattern.not(NodePattern.N.withHeadRelation("advcl")),
            NodePattern.N.withDependent("mark")
        ).
        noDependents("aux(:pass)?|cop").
        noDependents("conj", NodePattern.N.withDependent("aux(:pass)?|cop")).
        andNot(NodePattern.N.directlyBefore(NodePattern.N.pos("VER:AUX.*"))).
        andNot(deVerbsOnlyParticiple).
        withDependent("nsubj(:pass)?", NodePattern.N.markAs("Subj")).
        withOnlyDependents(NodePattern.or(
            NodePattern.N.beforeHead(),
            NodePattern.N.withHeadRelation("conj|punct")
        )).
        and((head, match) -> match.withCorrectors(
                calculatePossibleVerbReplacements(head, match, seinVerb.matches(head) ? "sein" : "haben", head)
            ).withMessage(MISSING_VERB_MSG)
        );
  }

  /**
   * Collects four kinds of doubling: two auxiliaries, two finite verbs, two copulas "sein" and two
   * identical infinitive clausal subjects. Each sub-pattern marks the two candidates and attaches
   * a deletion or replacement to the one it treats as superfluous.
   */
  private static NodePattern redundantVerb() {
    // A finite auxiliary candidate is any tagged word with a reading that is neither infinitive
    // nor participle, or the form "werden" attached as an auxiliary to a verb that also has a
    // "sein" auxiliary. It must have no punctuation dependents and must not follow a hyphen-like
    // token. It also must not precede a coordinator that directly precedes another auxiliary, so
    // coordinated auxiliaries are not read as doubled.
    NodePattern finiteAux = NodePattern.N.anyPos().
        andOr(
            NodePattern.N.noPos(".*(INF|PA2).*"),
            NodePattern.N.form("werden").withHead("aux(:pass)?", NodePattern.N.withDependent(
                "aux(:pass)?", NodePattern.N.lemma("sein")
            ))
        ).
        noDependents("punct").
        andNot(NodePattern.N.directlyAfter(CommonPatterns.HYPHEN_LIKE_NODE)).
        andNot(NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("cc").directlyBefore(NodePattern.N.withHeadRelation("aux(:pass)?"))));

    // A word with a finite person reading and no article reading.
    NodePattern mayBeFiniteVerb
        = NodePattern.N.pos("VER:[123].*").noPos("ART.*");
    // Two infinitive csubj dependents of one head that are the same word; the earlier one, marked
    // "CSubj", is deleted.
    NodePattern doubleInfCSubj = NodePattern.N.withDependent(
        "csubj",
        NodePattern.N.pos("VER:INF.*").
            markAs("CSubj").
            correct(NodeCorrector.replace("")).
            message(REDUNDANT_VERB)
    ).withDependent("csubj", NodePattern.N.after("CSubj").sameWordAs("CSubj"));
    // Two bare copula "sein" forms under one head, the first not Konjunktiv. In a clause with a
    // subordinating marker the first copula is deleted, otherwise the second. Heads with several
    // subjects are left alone.
    NodePattern doubleCopula = NodePattern.N.
        withDependent("cop|dep", mayBeFiniteVerb.lemma("sein").noPos(".*KJ.*").noDependents().markAs("Cop1")).
        withDependent("cop|dep", mayBeFiniteVerb.lemma("sein").after("Cop1").noDependents().markAs("Cop2")).
        noDependents(
            // nothing clause-like may separate the two copulas
            NodePattern.N.between("Cop1", "Cop2").andOr(
                NodePattern.N.withHeadRelation("a(dv)?cl|parataxis|ccomp|mark|cc"),
                NodePattern.N.withHeadRelation("nmod").withDependent("mark"),
                NodePattern.N.withPhraseStart(CommonPatterns.capitalized.noPos())
            )
        ).
        andOr(
            NodePattern.N.withDependent("mark").
                and(NodePattern.markedNodeMatches("Cop1", NodePattern.N.correct(NodeCorrector.replace("")))),
            NodePattern.markedNodeMatches("Cop2", NodePattern.N.correct(NodeCorrector.replace("")))
        ).
        andNot(CommonPatterns.severalDependents("nsubj(:pass)?")).
        message(REDUNDANT_AUX);

    // Clues that a node heads a verb-final clause: a marker other than "denn", a subordinate
    // relation not introduced by "denn", an infinitive coordinated under a verb with an auxiliary,
    // or an auxiliary or copula placed before it. doubleVerb uses it to delete the earlier verb
    // when that verb stands before the marked "Verb".
    NodePattern looksLikeVerbFinalClause = NodePattern.or(
            NodePattern.N.withDependent("mark", NodePattern.N.noForm("denn")),
            NodePattern.N.
                withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis").
                andNot(NodePattern.N.withDependent("mark", NodePattern.N.form("denn"))),
            NodePattern.N.
                pos(".*INF.*").withHead("conj", NodePattern.N.withDependent("aux(:pass)?")),
            NodePattern.N.withDependent("cop|aux(:pass)?", NodePattern.N.beforeHead())
        );

    // Head is a finite verb and Verb a second finite verb that repeats it. In the first branch,
    // Verb is a conj, dep or parataxis dependent of Head that is the same word, a bare
    // "sein"/"werden" dep, or a bare adjacent dep in Head's tense, which is also marked "Dep".
    // Conjuncts must lack coordinator and punctuation, dep or parataxis dependents must lack a
    // subject, and no punctuation may lie between the two. In the second branch, Head is a clause
    // or auxiliary dependent directly after a finite verb conjoined to a nominal and having
    // exactly one subject. The final alternatives choose which form is deleted.
    NodePattern doubleVerb = mayBeFiniteVerb.markAs("Head").
        andOr(
            NodePattern.N.withDependent(
                "conj|dep|parataxis",
                mayBeFiniteVerb.
                    andOr(
                        NodePattern.N.
                            sameWordAs("Head").andNot(NodePattern.N.pos(".*AUX.*").pos(".*INF.*")),
                        NodePattern.N.
                            lemma("sein|werden").withHead("dep", NodePattern.N.noPos(".*PA2:PRD.*")).noDependents(),
                        NodePattern.N.
                            withHead("dep", NodePattern.N.noDependents("cop|aux(:pass)?").noHeadRelation("xcomp")).
                            noDependents().
                            andOr(
                                NodePattern.N.directlyAfter("Head"),
                                NodePattern.N.directlyBefore("Head")
                            ).
                            // both verbs in the same tense
                            andOr(
                                NodePattern.N.pos(".*PRÄ.*").
                                    and(NodePattern.markedNodeMatches("Head", NodePattern.N.pos(".*PRÄ.*"))),
                                NodePattern.N.pos(".*PRT.*").
                                    and(NodePattern.markedNodeMatches("Head", NodePattern.N.pos(".*PRT.*")))
                            ).
                            markAs("Dep")
                    ).
                    andOr(
                        NodePattern.N.withHeadRelation("conj").noDependents("cc|punct"),
                        NodePattern.N.withHeadRelation("dep|parataxis").noDependents("nsubj(:pass)?")
                    ).
                    noDependents("punct|discourse").
                    andNot(
                        NodePattern.N.withPhraseStart(CommonPatterns.capitalized.noPos())
                    ).
                    andNot(
                        NodePattern.N.withPhraseStart(NodePattern.N.directlyAfter(CommonPatterns.ellipsis))
                    ).
                    noLabel(".*").markAs("Verb")
            ).
                noDependents(
                    "conj|dep|parataxis",
                    NodePattern.not(NodePattern.N.alreadyMarkedAs("Verb")).sameWordAs("Verb")
                ).
                noDependents(
                    "punct", NodePattern.N.between("Head", "Verb")
                ),
            NodePattern.N.withHeadRelation(
                "advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|cop|aux(:pass)?"
            ).directlyAfter(
                mayBeFiniteVerb.onlyPos("VER.*").
                  withHead("conj", NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")).
                  withDependent("nsubj").
                  andNot(CommonPatterns.severalDependents("nsubj(:pass)?")).
                  noLabel(".*").
                  markAs("Verb")
            ).andNot(
                NodePattern.N.directlyAfterHead()
            )
        ).
        andOr(
            NodePattern.markedNodeMatches("Verb", NodePattern.N.alreadyMarkedAs("Dep").correct(NodeCorrector.replace(""))).
                correct(NodeCorrector.replace("")),

            NodePattern.N.withDependent(
                "advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis", NodePattern.N.before("Verb")
            ).and(NodePattern.markedNodeMatches("Verb", NodePattern.N.
                  // remove the verb together with the punctuation before it at the sentence end
                  directlyAfter(NodePattern.PUNCT).
                  directlyBefore(CommonPatterns.dot.and(CommonPatterns.lastToken)).
                  correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodeMatch::anchor, new String[]{""})).
                  reportEverythingTouched())
            ),

            looksLikeVerbFinalClause.before("Verb").correct(NodeCorrector.replace("")),

            NodePattern.markedNodeMatches("Verb", NodePattern.N.correct(NodeCorrector.replace("")))
        ).message(REDUNDANT_VERB);

    // For "wurden", "werden" or "würden" the doubled auxiliary may be a misspelt "worden", so that
    // replacement is offered; any other form is deleted.
    NodePattern checkPossibleWordenConfusion = NodePattern.or(
        NodePattern.N.form("w[ueü]rden").correct(NodeCorrector.replace("worden")),
        NodePattern.N.correct(NodeCorrector.replace(""))
    );

    // First branch: a finite auxiliary Aux1 plus a later one, Aux2, under the same verb or under
    // that verb's copula, where the verb has no conjuncts and not several subjects. With a modal
    // Aux1 and Aux2 serving as passive auxiliary of a participle or "ge-" form, Aux2 becomes
    // "werden". Otherwise Aux1 is corrected in clauses with a subordinating marker and Aux2
    // elsewhere. Second branch: a verb whose non-"werden" auxiliary is the same word; the
    // auxiliary is deleted in subordinate clauses and the verb otherwise. Third branch: deletes
    // "worden" or "geworden" following a "werden" auxiliary of the same verb.
    NodePattern doubleAux = NodePattern.or(
        finiteAux.markAs("Aux1").withHead(
            "aux(:pass)?",
            NodePattern.not(CommonPatterns.severalDependents("nsubj(:pass)?")).noDependents("conj").
            andOr(
                NodePattern.N.withDependent(
                    "aux(:pass)?",
                    NodePattern.N.after("Aux1").and(finiteAux).markAs("Aux2")
                ),
                NodePattern.N.withDependent("cop", NodePattern.N.
                    withDependent("aux(:pass)?", NodePattern.N.after("Aux1").and(finiteAux).markAs("Aux2"))
                )
            )
        ).
            andOr(
                NodePattern.N.pos("VER:MOD.*").
                    and(NodePattern.markedNodeMatches(
                        "Aux2",
                        NodePattern.N.withHead(
                            "aux:pass",
                                NodePattern.or(
                                    NodePattern.N.pos(".*PA2.*"),
                                    NodePattern.N.form("ge.*")
                                ).noDependents("aux:pass", NodePattern.not(NodePattern.N.alreadyMarkedAs("Aux2")))
                            ).
                            correct(NodeCorrector.replace("werden"))
                        )
                    ).
                message("Bei Modalverben wird der Infinitiv verwendet"),
                NodePattern.or(
                    NodePattern.N.withHead(NodePattern.N.withDependent("mark")).
                        and(checkPossibleWordenConfusion),
                    NodePattern.markedNodeMatches("Aux2", checkPossibleWordenConfusion)
                ).message(REDUNDANT_AUX)
            ),

        NodePattern.N.
            withDependent(
                "aux(:pass)?",
                NodePattern.N.noForm("werden").markAs("Aux")
            ).
            sameWordAs("Aux").
            andOr(
                NodePattern.N.withDependent("mark").and(NodePattern.markedNodeMatches("Aux", NodePattern.N.correct(NodeCorrector.replace("")))),
                NodePattern.N.correct(NodeCorrector.replace(""))
            ).
            message(REDUNDANT_VERB),

        NodePattern.N.form("(ge)?worden").markAs("Aux1").
            withHead(
                "aux(:pass)?",
                NodePattern.N.withDependent("aux(:pass)?", NodePattern.N.lemma("werden").before("Aux1"))
            ).
            correct(NodeCorrector.replace("")).
            message(REDUNDANT_AUX)
    );

    return NodePattern.or(doubleAux, doubleVerb, doubleCopula, doubleInfCSubj);
  }

  static final NodePattern konjunktivToIndikativ =  NodePattern.or(
      NodePattern.N.pos("VER.*:2:SIN:KJ1.*").correct(NodeCorrector.inflect("VER.*:2:SIN:PRÄ.*")),
      NodePattern.N.pos("VER.*:2:PLU:KJ1.*").correct(NodeCorrector.inflect("VER.*:3:SIN:PRÄ.*")),
      NodePattern.N.pos("VER.*:3:SIN:KJ1.*").correct(NodeCorrector.inflect("VER.*:3:SIN:PRÄ.*"))
  ).message("Eine Konjunktivform ist hier unwahrscheinlich");

  static final NodePattern looksLikeKonjunktiv = NodePattern.N.onlyPos(".*(KJ1|IMP|1:SIN:PRÄ).*").pos(".*KJ1.*").form(".+e(s?t)?").
      and(CommonPatterns.possiblyConj(CommonPatterns.skipUp("aux", NodePattern.N.withDependent("nsubj", NodePattern.N.noForm("ich|ihr").pos(".*SIN.*").noDependents("conj").markAs("NSubj")
      )))).
      andNot(NodePattern.ROOT.withDependent(".*", NodePattern.N.directlyBeforeHead().withPrevSibling(NodePattern.N.alreadyMarkedAs("NSubj")))).
      andOr(
          NodePattern.not(CommonPatterns.skipUp("aux", NodePattern.N.withHeadRelation("ccomp"))),
          NodePattern.not(CommonPatterns.skipUp("aux", NodePattern.N.withDependent("nsubj", NodePattern.N.form("ihr|du"))))
      ).
      andNot(NodePattern.ROOT.directlyAfter(
          CommonPatterns.comma.withHead("punct", NodePattern.N.
              withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")
          )).
          directlyBefore(NodePattern.N.noForm("man"))
      ).
      andNot(CommonPatterns.skipUp("aux", NodePattern.N.
          withHead("conj", NodePattern.or(
              NodePattern.N.withDependent("nsubj", NodePattern.N.form("ihr|du")),
              NodePattern.N.pos(".*IMP.*")
          ))
      )).
      andNot(NodePattern.N.noHeadRelation("aux").
          withOnlyDependents(NodePattern.or(NodePattern.N.afterHead(), NodePattern.N.withHeadRelation("punct|conj")))
      ).
      andNot(CommonPatterns.skipUp("aux", NodePattern.N.
          noDependents("nsubj").withHead("conj", NodePattern.N.withDependent("cop"))
      )).
      noDependents("aux(:pass)?|cop|det(:poss)?").
      noDependents("nsubj", NodePattern.N.form("ich|ihr")).
      andNot(
          GermanTreePatterns.firstPlaceClauseConstituent.lemma("sein|mögen").withHeadRelation("aux").before(NodePattern.N.alreadyMarkedAs("NSubj"))
      ).
      andNot(NodePattern.N.
          directlyAfter(NodePattern.N.form("als")).
          and(CommonPatterns.skipConjUp(CommonPatterns.skipUp("aux", NodePattern.N.withHeadRelation("advcl"))))
      );

  /**
   * Narrows looksLikeKonjunktiv to forms ending in "et" or "est". It drops clauses under "dass",
   * ccomp clauses and clauses hanging under them, relative clauses on nominals, and parataxis
   * after a ccomp sibling. The remaining forms go through konjunktivToIndikativ.
   */
  private static NodePattern unnecessaryKonjunktiv() {
    return looksLikeKonjunktiv.form(".+es?t").
        andNot(
            CommonPatterns.skipConjUp(CommonPatterns.skipUp(
                "aux",
                NodePattern.N.withHead("acl", NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound"))
            ))
        ).
        andNot(NodePattern.N.
            withHeadRelation("parataxis").
            withPrevSibling(NodePattern.N.withHeadRelation("ccomp"))
        ).
        andNot(NodePattern.N.form(".+e").
            and(CommonPatterns.skipConjUp(CommonPatterns.skipUp("aux", NodePattern.ROOT)))
        ).
        andNot(CommonPatterns.skipConjUp(CommonPatterns.skipUp(
            "aux",
            NodePattern.N.withDependent("mark", NodePattern.N.form("dass"))
        ))).
        andNot(CommonPatterns.skipConjUp(CommonPatterns.skipUp(
            "aux",
            CommonPatterns.skipConjUp(NodePattern.N.withHead(NodePattern.N.withHeadRelation("ccomp")))
        ))).
        andNot(
            CommonPatterns.skipConjUp(CommonPatterns.skipUp("aux", NodePattern.N.withHeadRelation("ccomp")))
        ).
        and(konjunktivToIndikativ);
  }

  /**
   * Finds a word ending in "s" with no POS reading where a fused "es" is unlikely. That is the
   * case when the word has an expletive dependent, or is a copula directly before a modal adverb
   * or predicative adjective with subject "das". It also covers a word with subject "das" that
   * directly precedes "sich" or takes "nichts", "nix" or "etwas" as object, and "brauchts" with a
   * noun or person subject, an xcomp and no object. The lambda requires the form minus its last
   * letter to be tagged as a verb before the corrector drops the "s", e.g. "gibts" to "gibt".
   */
  private static NodePattern unnecessaryExpletive() {
    NodePattern das = NodePattern.N.form("das");
    return NodePattern.N.form(".+s").noPos().
        andOr(
            NodePattern.N.withDependent("expl"),
            NodePattern.N.withHead("cop", NodePattern.N.pos("ADV:MOD|ADJ:PRD:GRU").withDependent("nsubj", das)).directlyBeforeHead(),
            NodePattern.N.withDependent("nsubj", das).
                andOr(
                    NodePattern.N.directlyBefore(NodePattern.N.form("sich")),
                    NodePattern.N.withDependent("obj", NodePattern.N.form("ni(chts|x)|etwas"))
                ),
            NodePattern.N.form("brauchts").
                withDependent("nsubj", NodePattern.or(NodePattern.N.pos("SUB.*"), NodePattern.N.label("PERSON"))).
                withDependent("xcomp").
                noDependents("obj")
        ).
        message("Die Verschmelzung der Verbform mit „es“ ist hier unwahrscheinlich").
        // the form without the trailing "s" must be a verb
        and(node -> node.tree().treeSupport().tagToken(node.form().substring(0, node.form().length() - 1)).hasPos("VER.*")).
        correct(NodeCorrector.regexReplace("(.*)s", "$1"));
  }

  /**
   * Flags a verb or inflected participle whose form does not fit the construction around it.
   * Candidates pass general exclusions and then must satisfy either an infinitive-expected group
   * or a participle-expected group. The infinitive group covers future "werden", a modal, a "zu"
   * marker, or a passive auxiliary with a modal sibling, and only applies when the node has no
   * infinitive reading. The participle group covers passive, a "sein" auxiliary, Konjunktiv II of
   * "sein", copula "sein", and perfect with "haben" or "sein". Each alternative marks a label, and
   * the final lambda reads these labels to choose the message and the target inflection.
   */
  private static NodePattern finiteVerbInsteadOfInfinitiveOrParticiple() {
    // seinHead below joins the lemma patterns of both lists, so a "sein" auxiliary on one of these
    // verbs counts as perfect and not as passive or as an extra auxiliary.
    WordSet seinVerb = WordSet.loadResource("de/sein_verben.txt");
    WordSet habenUndSeinVerb = WordSet.loadResource("de/haben_und_sein_verben.txt");

    // verbs that may form the perfect with "sein"
    NodePattern seinHead = NodePattern.or(
        seinVerb.lemmaPattern,
        habenUndSeinVerb.lemmaPattern
    );

    // Adverbials signalling a completed action: "schon", "bereits", "sofort", or a phrase with
    // "vor", "seit", "ab" or "letzte". When present, the zu-infinitive alternative is not offered.
    NodePattern withPastActionMarkers = NodePattern.N.withDependent(
        "advmod|ob[lj]",
        NodePattern.or(
            NodePattern.N.form("schon|bereits|sofort"),
            NodePattern.N.withDependent(
                "case|amod",
                NodePattern.or(
                    NodePattern.N.form("vor|seit|ab"),
                    NodePattern.N.lemma("letzte")
                )
            )
        )
    );

    // General exclusions cover infinitives right after a subordinating marker, words after "wie",
    // words with determiners, and forms ending in a non-"en" "n" that may be singular imperatives.
    // They also cover quoted words, a fixed list of forms, "zu Ende" with a copula, and nodes that
    // have a subject while their auxiliary has one too. Labelled capitalized words mid-sentence,
    // soft-hyphen parses and several subjects are excluded as well.
    return NodePattern.N.pos("(VER|PA2:(NOM|AKK|DAT|GEN)).*").
        noPos(".*(ART|EIZ|ZAL).*").
        andNot(NodePattern.N.
            directlyAfter(NodePattern.N.withHeadRelation("mark")).
            pos(".*INF.*")
        ).
        andNot(NodePattern.N.
            directlyAfter(NodePattern.N.form("wie"))
        ).
        noDependents("det(:poss)?").
        andNot(NodePattern.N.form(".*[^e]n").potentialPos(".*IMP:SIN.*")).
        andNot(CommonPatterns.insideQuotes).
        noForm("durch(arbeitet|schnitten|sägt)|entflochten|übergeben|erhalten").
        andNot(
            NodePattern.N.
                inFormSequence(1, new String[]{"zu", "ende"}).
                withDependent("cop")
        ).
        andOr(
            NodePattern.N.noDependents("aux", NodePattern.N.withDependent("nsubj.*")),
            NodePattern.N.noDependents("nsubj.*")
        ).
        andNot(
            CommonPatterns.capitalizedMiddle.label(".*")
        ).
        andNot(GermanCrazyParseDetector.softHyphen).
        andNot(CommonPatterns.severalDependents("nsubj(:pass)?")).
        andOr(
            // an infinitive is expected
            NodePattern.or(
                NodePattern.or(
                    NodePattern.N.withDependent(
                        "aux",
                        NodePattern.N.lemma("werden").markAs("Future")
                    ).
                    and(withoutClauseBetween("Future")).
                    noDependents("conj"),

                    NodePattern.N.withDependent("aux", NodePattern.N.pos("VER:MOD.*").markAs("ModalVerb")).
                        noHeadRelation("nsubj.*").
                        and(withoutClauseBetween("ModalVerb"))
                ).noDependents("cop|(nsubj|aux):pass").
                    andNot(
                        NodePattern.N.form("umgestellt").noDependents("obj")
                    ).
                    noDependents("conj", NodePattern.N.withDependent("aux:pass")).
                    noDependents("aux", NodePattern.N.form("haben|sein")),

                NodePattern.N.
                    directlyAfter(
                        NodePattern.N.withHeadRelation("mark").form("zu")
                    ).markAs("Infinitive").
                    andOr(
                        NodePattern.N.noDependents("cop|aux(:pass)?", NodePattern.N.lemma("sein")),
                        NodePattern.custom(verb -> !verb.lemmaReadings().isEmpty() && !verb.tree().treeSupport().isAcceptedBySpellchecker("zu" + verb.lemmaReadings().get(0)))
                    ).
                    noDependents("aux", NodePattern.N.lemma("haben").
                        directlyAfter(NodePattern.N.form("zu"))
                    ).
                    andOptionally(
                        NodePattern.or(
                            NodePattern.N.form("fuhren").correct(NodeCorrector.replace("führen")),
                            NodePattern.N.form("lasen").correct(NodeCorrector.replace("lassen"))
                        )
                    ),

                NodePattern.N.
                    withHeadRelation("aux:pass").
                    withNextSibling(
                        NodePattern.N.withHeadRelation("aux").pos("VER:MOD.*").markAs("ModalVerb")
                    )
            ).
            noPos(".*INF.*"),

            // a participle is expected
            NodePattern.or(
                NodePattern.or(
                    NodePattern.or(
                        NodePattern.N.withDependent("aux:pass", NodePattern.N.markAs("Passive")).
                            noDependents("obj"),
                        NodePattern.N.withDependent("aux", NodePattern.N.lemma("sein").noPos(".*KJ2.*").markAs("Passive")).
                            noDependents("obj").
                            andNot(seinHead)
                    ).
                        and(withoutClauseBetween("Passive")),

                    NodePattern.N.withDependent("aux", NodePattern.N.lemma("sein").noPos(".*KJ2.*").markAs("FiniteVerb")).
                        withDependent("obj").
                        andNot(seinHead),

                    NodePattern.N.withDependent("aux", NodePattern.N.lemma("sein").pos(".*KJ2.*").markAs("Subjunctive")).
                        andNot(seinHead)
                ).
                    noDependents("cop").withDependent("(nsubj|expl).*"),

                NodePattern.N.withDependent("cop", NodePattern.N.lemma("sein")).
                    noPos(".*(KJ2|AD[JV]|SUB|PA1|PA2.*SUP).*").
                    markAs("Passive").
                    noDependents("obj").
                    andNot(seinHead).
                    withDependent("(nsubj|expl).*").
                    and(withoutClauseBetween("Passive")),

                NodePattern.N.
                    withDependent("aux", NodePattern.or(
                        NodePattern.N.lemma("haben").
                            withHead(NodePattern.not(seinHead)).
                            andOptionally(
                                NodePattern.N.pos("VER:.*PRÄ.*").
                                    withHead(
                                        NodePattern.ROOT.pos("VER:INF:(SFT|NON)").andOr(
                                            NodePattern.N.
                                                withDependent(
                                                    "advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis",
                                                    CommonPatterns.possiblySkipDown("aux:pass", NodePattern.N.pos("VER.*PRÄ.*"))
                                                ),
                                            CommonPatterns.lastWord.noDependents("advcl", NodePattern.N.beforeHead())
                                        ).
                                        andNot(withPastActionMarkers).markAs("ZuInfinitive")
                                    )
                            ),
                        NodePattern.N.lemma("sein").withHead(seinHead)
                    ).noDependents("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|advmod").
                    markAs("Perfect")
                ).
                    andNot(NodePattern.N.form("brauchen|sehen|hören|können|dürfen|wollen|sollen|müssen|lassen").withDependent("xcomp")).
                    noForm("fragen").
                    andOr(
                        NodePattern.N.noPos("VER:AUX:.*"),
                        NodePattern.not(NodePattern.N.sameWordAs("Perfect"))
                    ).
                    noDependents("aux", NodePattern.N.pos("VER:MOD.*")).
                    andNot(NodePattern.N.
                        pos(".*INF.*").noLemma("aufwachsen").withDependent("aux", NodePattern.N.lemma("sein"))
                    ).
                    noDependents("obl", NodePattern.N.form("Zeit").withOnlyDependents(NodePattern.N.withHeadRelation("det").pos("ART:IND.*"))).
                    and(withoutClauseBetween("Perfect"))
            ).
                andNot(NodePattern.N.directlyBefore(CommonPatterns.HYPHEN_LIKE_NODE)).
                andNot(WordSeparation.withBitte).
                andNot(Capitalization.withDependentAm).
                andNot(NodePattern.N.pos(".*PA2.*").noPos("PA2:(NOM|AKK|DAT|GEN).*")).
                andNot(NodePattern.N.form(".+er").pos(".*PA2.*"))
    ).and((node, match) -> {
        // Only the optional present-tense branch under "haben" sets this, by marking the
        // infinitive root "ZuInfinitive".
        boolean zuInfinitive = match.findMarkedNode("ZuInfinitive") != null;
        // The first label found decides the message, in this order: Future, ModalVerb, Passive,
        // Subjunctive, FiniteVerb, Infinitive, ZuInfinitive, and PERFECT_MSG when none is marked.
        String message = match.findMarkedNode("Future") != null ? "Das Futur wird mit dem Infinitiv des Verbs gebildet" :
          match.findMarkedNode("ModalVerb") != null ? "Bei Modalverben wird der Infinitiv verwendet" :
            match.findMarkedNode("Passive") != null ? "Das Passiv wird mit dem Partizip II des Verbs gebildet" :
              match.findMarkedNode("Subjunctive") != null ? "Mit dem Infinitiv kann der Konjunktiv von „sein“ nicht verwendet werden" :
                match.findMarkedNode("FiniteVerb") != null ? "Redundantes Hilfsverb?" :
                  match.findMarkedNode("Infinitive") != null ? "Hier ist der Infinitiv zu erwarten" :
                    zuInfinitive ? "Meinten Sie die Form für erledigt (Perfekt) oder noch ausstehend (zu + Infinitiv)?" :
                      PERFECT_MSG;
        // Every path reaching the final return has set this, since both branches below return
        // early when inflection fails.
        NodeCorrector resultCorrector = null;
        Node finiteVerb = match.findMarkedNode("FiniteVerb");
        Node subjunctive = match.findMarkedNode("Subjunctive");
        if (finiteVerb == null) {
          // The infinitive is the target for Future, ModalVerb, Subjunctive and Infinitive marks;
          // otherwise a participle II is the target, keeping the node's own participle kind. A
          // verbal PA2 reading maps to "PA2:PRD:GRU:VER.*", another PA2 reading to "PA2:PRD.*",
          // and a plain verb to "VER:.*PA2.*". In "Danach kannst du es anpasse." the ModalVerb
          // mark leads to "VER.*:INF.*" and thus to "anpassen".
          String posReplacement = match.findMarkedNode("Future") == null && match.findMarkedNode("ModalVerb") == null && match.findMarkedNode("Subjunctive") == null
                  && match.findMarkedNode("Infinitive") == null
              ? node.hasPos("PA2.*VER") ? "PA2:PRD:GRU:VER.*" : node.hasPos("PA2.*") ? "PA2:PRD.*" : "VER:.*PA2.*"
              : "VER.*:INF.*";
          // All inflections matching the target are offered as alternatives for the node; with
          // none, the lambda returns null instead of a match.
          List<String> inflectList = node.tree().treeSupport().inflectNode(node, "(VER|PA2):.*", posReplacement);
          if (inflectList.isEmpty()) {
            return null;
          }
          resultCorrector = NodeCorrector.replace(node, inflectList);
          // An infinitive after Konjunktiv II of "sein" needs "würde": the regex turns "wäre" into
          // "würde" and "wären" into "würden".
          if (subjunctive != null) {
            resultCorrector = resultCorrector.join(NodeCorrector.regexReplace(subjunctive, "wär(.+)", "würd$1"));
          }
        }
        // FiniteVerb marks a non-Konjunktiv "sein" auxiliary on a verb that has an object.
        if (finiteVerb != null) {
          // move the finite form to the auxiliary position and drop the verb
          String person = finiteVerb.hasPos(".*1.*") ? "1" : finiteVerb.hasPos(".*2.*") ? "2" : "3";
          // Person falls back to 3 and number to PLU when the auxiliary tag names neither 1 nor 2
          // or has no SIN; tense is PRT unless the tag holds PRÄ. An auxiliary tagged third person
          // singular present yields the target "VER:3:SIN:PRÄ.*".
          String number = finiteVerb.hasPos(".*SIN.*") ? "SIN" : "PLU";
          String tense = finiteVerb.hasPos(".*PRÄ.*") ? "PRÄ" : "PRT";
          List<String> inflect = node.tree().treeSupport()
                  .inflectNode(node, "VER:.*", "VER:" + person + ":" + number + ":" + tense + ".*");
          // Without a matching form the match is still reported, carrying the message but no
          // corrector.
          if (inflect.isEmpty()) {
            return match.withMessage(message);
          }
          String replacement = inflect.get(0);
          // Only the first inflection is used: the auxiliary takes that form and the verb node
          // itself is removed.
          resultCorrector = NodeCorrector.replace(finiteVerb, replacement).join(NodeCorrector.removeNode(node));
        }
        // The zu-infinitive replacement is added next to the participle correction built above, so
        // both readings named in the message are offered.
        if (zuInfinitive) {
          // separable verbs take "zu" between the particle and the stem
          String prefix = node.lowForm().replaceFirst("(r?(ab|an|auf|aus(einander)?|unter)|bei|da(bei)?|dar(an|zwischen)?|ein|empor|ent(gegen|lang|zwei)?|fehl|fern|fest|fort|frei|gegenüber|gleich|heim|her(ab|an|auf|aus|bei|ein|um|unter|vor|über)?|hin(ab|auf|aus|ein|terher|unter|weg|zu)?|hoch|los|mit|nach|nebenher|nieder|statt|vor(an|aus|bei|weg|über)?|weg|weiter|zu(recht|rück|sammen)?).{3,}", "$1");
          // replaceFirst keeps only the separable particle when the lower-cased form starts with
          // one followed by at least three letters. Without such a particle it returns the whole
          // form, verbStem is empty, and the check below chooses the other branch. For example,
          // "anpassen" gives prefix "an" and stem "passen".
          String verbStem = node.lowForm().substring(prefix.length());
          // Particle verbs get "zu" inside, so "anpassen" becomes "anzupassen". Forms starting
          // with "durch", "über", "um", "unter", "voll", "wider", "hinter" or "ent", and verbs
          // without a particle, get a separate "zu", as in "zu machen".
          String replacement = node.hasForm("(r?(ab|an|auf|aus(einander)?|unter)|bei|da(bei)?|dar(an|zwischen)?|ein|empor|ent(gegen|lang|zwei)?|fehl|fern|fest|fort|frei|gegenüber|gleich|heim|her(ab|an|auf|aus|bei|ein|um|unter|vor|über)?|hin(ab|auf|aus|ein|terher|unter|weg|zu)?|hoch|los|mit|nach|nebenher|nieder|statt|vor(an|aus|bei|weg|über)?|weg|weiter|zu(recht|rück|sammen)?).*") &&
            !node.hasForm("(durch|über|um|unter|voll|wider|hinter|ent).+")
              ? ( prefix + "zu" + verbStem ) : ( "zu " + node.form() );
          NodeCorrector secondCorrector = NodeCorrector.replace(node, replacement);
          return match.withCorrector(resultCorrector).withCorrector(secondCorrector).withMessage(message);
        }
        return match.withCorrector(resultCorrector).withMessage(message);
      }
    );
  }

  /**
   * Ersatzinfinitiv: a participle of a modal or of "brauchen" with a "haben" auxiliary and an
   * infinitive xcomp, as in "hat kommen gewollt", must itself be an infinitive.
   */
  private static NodePattern substituteInfinitive() {
    return NodePattern.N.form("ge(konnt|könnt|durft|dürft|wollt|sollt|mocht|möcht|musst|müsst|braucht)").
        withDependent("aux", NodePattern.N.lemma("haben")).
        withDependent("xcomp", NodePattern.N.pos(".*INF.*")).
        and((node, match) -> {
          // Prefers a lemma reading not starting with "ge"; without one, the regex turns "gewollt"
          // into "wollen".
          String replacement = node.lemmaReadings().stream()
              .filter(l -> !l.startsWith("ge"))
              .findFirst().orElse(null);
          if (replacement == null) {
            replacement = node.form().replaceAll("ge(.+)t", "$1en");
          }
          return match.withCorrector(NodeCorrector.replace(node, replacement));
        }).
        message("Nach einem Infinitiv erfordern einige Verben statt des Partizips den Infinitiv");
  }

  /**
   * Collects lemma-specific confusions: strong versus weak "hängen", separable versus inseparable
   * "übertreten", the inseparable "überleben" and "handhaben", "sich entschließen zu" with a noun,
   * and incomplete imperatives.
   */
  private static NodePattern incorrectVerbChoice() {
    // Nodes heading a clause of their own, including the root.
    NodePattern clauseLike = NodePattern.N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root");

    // transitive "hängen" is conjugated weakly, intransitive "hängen" strongly
    NodePattern haengen = NodePattern.or(
      clauseLike.andOr(
        NodePattern.N.
          form("((ab|auf)?ge|be)hangen").
          correct(NodeCorrector.regexReplace("(?i)(.+)hangen", "$1hängt")),
        NodePattern.N.form("(be)?hing(en|s?t)?").
          correct(NodeCorrector.regexReplace("(?i)(be)?hinge?(.*)", "$1hängte$2"))
      ).
        andOr(
          NodePattern.N.withDependent("obj"),
          NodePattern.N.withDependent("aux:pass", NodePattern.N.lemma("werden"))
        ),
      clauseLike.andOr(
        NodePattern.N.
          form("((ab|auf)?ge|be)hängt").
          andNot(NodePattern.N.withHeadRelation("a(dv)?cl").noDependents("nsubj")).
          andNot(NodePattern.N.form("(.+g|b)ehängt").withDependent("cop")).
          correct(NodeCorrector.regexReplace("(?i)(.+)hängt", "$1hangen")),
        NodePattern.N.
          form("(be)?hängte(n|s?t)?").
          correct(NodeCorrector.regexReplace("(?i)(be)?hängte", "$1hing")).
          correct(NodeCorrector.regexReplace("(?i)(be)?hängte(.+)", "$1hinge$2"))
      ).
        andNot(CommonPatterns.possiblyConj(NodePattern.N.withDependent("obj|aux:pass")))
    ).and((node, match) -> {
          // The message names the conjugation opposite to the form found. For "aufgehangen" the
          // prefix is "auf" and strong is true, so it names "aufhängen" with "hängte auf" and
          // "aufgehängt". For "hing" it names "hängen" with "hängte" and "gehängt".
          String form = node.lowForm();
          String prefix = form.startsWith("be") ? "be" : form.startsWith("auf") ? "auf" : form.startsWith("ab") ? "ab" : "";
          boolean be = "be".equals(prefix);
          boolean noPrefix = prefix.isEmpty();
          boolean strong = form.contains("hangen") || form.contains("hing");
          String praet = strong
            ? (be ? "behängte" : (noPrefix ? "hängte" : "hängte " + prefix))
            : (be ? "behing" : (noPrefix ? "hing" : "hing " + prefix));
          String particip = strong
            ? (be ? "behängt" : prefix + "gehängt")
            : (be ? "behangen" : prefix + "gehangen");
          String conjPattern = strong ? "ein schwaches Verb wenn transitiv" : "ein starkes Verb wenn intransitiv";
          return match.withMessage("Das Verb „" + prefix + "hängen“ ist " + conjPattern + " mit Formen „" + praet + "“, „" + particip + "“");
        });

    // "übergelebt", keeping any adjective ending, becomes "überlebt", and "überzuleben" becomes
    // "zu überleben".
    NodePattern ueberleben = NodePattern.or(
        NodePattern.N.
            form("übergelebt(e[rmns]?)?").
            correct(NodeCorrector.regexReplace("(über)ge(lebt)(e[rmns]?)?", "$1$2$3")),
        NodePattern.N.
            form("überzuleben").
            correct(NodeCorrector.replace("zu überleben"))
    ).
        message("Das Verb „überleben“ ist untrennbar");

    // "handgehabt" becomes "gehandhabt" as the regex moves "ge" to the front; "handzuhaben"
    // becomes "zu handhaben".
    NodePattern handhaben = NodePattern.or(
        NodePattern.N.form("handgehabt(e[rmns]?)?").correct(NodeCorrector.regexReplace("(hand)ge(habt)(e[rmns]?)?", "ge$1$2$3")),
        NodePattern.N.form("handzuhaben").correct(NodeCorrector.replace("zu handhaben"))
    ).
        message("Das Verb „handhaben“ ist untrennbar");

    // With an object, a "treten" form with a separate "über" particle is joined into one word and
    // the particle deleted, so "trat" becomes "übertrat". "übergetreten" becomes "übertreten".
    // Without an object but with an auxiliary, "übertreten" becomes "übergetreten".
    NodePattern uebertreten = NodePattern.or(
        NodePattern.or(
            NodePattern.N.lemma("treten").
              withDependent("compound:prt", NodePattern.N.form("über").markAs("Prt")).
              and((verb, match) -> match.withCorrector(
                  NodeCorrector.replace(verb, "über" + verb.lowForm()).join(
                      NodeCorrector.removeNode(match.getMarkedNode("Prt")))
                  )
              ),
            NodePattern.N.form("übergetreten").
                correct(NodeCorrector.replace("übertreten"))
        ).
          withDependent("obj").
          message("Das Verb „übertreten“ ist untrennbar wenn transitiv"),
        NodePattern.N.
          form("übertreten").
          withDependent("aux(:pass)?").
          noDependents("obj").
          correct(NodeCorrector.replace("übergetreten")).
          message("Das Verb „übertreten“ ist trennbar wenn intransitiv")
    );

    // Rewrites "sich entschließen zu" followed by a noun, which is not an infinitive and does not
    // end in -heit, -keit or -ung, to "sich entscheiden für". The noun phrase's agreement is
    // re-imposed to fit the new preposition.
    NodePattern entscheidenEntschliessen = NodePattern.N.
      lemma("entschließen").
      withDependent("obl", NodePattern.N.noPos(".*INF*").noForm(".+([hk]eit|ung)").withDependent("case", NodePattern.N.form("zu").markAs("Prep")).markAs("Obl")).
      and((node, match) -> {
        // The lemma change and the preposition swap are joined into one corrector, so they are
        // applied together.
        Node prep = match.getMarkedNode("Prep");
        NodeCorrector resultCorrector = ChangeLemma.to("entscheiden").corrector(node).join(NodeCorrector.replace(prep, "für"));
        Node obl = match.getMarkedNode("Obl");
        AgreementSet oblSet = AgreementSet.create(obl);
        // Re-inflection needs a single candidate gender; with zero or several the lambda returns
        // null and nothing is reported.
        if (oblSet != null && oblSet.calcPossibleGenders().size() == 1) {
          // the object of "für" has to be in the accusative
          AgreementSet.Gender gender = oblSet.calcPossibleGenders().stream().findFirst().orElse(AgreementSet.Gender.ALG);
          // An explicit number restriction of the phrase wins; otherwise a plural tag on the noun
          // gives PLU, else SIN.
          AgreementSet.Number number = oblSet.numberRestriction != null ? oblSet.numberRestriction :
                  obl.hasPos(".*PLU.*") ? AgreementSet.Number.PLU :
                          AgreementSet.Number.SIN;
          AgreementSet.InflectedForm form = new AgreementSet.InflectedForm(gender, number,
                  Case.AKK, AdjDeclination.fromNPHead(obl), AgreementSet.Person.P3
          );
          // imposeFeatures yields correctors per phrase node, and all of them are joined with the
          // verb and preposition changes into one corrector.
          Map<Node, NodeCorrector> oblCorrectors = oblSet.imposeFeatures(form, true);
          return match.withCorrector(resultCorrector.join(NodeCorrector.joinAll(oblCorrectors.values())));
        }
        return null;
      }).
      message("Das Verb „sich entschließen“ bezieht sich nur auf Sachverhalte und nicht auf Sachen oder Personen");

    incompleteImperative();

    return NodePattern.or(haengen, uebertreten, ueberleben, handhaben, entscheidenEntschliessen, incompleteImperative());
  }

  /**
   * In a coordination whose head is a subjectless imperative, a subjectless conjunct with an
   * imperative, first person singular or infinitive reading is inflected to the head's imperative
   * number. The conjunct must carry only verb readings and no auxiliary reading. Quoted heads are
   * skipped, and the head must not be an xcomp or have a conjunct with its own subject, auxiliary
   * or copula.
   */
  private static NodePattern incongruentConjVerb() {
    // Shared by both conjuncts: no subject, expletive, auxiliary or copula of their own.
    NodePattern noSubjFinite = NodePattern.N.noDependents("nsubj(:pass)?|expl|aux(:pass)?|cop");
    return noSubjFinite.pos("VER:(IMP|1:SIN|INF).*").
        onlyPos("VER.*").noPos(".*AUX.*").
        withHead(
            "conj",
            noSubjFinite.withHeadRelation("root|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis").noHeadRelation("xcomp").
                noDependents("conj", NodePattern.not(noSubjFinite)).
                pos("VER:IMP.*").noPos(".*(PA2|SUB|AUX|INF).*").markAs("ConjHead")
        ).
        andNot(GermanTreePatterns.headInQuotes).
        andOr(
            NodePattern.N.noPos("VER:IMP:SIN.*").
                and(NodePattern.markedNodeMatches("ConjHead", NodePattern.N.pos("VER:IMP:SIN.*"))).
                correct(NodeCorrector.inflect("VER:.*", "VER:IMP:SIN.*")),
            NodePattern.N.noPos("VER:IMP:PLU.*").
                and(NodePattern.markedNodeMatches("ConjHead", NodePattern.N.pos("VER:IMP:PLU.*"))).
                correct(NodeCorrector.inflect("VER:.*", "VER:IMP:PLU.*"))
        ).
        message("Die Verbform scheint dem Kontext nicht zu passen");
  }

  /**
   * Finds a verb in a command position whose reading is only first person singular present, no POS
   * and no label, or second person singular present. Command positions are the sentence-initial
   * root, possibly after "bitte", and a conjunct of an infinitive root or of a subjectless
   * imperative. They also include a conjunct of a parataxis with only later dependents, and a
   * parataxis not after a question word. Words starting with a separable particle, with noun or
   * imperative readings, uppercase, parenthesized or with a subject are left out, as are words
   * before another finite verb or "+", "/", "-".
   */
  private static NodePattern incompleteImperative() {
    String imperative = "VER:IMP.*";
    String infinitive = "VER:INF:.*";
    // Reused in the lambda to select the coordinated verbs that are inflected together with the
    // node.
    NodePattern suspiciousPos = NodePattern.or(
        NodePattern.N.onlyPos("VER:1:SIN:PRÄ.*"),
        NodePattern.N.noPos().noLabel(".*"),
        NodePattern.N.pos("VER:2:SIN:PRÄ.*")
    );

    // Optional reflexive pronoun object, marked "Obj" so the lambda can read its number.
    NodePattern optionalObj = NodePattern.N.withOptionalDependent("i?obj", NodePattern.N.pos("PRO:REF.*").markAs("Obj"));
    return NodePattern.or(
        NodePattern.ROOT.andOr(
          CommonPatterns.firstToken,
            NodePattern.N.directlyAfter(
              CommonPatterns.skipBack(
                NodePattern.N.withHeadRelation("iobj"),
                NodePattern.N.form("bitte")
              )
            )
        ).and(optionalObj).noForm("Dos"),
            NodePattern.N.withHead(
                    "conj",
                    NodePattern.or(
                        NodePattern.N.pos(infinitive).noDependents("aux(:pass)?|cop").and(NodePattern.ROOT),
                        NodePattern.N.
                            onlyPos("VER:IMP.*").
                            noDependents("nsubj").
                            markAs("ImpConjHead")
                    ).and(optionalObj)
            ),
            NodePattern.N.withHead("conj", optionalObj.withHeadRelation("parataxis").noDependents("dep")).
            withOnlyDependents(NodePattern.or(NodePattern.N.afterHead(), NodePattern.PUNCT)),
        NodePattern.N.
            withHead("parataxis", optionalObj).
            andNot(
                NodePattern.N.directlyAfter(NodePattern.N.form("(wer|wen|wem|wann|wie|wo(hin|her)?|welch)"))
            )).
        and(suspiciousPos).
        noForm( // avoid separable particles
            "(r?(ab|an|auf|aus(einander)?|unter)|bei|da(bei)?|dar(an|zwischen)?|ein|empor|ent(gegen|lang|zwei)?|fehl|fern|fest|fort|frei|gegenüber|gleich|heim|her(ab|an|auf|aus|bei|ein|um|unter|vor|über)?|hin(ab|auf|aus|ein|terher|unter|weg|zu)?|hoch|los|mit|nach|nebenher|nieder|statt|vor(an|aus|bei|weg|über)?|weg|weiter|zu(recht|rück|sammen)?).+"
        ).
        noPos("(VER:IMP|SUB).*").
        andNot(
          NodePattern.N.form("Kotest").noDependents()
        ).
        andNot(NodePattern.N.directlyBefore(NodePattern.N.onlyPos("VER.*").noPos(".*INF.*"))).
        noDependents("nsubj|flat|compound|appos|amod").
        andNot(NodePattern.N.directlyBefore(NodePattern.N.form("[+/-]"))).
        andNot(CommonPatterns.upperCase).
        andNot(CommonPatterns.parenthesizedPhrase).
        andNot(CommonPatterns.lowercasedHasPos(imperative)).
        and((node, match) -> {
          // The lambda returns null unless one ending below yields a form tagged as an infinitive.
          List<NodeCorrector> correctors = new ArrayList<>();
          Node obj = match.findMarkedNode("Obj");
          Node impConjHead = match.findMarkedNode("ImpConjHead");
          List<Node> impConjDepList = node.findDependents("conj").stream()
              .filter(dep -> suspiciousPos.matches(dep) || dep.hasPos(imperative)).toList();

          // "en" is tried before "n"; the first ending that passes the tag check decides, and the
          // loop returns right after it.
          String[] endings = {"en", "n"};
          for (String ending : endings) {
            // A trailing "st" is cut before adding the ending, and the result is capitalized only
            // for the tag check, so "machst" gives "Machen". The correction itself inflects the
            // node.
            String newVerb =  node.form().matches(".+st")
                ? StringTools.uppercaseFirstChar(node.form().substring(0, node.form().length() - 2) + ending)
                : StringTools.uppercaseFirstChar(node.form() + ending);
            // ensure the verb is valid, e.g. not nouns
            if (!node.tree().treeSupport().tagToken(newVerb).hasPos(infinitive)) {
              continue;
            }
            // the reflexive object and the coordinated imperative determine the number
            AgreementSet.Number number = (obj != null && obj.hasPos(".*SIN:ALG:2:B"))
                || (impConjHead != null && impConjHead.hasPos("VER:(1:SIN:PRÄ|IMP:SIN).*"))
                ? AgreementSet.Number.SIN
                : (obj != null && obj.hasPos(".*PLU.*"))
                || (impConjHead != null && impConjHead.hasPos("VER:IMP:PLU.*"))
                  ? AgreementSet.Number.PLU
                  : null;

            // When neither the reflexive object nor the coordinated imperative settles the number,
            // both plural and singular imperatives are offered, plural first.
            List<AgreementSet.Number> numList = number != null ? List.of(number) : List.of(AgreementSet.Number.PLU, AgreementSet.Number.SIN);

            for (AgreementSet.Number num : numList) {
              // For PLU the target is "VER:IMP:PLU:.*"; each coordinated dependent selected above
              // is inflected the same way and joined into one corrector per number.
              String srsPos = "VER:IMP:" + num.name() + ":.*";
              NodeCorrector corrector = NodeCorrector.inflect(node, "VER.*", srsPos);
              for (Node impConjDep : impConjDepList) {
                corrector = corrector.join(NodeCorrector.inflect(impConjDep, "VER.*", srsPos));
              }
              correctors.add(corrector);
            }
            return match.withCorrectors(correctors);
          }
          return null;
        }).
        message("Meinten Sie die Imperativform?");
  }

  /**
   * Handles "worden" used as a passive auxiliary. When the verb or its conjunction head has a
   * modal and no other "sein" auxiliary or copula, and the typo replacement allows it, "worden"
   * becomes "werden". Otherwise it becomes "wurden" if the verb has no other auxiliary or copula.
   * The verb's conjuncts must lack auxiliaries, and the verb must have a subject. A plain "worde"
   * auxiliary becomes "wurde".
   */
  private static NodePattern wordeWurde() {
    return NodePattern.or(
      NodePattern.N.
        form("worden").markAs("Worden").
            withHead(
              "aux:pass",
              NodePattern.or(
                CommonPatterns.possiblyConj(
                  NodePattern.N.withDependent("aux", NodePattern.N.pos(".*MOD.*"))
                ).
                  and(NodePattern.markedNodeMatches("Worden", SpellingRules.typoReplacement("werden"))).
                  andNot(
                    CommonPatterns.possiblyConj(
                        NodePattern.N.
                            withDependent("aux(:pass)?|cop", NodePattern.not(NodePattern.N.alreadyMarkedAs("Worden")).lemma("sein"))
                    )
                  ),
                NodePattern.markedNodeMatches("Worden", SpellingRules.typoRegexReplacement("worde(n)?", "wurde$1")).
                  andNot(
                      CommonPatterns.possiblyConj(
                       NodePattern.N.withDependent("aux(:pass)?|cop", NodePattern.not(NodePattern.N.alreadyMarkedAs("Worden")))
                      )
                   )
              ).
                noDependents("conj", NodePattern.N.withDependent("aux(:pass)?|cop")).
                and(CommonPatterns.possiblyConj(NodePattern.N.withDependent("nsubj(:pass)?")))
            ),
        NodePattern.N.form("worde").withHeadRelation("aux(:pass)?").
            and(SpellingRules.typoRegexReplacement("worde(n)?", "wurde$1"))
    );
  }
}
