package ai.grazie.rules.de;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.KnownPhrases;
import ai.grazie.rules.common.MultiWordSpelling;
import ai.grazie.rules.common.PunctuationTypos;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import java.util.List;
import java.util.Map;

import static ai.grazie.rules.tree.NodePattern.N;

class SpellingRules {
  final static NodePattern to = NodePattern.N.form("to");


  private static final String USE_OF_CONVENTIONAL_FORM_MSG = "Möchten Sie eine konventionelle Form der Standardsprache verwenden?";
  private static final String ADVERB_CANNOT_REFER_TO_THINGS_MSG = "kann sich nicht auf Sachen oder Personen beziehen";

  /**
   * Matches a reflexive pronoun with a fused "es", e.g. "mirs", "dirs", "euchs", "sichs".
   */
  static final NodePattern reflexiveProEndsWithEs = NodePattern.N.form("([md]ir|euch|sich)s");

  /**
   * Matches "lehr", "lehre" and "lehren".
   */
  static final NodePattern lehr = NodePattern.N.form("lehr(en?)?");
  static final NodePattern noun = NodePattern.N.pos("SUB.*");
  /**
   * A root verb standing directly before a noun that has an auxiliary but no object.
   */
  static final NodePattern beforeNounHasAux = NodePattern.ROOT.directlyBefore(noun).withDependent("aux").noDependents("obj");

  static private final NodePattern withReflexivePronoun =
    N.withDependent("obj", ReflexivePronouns.accReflexivPronomen.markAs("Refl"));
  static private final NodePattern withDaran =
    N.withDependent("advmod|dep", N.form("daran"));
  static final private NodePattern withOblWithCaseAn =
    N.withDependent("obl", N.withDependent("case",N.form("an")));

  /**
   * The first branch turns a reflexive "gewohnt" that has a particle, an "an" oblique or "daran"
   * into "gewöhn…", e.g. "gewohnt" becomes "gewöhnt". The second branch turns a bare "gewöhnt"
   * into "gewohnt" only when there is no zu-infinitive, no "an"/"daran" and no reflexive pronoun.
   */
  static final private NodePattern gewohntGewoehnt =
    NodePattern.or(
      N.lemma("gewohn(en?|s?t)").and(withReflexivePronoun).andOr(
        N.withDependent("compound:prt", N.form("ein|a[bn]|aus|um")),
        withOblWithCaseAn,
        withDaran
      )
      .and(typoRegexReplacement("gewohn(.*)", "gewöhn$1"))
      ,
      N.form("gewöhnt").andOr(
        N.noDependents("xcomp", N.withDependent("mark", N.form("zu"))).andNot(withOblWithCaseAn).andNot(withDaran).andNot(withReflexivePronoun)
          .and(typoReplacement("gewohnt")),
        withReflexivePronoun.withDependent("aux(:pass)?", N.lemma("sein").and((n, m) -> {
          // Two correctors are attached, matching the two readings in the message. One drops the
          // reflexive pronoun marked "Refl" (a state). The other turns the "sein" auxiliary into
          // "haben" (a process).
          Node refl = m.getMarkedNode("Refl");
          return m
            .withCorrector(NodeCorrector.removeNode(refl))
            .withCorrector(LemmaChanges.changeOwnVerbLemma("haben").corrector(n));
        }))
        .message("Wenn ein Zustand gemeint ist, entfernen Sie „$Refl“; bei einem Prozess wird „haben“ verwendet")
      )
    );

  /**
   * "als"/"wie" whose head's head is not a noun, i.e. the comparison does not hang off a noun
   * phrase.
   */
  static final NodePattern comparisonNotNounHead = NodePattern.N.form("als|wie").withHead(N.withHead(N.noPos("SUB.*")));

  /**
   * Only compounds ending in these stems are treated as "Speicherort" banks, so a plain "Bänke" is
   * never rewritten.
   */
  static private final NodePattern bankStorageCompound =
    N.form(".*(Daten|(Zentr|Nation)al|(Information|Geschäft|Genossenschaft)s|Kredit|Depot|[KC]ommerz|Reiffeisen|Filial|Noten|Gen|Immobilien|Direkt|Investment|Blut|Gewebe|Organ|Sprach)bänken?");
  /**
   * These stems mark seat furniture. A stem missing here leaves a wrong "banken" plural
   * unreported.
   */
  static private final NodePattern bankSeatCompound =
    N.form(".*(Sitz|Fenster|Park|Wald|Garten|Baum|Sonnen|Ruhe|Bier|Schul|Werk|Umkleide|Hocker|Trainer|Spieler|Zuschauer|Mitfahrer|Klapp|Holz|Metall)banken?");

  /**
   * Storage compounds get the plural "banken", e.g. "Datenbänke" becomes "Datenbanken". Seat
   * compounds and Sand/Kies/Schotter get "bänke", keeping any ending, e.g. "Parkbanken" becomes
   * "Parkbänken" and "Sitzbanke" becomes "Sitzbänke".
   */
  static private final NodePattern bankStorageVsSeat =
    NodePattern.or(
      bankStorageCompound
        .message("Im Sinne von „Speicherort“ lautet der Plural „Banken“; bei Sitzmöbeln dagegen „Bänke“")
        .correct(NodeCorrector.regexReplace("(.*)bänken?", "$1banken")),
      NodePattern.or(
        bankSeatCompound
          .message("Im Sinne von „Sitzmöbel“ lautet der Plural „Bänke“; bei Speicherort dagegen „Banken“"),
        N.form(".*(Sand|Kies|Schotter)banken?")
          .message("Im Sinne von „Ablagerungen im Wasser“ lautet der Plural „Bänke“")
      ).correct(NodeCorrector.regexReplace("(.*)banke(.*)", "$1bänke$2"))
    );

  static private final NodePattern geniessen = N.lemma("genie(ß|ss)en");
  /**
   * Accepts spellings such as "Café", "Cafe", "Kafee" and "Kaffee".
   */
  static private final NodePattern cafeKaffee = N.form("[ck]af(é|f?ee?)");

  /**
   * "Predicate" is marked as the verb or adjective tied to the coffee word, or as the verb
   * governing an "im/in/ins" oblique. The match survives only when SemCompatibility rates that
   * pairing Unlikely.
   */
  static final NodePattern unlikelyCafeKaffee = cafeKaffee
    .andOr(
      N.withHead("obj|nsubj", N.markAs("Predicate")),
      N.withDependent("amod", N.markAs("Predicate")),
      N.withDependent("case", N.form("i(ns?|m)"))
        .and(CommonPatterns.possiblyConj(
          N.withHeadRelation("obl")
            .withHead(N.noDependents("obj").markAs("Predicate"))
        ))
    )
    .and((n, m) -> SemCompatibility.getCompatibility(n, m.getMarkedNode("Predicate")) == SemCompatibility.Unlikely ? m : null);

  /**
   * Every touched node is reported, so "a la" is flagged as one span. It is skipped when it is
   * part of a flat name attached to a PERSON.
   */
  private static final NodePattern aLaPreposition =
    N.inFormSequence(0, new String[]{"a", "la"})
      .reportEverythingTouched()
      .inCloudTree()
      .andNot(N.withHead(
        "flat", N.withDependent("flat", N.label("PERSON"))))
      .correct(NodeCorrector.replace("à"));

  /**
   * The product branches give "Déjà Vu" or "DéjàVu". The memory-illusion branches give "Déjà-vu",
   * "Déjà-vus", or a hyphenated compound with the following noun, e.g. "Dejavu Erlebnis" becomes
   * "Déjà-vu-Erlebnis". Everything is skipped for LOCATION labels, for sentences whose root has no
   * dependents, and for sentences mentioning "Museum".
   */
  private static final NodePattern dejavu = NodePattern.or(
    N.form("Dejavu")
      .andOr(
        NodePattern.N.directlyBefore(N.form("x\\d"))
          .correct(NodeCorrector.replace("Déjà Vu"))
          .message("Meinen Sie das Übersetzungstool „Déjà Vu“?"),
        NodePattern.or(
          N.noDependents().label("PRODUCT"),
          N.directlyAfter(N.noPos("(PRP|ART|PRO:IND|ADJ).*")).inFlatTree()
        )
          .correct(NodeCorrector.replace("DéjàVu"))
          .message("Meinen Sie das von Microsoft Research entwickeltes Forschungssystem „DéjàVu“?")
      )
      .andNot(N.directlyBefore(N.pos("SUB.*")).inFlatTree()),
    N.inFormSequence(0, new String[]{"Deja", "Vu"})
      .andOr(
        N.withHead("nmod", N.lemma("Version|App")),
        N.label("PRODUCT")
      )
      .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), "Déjà Vu"))
      .message("Meinen Sie das Übersetzungstool oder die App „Déjà Vu“?"),
    NodePattern.or(
      // a following noun is joined into a hyphenated compound
      N.form("Dejav[uü](s)?")
        .andOr(
          NodePattern.or(
            N.withDependent("appos", N.directlyAfterHead()),
            N.inFlatTree().directlyBefore(N.pos("SUB.*"))
          )
            .and((n, m) -> m.withCorrector(
              NodeCorrector.replaceNodes(n, n.neighbor(1), "Déjà-vu-" + n.neighbor(1).form())
            )),
          NodePattern.custom((n,m)->
            m.withCorrector(NodeCorrector.replace(n, n.form().endsWith("s") ? "Déjà-vus" : "Déjà-vu")))
        ),
      NodePattern.N.form("Deja")
        .directlyBefore(CommonPatterns.skipForward(CommonPatterns.HYPHEN_NODE, N.form("v[uü](s)?").markAs("End")))
        .andOr(
          NodePattern.or(
            N.withHead(N.directlyAfter(N.alreadyMarkedAs("End")).markAs("Head")),
            NodePattern.markedNodeMatches("End", N.directlyBefore(N.pos("SUB.*").markAs("Head")))
          )
            .and((n,m)-> m.withCorrector(
              NodeCorrector.replaceNodes(n, m.getMarkedNode("Head"), "Déjà-vu-" + m.getMarkedNode("Head").form()))
            ),
          NodePattern.custom((n,m)->
            m.withCorrector(
              NodeCorrector.replaceNodes(
                n,
                m.getMarkedNode("End"),
                m.getMarkedNode("End").form().endsWith("s") ? "Déjà-vus" : "Déjà-vu"
              )
            )
          )
        )
        .andNot(N.inFlatTree()
          .andOr(
            N.before(N.lemma("Version|App")),
            N.after(N.lemma("Version|App"))
          )
        )
    )
      .message("Meinen Sie die Erinnerungstäuschung „Déjà-vu“?")
  )
    .noLabel("LOCATION")
    .andNot(NodePattern.ROOT.noDependents())
    .andNot(N.inSentenceWith(N.lemma("Museum")));


  /**
   * A zu-infinitive and a past participle get fixed full forms. Any other form only has "dru"
   * changed to "drü", e.g. "drucke" becomes "drücke". An object that is a reflexive pronoun or
   * "Gefühl" is what separates "ausdrücken" from printing.
   */
  private static final NodePattern sichAusdruecken =
    NodePattern.or(
      N.lemma("ausdrucken")
      ,
      N.lemma("drucken").withDependent("compound:prt", N.form("aus"))
    )
      .withDependent("obj|expl.*", NodePattern.or(ReflexivePronouns.accReflexivPronomen, N.lemma("Gefühl")))
      .message("Meinten Sie „sich ausdrücken“?")
      .andOr(
        N.pos("VER:EIZ.*").correct(NodeCorrector.replace("auszudrücken")),
        N.pos("VER:PA2.*").correct(NodeCorrector.replace("ausgedrückt")),
        N.correct(NodeCorrector.regexReplace("dru(.*)", "drü$1"))
      );

  /**
   * This one instance feeds both MISSING_DIACRITICS (diacriticPattern) and MULTI_WORD
   * (nonDiacriticPattern), so editing its popular typos or allowed typo fixes changes both rules.
   */
  private static final MultiWordSpelling multiWord = new MultiWordSpelling(KnownPhrases.forLanguage(Language.GERMAN)) {
    @Override
    protected boolean allowExpansion(Node start, Node lastTypo, Node expandedTypo) {
      // Only an expansion by the single node right after the last typo goes through
      // allowSingleNodeExpansion, so a subject or flat-tree "es"/"er" is never absorbed. Any other
      // expansion is left to the base class.
      if (expandedTypo == lastTypo.nextNode())
        return allowSingleNodeExpansion.matches(expandedTypo);

      return super.allowExpansion(start, lastTypo, expandedTypo);
    }

    // "es"/"er" as a subject or inside a flat tree is not absorbed into a phrase
    final NodePattern allowSingleNodeExpansion =
      NodePattern.not(
        N.form("e[sr]").andOr(
          N.withHeadRelation("nsubj.*"),
          N.inFlatTree()
        )
      );
  }
    .popularTypo("zu[mr]?", "für")
    .allowTypoFixes(
      N.form(
        "Beginns|Kantor|Theresas?|Till|Winkel|Mühlheim|Roth?enburg|Stil|Uhrzeiten|Koma|" +
          "allgemein|zu[mr]?|(halb|gütlich|friedlich)en|für|wieder|Bärbock|Trainer|" +
          "Adams|Stie?l?le|weite[mn]|Muse|Capuccino|(Weiße|Wiese|Waise)n?|Bau(ch|m)|Busch"
      ),
      N.formCaseSensitive("Fick")
      ,
      N.form("Ressourcen").withDependent("compound|amod", N.form("Human"))
      ,
      N.form("i(m|ns?)").andNot(N.directlyAfter(N.label(".+")))
    );

  private static final String DIACRITIC_WORD_MSG =
    "Dieses Wort wird mit diakritischen Zeichen geschrieben";
  private static final String DIACRITIC_PHRASE_MSG =
    "Diese Phrase wird mit diakritischen Zeichen geschrieben";

  /**
   * The three-word and four-word forms with a following head word are tried inside the first
   * alternative. A bare "Papa Johns" only gets the apostrophe form.
   */
  private static final String PAPA_JOHN_S_MSG = "Meinten Sie „Papa John’s“?";
  // "Papa John's Pizza" followed by a compound head is hyphenated into one word
  private static final NodePattern papaJohns =
    NodePattern.or(
      NodePattern.or(
        N.inFormSequence(0, new String[]{"Papa", "Johns", "Pizza"})
          .withNeighbor(2, N.markAs("Pizza"))
          .message(PAPA_JOHN_S_MSG),
        N.inFormSequence(0, new String[]{"Papa", "John", "['`´’]s", "Pizza"})
          .withNeighbor(3, N.markAs("Pizza"))
          .message("Schreiben Sie aufeinanderfolgende Begriffe mit Bindestrichen")
      )
        .markAs("Start")
        .and(
          NodePattern.markedNodeMatches(
            "Pizza",
            NodePattern.or(
              N.withHeadRelation("compound").directlyBeforeHead(),
              N.withHeadRelation("flat").directlyBefore(N.withHeadRelation("flat")),
              N.directlyBefore(N.lemma("Restaurant")).inFlatTree()
            )
              .and((node, matchResult) -> {
                // The node after "Pizza" is the compound or flat head, and it is folded into the
                // replacement. For example, "Papa Johns Pizza Lieferung" becomes
                // "Papa-John’s-Pizza-Lieferung". Each of the three alternatives above requires
                // such a following node, so neighbor(1) exists here.
                Node next = node.neighbor(1);
                return matchResult.withCorrector(
                  NodeCorrector.replaceNodes(
                    matchResult.getMarkedNode("Start"),
                    next,
                    "Papa-John’s-Pizza-" + next.form()
                  )
                );
              })
          )
        ),
      N.inFormSequence(0, new String[]{"Papa", "Johns"})
        .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), "Papa John’s"))
        .message(PAPA_JOHN_S_MSG)
    );

  /**
   * Several rules are enabled in flat trees as well. SIMILAR_WORD_CONFUSION and CONTRACTION_ES are
   * not, so they only fire on parsed trees.
   */
  static List<Rule> rules() {
    return List.of(
      OldSpelling.rule(),

      new Rule.PatternRule("Spelling.LATIN_CYRILLIC_CONFUSION",
        "Verwechslung lateinischer und kyrillischer Buchstaben",
        "Ein Buchstabe gehört zu einem anderen Alphabet.",
        null,
        () -> CommonPatterns.latinCyrillicConfusion(
          "Lateinischer", "Kyrillischer", " Buchstabe „%s“ in „%s“",
          "[\u0430-\u044f\u0451\u0456\u0457]",
          null
        ),
        new Example("<b>I\u0441h</b> habe Hunger.", "<b>Ich</b> habe Hunger.")
      ).enableInFlatTrees(),
      new Rule.PatternRule("Spelling.MISPLACED_SPACE",
        "Falsch gesetztes Leerzeichen",
        "Ein Leerzeichen ist unnötig oder an der falschen Stelle.",
        null,

        () -> CommonPatterns.misplacedSpace("Meinten Sie „%s“?")
          .andNot(
            NodePattern.or(
              GermanTreePatterns.englishWord.andOr(
                N.form(".{4,}"),
                N.withNextSibling(
                  GermanTreePatterns.englishWord
                    .withNextSibling(GermanTreePatterns.englishWord)
                )
              ),
              GermanTreePatterns.nonLatinLetterWord,
              CommonPatterns.lowercasedHasPos(".*"),
              WordSeparation.zigfach,
              WordSeparation.coworking
            )
          ),
        new Example("Auf dem Flughafen <b>wa res</b> warm.", "Auf dem Flughafen <b>war es</b> warm.")
      ).enableInFlatTrees(),
      new Rule.PatternRule("Spelling.SIMILAR_WORD_CONFUSION",
        "Leicht verwechselbare Wörter",
        "Laut- bzw. schriftbildähnliche Wörter werden leicht verwechselt.",
        null,
        SpellingRules::similarWordConfusion,
        new Example("Er ist <b>seid</b> letzte Woche bei uns.", "Er ist <b>seit</b> letzte Woche bei uns.")
      ),
      new DigraphNormalization(),
      new Rule.PatternRule("Spelling.CONTRACTION_ES",
        "Auslassen von Buchstaben",
        "Standardsprachlich gilt die Form mit Apostroph oder die vollständige Form.",
        null,
        SpellingRules::contractionEs,
        new Example("Hier <b>gehts</b> zur Bewerbung.", "Hier <b>geht’s</b> zur Bewerbung.", "Hier <b>geht es</b> zur Bewerbung.")
      ),
      new Rule.PatternRule("Spelling.MISSING_DIACRITICS",
        "Diakritische Zeichen in Fremdwörtern",
        "Einige Fremdwörter behalten im Deutschen ein diakritisches Zeichen.",
        null,
        () -> NodePattern.or(
          SpellingRules.phrasesWithDiacritics(),
          multiWord.diacriticPattern(DIACRITIC_WORD_MSG, DIACRITIC_PHRASE_MSG),
          SpellingRules.wordsWithDiacritics(),
          aLaPreposition.message("Der Ausdruck „à la“ wird mit einem diakritischen Zeichen geschrieben"),
          dejavu
        ),
        new Example("Viele Bauten der <b>Belle Epoche</b> zerfallen.", "Viele Bauten der <b>Belle Époche</b> zerfallen.")
      ).enableInFlatTrees(),

      new Rule.PatternRule("Spelling.COMMON_TYPOS",
        "Häufige Tippfehler",
        "Verwechslung von Buchstaben mit anderen Symbolen, die auf der Tastatur nahe beieinander liegen.",
        null,
        () -> NodePattern.or(
          PunctuationTypos.findCommonTypos("Meinten Sie „%s“?", Map.of("+", "ü", "?", "ß", "#", "ä", ",", "m"), "de"),
          eszettVsBeta(),
          latinBToEszett(),
          questionMarkInCompounds()
        ),
        new Example("Sie müssen nicht <b>au?er</b> Acht gelassen werden.", "Sie müssen nicht <b>außer</b> Acht gelassen werden.")
      ).enableInFlatTrees(),
      new Rule.PatternRule("Spelling.PROPER_NAMES",
        "Rechtschreibung von Eigennamen",
        "Großschreibung- und Tippfehler in Eigennamen.",
        null,
        SpellingRules::properNames,
        new Example("Welche <b>MarkDown</b>-Variante verwenden Sie?", "Welche <b>Markdown</b>-Variante verwenden Sie?"),
        new Example("Die <b>Kantorsche</b> Paarungsfunktion", "Die <b>Cantorsche</b> Paarungsfunktion")
      ).enableInFlatTrees(),
      WordSeparation.rule(),
      new Rule.PatternRule("Spelling.MULTI_WORD",
        "Rechtschreibung bei mehreren Wörtern",
        "Großschreibung- und Tippfehler in verschiedenen Ausdrücken, die aus mehreren Wörtern bestehen.",
        null,
        () ->
          multiWord
            .nonDiacriticPattern("Meinten Sie „%s“?", "Die Standardschreibweise ist „%s“")
            .andNot(N.formCaseSensitive("Cappuccio").andOr(N.label("PERSON"), N.inFlatTree()))
            .andNot(N.formCaseSensitive("au").directlyBefore(N.formCaseSensitive("pair")))
            .andNot(N.formCaseSensitive("Apple").directlyBefore(N.formCaseSensitive("Daily")))
            .noForm("pods?")
            .andNot(N.formCaseSensitive("Macs|Phone|Watches|[mM]acros"))
            .andNot(N.inFormSequence(0, 1, new String[]{"einmal", "in|eine?"}))
            .andNot(
              N.inFormSequence(0, new String[]{"i[nm]", "allgemeinen"})
                .withNeighbor(1,
                  NodePattern.or(
                    N.withHeadRelation("amod"),
                    N.directlyBefore(N.pos("SUB.*(PLU|SIN:MAS).*")).inFlatTree()
                  )
                )
            )
        ,
        new Example("Ich wohne in <b>Garmisch Partenkirchen</b>.", "Ich wohne in <b>Garmisch-Partenkirchen</b>.")
      ).enableInFlatTrees(),
      new Rule.PatternRule("Spelling.NUMBERS_AS_COMPOUND_PART",
        "Ausschreibung von Zahlen in Komposita",
        "Zahlen in Komposita ausschreiben.",
        null,
        () -> NodePattern.or(
          spellOutNumbersEinhalb(),
          spellOutOrdinalKlaessler()
        ),
        new Example("Meine sind jetzt <b>20einhalb</b> Wochen alt.", "Meine sind jetzt <b>20,5</b> Wochen alt."),
        new Example("Die <b>1.</b> Klässler lernen viel.", "Die <b>Erstklässler</b> lernen viel.")
      )
    );
  }
}
