package ai.grazie.rules.de;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import java.util.List;
import org.languagetool.tools.StringTools;

import static ai.grazie.rules.tree.NodeCorrector.regexReplace;
import static ai.grazie.rules.tree.NodeCorrector.replace;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;

class SpellingRules {
  static final NodePattern noun = N.pos("SUB.*");
  /**
   * Accepts both the "ß" and the Swiss "ss" spelling of the lemma.
   */
  private static final NodePattern geniessen = N.lemma("genie(ß|ss)en");
  /**
   * Matches spellings such as Café, Cafe, Kaffee, Kaffe and Kafe.
   */
  private static final NodePattern cafeKaffee = N.form("[ck]af(é|f?ee?)");

  private static NodePattern unlikelyCafeKaffee() {
    NodeCorrector.Relative toCafe = replace("Café");
    NodeCorrector.Relative toKaffee = replace("Kaffee");
    // The article's gender picks the noun: a masculine indefinite article on "Café" points to
    // "Kaffee", a neuter one on "Kaffee" points to "Café". The article correction instead keeps
    // the noun and fixes the article.
    return or(
      cafeKaffee.withHead("obj", geniessen)
                .andOr(
                  N.form("caf.+").withDependent("det", N.pos("ART:IND.*SIN:MAS.*").correct(replace("ein"))).correct(toKaffee),
                  N.form("kaf.+").withDependent("det", N.pos("ART:IND.*SIN:NEU.*").correct(replace("einen"))).correct(toCafe)
                )
                .message("Meinten Sie den Ort „Café“ oder das Getränk „Kaffee“?"),
      unlikelyCafeKaffee
        .andOr(
          N.form("caf.+").and((n, m) -> SemCompatibility.getCompatibility(n.copyWithForm("Kaffee"), m.getMarkedNode("Predicate")) == SemCompatibility.Likely ? m : null)
            .message("Meinten Sie das Getränk „Kaffee“?")
            .correct(toKaffee),
          NodePattern.custom((n, m) -> SemCompatibility.getCompatibility(n.copyWithForm("Café"), m.getMarkedNode("Predicate")) == SemCompatibility.Likely ? m : null)
            .message("Meinten Sie den Ort „Café“?")
            .correct(toCafe)
        )
    ).noDependents("flat|appos");
  }

  /**
   * The leading ".*" lets compounds count, so "Soforthilfe" or "Notfallmaßnahme" match through
   * their last part.
   */
  private static NodePattern canBeSofortigNouns() {
    // nouns that can be used with "sofortig"
    return N.lemma(".*(Zahlung|Ma(ß|ss)nahme|Wirk(ung|samkeit)|Sanktion|Ende|Rück(kehr|tritt)|Freigabe|Stopp|Schutz|Bedarf|Reaktion|Beschwerde|Trennung|Handeln|Hilfe|Erledigung)");
  }

  private static NodePattern wiederWiderX() {
    // "wieder" written where "wider" is meant, and vice versa
    NodePattern widerX = N.withHead("advmod", N.form("(will|erwart)en|wissens?").noDependents("nsubj(:pass)?|i?obj|obl"));
    // The regex keeps any suffix, so "wiederwillig" becomes "widerwillig". "wieder besseren
    // Wissens" is caught by its form sequence even without the advmod link.
    return or(
      or(
        N.form("wieder").andOr(widerX, N.inFormSequence(0, new String[]{".+", "bessere[ns]", "wissens?"})),
        N.form("wiederwill(e|ig.*)")
      ).and(typoRegexReplacement("wieder(.*)", "wider$1")),
      N.form("wider").withHeadRelation("advmod|mark").andNot(widerX).and(typoReplacement("wieder"))
    );
  }

  private static NodePattern mehrMehrereMeer() {
    NodePattern toMehrere = typoReplacement("mehrere");
    // "mehren" before a noun becomes "mehreren". Plural, unit, "Seiten lang" and numeral contexts
    // give "mehrere"; any other form before a noun gives "mehr". As a noun, "Mehre" becomes
    // "Mehrere" before "davon" or with a genitive or "von" phrase, and "Meere" with a determiner.
    return N.form("mehre[msrn]?").andOr(
      N.withHead("det|amod", N.pos("SUB.*")).andOr(
        N.form("mehren").and(typoReplacement("mehreren")),
        or(
          N.withHeadRelation("amod").withHead(N.pos(".*PLU.*")),
          N.directlyBefore(N.inFormSequence(0, new String[]{"Seiten", "lang(e[rnsm]?)?"})),  // mehre Seiten lang
          N.directlyBeforeHead().withHead(or(SemanticRules.units, SemanticRules.timeUnit.withHead(N.withHeadRelation("advmod")).directlyBeforeHead())),
          N.withHead(N.withDependent("nummod", N.beforeHead()))
        ).and(toMehrere),
        N.andOptionally(N.form("mehre").withHead(N.pos(".*PLU.*")).correct(replace("mehrere"))).and(typoReplacement("mehr"))
      ),
      N.form(".*Mehre").withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound").andOr(
        N.noDependents(N.beforeHead()).andOr(
          N.directlyBefore(N.form("davon")), // Mehre davon
          N.withDependent("nmod", or(N.onlyPos("SUB:GEN.*"), N.withDependent("case", N.form("von"))))
        ).and(toMehrere),
        N.withDependent("det(:poss)?").and(typoReplacement("Meere"))
      )
    );
  }

  /**
   * As a "mark" dependent it catches the infinitive "zu weisen", which is corrected to "zu
   * wissen".
   */
  static final NodePattern zu = N.form("zu");
  private static NodePattern weisenWissen() {
    NodePattern werden = N.lemma("werden");
    // An "es" object counts as evidence for "wissen" only when no "werden" depends on the verb.
    NodePattern es = N.form("es");
    // Covers weis, weist, weiss, weisen and wisen. Proper nouns, PERSON labels, particle verbs,
    // capitalized words and the listed "hinweisen"/"weisen auf"/"den Weg weisen" readings are
    // excluded before any branch is tried.
    return N.form("weis[ts]?|we?isen").noPos("EIG:.*").noLabel("PERSON").noDependents("compound:prt")
      .andNot(CommonPatterns.upperCase)
      .noDependents("ob[lj]", N.withDependent("case", N.form("hin").afterHead().andOr(CommonPatterns.lastWord, N.directlyBefore(CommonPatterns.comma))))
      .noDependents("obl", N.withDependent("case", N.form("auf|von")))
      .noDependents("obj", N.withDependent("nmod", N.withDependent("case", N.form("von"))))
      .noDependents("obj", N.form("Weg"))
      .andOr(N.form("wisen").withDependent("amod|det(:poss)?", N.onlyPos(".*SIN.*")).and(typoReplacement("Wissen")), N.form("we?isen")
        .noHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|amod")
        .andOr(N.withDependent("aux|ccomp"), N.withDependent("mark", zu), N.withDependent("obj", es).noDependents(werden))
        .andNot(N.withDependent("obl", N.inFormSequence(2, new String[]{"in", "die", "Schranken"})))
        .andNot(N.withDependent("obj", es).withDependent("aux", werden))
        .and(typoReplacement("wissen")),
        N.form("weist?").withDependent("nsubj", N.form("du")).andOr(
          GermanParameters.VARIANT.withValue("CH").and(typoReplacement("weisst")),
          typoReplacement("weißt")
        ),
        N.form("weis").andOr(
          // Swiss spelling uses "ss" instead of "ß"
          GermanParameters.VARIANT.withValue("CH").and(typoReplacement("weiss")),
          typoReplacement("weiß")
        ),
        N.noForm("we?isen").andNot(GermanParameters.VARIANT.withValue("CH")).and(typoReplacement("weiß"))
      );
  }

  private static NodePattern noNr() {
    // "End" is the dot when one follows, otherwise "no" itself, so the raw replacement covers
    // "no." or "no" and leaves the number: "no. 5" and "no 5" both become "Nr. 5".
    return N.form("no").andOr(
      N.directlyBefore(CommonPatterns.dot.directlyBefore(CommonPatterns.withNumberLikeForm).markAs("End")),
      N.directlyBefore(CommonPatterns.withNumberLikeForm).markAs("End")
    ).andNot(
      N.withHead("list|appos", or(N.label("MISC"), NodePattern.not(noun)))
    ).and((node, m) -> m.withCorrector(
      NodeCorrector.rawReplace(node.startOffset(), m.getMarkedNode("End").endOffset(), "Nr.")
    )).message("Meinten Sie die Abkürzung für „Nummer“?");
  }

  /**
   * "am Herzen liegen", "zugrunde liegen", "vorliegen" and "daran liegen" take accusative-looking
   * objects but are correct with "liegen", so they are excluded.
   */
  private static NodePattern liegenLegen() {
    return or(
      // liegen -> legen
      N.lemma("liegen").andOr(
        N.withDependent("obj", N.pos("SUB:AKK.*")),
        N.withDependent("obj", N.pos("PRO:REF:AKK.*"))
          .noDependents("obl", N.lemma("Herz"))
      ).noDependents("compound:prt", N.form("zugrunde|vor"))
        .noDependents("advmod", N.form("daran"))
        .correct(LemmaChanges.changeOwnVerbLemma("legen").from("liegen")),
      // legen -> liegen
      N.lemma("legen")
        .withDependent("obl", or(
          N.pos("SUB:DAT.*").noPos(".*AKK.*").noDependents("case", N.form("zu")),
          N.pos("PRO.*").withDependent("case")))
        .noDependents("obj|compound:prt|expl:pv|aux:pass")
        .noDependents(N.label("PERSON").withDependent("case", N.form("auf")))
        .correct(LemmaChanges.changeOwnVerbLemma("liegen").from("legen"))
    ).message("Verwenden Sie „liegen“ zur Beschreibung eines Zustands und „legen“ zur Beschreibung einer aktiven Handlung");
  }

  /**
   * The regex swaps only the stem, so "füllt" becomes "fühlt" and "fühlt" becomes "füllt".
   */
  private static NodePattern fuehlenFuellen() {
    return or(
      // füllen -> fühlen
      N.lemma("füllen").andOr(
        N.withDependent("obj", or(N.pos("PRO:REF.*"), Articles.abstractNouns.lemmaPattern))
         .andOr(
           N.withDependent("nsubj(:pass)?", SemanticRules.animate),
           N.withHead("csubj", N.withDependent("iobj", SemanticRules.animate))
         ),
      N.withDependent("obl", SemanticRules.animate.withDependent("case", N.form("mit"))).noDependents("obj"),
      N.noDependents("ob[jl]|advmod").withDependent("compound:prt")
      ).and(typoRegexReplacement("f\u00fcl(.*)", "f\u00fch$1")),
      // fühlen -> füllen
      N.lemma("fühlen").andOr(
        N.withDependent("obj", N.pos("SUB.*").andNot(Articles.abstractNouns.lemmaPattern)).withDependent(
          "obl",
          N.withDependent("case", N.form("in|mit")).andNot(SemanticRules.animate).noLabel(".*")),
        N.withDependent("obj", N.withDependent("nmod", N.withDependent("case", N.form("mit")))
          .andNot(Articles.abstractNouns.lemmaPattern)
        )
      ).and(typoRegexReplacement("füh(.*)", "fül$1"))
    );
  }

  private static NodePattern inklusiveInclusive() {
    // Matches a node attached by "flat" to the node marked "Head", which is the start of "all
    // inklusive". The neighbor checks below can only run after that marking.
    NodePattern flat = N.withHead("flat", N.alreadyMarkedAs("Head"));
    NodePattern makeHyphenatedCompound = N.correct(NodeCorrector.replaceNodes(
      NodePointer.marked("Head"),
      NodePointer.anchor(),
      m -> {
        // Capitalizes the anchor's first letter, so "all inklusive urlaub" gets two suggestions:
        // "All-inclusive-Urlaub" and "Alles-inklusive-Urlaub". The whole span from "Head" through
        // the anchor is replaced.
        String upperCasedForm = StringTools.uppercaseFirstChar(m.anchor().form());
        return List.of("All-inclusive-" + upperCasedForm, "Alles-inklusive-" + upperCasedForm);
      }
    ));
    return or(
      N.form("inklusiv")
        .andOr(
          // "inklusiv" used as a preposition
          N.withHeadRelation("case").beforeHead().andNot(
            N.directlyBefore(N.withHeadRelation("amod").pos("PA[12]:.*:VER"))
          ),
          // "inklusiv" used adverbially right after its head
          N.withHeadRelation("advmod").directlyAfterHead().andNot(N.directlyAfter(N.form("all")))
        )
        .message("Meinten Sie die Präposition „inklusive“ (im Sinne von „einschließlich“ oder „mit eingeschlossen“)?")
        .correct(replace("inklusive")),
      // "all inklusive(e)" -> "all inclusive" or a hyphenated compound
      N.inFormSequence(0, new String[]{"all", "inklusive?"}).markAs("Head").andOr(
        WordSeparation.withDependentsDetCaseAmod.withNeighbor(
          1,
          N.withHeadRelation("advmod")
            .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "All-inclusive"))
        ),
        N.withNeighbor(1, flat).withNeighbor(2, flat.and(makeHyphenatedCompound)),
        N.withNeighbor(2, N.withDependent("compound", N.alreadyMarkedAs("Head")).and(makeHyphenatedCompound)),
        N.withNeighbor(1, N.correct(replace("inclusive")))
      ).message("Meinten Sie „all inclusive“?")
    );
  }


  private static NodePattern sitzenSetzen() {
    NodePattern posAcc = N.pos(".*AKK.*");
    // Dative obliques and "gegenüber" mark a position, so those "sitzen" uses are left alone.
    return or(
      N.lemma("sitzen"),
      N.form("gesitzt")
    ).andOr(
      N.withDependent("obj", N.pos("PRO:(PER|REF).*").markAs("Obj")),
      N.withDependent("obj", posAcc).withDependent("obl", posAcc)
    ).noDependents("mark", N.form("gegenüber")) // "Seine Frau sitzt ihm gegenüber"
      .noDependents("obl", N.pos(".*DAT.*"))
      .message("Verwenden Sie „setzen“, wenn es um eine Bewegung oder Handlung geht")
      .andOr(
        N.form("gesitzt").correct(replace("gesetzt")),
        N.form("sitz").correct(replace("setz")),
        N.andOptionally(
          // with "nebeneinander", the pronoun object is removed
          N.withDependent("advmod", N.form("nebeneinander")).and(NodePattern.markedNodeMatches(
            "Obj",
            N.correct(replace(""))
          ))
        ).correct(LemmaChanges.changeOwnVerbLemma("setzen").from("sitzen"))
      );
  }

  // joins "word1 - word2" (and a following noun) into one hyphenated compound
  private static NodePattern makeThreeWordCompound(String word1, String word2regex, String compoundPrefix, String nounReplacement) {
    // Used when no noun follows: "End" is rewritten by the regex, and the nodes from the anchor up
    // to just before "End" become empty. So "Apres - ski" becomes "Après-Ski".
    NodeCorrector.Relative toRegexNounReplacement = NodeCorrector.regexReplace(NodePointer.marked("End"), word2regex, nounReplacement);
    // word2 may follow word1 with hyphen nodes skipped in between; its node is marked "End" for
    // both correctors.
    return N.form(word1).and(CommonPatterns.beforeSkipping(CommonPatterns.HYPHEN_NODE, N.form(word2regex).markAs("End")))
      .andOr(
        NodePattern.markedNodeMatches("End", N.directlyBefore(N.pos("SUB.*")))
          .and((n, m) -> {
            Node end = m.getMarkedNode("End");
            // Replaces from the first word through the noun after "End" with the prefix plus that
            // noun's form unchanged. With the arguments below, "Apres-ski Hütte" becomes
            // "Après-Ski-Hütte".
            return m.withCorrector(NodeCorrector.replaceNodes(n, end.neighbor(1), compoundPrefix + end.neighbor(1).form()));
          }),
        N.correct(toRegexNounReplacement.join(
          NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor("End", -1), "")
        ))
      );
  }

  private static NodePattern wordsWithDiacritics() {
    // "Eiscafes" becomes "Eiscafés". "TestCafe" is excluded by exact case.
    return or(
      N.form(".*cafes?").inCloudTree().noDependents("flat|appos")
        .andNot(N.formCaseSensitive("TestCafes?"))
        .correct(regexReplace("(.*c)afe(s)?", "$1af\u00e9$2")),

      N.lemma("Dekolletes?").correct(LemmaChanges.changeSameGenderNounLemma("Dekolleté"))
                          .correct(LemmaChanges.changeSameGenderNounLemma("Dekolletee")),

      N.form("Resumes?").inCloudTree().noDependents("flat", GermanTreePatterns.englishWord)
        .andNot(N.withHead("conj", GermanTreePatterns.englishWord))
        .andNot(
          N.form("Resume").andOr(
            CommonPatterns.quotedWord.withOnlyDependents(N.withHeadRelation("case|punct")),
            or(N.withDependent("appos"), N.withHead("compound", N).withDependent("punct", CommonPatterns.HYPHEN_NODE))
          )
        )
        .correct(regexReplace("Resume(s)?", "Résumé$1"))
        .correct(regexReplace("Resume(s)?", "Resümee$1")),

      N.form("Exposes?")
        .correct(regexReplace("Expose(s)?", "Exposé$1"))
        .correct(regexReplace("Expose(s)?", "Exposee$1")),

      // the Swiss variant gets accents on both "e"s
      N.form(".*negliges?").andOr(
        GermanParameters.VARIANT.withValue("CH").correct(regexReplace("(.*n)eglige(s)?", "$1égligé$2")),
        N.correct(regexReplace("(.*n)eglige(s)?", "$1egligé$2"))
      ),

      N.form(".*crepes?").noForm("Tenso.*")
        .correct(regexReplace("(.*c)repe(s)?", "$1rêpe$2")),
      N.form(".*creperie([sn])?")
        .correct(regexReplace("(.*c)reperie([sn])?", "$1rêperie$2")),

      N.form(".*(canapee?s?)")
        .correct(regexReplace("(.*)canapee?(s)?", "$1kanapee$2"))
        .correct(regexReplace("(.*)canapee?(s)?", "$1canapé$2")),

      N.form("Charite").correct(replace("Charité")),

      N.form(".*attaches?").andOr(
        // not when it is attached to a verb or noun about sending or adding files
        N.inCloudTree().noDependents("obj").andNot(N.withHead(
          N.lemma(
            "(an|bei|hinzu|ein)(hängen|füg(ung|en))|(ver)s[ae]nd(en)?|beig[ae]ben?|"
              + "übertrag(ung|en)|beil[ae]gen?|(up|down)load(en)?|anlage|"
              + "import(ieren)|(drauf|an)klicken|öffnen|auswählen"
          )
        )),
        N.formCaseSensitive("\\p{Lu}.+attaches?")
      )
        .correct(regexReplace("(.*a)ttache(s)?", "$1ttaché$2")),

      N.form(".*proteges?")
        .correct(regexReplace("(.*p)rotege(s)?", "$1rotegé$2")),

      N.form("Marinieren?").noPos("VER.*").
        correct(regexReplace("Mariniere(n)?", "Marinière$1")),
      N.form("Frappes?")
        .correct(regexReplace("Frappe(s)?", "Frappé$1"))
        .correct(regexReplace("Frappe(s)?", "Frappee$1")),
      N.form("Boucles?")
        .correct(regexReplace("Boucle(s)?", "Bouclé$1"))
        .correct(regexReplace("Boucle(s)?", "Bouclee$1")),
      // "rose" with a masculine singular article means the wine
      N.form("rose").andOr(
          N.withDependent("det", N.pos(".*SIN:MAS.*")),
          N.directlyAfter(N.pos("ART.*SIN:MAS.*")))
        .correct(replace("Rosé")))
      .message("Dieses Wort wird mit einem diakritischen Zeichen geschrieben")
    ;
  }

  // Multi-word expressions: "Tête-à-Tête" and "Après-Ski"
  private static NodePattern phrasesWithDiacritics() {
    // Requires a determiner, case or adjective dependent, or a preceding article or personal
    // pronoun. This keeps the French phrase in running text from being rewritten.
    return or(
      N.form("t[êe]te")
        .directlyBefore(CommonPatterns.skipForward(CommonPatterns.HYPHEN_NODE, N.form("a").directlyBefore(CommonPatterns.skipForward(CommonPatterns.HYPHEN_NODE, N.form("t[êe]tes?").markAs("End"))))).reportEverythingTouched()
        .andOr(
          WordSeparation.withDependentsDetCaseAmod,
          N.directlyAfter(N.potentialPos("ART.*|PRO:PER.*"))
        ).and((n, m) -> {
          Node end = m.getMarkedNode("End");
          // The whole span from the first "tête" through the node marked "End" becomes one word,
          // so the hyphens and "a" between them disappear. A plural ending on the last word is
          // kept: "tete a tetes" becomes "Tête-à-Têtes" and "tete-a-tete" becomes "Tête-à-Tête".
          return m.withCorrector(NodeCorrector.replaceNodes(n, end, "Tête-à-" + (end.hasForm(".+s") ? "Têtes" : "Tête")));
        }),
      makeThreeWordCompound("Apres?", "ski", "Après-Ski-", "Après-Ski")
    ).message("Diese Phrase wird mit diakritischen Zeichen geschrieben");
  }
}
