package ai.grazie.rules.de;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import java.util.Locale;
import org.languagetool.tools.StringTools;

/**
 * Context-dependent German spelling confusions, each decided from the dependency tree rather than
 * the word form alone.
 */
class SpellingRules {
  private static NodePattern ensureCapitalized() {
    // The pattern fires only on nodes that are not already capitalized. The replacement is built
    // from lowForm() rather than form().
    return NodePattern.not(CommonPatterns.capitalized).and((node, match) -> {
      String replacement = StringTools.uppercaseFirstChar(node.lowForm());
      return match
        .withCorrector(NodeCorrector.replace(node, replacement))
        .withMessage("Das Wort „" + replacement + "“ wird großgeschrieben");
    });
  }

  /**
   * Flags a word that is not fully upper case and offers its upper-case form.
   */
  private static NodePattern ensureUppercase() {
    return NodePattern.not(CommonPatterns.upperCase).and((node, match) -> {
      // Locale.ROOT keeps the result independent of the default locale. String.toUpperCase also
      // expands "ß" to "SS", so "groß" becomes "GROSS" and the replacement can be longer than the
      // original.
      String replacement = node.form().toUpperCase(Locale.ROOT);
      return match
        .withCorrector(NodeCorrector.replace(node, replacement))
        .withMessage("Das Wort „" + replacement + "“ wird in Großbuchstaben geschrieben");
    });
  }

  /**
   * A noun counts as a name title when it belongs to a multi-word name or directly precedes a
   * proper noun. "her" is corrected to "herr" only there.
   */
  private static final NodePattern looksLikeNameTitle = NodePattern.or(
    //part of a multi-word name
    NodePattern.N.withDependent("flat.*"),
    //directly before a proper noun
    NodePattern.N.directlyBefore(NodePattern.N.pos("EIG.*"))
  );

  /**
   * The relation regex matches det and det:* as well as amod and nmod.
   */
  static final NodePattern withNominalDependents = NodePattern.N.withDependent("det.*|[an]mod");

  /**
   * Forms that make a subject second person plural: "ihr", optionally followed by non-letter
   * characters; a node with an "ihr" dependent; "du" with a coordinated partner; or a node
   * coordinated with "du".
   */
  private static final NodePattern secondPlSubj = NodePattern.or(
    NodePattern.N.form("ihr[^\\p{L}]*"),
    NodePattern.N.withDependent(".*", NodePattern.N.form("ihr")), //ihr einer, ihr alle oder ihr beiden...
    NodePattern.N.form("du").withDependent("conj"),
    NodePattern.N.withDependent("conj", NodePattern.N.form("du"))
  );

  /**
   * A node qualifies when its subject is second person plural. It also qualifies when it has no
   * plain "nsubj" and is either the root or hangs under a head with such a subject. A head with no
   * subject at all that is tagged as second person plural also counts. The trailing
   * noDependents("nsubj") applies to that whole inner alternative.
   */
  static final NodePattern secondPlRoot = NodePattern.or(
    NodePattern.N.withDependent("nsubj.*", secondPlSubj),
    NodePattern.or(
      NodePattern.ROOT,
      NodePattern.N.withHead(
        NodePattern.or(
          NodePattern.N.withDependent("nsubj.*", secondPlSubj),
          NodePattern.N.noDependents("nsubj.*").pos("VER:2:PLU.*")
        )
      )
    ).noDependents("nsubj")
  );

  /**
   * For example "großen Spas machen": "Spas" is the object of machen/bereiten/finden/haben and has
   * a "groß" adjective.
   */
  static final NodePattern misspelledSpass = NodePattern.N
    .form("Spas")
    .withHead("obj", NodePattern.N.lemma("machen|bereiten|finden|haben"))
    .withDependent("amod", NodePattern.N.lemma("groß"));

  /**
   * Single versus doubled letters and similar near-homographs.
   */
  private static NodePattern geminateIssues() {
    // createRelaxed may return null, and a null set counts as having no issue. An agreement
    // problem on the head lets a determiner "den" be read as "denn". Its absence lets a determiner
    // "denn" be read as "den".
    NodePattern hasAgreementIssue = NodePattern.custom(node -> {
      AgreementSet set = AgreementSet.createRelaxed(node);
      return set != null && (set.hasGovernmentIssue() || set.hasAgreementIssue());
    });

    // Each alternative pairs a context with the correction it licenses, and several forms are
    // corrected in both directions (den/denn, wen/wenn). In the "den" alternative, the "Den" mark
    // makes the head need an object other than this very "den". For "durchließt", the optional
    // group in "(durch)?.+" captures "durch", giving "durchliest". "überlasen" becomes
    // "überlassen", and "verlasen" additionally gets "verlesen".
    return NodePattern.or(
      misspelledSpass.and(typoReplacement("Spas", "Spaß")),
      NodePattern.N.form("genant.*")
        .withDependent("obj|xcomp")
        .andOr(
          NodePattern.N.withHeadRelation("amod"),
          NodePattern.N.withHead("xcomp", NodePattern.N.lemma("werden"))
        )
        .and(
          typoRegexReplacement("genant(.*)", "genannt$1")
        ),
      NodePattern.N.form("(durch)?lie(ß|ss)t").and(
        typoRegexReplacement("(durch)?.+", "$1liest")
      ),
      NodePattern.N.form("sol")
        .andOr(
          NodePattern.N.withHeadRelation("aux"),
          NodePattern.ROOT.noDependents("cop")
        )
        .and(typoReplacement("soll")),
      NodePattern.N.form("wesen").withHeadRelation("amod|det").and(
        typoReplacement("wessen")
      ),
      NodePattern.N.form("wessen")
        .andOr(
          NodePattern.N.withDependent("det(:poss)?"),
          NodePattern.N.withDependent("case", AdjDeclination.anyFusedPreposition)
        )
        .withDependent("nmod")
        .and(typoReplacement("Wesen")),
      //zur Ruhe gebetet
      NodePattern.N.form("gebetet")
        .withDependent("obl", NodePattern.N
          .form("ruhe")
          .withDependent("case", NodePattern.N.form("zur"))
        )
        .and(typoReplacement("gebettet")),
      //auf die Wage, Zünglein an der Wage
      NodePattern.or(
        NodePattern.N.inFormSequence(2, "auf", "die", "Wage"),
        NodePattern.N.inFormSequence(3, "Zünglein", "a(n|uf)", "der", "Wage")
      ).and(typoReplacement("Waage")),
      //im Komma liegen
      NodePattern.N.form("komma")
        .withDependent("case", NodePattern.N.form("i(m|ns)"))
        .and(typoReplacement("Koma")),
      NodePattern.N.form("sonnst")
        .withHeadRelation("advmod")
        .and(typoReplacement("sonst")),
      looksLikeNameTitle
        .form("her")
        .and(typoReplacement("herr")),
      NodePattern.N
        .form("we[nm]")
        .andOr(
          NodePattern.N.withHeadRelation("cc|mark|advmod"),
          GermanTreePatterns.firstInPhraseAfterCommasOrConj.andOr(
            NodePattern.N.withHead(
              "i?obj",
              NodePattern.or(
                CommonPatterns.severalDependents("obj"),
                NodePattern.N.withHeadRelation("ccomp").beforeHead()
              ).noDependents("punct", CommonPatterns.questionMark)
            ),
            NodePattern.N.form("wen")
              .withHead("iobj", NodePattern.N.beforeHead().noDependents("punct", CommonPatterns.questionMark))
          ).noDependents()
            .andNot(
              NodePattern.N.withHead("i?obj", NodePattern.N.withHeadRelation("csubj"))
            )
        )
        .and(typoReplacement("wenn")),
      NodePattern.N
        .form("wenn")
        .withHeadRelation("ob[lj]")
        // but not "immer wenn"
        .andNot(GrammarRules.directlyAfterImmer)
        .and(typoReplacement("wen")),
      NodePattern.N
        .form("den")
        .andOr(
          //es sei den
          NodePattern.N.inFormSequence(2, "es", "sei", ".*"),
          CommonPatterns.firstToken
            .directlyBefore(NodePattern.N.pos("ART:.*"))
            .noDependents("acl")
            .noHeadRelation("det"),
          NodePattern.N.withHeadRelation("advmod|discourse|cc|case|fixed"),
          NodePattern.N
            .markAs("Den")
            .noDependents()
            .withHead(NodePattern.N
              .withDependent(
                "obj",
                NodePattern.not(NodePattern.N.alreadyMarkedAs("Den"))
              )
            ),
          NodePattern.N
            .directlyAfter(
              CommonPatterns.skipBack(
                NodePattern.N.pos("PRO:.*"),
                NodePattern.N.pos("VER:AUX:.*").directlyAfter(GermanTreePatterns.whPhrase)
              )
            )
        ).andOr(
          NodePattern.not(NodePattern.N.withHeadRelation("det")),
          NodePattern.N.withHead(hasAgreementIssue),
          NodePattern.N.withHead("det", NodePattern.N.withHeadRelation("advmod"))
        )
        .and(typoReplacement("denn")),
      NodePattern.N.form("denn")
        .andOr(
          NodePattern.N.withHead("i?obj|obl", Case.definitelyTransitive.noDependents("obj|acl")),
          NodePattern.N.withHead("det", NodePattern.not(hasAgreementIssue)),
          GermanTreePatterns
            .firstInPhraseAfterCommasOrConj
            .noHeadRelation("cc")
            .andOr(
              NodePattern.N.directlyBeforeHead().withHead(NodePattern.N.withHeadRelation("root|parataxis")),
              NodePattern.N.directlyBefore(//Das Schiff, denn sie am Hafen parkte, sank.
                NodePattern.N.withHeadRelation("aux")
              )
            )
            .withHead(
              Case.definitelyTransitive
                .noDependents("obj")
            )
        )
        .and(typoReplacement("den")),
      // Die Entfernung betrug fasst 50 Kilometer.
      NodePattern.N.form("fasst").withHeadRelation("advmod").and(typoReplacement("fast")),
      NodePattern.N.form("biss")
        .andOr(
          NodePattern.N.withHeadRelation("case"),
          //Biss jetzt
          NodePattern.N.directlyBefore(NodePattern.N.form("bald|jetzt|nachher|später")),
          //biss nächsten Mittwoch
          NodePattern.N
            .withNextSibling(NodePattern.N.withHeadRelation("obl")
              .withDependent("amod", NodePattern.N.form("nächst.*"))
            )
        )
        .and(typoReplacement("bis")),
      //Damen und Heren
      NodePattern.N
        .inFormSequence(2, "Damen?", "und", "Heerr?ee?n?|Heree?n?|Herreen?")
        .and(typoReplacement("Herren")),
      NodePattern.N
        .form("((ü|ue)ber|ver)?lasen")
        .andOr(
          NodePattern.N.withDependent("aux(:pass)?"),
          NodePattern.N.withHeadRelation("xcomp"),
          NodePattern.N.withDependent("nsubj", NodePattern.N.form("sie").directlyAfterHead()).withDependent("xcomp")
        )
        .and(
          typoRegexReplacement("(.+)?lasen", "$1lassen")
        )
        .andOptionally(NodePattern.N.form("verlasen").correct(NodeCorrector.replace("verlesen"))),
      NodePattern.N
        .form("mann")
        .withHead(
          "nsubj(:pass)?",
          NodePattern.N.pos("VER:INF.*").withDependent("aux")
        )
        .withOnlyDependents(NodePattern.N.withHeadRelation("advmod"))
        .and(typoReplacement("man")),
      NodePattern.N.form("kamm").noDependents("xcomp|csubj|case|[an]mod|det").andOr(
        NodePattern.N.withDependent("iobj").and(typoReplacement("kam")),
        NodePattern.N.noDependents().and(typoReplacement("kann")),
        NodePattern
          .N
          .noDependents("xcomp|csubj")
          .withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound")
          .and(typoReplacement("kam", "kann"))
      ),
      NodePattern.N.form("heer").andOr(
        NodePattern.N.withHeadRelation("vocative"),
        NodePattern.N.withHead(
          "compound",
          NodePattern.or(
            NodePattern.N.label("PERSON"),
            NodePattern.N.withHeadRelation("vocative")
          )
        ),
        //Sehr geehrter Heer
        NodePattern.N.directlyAfter(NodePattern.N.form("geehrter"))
      ).and(typoReplacement("Herr")),
      NodePattern.N.formCaseSensitive("Ide").withDependent("det(:poss)?").and(typoReplacement("Idee")),
      NodePattern
        .N
        .form("weißt")
        .andOr(
          NodePattern.N.withDependent("compound:prt", NodePattern.N.form("auf")),
          NodePattern.N.withDependent("obl", NodePattern.N.withDependent("case", NodePattern.N.form("auf")))
        )
        .and(typoReplacement("weist"))
    );
  }

  /**
   * Missing or spurious umlauts, corrected in whichever direction the context supports.
   */
  private static NodePattern umlautIssues() {
    // Only weather, time-of-day and atmosphere nouns license "schwul" becoming "schwül". A subject
    // like "Sommertag" or "Abendluft" qualifies.
    NodePattern schwuelSubst = NodePattern.N.lemma(
      ".*(tag|nacht|morgen|abend|luft|wetter|hitze|duft|atmosphäre|pathos)"
    );

    // In the "Hohl" alternative, noun roles add the umlaut ("hohle" becomes "höhle"). Clause-head
    // roles without a copula drop the h instead ("hohlen" becomes "holen"). Neither applies inside
    // quotes.
    return NodePattern.or(
      //Das Projekt wurde spat abgeschlossen.
      NodePattern
        .N
        .form("spat")
        .withHeadRelation("advmod")
        .and(typoReplacement("spät")),
      NodePattern
        .N
        .form("wehrend|währen")
        .withHeadRelation("case")
        .and(typoReplacement("während")),
      NodePattern
        .N
        .form("währen")
        .withDependent("obj|expl:pv", ReflexivePronouns.accReflexivPronomen)
        .and(typoReplacement("wehren")),
      NodePattern
        .N
        .form("schon(en?)?")
        .andOr(
          NodePattern.N.withHeadRelation("amod"),
          NodePattern
            .N
            .withHeadRelation("advmod")
            .withDependent("advmod", NodePattern.N.form("ganz|wirklich")),
          NodePattern.ROOT.withDependent("cop"),
          NodePattern
            .N
            .markAs("Schon")
            .withHead(
              "advmod",
              NodePattern
                .N
                .lemma("sein")
                .noDependents("advmod", NodePattern.not(NodePattern.N.alreadyMarkedAs("Schon")))
                .noDependents("compound:prt")
                .noDependents("ob[lj]")
            )
            .noDependents()
        )
        .and(
          typoRegexReplacement("schon(.*)", "schön$1")
        ),
      NodePattern
        .N
        .form("schön(en?)?")
        .withHeadRelation("advmod")
        .directlyBefore(
          NodePattern.N.form("sehr|recht")
        )
        .and(
          typoRegexReplacement("schön(.*)", "schon$1")
        ),
      //in der nahe
      NodePattern
        .N
        .form("nahe")
        .inFormSequence(2, "in", "der", ".*")
        .and(typoReplacement("Nähe")),
      gewohntGewoehnt,
      NodePattern
        .N
        .form("Hohl(en?)?")
        .andOr(
          NodePattern.N
            .withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")
            .and(
              typoRegexReplacement("ho(.*)", "hö$1")
            ),
          NodePattern
            .N
            .withHeadRelation("root|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")
            .noDependents("cop")
            .and(typoRegexReplacement("hoh(.*)", "ho$1"))
        )
        .andNot(
          CommonPatterns.insideQuotes
        ),
      NodePattern
        .not(secondPlRoot)
        .form("lauft")
        .and(typoReplacement("läuft")),
      NodePattern
        .N
        .form("mohren?")
        .andOr(
          NodePattern.N.withHead("obj|nsubj:pass", NodePattern.N.lemma("essen|knabbern|kochen|raspeln|rieben|schneiden|schnippeln|schälen|verziehen|waschen")),
          NodePattern.N.withDependent("amod", NodePattern.N.form("(roh|knackig|ge(raspelt|rieben|schabt|schnitten|kocht|waschen)).+"))
        )
        .and(
          typoRegexReplacement("mohre(n?)", "Möhre$1")
        ),
      NodePattern.or(
        NodePattern
          .N
          .form("(alternativ|dauer|end|ersatz|gesamt|ideal|interims|komplett|kompromiss|konflikt|not|null|problem|schein|sicherheits|system|teil|zweistaaten|zwischen|übergangs)losung(en)?")
          .and(
            typoRegexReplacement("(.*)losung(en)?", "$1lösung$2")
          ),
        NodePattern.N.form("losung").andOr(
          NodePattern.N.withDependent("amod", NodePattern.N.lemma("alternativ|einfach|elegant|falsch|glücklich|gut|konkret|optimal|richtig|sauer|schnell|vernünftig")),
          NodePattern.N.withDependent("nmod", NodePattern.N.lemma(".*(problem|rätsel|frage|aufgabe|konflikt|krise|gleichung)")),
          NodePattern.N.withHead("obj", NodePattern.N.lemma("an(bieten|setzen|streben|wenden)|(aus|er)arbeiten|ausgeben|finden|erreichen|suchen|vorlegen|herbeiführen"))
        ).and(
          typoReplacement("Lösung")
        )
      ),
      //Das Wetter ist schwul.
      NodePattern
        .N
        .form("schwul(e[rmns]?)?")
        .andOr(
          NodePattern.N.withDependent("nsubj", schwuelSubst),
          NodePattern.N.withHead("amod", schwuelSubst)
        )
        .and(
          typoRegexReplacement("schwul(.*)", "schwül$1")
        ),
      //Sobald wir uns bewehrt hatten
      NodePattern
        .N
        .form("bewehr(en|t)")
        .withDependent("expl:pv", NodePattern.N.form("sich"))
        .and(
          typoRegexReplacement("bewehr(.+)", "bewähr$1")
        ),
      NodePattern.N.form("fur").withHeadRelation("case").and(
        typoReplacement("für")
      ),
      NodePattern.N.lemma("auslosen")
        .withDependent("obj|nsubj(:pass)?", NodePattern.N.lemma(".*alarm"))
        .and(
          typoRegexReplacement("(.+)los(.+)", "$1lös$2")
        ),
      NodePattern.N.form("Größe")
        .withHeadRelation("amod|compound")
        .and(typoReplacement("große"))
    );
  }

  /**
   * "wies" directly before any verb is replaced by the two words "wie es", as in "Wies wirkt."
   */
  private static NodePattern wiesWieEs() {
    //Wies wirkt.
    return NodePattern
      .N
      .form("wies")
      .directlyBefore(NodePattern.N.pos("VER:.*"))
      .and(typoReplacement("wie es"));
  }

  /**
   * The "Mit" mark links the two alternatives. A "mit" is marked before its head is checked, and
   * withMitNearby then requires the head, or its aux, to sit right next to that marked node. An
   * "es" may stand between them, as in "gefällt es mit".
   */
  private static NodePattern mirMit() {
    NodePattern withMitNearby = NodePattern.or(
      NodePattern
        .N
        .directlyBefore(
          CommonPatterns.skipForward(NodePattern.N.form("es"), NodePattern.N.alreadyMarkedAs("Mit"))
        ),
      NodePattern
        .N.directlyAfter(
          GermanTreePatterns.firstInPhraseAfterCommasOrConj.alreadyMarkedAs("Mit")
        )
    );

    // "mir" becomes "mit" where the dative pronoun stands in a preposition slot: a case relation,
    // a dative sibling after it, or directly after "dem"/"den". It is not replaced when it is the
    // object of lassen/geben, of "bewusst", or of a verb with the particle "mit". A "mir" with its
    // own case dependent is never replaced.
    return NodePattern.or(
      NodePattern
        .N
        .form("mir")
        .andOr(
          //für mir
          NodePattern.N.withHeadRelation("case"),
          NodePattern.N.withNextSibling(
            NodePattern.or(
              NodePattern.N.withHeadRelation("iobj|obl").noDependents("case").withDependent("amod|det.*", NodePattern.N.pos(".*:DAT:.*")),
              NodePattern.N.pos("PRO:RIN:DAT.*"),
              NodePattern.N.withHeadRelation("amod|det.*").pos(".*:DAT:.*")
            )
          ),
          NodePattern.N.directlyAfter(NodePattern.N.form("de[mn]")),
          NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("det.*").onlyPos(".*:(DAT|GEN):.*"))
            .withHead(NodePattern.not(Case.mayHaveArg("A"))),
          //mir einrechnen
          NodePattern.N.directlyBefore(NodePattern.N.lemma("einrechnen"))
        )
        // Ich habe die Reste mir gegeben.
        .andNot(
          NodePattern.N.withHead("i?obj", NodePattern.or(
            NodePattern.N.lemma("lassen|geben"),
            NodePattern.N.form("bewusst"),
            NodePattern.N.withDependent("compound:prt", NodePattern.N.form("mit"))
          ))
        )
        .noDependents("case")
        .and(typoReplacement("mit")),
      NodePattern.N
        .form("mit")
        .markAs("Mit")
        .withHead(
          "i?obj|advmod|compound:prt",
          NodePattern.or(
            Case.mayMissArgInContext("D"),
            Case.mayMissArgInContext("DRefl"),
            NodePattern.N.lemma("gefallen")
          ).noDependents("iobj", NodePattern.not(NodePattern.N.alreadyMarkedAs("Mit")))
            .andOr(
              NodePattern.N.noDependents("aux").and(withMitNearby),
              NodePattern.N.withDependent("aux", withMitNearby)
            )
        )
        .and(typoReplacement("mir"))
    );
  }

  private static NodePattern wieWir() {
    // "wie"/"wird" is read as "wir" when it is the subject of a non-auxiliary verb, or stands
    // between quotation marks, among other contexts. Any copula on that verb must be a
    // "sind"/"waren" form, which agrees with "wir". A candidate with a determiner is never
    // corrected.
    NodePattern wirCondition = NodePattern.or(
      NodePattern.N.withHead("nsubj.*",
        NodePattern.N.pos("VER.*")
          .noPos("VER:AUX.*")
          .noDependents("cop", NodePattern.N.noForm("sind|ware?n"))
      ),
      NodePattern.N.withHeadRelation("obl").withDependent("case", NodePattern.N.form("wie|als")),
      NodePattern.N.directlyBefore(GermanTreePatterns.closingQuotation).directlyAfter(GermanTreePatterns.openingQuotation),
      NodePattern.N.withHead("dep", NodePattern.N.withDependent("cop").noDependents("nsubj"))
    ).noDependents("det.*");

    // "wir" is read as "wie" when it attaches as advmod/mark/case, possibly through a conjunction.
    // It is also read as "wie" in "nach wir vor", or on a copula clause whose subject is not
    // "wir".
    NodePattern wieCondition = NodePattern.or(
      NodePattern.N.withDependent("cop").noDependents("nsubj.*", NodePattern.N.form("wir")),
      CommonPatterns.skipConjUp(NodePattern.N.withHeadRelation("advmod|mark|case")),
      NodePattern.N.inFormSequence(1, "nach", ".*", "vor"),
      NodePattern.N.withDependent("advmod", NodePattern.N.pos("ADV:(TMP|LOK)").afterHead()),
      NodePattern.N.withHead(
        "nsubj",
        NodePattern
          .N
          .form("besprochen")
          .noDependents("obj")
          .noDependents("mark", NodePattern.N.form("wie"))
          .noDependents("ccomp", NodePattern.N.withDependent("mark"))
      )
    );

    return NodePattern.or(
      wirCondition.form("wie|wird").and(
        typoReplacement("wir")
      ),
      wieCondition
        .form("wir")
        .and(
          typoReplacement("wie")
        )
    );
  }

  private static NodePattern seidSeinSeit() {
    // A second-person-plural context covers both "dass ihr da seit" (a copula or aux under such a
    // root) and the root itself.
    NodePattern seidCondition = NodePattern.or(
      NodePattern.N.withHead("cop|aux.*", secondPlRoot), //dass ihr da seit
      secondPlRoot  //wo seid ihr?
    );

    // In that context "seit" becomes "seid". Outside it, and only when the node does not head a
    // subordinate or embedded clause, "seid" becomes "seit". "sein" also becomes "seit" directly
    // before a plural time unit such as "Jahren" or "Wochen". No candidate may have a "dep"
    // dependent.
    return NodePattern.or(
      seidCondition.form("seit").and(typoReplacement("seid")),
      NodePattern.not(seidCondition)
        .andNot(NodePattern.N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis"))
        .andOr(
          NodePattern.N.form("seid"),
          NodePattern.N
            .form("sein")
            .directlyBefore(NodePattern.N.form(
              "(sekund|minut|stund|tag|woch|monat|jahr(zent|hundert)?)en")
            )
        )
        .and(
          typoReplacement("seit")
        )
    ).noDependents("dep");
  }

  private static NodePattern sylvesterSilvester() {
    // A roman numeral, or the form "I.", as an apposition directly after the head word, as in a
    // regnal name.
    NodePattern withDependentRomanNum = NodePattern.N
      .withDependent(
        "appos",
        NodePattern.or(
          CommonPatterns.romanNumeral,
          NodePattern.N.form("I.")
        ).directlyAfterHead()
      );

    // "Sy(.*)" becomes "Si$1", so "Sylvesterabend" becomes "Silvesterabend". A node inside a flat
    // name or compound, on either side, is never corrected. The papal message applies with
    // "heilig" or a following roman numeral; the holiday message is the second alternative.
    return NodePattern.N
      .form("Sylvester(s|[a-z]{4,})?")
      .andOr(
        NodePattern.N.label("EVENT"),
        NodePattern.N.withDependent("det"),
        NodePattern.N.withDependent("nsubj", NodePattern.N.lemma(".*(Tag|Feier|Fest|Tradition|Brauch|Jahreswechsel|Anlass|Nacht|Ereignis|Zeit|Party|Abend|Waldmann|Papst|Bischof)")),
        //Sylvesterabend
        NodePattern.N.form("Sylvester[a-z]{4,}"),
        NodePattern.N.withDependent("compound", NodePattern.N.lemma("Bischof|Papst")),
        withDependentRomanNum,
        NodePattern
          .N
          .withHead(NodePattern.N.lemma("sein").withDependent(".*", NodePattern.N.form("Neujahr|Weihnachten")))
      )
      .noDependents("flat(:name)?|compound")
      .noHeadRelation("flat(:name)?|compound")
      .andOr(
        NodePattern
          .or(
            NodePattern.N.withDependent("amod", NodePattern.N.lemma("heilig")),
            withDependentRomanNum
          )
          .message("Meinten Sie den Papst „Silvester“?"),
        NodePattern.N.message("Meinten Sie die Feier am 31.\u00a0Dezember, „Silvester“?")
      )
      .correct(NodeCorrector.regexReplace("Sy(.*)", "Si$1"));
  }


}
