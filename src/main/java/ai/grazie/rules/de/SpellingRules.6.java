package ai.grazie.rules.de;
import ai.grazie.rules.common.ChangeLemma;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.FeatureRestriction;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

import java.util.ArrayList;
import java.util.List;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;
import static ai.grazie.rules.tree.NodePointer.anchor;
import static ai.grazie.rules.tree.NodePointer.marked;
import static ai.grazie.rules.tree.NodePointer.neighbor;

class SpellingRules {
  static final NodePattern to = N.form("to");
  static final NodePattern lehr = N.form("lehr(en?)?");
  static final NodePattern noun = N.pos("SUB.*");
  /**
   * This is used by "lehr" to "leer": a root directly before a noun that has an auxiliary but no
   * object.
   */
  static final NodePattern beforeNounHasAux = ROOT.directlyBefore(noun).withDependent("aux").noDependents("obj");
  /**
   * "als" or "wie" whose head's head is not tagged as a noun, so the comparison belongs to an
   * adjective or verb.
   */
  static final NodePattern comparisonNotNounHead = N.form("als|wie").withHead(N.withHead(N.noPos("SUB.*")));

  /**
   * A flat dependent, or a proper noun directly after, suggests a title before a name, as in
   * "freu" before a name becoming "frau".
   */
  private static final NodePattern looksLikeNameTitle = or(N.withDependent("flat.*"), N.directlyBefore(N.pos("EIG.*")));

  /**
   * Having a determiner, amod or nmod dependent marks the word as used like a noun.
   */
  static final NodePattern withNominalDependents = N.withDependent("det.*|[an]mod");

  static final NodePattern zal = N.pos("ZAL");
  /**
   * Cardinals and ordinals that may be coordinated with an ordinal in ordinalNumbers.
   */
  private static final NodePattern numbers = or(zal, GermanTreePatterns.ordinalToTwelve, GermanTreePatterns.ordinalAfterTwelve);
  /**
   * A node attached to its head as "case", which is how a preposition is attached.
   */
  private static final NodePattern isPrep = N.withHeadRelation("case");

  /**
   * This builds the single combined spelling pattern. Within each or, alternatives are listed in
   * the order they are tried.
   */
  private static NodePattern similarWordConfusion() {
    // This pattern is used only for the "trotzdem" alternative in dessenWords.
    NodePattern trotz = N.form("trotz.+");
    // "(.*)h" is greedy and takes the last "h". Both "währen" and "waehren" become "wären" when
    // used as an auxiliary or copula.
    NodePattern waerenWaehrend = N.lemma("w(ä|ae)hren").noPos("PA2.*").andOr(
      N.withHeadRelation("aux|cop").and(typoRegexReplacement("(.*)h(.+)", "wä$2")),
      N.form(".+ren").withHeadRelation("case|mark").and(typoReplacement("während"))
    );

    // The correction is offered only if the tagger knows the "freu" form as a verb. "froh" with
    // optional "h" covers "frohe" and "froe", both of which become "freue".
    NodePattern froheFreue = 
        N.form("froh?.*").withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root")
          .withDependent("nsubj", N).withDependent("obj", N.pos("PRO:REF.*"))
          .and(n -> n.tree().treeSupport().tagToken(n.form().replaceAll("froh?(.*)", "freu$1")).hasPos("VER.*"))
        .and(typoRegexReplacement("froh?(.*)", "freu$1"));

    // "befindet" or "befand" with "man" loses its prefix and becomes "findet" or "fand". It is
    // skipped when a predicative adjective follows through "als" or "für", the legitimate
    // "befinden" reading.
    NodePattern befindetMan = N.form("be(findet|fand)")
      .withDependent("nsubj", N.form("man")).withDependent("obj")
      .noDependents("xcomp", or(N.pos("(ADJ|PA2):PRD:GRU.*"), N.form("als").withDependent(".*", N.pos("(ADJ|PA2):PRD:GRU.*")))) 
      .noDependents("obl", N.pos("(ADJ|PA2):PRD:GRU.*").withDependent("case", N.form("für")))
      .and(typoRegexReplacement("be(.*)", "$1"));

    // This is an unconditional replacement of the form "often".
    NodePattern often = N.form("often").and(typoReplacement("oft"));

    // The flat dependent must be a non-English noun directly after the place name. Two adjacent
    // ORGANIZATION tokens are skipped.
    NodePattern toponymToAdjective = N.pos("EIG.*STD")
      .withDependent("flat", noun.directlyAfterHead().andNot(GermanTreePatterns.englishWord).markAs("Flat"))
      .withDependent("det.*|case", or(N.pos("(ART|PRO:POS).*"), StyleRules.mergedPreposition))
      .andNot(N.label("ORGANIZATION").directlyBefore(N.label("ORGANIZATION")))
      .and((head, match) -> {
        // This builds the adjective by appending "er", as in "Berlin" to "Berliner".
        String replacement = head.form() + "er";
        // The correction is offered only if the tagger reads the result as a positive-degree
        // adjective. Otherwise null drops the finding, so a place name without such a form is left
        // alone.
        if (!head.tree().treeSupport().tagToken(replacement).hasPos("ADJ:.*:GRU.*")) {
          return null;
        }

        return match.withCorrector(NodeCorrector.replace(head, replacement))
          .withMessage("Verwenden Sie die adjektivische Form des Ortsnamens");
      });

    // The regex needs characters after "xed", which the form always provides. "relaxede" becomes
    // "relaxte".
    NodePattern relaxed = N.form("relaxed(est)?e[rsmn]?").and(typoRegexReplacement("(.+)xed(.+)", "$1xt$2"));

    // This is case-sensitive so that lowercase "sie" (she/they) is kept apart from polite "Sie",
    // which always becomes "Ihnen".
    NodePattern sieLowercase = N.formCaseSensitive("sie");
    // The first half handles "danken" with an accusative object, which becomes dative. The second
    // half handles a reflexive object, where the verb becomes "bedanken" or the reflexive is
    // removed when a dative iobj is already present.
    NodePattern dankenBedanken = N.lemma("danken").andOr(
      N.withDependent("nsubj", N.markAs("Subj")).withDependent("obj", 
        N.pos("PRO:PER:AKK.*").noPos(".*DAT.*").andNot(ReflexivePronouns.subjectReflexiveMatch).andOr(
          N.formCaseSensitive("Sie").correct(NodeCorrector.replace("Ihnen")),
          sieLowercase.andOr(
            N.withHead(N.withDependent("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis", N.withDependent("nsubj", sieLowercase).markAs("Verb")))
              .and((head, match) -> {
                Node verb = match.getMarkedNode("Verb");
                // The number of "sie" is read from the verb it is the subject of. If that verb or
                // any of its aux dependents is plural, "sie" becomes "ihnen"; otherwise it becomes
                // "ihr". When no such verb is marked, the fallback below offers both forms.
                String replacement = verb.hasPos(".*PLU.*") || verb.findDependents("aux").stream().anyMatch(aux -> aux.hasPos(".*PLU.*")) ? "ihnen" : "ihr";
                return match.withCorrector(NodeCorrector.replace(head, replacement));
              }),
            N.correct(NodeCorrector.replace("ihnen", "ihr"))
          ),
          N.correct(NodeCorrector.inflect("PRO:PER:DAT.*"))
        )
      ).noDependents("iobj", N.pos("PRO:PER:DAT.*")).message("Das Verb „danken“ erfordert Dativ"),

      N.withDependent("obj", ReflexivePronouns.accReflexivPronomen.markAs("Refl")).andOr(
        or(
          N.inFormSequence(0, "danke", "mich").noDependents("nsubj"),
          N.withDependent("obl", N.withDependent("case", N.form("beim?"))),
          N.withDependent("nsubj", N.markAs("Subj")).and(markedNodeMatches("Refl", ReflexivePronouns.subjectReflexiveMatch))
            .andOr(
              N.withDependent("obl", noun.withDependent("case", N.form("fürs?"))).noDependents("iobj"),
              N.noDependents("obl")
            )
        ).message("Reflexiv ist nur das Verb „bedanken“, nicht „danken“").correct(NodeCorrector.regexReplace(".*dank(.*)", "bedank$1")),

        N.withDependent("iobj", N.pos("PRO:PER:DAT.*")).message("Das Verb „danken“ ist nicht reflexiv").correct(NodeCorrector.replace(marked("Refl"), ""))
      )
    );

    // Bare "trotzdessen" becomes "trotzdem". "während dessen" is joined into one word unless
    // "dessen" sits under an acl.
    NodePattern dessenWords = or(
      N.form("(trotz|während)dessen").andOr(
        or(
          N.withHeadRelation("advmod").directlyBefore(noun.withHeadRelation("obj").markAs("Noun")),
          N.withHead("case", noun.markAs("Noun"))
        ).and((prep, match) -> {
          Node noun = match.getMarkedNode("Noun");
          // A singular masculine or neuter noun takes "seines". Every other noun, feminine or
          // plural, takes "seiner".
          String pronomen = noun.hasPos(".*SIN:(MAS|NEU)") ? "seines" : "seiner";
          // The form can only start with "trotz" or "während", so "während" is the else branch.
          // For example, "währenddessen" before a masculine noun becomes "während seines".
          String prep_ = prep.hasForm("trotz.+") ? "trotz" : "während";
          return match.withCorrector(NodeCorrector.replace(prep, prep_ + " " + pronomen))
            .withMessage("Verwenden Sie die Präposition „" + prep_ + "“ und das Possessivpronomen anstelle von „" + prep.form() + "“");
        }),

        trotz.and(typoReplacement("trotzdem"))
      ),
      N.form("während").withHead("case", N.form("dessen").andNot(N.withHead(N.withHeadRelation("acl"))))
        .directlyBeforeHead().message("Meinten Sie „währenddessen“?").and(WordSeparation.joinWithNextNode())
    );

    // "Stipendiat(en)" is taken as "Stipendien" only as an argument of vergeben, anbieten, Höhe,
    // or bewerben with "obl".
    NodePattern stipendiatStipendium = N.form("Stipendiaten?")
      .andOr(
        N.withHead("obj|nmod|nsubj:pass", or(N.lemma("vergeben|Höhe|anbieten"), N.lemma("bieten").withDependent("compound:prt", N.form("an")))), 
        N.withHead("obl", N.lemma("bewerben"))
      ).message("Meinten Sie „Stipendien“?").correct(NodeCorrector.replace("Stipendien"));

    // "kein" becomes "kann" only where it is not a determiner, modifier or root. Quoted words and
    // words before ":" or "/" with no space after are excluded.
    NodePattern keinKann = N.form("kein").anyPos()
      .noHeadRelation("det|[na]mod|root")
      .andNot(N.withHead("dep", or(N.withHeadRelation("ob[jl]|nsubj.*"), ROOT.onlyPos("SUB.*"))))
      .andNot(N.withHead("obj", N.pos("VER:[123].*")))
      .andNot(N.directlyBefore(N.form("[:/]").noSpaceAfter()))
      .andNot(CommonPatterns.quotedWord)
      .and(typoReplacement("kann"));

    // "bei" becomes "von" only before a person who is the agent of a passive with "wurde(n)", as
    // in "geschrieben bei X".
    NodePattern beiVon = N.form("bei")
      .withHead(N.label("PERSON").withHead("obl", 
        N.form("ge(schrieben|dreht|malt)|verfasst|erschaffen|komponiert")
           .withDependent("nsubj:pass", noun).withDependent("aux:pass", N.form("wurden?"))
    )).directlyBeforeHead().and(typoReplacement("von"));

    // Only uninflected "Passport" with just a determiner under "(ab)laufen" gets the extra
    // "Passwort" option. Otherwise "Passport" maps to "Pass", "Passports" to "Passes" and
    // "Passporte" to "Pässe". Any other form, which can only be "Passporten", becomes "Pässen".
    NodePattern passport = 
      N.form("Passport(s|en?)?").andOr(
        N.withDependent("amod", or(N.label("NATIONALITY_OR_GROUP"), N.lemma("gültig|amtlich|zugelassen|vorläufig|gefälscht|neu|aktuell|alt|herkömmlich|national|ausländisch|biometrisch|digital|elektronisch"))),
        N.withHead(or(N.lemma("verlängern|beantragen|erneuern|besitzen|ablaufen"), N.lemma("laufen").withDependent("compound:prt", N.form("ab"))))
      ).noDependents("compound|flat|appos").noLabel(".*")
       .andOr(
         N.form("Passport").withOnlyDependents(N.withHeadRelation("det(:poss)?")).withHead(N.lemma("(ab)?laufen|erneuen"))
                     .correct(NodeCorrector.replace("Pass", "Passwort")),
         NodePattern.custom((node, match) -> match.withCorrector(
           NodeCorrector.replace(node, node.hasForm("Passport") ? "Pass" : node.hasForm("Passports") ? "Passes" : node.hasForm("Passporte") ? "Pässe" : "Pässen")))
       ).message("Meinten Sie „Pass“?");

       // Labelled entities, heads with appos or flat dependents, and English words without a
       // determiner are skipped, so English phrases keep "next". The ending is kept: "nexten"
       // becomes "nächsten".
       NodePattern nextNaechst = N.form("next.*").withHeadRelation("amod").noLabel(".*")
         .andNot(N.withHead(N.withDependent("appos|flat")))
         .andNot(GermanTreePatterns.englishWord.noDependents("det(:poss)?"))
         .and(typoRegexReplacement("next(.*)", "nächst$1"));

       // The Swiss variant is listed first so that it gets "ss" spellings. Every other variant
       // gets "ß".
       NodePattern anschliessend = N.form("anschlie(ß|ss)lich").andOr(
         GermanParameters.VARIANT.withValue("CH").and(typoReplacement("anschliessend", "schliesslich")),
         typoReplacement("anschließend", "schließlich")
       );

       // The anchor is "gesamt" at index 1, so neighbor(-1) is "in". Both tokens are replaced by
       // one word.
       NodePattern insgesamt = N.inFormSequence(1, "in", "gesamt")
         .withHead("advmod", N.pos("ART.*"))
         .directlyBeforeHead()
         .message("Meinten Sie das Adjektiv „insgesamt“?")
         .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), anchor(), "insgesamt"));

       // This maps noun to adjective and back. "tot" with a determiner, case or amod dependent
       // becomes "Tod". Predicative "Tod" becomes "tot". "tod-" compounds such as "todstellen"
       // become "tot-".
       NodePattern totTod = or(
                NodePattern.N.form("tot").and(WordSeparation.withDependentsDetCaseAmod).message("Meinten Sie das Substantiv „Tod“?").correct(NodeCorrector.replace("Tod")),
                NodePattern.N.form("Tod").andOr(
                        NodePattern.N.withHeadRelation("csubj|root").withDependent("cop"),
                        NodePattern.N.withHead("conj", NodePattern.N.pos("ADJ.*|PA2:PRD:GRU:VER").withDependent("cop")),
                        NodePattern.N.withHead("iobj", NodePattern.N.lemma("stellen").withDependent("obj|expl:pv", NodePattern.N.pos("PRO:REF.*")))
                ).andNot(WordSeparation.withDependentsDetCaseAmod).message("Meinten Sie das Adjektiv „tot“?").correct(NodeCorrector.replace("tot")),
                NodePattern.N.form("tod(bei(ss|ß)en|stellen|ge(bissen|stellt))").message("Dieses Wort wird mit der Vorsilbe „tot-“ gebildet").correct(NodeCorrector.regexReplace("tod(.*)", "tot$1"))
       );

       // "stets" is flagged only when it is not an adverbial modifier, or right after "wie". Nodes
       // whose head is an xcomp are skipped.
       NodePattern stetsStehtEs = or(
        N.form("stets").andOr(
          not(N.withHeadRelation("advmod")),
          N.directlyAfter(N.form("wie"))
        ).andNot(N.withHead(N.withHeadRelation("xcomp"))).and(typoReplacement("steht es")),
        N.form("stehts").withHeadRelation("advmod").and(typoReplacement("stets"))
       );

       // This uses onlyPos, so a verb with any other reading in its tags does not count.
       NodePattern verb2sg = N.onlyPos("VER:.*2:SIN.*");

       // "die" becomes "du" when it is the subject of a verb tagged only as second person singular
       // and does not stand before a noun.
       NodePattern dieDu = N.form("die").andOr(
        N.withHead("nsubj.*", verb2sg).andNot(N.directlyBefore(noun)),
        N.directlyBefore(N.pos("ART:IND.*")).withHead("det", N.withHead(verb2sg.noDependents("nsubj.*")))
       ).and(typoReplacement("du"));

       // "wahr(en|s?t)?" keeps its ending when it becomes "war": "wahrst" becomes "warst" and
       // "wahren" becomes "waren". The second half goes the other way, from "war" to "wahr", only
       // in the listed contexts.
       NodePattern wahrWar = or(
        N.form("wahr(en|s?t)?").andOr(
          N.withHeadRelation("aux.*|cop"), // wahr hat nicht, wahr ist
          CommonPatterns.firstToken.withHead(N.noPos("VER.*")),
          ROOT.withDependent(".*", GermanTreePatterns.whPhrase).noDependents("cop") // "wo/was/wann/warum/wieso wahr"
        ).and(typoRegexReplacement("wahr(.*)", "war$1")),
        N.form("war").andOr(
          N.inFormSequence(1, "nicht", ".*", "\\?"),
          N.withDependent(".*", N.lemma("sein|werden").noHeadRelation("parataxis|csubj|ccomp|acl|advcl|conj")).noHeadRelation("dep"),
          N.withHead(N.lemma("werden").noPos(".*PA2.*")),
          N.withHead(N.lemma("nehmen")).withNextSibling(or(
            N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis"),
            PUNCT,
            not(N)
          )).andNot(CommonPatterns.possiblyConj(N.withHeadRelation("aux(:pass)?|cop|root"))).noDependents(N.afterHead())
        ).and(typoReplacement("wahr"))
       );

       NodePattern advmodToAdj = N.withHead("advmod", N.pos("ADJ.*"));

       NodePattern dasSeine = N.form("seine").withDependent("det", N.form("das"));

       // This group covers forms with one wrong letter. In the "Ihnen" branch, the next word is
       // lower-cased and glued on, and both tokens are replaced: "Ihnen Architektin" becomes
       // "Innenarchitektin".
       NodePattern wrongLetter =  or(
        N.form("dar").withHeadRelation("det").and(typoReplacement("der")),

        N.form("jagt").withDependent("case", N.form("auf")).and(typoReplacement("Jagd")),

        N.inFormSequence(1, "ohne", "gewehr").and(typoReplacement("Gewähr")),

        or(
          N.form("Beckerei(en)?"),
          N.form("Becker[sn]?").withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")
           .andOr(
            N.withDependent("det"),
            N.withDependent("case", AdjDeclination.anyFusedPreposition),
            N.withHead(N.lemma(".*(Schule|Ausbildung|Studium|Lehre|Arbeit)"))
          )
        ).and(typoRegexReplacement("Be(.*)", "Bä$1")),

        N.form("Weiße").withDependent("case", N.form("auf")).withDependent("det:poss").withHead("obl", N.lemma("tun")).and(typoReplacement("Weise")),

        N.form("Juli?e").noLabel("ORGANIZATION").andOr(
          N.withDependent("(num|a)mod|case", or(GermanTreePatterns.ordinalAfterTwelve, GermanTreePatterns.ordinalToTwelve, N.inFormSequence(1, "\\d+", "\\.") , N.form("im|ab|seit").directlyBeforeHead())), 
          N.withHead("appos", N.form("Monat"))
        ).and(typoReplacement("Juli")),

        sichAusdruecken,

        N.form("Ihnen").andOr(
          N.withDependent("flat|appos", noun.directlyAfterHead()),
          N.withHead("compound", noun).directlyBeforeHead()
        ).message("Meinten Sie „Innen-“?")
         .correct(NodeCorrector.replaceNodes(anchor(), neighbor(1), m -> List.of("Innen" + m.anchor().neighbor(1).lowForm()))),

        N.form("einender").withHeadRelation("obj").noDependents().and(typoReplacement("einander")),

        lehr.andOr(
          ROOT.withDependent("cop").noPos("SUB.*"),
          N.withHeadRelation("amod|nummod"),
          beforeNounHasAux
        ).and(typoRegexReplacement("lehr(.*)", "leer$1")),

        or(N.form("ausbüchst?(e(n|s?t)?|t)"), N.form("büchst?(e(n|s?t)?|t)").withDependent("compound:prt", N.form("aus")))
          .and(typoRegexReplacement("(.*)büchs(.*)", "$1büx$2")),

        or(
          N.lemma("aufzäunen"),
          N.lemma("zäunen").withDependent("compound:prt", N.form("auf"))
        ).and(typoRegexReplacement("(.*)zäun(.*)", "$1zäum$2")),

        N.form("(ai?|e)ndruck").withDependent("ccomp", N.withDependent("mark", N.form("dass"))).and(typoReplacement("Eindruck")),

        N.form(".+zig").noPos().withHeadRelation("advmod").and(CommonPatterns.replacementProduces("(.+)zig", "$1tig", "(ADV|ADJ:PRD).*")).and(typoRegexReplacement("(.+)zig", "$1tig")),

        N.formCaseSensitive("ee").withHeadRelation("expl|nsubj|dep").and(typoReplacement("es")),

        N.form("anfach").withHeadRelation("advmod").and(typoReplacement("einfach")),

        N.form("gur").withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root").withDependent("cop").and(typoReplacement("gut")),

        N.form("ein").withHeadRelation("case").beforeHead().and(typoReplacement("in", "an")),

        N.form("wart").withHead("aux(:pass)?", N.inFormSequence(2, "nicht", "mehr", "gesehen").noDependents("nsubj(:pass)?", N.form("ihr"))).and(typoReplacement("ward")),

        or(GermanTreePatterns.firstInPhraseAfterCommasOrConj, ROOT, N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis"))
          .inFormSequence(0, "war", "f(ü|ue)r", "eine?")
          .and(typoReplacement("was")),

        N.form("jede[rn]?").andOr(
          N.withDependent("appos", dasSeine),
          N.withHead(dasSeine)
        ).and(typoReplacement("jedem")),

        N.form("sag").and(CommonPatterns.possiblyConj(N.withDependent("nsubj", N.noForm("ich|du")))).withDependent("obj", N.form("[mds]ich")).and(typoReplacement("sah")),
        
        N.form("mai").formCaseSensitive(".+I").and(typoReplacement("Mal")),

        bankStorageVsSeat,

        N.form("Wal(en)?").andOr(
          N.withDependent("det", N.pos("ART.*FEM")),
          N.withDependent("case", N.pos("(PRP:TMP:GEN|PRP.*:DAT)")).withDependent("det.*", N.pos("ART.*MAS"))
        ).and(typoRegexReplacement("Wal(.*)", "Wahl$1")),

        N.form("Stelling(en)?").noLabel("GEO_POLITICAL_ENTITY|LOCATION").and(typoRegexReplacement("Stelling(.*)", "Stellung$1")),
        N.form("inter").withHeadRelation("case").and(typoReplacement("unter")),
        N.form("sich").andOr(
          N.withHeadRelation("aux(:pass)?|cop"),
          N.withHeadRelation("dep").withOnlyDependents(or(N.beforeHead(), PUNCT)).withDependent("mark")
        ).noDependents("aux(:pass)?|cop").and(typoReplacement("sind")),

        N.form("gebeben").withDependent("obj").and(typoReplacement("gegeben")),

        N.form("Füssen").andOr(
          N.withDependent("det(:poss)?|amod", N.pos(".*DAT:PLU.*")),
          N.withHead("obl", N.lemma("treten"))
        ).and(typoReplacement("Füßen")),

        N.form("wichen?").withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound").and(typoRegexReplacement("wi(.+)", "Wo$1")),

        N.form("cer").noDependents().markAs("Cer").andOr(
          N.withHead("de[pt]", N.noDependents("det", not(N.alreadyMarkedAs("Cer")))),
          N.withHeadRelation("nsubj")
        ).and(typoReplacement("der")),

        N.form("auf").withHead("case", N.pos("SUB.*").noForm("Weise|Stelle").withHead("obl", N.lemma("entfernen").noDependents("expl:pv", ReflexivePronouns.accReflexivPronomen))).and(typoReplacement("aus")),

        N.form("haute").withHeadRelation("advmod").and(typoReplacement("heute")),

        N.form("entgegen").andOr(
          N.withDependent("aux", N.lemma("lassen")),
          N.withHead("compound:prt", N.lemma("lassen"))
        ).and(typoReplacement("entgehen")),

        N.form("keim").andOr(
          N.withHeadRelation("nmod|det").noDependents().beforeHead(),
          N.withDependent("appos", N.directlyAfterHead().pos("SUB:(NOM:SIN:(NEU|MAS)|AKK:SIN:NEU)"))
        ).and(typoReplacement("kein")),

        N.inFormSequence(0, "leben", "und", "tot").andNot(N.withDependent("conj", N.form("tot").withDependent("cop"))).and((n, match) -> match
          .withCorrector(NodeCorrector.replaceNodes(n, n.neighbor(2), "Leben und Tod"))
          .withMessage("Meinten Sie „Leben und Tod“?")
        ),

        N.form("bein").withHeadRelation("case|dep").withNextSibling(N.withHeadRelation("amod").form(".+en")).and(typoReplacement("beim")),

        CommonPatterns.firstChildPhrase.form("ja").directlyBefore(or(N.pos("ADJ:PRD:KOM"), N.form("mehr"))).and(typoReplacement("je")),

        N.form(".+[^st]s").andOr(
          N.noPos(),
          N.form("meins")
        ).andNot(CommonPatterns.upperCase).andOr(
          N.withHead("aux(:pass)?", N.withDependent("nsubj(:pass)?", N.form("er"))),
          N.withHeadRelation("root|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis").noDependents("aux(:pass)?|cop").withDependent("nsubj", N.form("er"))
        ).and(typoRegexReplacement("(.+)s", "$1t")),

        N.form("nach")
          .withNextSibling(N.lemma("Tag|Nacht|Monat|Jahr.*")
                                .withDependent("case", N.form("am|in|im"))
                                .withDependent("det|amod", N.form("(de[mrn])?selben"))
          ).and(typoReplacement("noch")),


        N.form("et").andOr(
          N.withHeadRelation("nsubj(:pass)?|expl"),
          N.withHead("cc", N.withHeadRelation("root|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis").noDependents("nsubj(:pass)?|expl"))
            .andNot(N.directlyBefore(N.inFormSequence(0, "al|seqq?|pass", "\\.")))
        ).and(typoReplacement("er", "es")),

        N.form("m?ach")
                .andOr(
                        isPrep,
                        N.inFormSequence(2, "viele", "gr(ü|ue)(ß|ss)e", ".+"),
                        N.directlyBefore(N.label("GEO_POLITICAL_ENTITY")).directlyAfter(N.label("GEO_POLITICAL_ENTITY").withDependent("case", N.form("von"))),
                        N.directlyBefore(N.pos("ADV:LOK")).directlyAfter(N.pos("ADV:LOK").withDependent("case", N.form("von")))
                ).and(typoReplacement("nach")),

        N.form("dir").directlyAfter(N.form("mir"))
          .directlyBefore(or(N.pos("SUB.*SIN:FEM"), N.pos("SUB.*PLU.*")))
          .andNot(N.withHead("iobj", N.withHeadRelation("csubj").withDependent("mark", N.form("zu").directlyBeforeHead()))) // ging mir darum, zu erklären
          .and(typoReplacement("die")),

        N.form("(.*(kontrabass(es)?|bratsche|cellos?|harfen?|geigen?|gitarren?|violas?|violinen?)|klavier)seiten?").and(typoRegexReplacement("(.+)seite(n?)", "$1saite$2")),

        N.form(".*(buchs?|lektüre)saiten?").and(typoRegexReplacement("(.+)saite(n?)", "$1seite$2")),

        N.form("such").noDependents().andOr(N.withHeadRelation("expl:pv"), N.directlyAfter(N.lemma("lassen"))).and(typoReplacement("sich")),

        // "ihr seht krass aus" vs "super krass ist das" vs "für ihr Budget sehr anspruchsvoll"
        N.form("sehr")
          .andOr(
            CommonPatterns.possiblyConj(N.withDependent("nsubj", N.form("ihr"))),
            N.directlyAfter(N.form("ihr")),
            N.withHead("advmod", N.onlyPos("(SUB|EIG|PRO).*").noDependents("cop").and(CommonPatterns.possiblyConj(N.withHead("obj", N.withDependent("nsubj", N.form("ihr"))))))
          ).andNot(advmodToAdj)
          .and(typoReplacement("seht")),

        or(
          advmodToAdj,
          or(CommonPatterns.lastChildPhrase, N.withNextSibling(PUNCT.and(CommonPatterns.lastChildPhrase))).withHeadRelation("dep")
        ).form("seht?").and(typoReplacement("sehr")),

        N.form("Reflektion(en)?").and(typoRegexReplacement("reflektion(en)?", "Reflexion$1")),

        N.form("veganisch(e[rnsm]?)?")
                .message("Häufiger Fehler: Die korrekte Schreibweise ist „vegan“")
                .correct(NodeCorrector.regexReplace("(vegan)isch(.*)", "$1$2")),

        // "10tätige", "10-tätige" instead of "...tägige"
        or(
                N.form("tätig.*").markAs("Head").withDependent("nummod", N.directlyBefore(
                          CommonPatterns.skipForward(CommonPatterns.HYPHEN_LIKE_NODE, N.alreadyMarkedAs("Head"))
                ).markAs("Number")),
                N.form("\\d+tätig.*").markAs("Number")
        ).and((word, match) -> {
          // In the single-token branch, "Number" marks the same node as the word. So "10tätige"
          // yields numPart "10" from the part before "tätig".
          var number  = match.getMarkedNode("Number");
          var numPart = number.lowForm().contains("tätig") ? number.lowForm().replaceAll("(.+)tätig.*", "$1") : number.lowForm();
          // The word is lower-cased and "tätig" becomes "tägig", keeping the ending: "tätige"
          // gives "tägige".
          var wordPart = word.lowForm().replaceAll(".*tätig(.*)", "tägig$1");
          var replacement = numPart + "-" + wordPart;

          // The raw range runs from the number's start to the word's end. Any space or hyphen
          // between them is therefore replaced, and "10 tätige", "10-tätige" and "10tätige" all
          // become "10-tägige".
          return match.withCorrector(NodeCorrector.rawReplace(number.startOffset(), word.endOffset(), replacement))
                  .withMessage("Meinten Sie „" + replacement + "“?");
        }),

        N.form("ausklinken").withHead("xcomp", N.lemma("lassen").withDependent("obj", N.form(".*(abend|tag)|urlaub|sommer|frühling"))).and(typoReplacement("ausklingen")),
        N.form("ausklingst").and(typoReplacement("ausklinkst", "ausklingt")),

        N.form("Sichtweise").withDependent("case", N.form("in|au(ss|ß)er")).and(typoReplacement("Sichtweite")),
        N.form("Sichtweite").withDependent("amod", N.lemma("subjektiv")).and(typoReplacement("Sichtweise")),

        N.lemma("bedenken").withDependent("obj", ReflexivePronouns.accReflexivPronomen).and(typoRegexReplacement("bedenk(.*)", "bedank$1")),

        N.form("versengt(en?)?")
          .withDependent(
            "nsubj(:pass)?|i?obj|obl|nmod|compound", 
            or(
              N.lemma(".*(schiff|boot|bohrinsel|see|küste|flotte)|armada|dampfer|flugzeugträger|fluss|fregatte|kreuzer|(kriegs)?marine|meer|ozean|(süd|nord)?atlantik|pazifik|zerstörer"),
              N.form("ölplattform(en)?")
            )
          ).and(typoRegexReplacement("versengt(en?)?", "versenkt$1")),

        N.form("doller").andOr(
          N.withDependent("nummod"),
          N.directlyAfter(CommonPatterns.skipBack(CommonPatterns.HYPHEN_LIKE_NODE, N.form("US")))
        ).and(typoReplacement("Dollar")),

        N.form("merz")
                .andOr(
                        N.noLabel("PERSON"),
                        N.withDependent("case", AdjDeclination.anyFusedPreposition),
                        N.withDependent("flat", GermanDateChecker.monthName),
                        N.withHead("flat", GermanDateChecker.monthName)
                ).and(typoReplacement("März")),

        N.form("modale?").withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound").noDependents("appos", N.form("Oberflächen?")).and(typoRegexReplacement(".+l(e)?", "Modul$1")),

        or(
                N.form("got(en?)?").withHeadRelation("amod").beforeHead().and(typoRegexReplacement("got(.*)", "gut$1")),
                N.form("got(en?)?|gut(en)?")
                 .andOr(
                   N.withHead("amod|appos", N.form("alles")).directlyAfterHead().and(typoReplacement("Gute")), 
                   CommonPatterns.capitalized.withDependent("nsubj", N.form("alles").directlyBeforeHead()).and(typoReplacement("gut", "Gute"))
        )),

        looksLikeNameTitle.form("freu").and(typoReplacement("frau")),

        N.form("danks").andNot(N.directlyAfter(N.form("(d|ein)es"))).and(typoReplacement("danke")),

        N.form("fiele?").noDependents("nsubj|csubj|ccomp|i?obj|a(dv)?cl")
          .andOr(
             N.noDependents("cc|punct", N.beforeHead()), 
             N.withHead("conj", N.noDependents("nsubj(:pass)?|csubj"))
          ).and(typoRegexReplacement("f(.*)", "v$1")),

        N.form("und").andOr(
          N.withHeadRelation("ob[jl]"),
          N.withHead("dep", or(Case.mayHaveArg("refl"), Case.mayHaveArg("DRefl"))).directlyAfterHead(),
          N.markAs("Und").directlyAfter(N.lemma("sagen").withDependent("obj|conj", N.form("Bescheid").after("Und")))
        ).and(typoReplacement("uns")), // Gott steh und bei. Gäben wir und Mühe?

        N.form("kamm").andOr(
          N.withDependent("xcomp", N.pos("VER:INF.*")),
          N.withDependent("csubj")
        ).and(typoReplacement("kann")),

        N.form("lies").markAs("Lies").withDependent("nsubj", N.noPos(".*PLU.*").andOr(
          N.form("du").and(markedNodeMatches("Lies", N.noDependents("xcomp").correct(NodeCorrector.replace("liest")))).message("Meinten Sie eine Form von „lesen“?"),
          N.form("ich").and(markedNodeMatches("Lies", N.correct(NodeCorrector.replace("ließ")))).message("Meinten Sie eine Form von „lassen“?"),
          markedNodeMatches("Lies", N.correct(NodeCorrector.replace("ließ")).andOr(
            N.noDependents("xcomp").correct(NodeCorrector.replace("liest")).message("Meinten Sie eine Form von „lassen“ oder „lesen“?"),
            N.message("Meinten Sie eine Form von „lassen“?")
          ))
        )),

        N.inFormSequence(0, "im", "bezug", "auf").message("Häufiger Fehler: Die Redewendung lautet korrekt „in Bezug auf“").correct(NodeCorrector.replace("in")),
        N.inFormSequence(1, "in", "(alle|de)[mns]", "Regel").and(typoRegexReplacement("(alle|de).", "$1r")),
        N.inFormSequence(0, "letzte[msr]", "endes").and(typoReplacement("letzten")),
        N.inFormSequence(1, "rote", "arme[^e]?", "fraktion").and(typoReplacement("armee"))
      );


      // This copula pattern is shared: "zu seien" as a copula becomes "sein", and next to "da" it
      // receives the inserted "es".
      var copula = N.withHeadRelation("cop");
      // This group covers forms with an extra letter. For example, "des" as a subject becomes
      // "der" when it sits under a masculine head with acl, and "es" otherwise.
      NodePattern extraLetter = or(
                N.form("etwas").noDependents().directlyBefore(N.form("dass?").withHeadRelation("mark")).and(typoReplacement("etwa")),

                N.form("abgekartert(e[mnsr]?)?").and(typoRegexReplacement("abgekarter(.+)", "abgekarte$1")),

                N.form("Gesetzte?").withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound").and(typoRegexReplacement("(.+)t(e?)", "$1$2")),

                N.form("größter").withDependent("cop").and(typoReplacement("größer")),

                N.form("bitter").withHead("advmod", N.withDependent("aux", N.form("könnt?en|kannst"))).and(typoReplacement("bitte")),

                N.inFormSequence(2, "in|aus|zu", "der", "zweit").and(typoReplacement("Zeit")),

                N.form("des").withHead("nsubj(:pass)?|expl", N.noHeadRelation("appos")).andOr(
                  N.withHead(N.withHead("acl", N.pos(".*MAS.*"))).and(typoReplacement("der")),
                  typoReplacement("es")
                ),

                N.form("besonderes").andOr(
                  N.withHeadRelation("advmod"),
                  N.withHead("amod", N.withHeadRelation("xcomp").onlyPos("AD[JV].*"))
                ).and(typoReplacement("besonders")),

                N.inFormSequence(1, "zu", "seien").andOr(
                  N.withHeadRelation("det:poss").and(typoReplacement("seinen")),
                  copula.and(typoReplacement("sein"))
                ),

                N.form("Freunde").withDependent("det(:poss)?", N.form("[msd]?eine|ihre|unsere|eue?re"))
                                           .withDependent("amod", N.form("gro(ß|ss)e|riesige|(klitze)?kleine|mega"))
                                           .and(typoReplacement("Freude")),

                N.form("gilbt").withDependent("expl", N.form("es")).and(typoReplacement("gibt", "gilt")),

                N.form("führ").withHeadRelation("case").and(typoReplacement("für")),
        N.form("Entsetzten").withDependent("case", N.form("mit|zu")).and(typoReplacement("Entsetzen")),

        N.form("Beschäftigen").withDependent("det:poss|nummod").and(typoReplacement("Beschäftigten")),

                N.form("bis?t").andOr(
                  N.withHeadRelation("case|advmod"),
                  N.inFormSequence(2, "von", "\\d+", ".+", "\\d+")
                ).and(typoReplacement("bis")),

                N.form("ideen").withDependent("nmod", GermanDateChecker.monthName).and(typoReplacement("Iden")),


                N.lemma("a[bn]hacken").andOr(
                        N.withDependent("iobj|obl", N.lemma(".*liste")),
                        N.directlyAfter(N.form(".*liste"))
                ).and(typoRegexReplacement("(.+)hack(.+)", "$1hak$2")),

                N.form("Hacken").withDependent("det", N.form("eine[mn]")).and(typoReplacement("Haken")),

                // mit einem Haken versehen/Haken setzen
                or(
                        N.form("Häckchen").and(typoReplacement("Häkchen")),
                        N.form("Hacken").and(typoReplacement("Haken"))
                ).andOr(
                        N.withHead("obj", N.lemma("setzen")),
                        N.withDependent("amod", N.lemma("gesetzt"))
                ),

                N.inFormSequence(1, "jetzt", "erste").noHeadRelation("amod").and(typoReplacement("erst")),

                N.form("Stiel").andOr(
                        N.withDependent("advmod", N.form("nicht")).withDependent("cop"),
                        N.withDependent("amod", N.lemma("gut|schlecht")),
                        N.withDependent("case", N.form("i[nm]")).withDependent("amod", N.lemma("groß"))
                ).and(typoReplacement("Stil")),

                N.form("etwas").withHead("advmod", or(
                        N.withHeadRelation("det").lemma("ein"),
                        N.withHead("nummod", N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root"))
                )).and(typoReplacement("etwa")),

                N.form("(vor|nach)nahmen?").andOr(
                        N.withHead("obl", N.lemma("heißen")),
                        N.withHead("nmod", N.pos("EIG.*").withHead("xcomp", N.lemma("heißen"))),
                        N.withDependent("det(:poss)?")
                ).and(typoRegexReplacement("(.+)nahme(n)?", "$1name$2")),

                N.form("nachnamen?").withDependent("case", N.form("per")).and(typoRegexReplacement("(.+)name(n)?", "$1nahme$2")),

                withNominalDependents.form("sich").noDependents("nsubj.*").andNot(N.directlyAfter(N.form("au(ß|ss)er"))).andNot(N.directlyBefore(N.form("selbst"))).andNot(N.withHead("obj", ReflexivePronouns.reflexiveVerb))
                                          .and(typoReplacement("Sicht")),

                N.form("Halbachtstellung").and(typoReplacement("Habachtstellung")),

                N.form("meistern").withHeadRelation("amod").and(typoReplacement("meisten")),


                N.form("interessante").andNot(CommonPatterns.skipConjUp(N.withHeadRelation("amod|dep")))
                 .noDependents("amod|det.*")
                 .and((n, match) -> match.withCorrector(NodeCorrector.rawReplace(n.textRange(), "interessant"))).message("Meinten Sie „interessant“?"),

                N.inFormSequence(2, "auf", "jeden", "Fall(e|e?s)").withDependent("det", N.directlyBeforeHead()).and(typoReplacement("Fall")),
                N.inFormSequence(2, "in", "aller|der", "Regeln").withDependent("det", N.directlyBeforeHead()).and(typoReplacement("Regel")),

                N.inFormSequence(1, "zum", "vorschein.+").withHead(N.lemma("kommen|bringen")).and(typoReplacement("Vorschein")),

        N.form("im").directlyBefore(N.form("es|mich|dich|sich|euch|sie|ihn").withHead("ob[lj]", Case.mayHaveArg("umA"))).and(typoReplacement("um")),

        wiederWiderX()
      );

      // These are the adverbs that mark a bare "link" or "recht" as meant to be "links" or
      // "rechts". The regex only appends "s", so "recht" becomes "rechts".
      NodePattern linksRechtsAdv = N.form("hinten|unten|oben|vorne|mehr|weiter|nach|(ein)?mal|also|etwas|dort|da|hier");
      // "Uhr" with a number directly before it. "un" attached to such a head becomes "um". The
      // "und" branch excludes these heads, so the same "un" is never offered both corrections.
      NodePattern numUhr = N.form("Uhr").withDependent("nummod", N.directlyBeforeHead());
      // This group covers forms with a missing letter. The ".+[^st]s" branch here pairs with "du"
      // and also accepts "bis", so "du bis" becomes "bist". The similar branch in wrongLetter
      // pairs with "er" and turns the final "s" into "t".
      NodePattern missingLetter = or(
                N.form("weiters").andOr(
                        N.withHead("amod", N.onlyPos(".*SIN:NEU.*")),
                        N.withDependent("case"),
                        N.withNextSibling(N.withHeadRelation("amod"))
                ).and(typoReplacement("weiteres")),

                N.form("al").andOr(
                  N.withHeadRelation("case|mark"),
            N.withHead("compound", N.withHead("obl", N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root")))
          ).and(typoReplacement("als")),

                N.form("bessern").withHeadRelation("amod").and(typoReplacement("besseren")),

        N.form("mindesten").withHeadRelation("advmod").and(typoReplacement("mindestens")),

        N.form("ausgeschossen(e[mnsr]?)?").and(typoRegexReplacement("ausgescho(.*)", "ausgeschlo$1")),

        N.lemma("bereiten").and(CommonPatterns.possiblySkipUp("mark", N.withDependent("obj", N.lemma("Gefangener?|Geisel|Sklav(e|in)|Volk"))))
           .and(typoRegexReplacement("ber(.+)", "befr$1")),

        N.form("frühe").withDependent("case", comparisonNotNounHead)
          .message("Meinten Sie „früher“?")
          .and((n, match) -> match.withCorrector(NodeCorrector.rawReplace(n.textRange(), "früher"))),

        N.form("mach(e[rnsm]?)?").andOr(
                        N.withHead("nsubj", N.withDependent("aux", N.pos("VER:MOD:3:PLU.*"))),
                        N.withHeadRelation("det|amod")
                ).and(typoRegexReplacement("ma(.+)", "man$1")),

        N.form("sportartig(e[rnsm]?)?").noHeadRelation("advmod").and(typoRegexReplacement("sportartig(.*)", "sportlich$1")),

        N.form("doppel").withHeadRelation("advmod").and(typoReplacement("doppelt")),

        N.form("Phasen?").withDependent("amod", N.form("(hohl|abgedroschen)e[mnsr]?")).and(typoRegexReplacement("Ph(.+)", "Phr$1")),

        N.form("hole[mnsr]?").withHeadRelation("amod").and(typoRegexReplacement("ho(.+)", "hoh$1")),

        or(N.form("ic|ch"), 
           N.form("i").directlyBefore(CommonPatterns.letterWord).and(CommonPatterns.highlightWithTrailingSpace())
          ).noLabel(".*").noDependents().and(CommonPatterns.possiblySkipUp("conj", N.withHeadRelation("nsubj"))).andOr(
          CommonPatterns.firstWord.and(typoReplacement("Ich")),
          typoReplacement("ich")
        ),

        N.form("Herzen").withDependent("amod", N.form("schweren").directlyBeforeHead()).noDependents("case").and(typoReplacement("Herzens")),

        N.form("beenden").withDependent("advmod", N.form("dabei")).withHead("xcomp", N.lemma("lassen")).and(typoReplacement("bewenden")),

        N.form("auslad").withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound").and(typoReplacement("Ausland")),

        N.form("un").andOr(
          N.withHead("mark|cc", N.pos(".*INF.*").andOr(
            N.withDependent("mark", N.form("zu").directlyBeforeHead()), // un DIE QUELLE ZU BESTIMMEN
            N.pos(".*EIZ.*")
          )).and(typoReplacement("um")),
          not(N.directlyBefore(GermanTreePatterns.apos.noSpaceBefore())).withHead("cc", N.anyPos().andNot(numUhr)).noLabel(".*").and(typoReplacement("und")),
          N.withHead("case|cc", numUhr).and(typoReplacement("um"))
        ),

        N.form("is").andNot(N.directlyBefore(GermanTreePatterns.apos.noSpaceBefore())).withHead("cop", not(GermanTreePatterns.englishWord).pos(".*")).and(typoReplacement("ist")),

        N.form("auto").withHead("nsubj", SemanticRules.directSpeechVerb).withDependent("det", N.pos(".*NOM:SIN:MAS.*")).and(typoReplacement("Autor")),

        N.form("(arbeits|((ausland|bundestag)s|mehrpersonen)?wahl|bibel|(blüten|staub)blatt|dickschichtschalt|drehstrom|fach(arbeits)?|gleichspannungs|gro(ß|ss)|halb|himmels|höllen|innen|korn|land|polar|regel|sammler|schalt|schlüssel|senats|stein|viertel|wechselstrom|widerstands|wissenschaftler)krisen?").and(typoRegexReplacement("(.+)krise(n?)", "$1kreise$2")),

        N.form("B(ü|ue)cken?").withHead("obj", N.lemma("abbrechen|bauen|schlagen|sperren|überqueren")).and(typoRegexReplacement("B(ü|ue)(.+)", "Brü$2")),

        N.form("osten").withDependent("case|amod", N.form("an|frohe|fröhliche|gesegnete|schöne|(be)?vor|zu")).and(typoReplacement("Ostern")),

        N.form("bis(s|ch)en").andOr(
          N.withDependent("det", N.form("ein")).and(typoReplacement("bisschen")),
          or(N.withHeadRelation("advmod"), N.directlyBefore(N.withHeadRelation("xcomp"))).and(typoReplacement("ein bisschen"))
        ),

        N.inFormSequence(0, "lieben", "gerne?").and(typoReplacement("liebend")),

        N.form("feien?").andOr(
           N.withDependent("case", N.form("i(m|ns?)").andOr(
            N.directlyBeforeHead(),
            N.withHead(N.inFormSequence(0, ".+", "und", "Hansestadt"))
           )),
          N.withHeadRelation("amod")
        ).and(typoRegexReplacement("f(.+)", "Fr$1")),

        N.form("wenigsten").withHeadRelation("advmod").noDependents()
          .and(typoReplacement("wenigstens", "zumindest")),

        N.form("sonder").withHead("cc", N.noForm("Zweifel|Tadel")).and(typoReplacement("sondern")),

        N.form("(bei|binde|code|droh|(männer)?ehren|eigenschafts|eingabe|erb|fach|frage|fremd|gegensatz|geleit|gru(nd|ß|ss)|hilfs|inhalts|kenn|koffer|kurz|leit|lösungs|macht|merk|misch|mundart|(zufalls)?pass|schlag|.*schlüssel|schluss|stamm|stich|zahl|zeit)orte?s?").and(typoRegexReplacement("(.+)ort(e?s?)", "$1wort$2")),

        N.form("ab(e|en|t)?|ast|at").andOr(
          N.withHeadRelation("aux"),
          N.withHeadRelation("root|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis").withDependent("obj|nsubj")
        ).and(typoRegexReplacement("(.+)", "h$1")),

        N.form("gesichte").withDependent("det(:poss)?").andOr(
          N.withDependent("det(:poss)?", N.form("(unser|eue?r|ihr)e")).and(typoReplacement("Gesichter")),
          typoReplacement("Geschichte")
        ),

        N.form("teilname").and(typoReplacement("Teilnahme")),
        or(
           N.inFormSequence(1, "keine", "wall?"),
           N.inFormSequence(2, "qual", "der", "wall?")
        ).and(typoReplacement("Wahl")),

        N.form("bereit").withHead("advmod", N.lemma("bestehend")).and(typoReplacement("bereits")),

        N.form("au").spaceAfter().withHeadRelation("case").and(typoReplacement("aus", "auf")),

        N.form("dm").directlyAfter(or(Case.datPreposition, Case.accDatPreposition, Case.genDatPreposition).andNot(AdjDeclination.anyFusedPreposition)).directlyBefore(N.pos("SUB:DAT:SIN:(MAS|NEU).*")).and(typoReplacement("dem")),

        N.form("wir").withHeadRelation("cop").and(typoReplacement("wird")),

        N.form("wicht").withDependent("advmod", N.directlyBeforeHead()).and(typoReplacement("wichtig")),

        N.form("er").withHeadRelation("det").andNot(N.noSpaceBefore().directlyAfter(N.form(":"))).and(typoReplacement("der")),

        N.form("dan").withDependent("amod", N.form("(viel|herzlich|best|liebst)en").directlyBeforeHead()).and(typoReplacement("Dank")),

        N.form("sprach").withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")
         .withDependent("case|det(:poss)?|amod")
         .andNot(N.noSpaceAfter().directlyBefore(CommonPatterns.HYPHEN_LIKE_NODE))
         .andOr(
            N.withDependent("amod|det", AgreementSet.detWithPlural).and(typoReplacement("Sprachen")),
            typoReplacement("Sprache")
        ),

        N.form("sich").withDependent("cop").and(typoReplacement("sicher")),

        N.form(".+[^st]s").andOr(
          N.noPos(),
          N.form("meins|bis")
        ).andNot(CommonPatterns.upperCase).andOr(
           N.withHead("aux(:pass)?", N.withDependent("nsubj(:pass)?", N.form("du"))),
           N.withHeadRelation("root|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis").noDependents("aux(:pass)?|cop").withDependent("nsubj", N.form("du"))
        ).and(typoRegexReplacement("(.+s)", "$1t")),


        N.form("ich").directlyAfter(
          CommonPatterns.possiblySkipUp("aux", Case.mayHaveArg("refl")).directlyAfter(N.form("ich"))
        ).and(typoReplacement("mich")),

        N.form("genügen").withHead("advmod", N.lemma("geben").withDependent("nsubj|expl", N.form("es"))).and(typoReplacement("genügend")),

        N.form("schuss").andOr(
          N.withDependent("cop", N.form("sein")).withDependent("aux", N.lemma("müssen")),
          N.withHead("nsubj", N.form("sein").withDependent("aux", N.lemma("müssen")))
        ).and(typoReplacement("Schluss")),

        N.form("geragt").andOr(
          N.withDependent("obj|aux:pass"),
          N.withDependent("obl", N.withDependent("case", N.form("nach|um")))
        ).and(typoReplacement("gefragt")),

        N.form("brachs?t").andNot(
                        CommonPatterns.possiblyConj(N.withDependent("nsubj", N.form("ihr")))
                ).andOr(
                        N.withDependent("xcomp").and(typoRegexReplacement(".+(chs?t)", "brau$1")),
                        N.withDependent("obj").andOr(
                        N.noDependents("iobj|compound:prt").and(typoReplacement("braucht", "brachte")),
                                                typoReplacement("brachte")
                        )
        ),
        N.withHeadRelation("nsubj(:pass)?|i?obj|obl").withDependent("det(:poss)?").andOr(
          N.form("Plante?").and(typoReplacement("Planet")),
          N.form("Planten").and(typoReplacement("Planeten"))
        ),

        N.form("da").andOr(
          or(
            N.withHeadRelation("det"),
            N.directlyAfter(N.withHead("case", N.pos(".*(NOM|AKK):SIN:NEU.*").markAs("Head"))).directlyBefore(
              CommonPatterns.skipUp("advmod", N.withHead("amod", N.alreadyMarkedAs("Head")))
            )
          ).message("Meinten Sie „das“?"),
          GermanTreePatterns.firstInPhraseAfterCommasOrConj.noDependents().withHead("advmod", 
                CommonPatterns.possiblyConj(N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root")).withDependent("cop").noHeadRelation("xcomp").noDependents("[cn]subj(:pass)?|expl")
          ).andOr(
            N.directlyBefore(copula.correct(NodeCorrector.insertAfter(" es"))),
            N.directlyAfter(copula.correct(NodeCorrector.insertBefore("es ")))
          ).message("Fehlt „es“ oder meinten Sie „das“?")
        ).correct(NodeCorrector.replace("das")),

        N.form("breit").withHead("xcomp|advmod", N.lemma("erklären|zeigen")).and(typoReplacement("bereit")),
        N.form("bereit").inFormSequence(2, "lang|weit", "und", ".+").and(typoReplacement("breit")),


        N.form("iden").withDependent("det:poss").and(typoReplacement("Ideen")),

        N.form("entscheiden").withDependent("cop").noDependents("mark")
                .and(typoReplacement("entscheidend", "entschieden")),

        N.form("les|ließ").withDependent("iobj", N.form("dir")).and(typoReplacement("lies")),

        N.form("verendet").withDependent("aux(:pass)?", N.form("w[eou]rden?|wird")).and(typoReplacement("versendet", "verwendet")),
        N.form("geendet").withDependent("aux(:pass)?", N.form("w[eou]rden?|wird")).and(typoReplacement("gesendet", "gewendet")),

        N.form("kaffe|caff?[èéîe]")
          .withHead("obj", N.lemma("trinken|machen|mögen")).andNot(CommonPatterns.possiblySkipDown("conj", N.withDependent("appos|flat"))).and(typoReplacement("Kaffee")),

        N.form("punk").andOr(
          N.withDependent("amod", N.form("(dunkl|springend|entscheidend|höchst|tiefst|tot|fraglich|grün|wichtig|strittig|schwach|wund|heikl|zentral|neuralgisch)e[mnsr]?")),
          N.withDependent("case", N.form("in")).withDependent("det").directlyBefore(not(CommonPatterns.HYPHEN_LIKE_NODE)),
          N.inFormSequence(0, ".+", "und|,", "komma")
        ).and(typoReplacement("Punkt")),

        N.form("Harz").directlyBefore(N.form("4|IV")).correct(NodeCorrector.replaceNodes(anchor(), neighbor(1), "Hartz IV")).message("Meinten Sie „Hartz IV“?"),

        N.form("Hartz").andOr(
          N.withDependent("det"),
          N.withDependent("case", AdjDeclination.anyFusedPreposition)
        ).withOnlyDependents(or(N.beforeHead(), PUNCT)).and(typoReplacement("Harz")),

        N.form("rohes").withHead("amod", or(
          N.form("schaffen|.*fest|weihnachten|wiedersehe?n|beisammensein|miteinander|einleben|neues"),
          N.form("jahr")
        )).and(typoReplacement("frohes")),

        N.form("erden?").andOr(
          N.withHeadRelation("aux(:pass)?"),
          N.directlyAfter(N.withHead("nsubj", N.pos(".*(PA2|INF).*")))
        ).and(typoRegexReplacement("(.+)", "w$1")),

        N.form("(link|recht)").withOnlyDependents(N.withHeadRelation("case|conj|advmod|punct")).andOr(
          N.withDependent("advmod", linksRechtsAdv),
          N.withHead("advmod", linksRechtsAdv),
          N.withDependent("case", N.form("nach"))
        ).and(typoRegexReplacement("(.+[kt])", "$1s")).andOptionally(
          N.withHead("obj", N.lemma("sehen|öffnen|klicken")).noDependents("det(:poss)?").correct(NodeCorrector.replace("den Link"))
        ),

        N.form("urzeit").andOr(
          N.withDependent("conj", N.form("datum|(wochen)?tag")),
          N.withHead("conj", N.form("datum|(wochen)?tag")),
          N.withDependent("amod", N.lemma("genau|exakt|dasselbe")),
          N.withDependent("case", N.form("um|zu")).withDependent("det")
        ).and(typoReplacement("Uhrzeit")),

        N.form("eigne[mnsr]?").withHeadRelation("amod").and(typoRegexReplacement("eigne(.?)", "eigene$1")),

        N.form(".*impflicht.*").and(typoRegexReplacement("(.*)mpflicht(.*)", "$1mpfpflicht$2")),

        N.form("im").andNot(isPrep).noDependents(not(isPrep)).andNot(N.directlyBefore(isPrep)).withHead(N.pos("VER:.*")).and(typoReplacement("ihm")), // bringe im ein Getränk

        N.lemma("leben").withDependent("obj", N.pos("PRO:PER.*").noPos("ART.*"))
                .noDependents("compound:prt").correct(ChangeLemma.to("lieben")).message("Meinten Sie eine Form von „lieben“?"),

        N.form("kein(e[mnrs]?)?").andOr(
                        N.markAs("Kein").withHead("nmod|det(:poss)?", N.withDependent("det(:poss)?", N.before("Kein"))),
                        N.inFormSequence(2, "ein", "paar", ".*")
                ).and(typoRegexReplacement("kein(.*)", "klein$1")),

        N.form("leide").withHeadRelation("advmod").and(typoReplacement("leider")),

        or(
                N.lemma("schie(ß|ss)en").correct(ChangeLemma.to("schließen")).message("Meinten Sie eine Form von „schließen“?"),
                N.lemma("abschie(ß|ss)en").correct(ChangeLemma.to("abschließen")).message("Meinten Sie eine Form von „abschließen“?"),
                N.lemma("verschie(ß|ss)en").correct(ChangeLemma.to("verschließen")).message("Meinten Sie eine Form von „verschließen“?")
        ).andOr(
                N.withDependent("obj|nsubj:pass", N.lemma("Akte|Betrieb|Geschäft|Fenster|Frieden|Lücke|Pforte|(.*t|T)ür|Vertrag")),
                N.withDependent("advmod", N.form("luftdicht")),
                N.lemma("schie.+").withDependent("compound:prt", N.form("zusammen")).withDependent("obj", N.form("sich"))
        ),

        N.lemma("zusammenschie(ß|ss)en").withDependent("obj", N.pos("PRO:REF.*"))
                .correct(ChangeLemma.to("zusammenschließen")).message("Meinten Sie eine Form von „zusammenschließen“?"),

        N.lemma("anschie(ß|ss)end")
                .correct(ChangeLemma.to("anschließen"))
                .message("Meinten Sie eine Form von „anschließen“?"),

        N.lemma("verscho(ß|ss)en")
                .withHead("amod", N.lemma("Tür|Brief(umschlag)?|Dose|Sack|Treppenaufgang|Zimmer|Truhe|Mund|Giftschrank|Herz(kranzgefä(ß|ss))?|Behälter"))
                .correct(ChangeLemma.to("verschlossen"))
                .message("Meinten Sie eine Form von „verschlossen“?"),

        or(
                or(N.form("grüß(es)?|grußen?"), N.form("gruß").withDependent("amod", N.form(".+e"))),
                or(N.form("grüss(en?)?|grussen?"), N.form("gruss").withDependent("amod", N.form(".+e"))).andNot(GermanParameters.VARIANT.withValue("CH")) // "...grüsse aus Chur" in Switzerland
        ).withDependent("amod", N.directlyBeforeHead().markAs("Adj")).noDependents("det(:poss)?").andOr(
                N.noDependents("case").and(restoreGreeting(Case.AKK)), // Viele Grüße
                N.withDependent("case", N.form("mit")).and(restoreGreeting(Case.DAT)) // mit freundlichen Grüßen
        ),

        N.form("w(ue?|ü)nsc?h").withDependent("obj", N.form("gl(ü|ue?)c?k").directlyBeforeHead())
                .correct(NodeCorrector.replaceNodes(neighbor(-1), anchor(), "Glückwunsch"))
                .message("Meinten Sie „Glückwunsch“?"),

        N.form("viel|best").noDependents()
                .withHead("amod|det|dep", N.onlyPos(".*PLU.*").noDependents("case"))
                .correct(NodeCorrector.insertAfter("e"))
                .message("Falsche Adjektivendung?"),

        N.form("machen").andOr(
                        N.withHeadRelation("det|[na]mod"),
                        N.directlyAfter(isPrep).withHead(N.pos("SUB.*"))
        ).and(typoReplacement("manchen")),

        N.form("de").andOr(
                        N.withHead("det", N.markAs("Head")),
                        N.withHead("nmod", N.markAs("Head")).withPrevSibling(isPrep),
                        N.withDependent("appos", N.markAs("Head").directlyAfterHead())
                )
                .noLabel("PERSON")
                .and((art, match) -> {
                  // "Head" is set by whichever of the three alternatives matched: the noun the
                  // article determines, an nmod noun after a preposition, or an appos noun
                  // directly after.
                  var head = match.getMarkedNode("Head");
                  var headAgrSet = AgreementSet.create(head);
                  // Returning null drops the finding altogether when no agreement set can be built
                  // for the head.
                  if (headAgrSet == null) return null;
                  // The gender checks run in the order FEM, MAS, NEU. A head tagged with none of
                  // them falls back to ALG.
                  var gender = head.hasPos(".*FEM.*") ? AgreementSet.Gender.FEM : head.hasPos(".*MAS.*") ? AgreementSet.Gender.MAS : (head.hasPos(".*NEU.*") ? AgreementSet.Gender.NEU : AgreementSet.Gender.ALG);
                  // Any head not tagged SIN is treated as plural, including a head with no number
                  // in its tag.
                  var number = head.hasPos(".*SIN.*") ? AgreementSet.Number.SIN : AgreementSet.Number.PLU;
                  FeatureRestriction<Case> cazeList = AgreementSet.calcPossibleCases(head);
                  var articleVariants = new ArrayList<String>();
                  // This collects one article form per case still allowed for the head, in that
                  // order. Nothing here removes duplicates.
                  for (var caze : cazeList.allowed()) {
                    var variant = Articles.getDefArticleForm(art, caze, number, gender);
                    // If any case has no form, the match is returned without a corrector. It is
                    // kept, but no replacement is offered. Returning null instead would drop it.
                    if (variant == null) return match;
                    articleVariants.add(variant);
                  }
                  return match.withCorrector(NodeCorrector.replace(art, articleVariants));
                })
                .message("Meinten Sie einen bestimmten Artikel?"),

        N.withHeadRelation("amod").beforeHead().noDependents().andOr(
                        N.form(".*[^t]en?").onlyPos("VER.*").andNot(N.pos("VER:IMP.*").withHead(ROOT))
                                        .and(n -> n.tree().treeSupport().tagToken(
                                                        n.form().replaceAll("^(.*[^t])(en?)$", "$1t$2")).hasPos(".*PA2.*"))
                                        .and(typoRegexReplacement("(.*[^t])(en?)", "$1t$2")),
                        N.form(".*test").onlyPos("VER.*").and(typoRegexReplacement("(.*tes)t", "$1"))
        ),

        N.inFormSequence(1, "letzten", "enden?").and(typoReplacement("endes")),

        N.form("zu[nsr]?").withHead("case", N.form("vorschein").withHead(N.lemma("kommen|bringen"))).directlyBeforeHead().and(typoReplacement("zum")),

        N.form("bis").withHeadRelation("aux(:pass)?|cop").and(typoReplacement("bist")),

        N.form("gegen").andOr(
                        N.directlyBefore(N.lemma("haben|werden")),
                        N.withHead(N.lemma("haben|werden")).andNot(N.withNextSibling(not(PUNCT)))
                ).and(typoReplacement("gegeben")),

        N.form("nächten?").andOr(
                N.withHeadRelation("amod"),
                N.withDependent("appos")
        ).and(typoRegexReplacement("(näch)(.+)", "$1s$2")),

        CommonPatterns.lowerCase.form(".+e").pos("ADJ.*").markAs("Adj").andOr(
          or(ROOT, N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")).withDependent("cop").withDependent("obl", N.withDependent("case", N.form("als").directlyAfter("Adj"))),
          N.withHeadRelation("advmod").withDependent("nmod", N.withDependent("case", N.form("als").directlyAfter("Adj")))
        ).and(typoRegexReplacement("(.+)", "$1r")),

        N.form("gets?").and(CommonPatterns.possiblyConj(ROOT)).andOr(
           N.form("gets").and(typoReplacement("geht’s", "geht es")),
           or(N.withDependent("nsubj"), N.withDependent("obj", N.form("es")).noDependents("nsubj")).and(typoReplacement("geht"))
        ).andNot(N.withPhraseStart(GermanTreePatterns.openingQuotation))
    );

      // A node with a separable-particle dependent. "bereist" uses it as a reason to match, while
      // "zur Verfügung" uses it as a reason to skip.
      NodePattern withPrefix = N.withDependent("compound:prt");
      // In the "du" branch the respelling sits inside the head pattern, so it rewrites the verb
      // and not "du": "machts" becomes "machst". In "wie gehst" the form becomes "geht es" unless
      // an "es" already follows directly, in which case it becomes just "geht".
      NodePattern wrongLetterOrder = or(
                or(
                N.form("zweifel").andOr(
                  N.withDependent("compound:prt", N.form("an")),
                  N.withDependent("conj", N.onlyPos("VER.*")),
                  CommonPatterns.firstWord.withDependent("advmod", N.pos("ADJ:PRD:GRU|NEG").afterHead())
                ),

                N.form("(ver|be)zweifel")
                ).noHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound").andNot(withNominalDependents).noDependents("cop").and(typoRegexReplacement("(.*)zweifel", "$1zweifle")),

                or(
                        N.form("aufgewaschen").and(typoReplacement("aufgewachsen")),
                        N.form("wusch").and(typoReplacement("wuchs"))
                ).withDependent("nmod|obl", N.label("GEO_POLITICAL_ENTITY").withDependent("case", N.form("in"))),

                Case.esGehtArg.form("hinnen").and(typoReplacement("Ihnen")),

                N.form("gewaschen").withDependent(
                        "obl",
                        N.inFormSequence(1, "ans", "Herz")
                ).and(typoReplacement("gewachsen")),


                N.form("du").withHead(
                  "nsubj", N.form(".+ts").noPos().and(
                    typoRegexReplacement("(.+)ts", "$1st")
                  )
                ),

                N.form("sei").withHeadRelation("nsubj(:pass)?").and(typoReplacement("sie")),

                N.form("bereist").andOr(N.withHeadRelation("advmod"), withPrefix).and(typoReplacement("bereits")),

                N.form("verwandet").and(typoReplacement("verwandte")).andOptionally(

                  N.noDependents("det.*|amod").and(typoReplacement("verwandelt"))

          ),

                N.inFormSequence(1, "wie", "(geh|läuf)st").
                        andOr(
                                N.withDependent("ob[lj]", N.form("dir")),
                                N.withDependent("obl", N.inFormSequence(1, "bei", "dir|euch"))
                        ).andOr(
                                N.noDependents("nsubj|expl", N.form("es").directlyAfterHead())
                                        .and(typoRegexReplacement("(.+)st", "$1t es")),
                                typoRegexReplacement("(.+)st", "$1t")
                        ),

                N.form("singel.*").and(CommonPatterns.possiblyConj(N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root")))
                                          .noPos(".*").noLabel(".*")
                                          .and(typoRegexReplacement("singel(.*)", "single$1"))
        );

      // This respells the English "-ies" plural as "-ys". Named entities are skipped except
      // "Derbies" and "Huskies". "Caddies" and "Girlies", "grand old ladies", hyphenated compounds
      // ending in "Stories", and words next to a slash are skipped as well.
      NodePattern englishSpellingPlural = or(
                N.form(".+ies").noPos().and(GermanTreePatterns.englishWord).and(CommonPatterns.capitalized)
                        .and(CommonPatterns.possiblyConj(N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root")))
                        .andNot(N.withDependent("compound|flat", GermanTreePatterns.englishWord.andOr(N.directlyBeforeHead(), N.directlyAfterHead())))
                        .andNot(N.label(".*").noForm("(Derb|Husk)ies"))
                        .noForm("(Cadd|Girl)ies")
                        .andNot(N.inFormSequence(2, "grand", "old", "ladies"))
                        .andNot(N.form("Stories").withDependent("compound").directlyAfter(CommonPatterns.HYPHEN_LIKE_NODE))
                        .andNot(CommonPatterns.beforeSlash)
                        .andNot(N.noSpaceBefore().directlyAfter(CommonPatterns.slash)).message("Die korrekte eingedeutschte Pluralform wird mit „-ys“ geschrieben")
                        .and((node, match) -> {
                                // This strips the three letters "ies" and appends "ys", so
                                // "Parties" becomes "Partys". The form pattern ".+ies" guarantees
                                // at least four characters, so the index is never negative.
                                String germanWord = node.form().substring(0, node.form().length()-3) + "ys";
                                // The correction is offered only if the tagger knows the respelled
                                // word as a noun. Otherwise null drops the finding.
                                if (node.tree().treeSupport().tagToken(germanWord).hasPos("SUB.*")) {
                                        return match.withCorrector(NodeCorrector.replace(node, germanWord));
                                }
                                return null;
                        }),

                or(
                        N.form("agendas").and(typoReplacement("Agenden")),
                        N.form("albatross").and(typoReplacement("Albatros"))
                ).withDependent("det.*|[an]mod", N.anyPos())
      );

      // "beschwerd" becomes "beschwert". With a modal auxiliary it becomes the infinitive
      // "beschweren". Otherwise only the "d" is removed, so "beschwerden" becomes "beschweren". A
      // form that has both a copula and a case dependent is excluded.
      NodePattern beschwerdenBeschwerde = or(
                N.form("beschwerd(en?)?")
                .andOr(
                  N.withDependent("nsubj"),
                  N.withDependent("obj", ReflexivePronouns.accReflexivPronomen)
                ).andOr(
                    N.form("beschwerd").and(typoReplacement("beschwert")),
                    N.withDependent("aux", N.pos("VER:MOD.*")).and(typoReplacement("beschweren")),
                    typoRegexReplacement("beschwerd(.*)", "beschwer$1")
                ).andNot(N.withDependent("cop").withDependent("case")),

                N.form("Beschweren?").andOr(
                        N.withHeadRelation("obj").noDependents(),
                        N.withDependent("case|det.*|[an]mod")
                ).noDependents("obj", N.pos("PRO:REF.*")).and(typoRegexReplacement("beschwer(.*)", "beschwerd$1"))
        );

        // The replacement "$10er" relies on how Java's Matcher reads group references. With one
        // group, "$10" is group 1 followed by a literal "0", so "80ge" becomes "8" + "0er" =
        // "80er". In the second pattern there are two groups, so "$10" is still group 1 plus "0",
        // because group 10 does not exist. So "80gern" becomes "80ern". Adding a capture group
        // before the "0" would change what "$10" means.
        NodePattern XXerJahre = or(
          N.form("(1\\d|20)?[23456789]0g?e[mns]?").and(typoRegexReplacement("(.+)0g?e[mns]?", "$10er")),
          N.form("(1\\d|20)?[23456789]0gern?").and(typoRegexReplacement("(.+)0ger(n?)", "$10er$2"))
        ).andOr(
          N.withHead("amod", N.form("jahren?")),
          N.withDependent("det(:poss)?")
        );

        // Both correctors use the same split: digits, then the non-digit run, then the ending.
        // "20gsten" is offered as "20sten" and as "20.". The form needs at least two digits, so
        // "9gsten" never matches.
        NodePattern XXster = N.form("[1-9]\\d+(zi)?gste[mnsr]")
                .withHeadRelation("amod")
                .correct(NodeCorrector.regexReplace("(\\d+)[^\\d]+(e[mnsr])", "$1st$2"))
                .correct(NodeCorrector.regexReplace("(\\d+)[^\\d]+(e[mnsr])", "$1."))
                .message("Verwenden Sie eine der korrekten Schreibweisen");

        // This pattern is shared by both ordinal branches so that the lambda can always read
        // "Head".
        NodePattern markedHead = noun.markAs("Head");

        // The number is tagged ZAL and either modifies a noun before it, as in "der drei Platz",
        // or is coordinated with a number that modifies the noun. In both cases it is rewritten as
        // an ordinal adjective.
        NodePattern ordinalNumbers = or(
          GermanTreePatterns.cardinal,
          N.form("(.+zig|.+zehn|eins)")
        ).and(zal)
        .andOr(
          N.withHead("amod", markedHead).beforeHead(),

          N.withHead("conj|dep", or(
            numbers.withHead("amod", markedHead),
            markedHead.withDependent("amod", numbers)
          ))
        ).and((n, match) -> {
          // "Head" comes from markedHead in whichever branch matched, so both branches have to
          // keep that mark name.
          var head = match.getMarkedNode("Head");

          // The order matters because "acht" must not get the generic "t" suffix, which would give
          // "achtt". Examples: "zwanzig" becomes "zwanzigst", "eins" becomes "erst", "drei"
          // becomes "dritt", "sieben" becomes "siebt", "dreizehn" becomes "dreizehnt", and "vier"
          // becomes "viert".
          var basicForm = n.hasForm(".+zig") ? n.form() + "st" : 
                            n.hasForm("eins") ? "erst" :
                            n.hasForm("drei") ? "dritt" :
                            n.hasForm("sieben") ? "siebt" :
                            n.hasForm("acht") ? "acht" :
                            n.form() + "t";

          // Unlike the other branches, this one passes the marked head noun. The result is a list:
          // the corrector gets every entry, while the message quotes only the first.
          var newAdj = StyleRules.getAdjLikeForm(basicForm, head);
          return match.withCorrector(NodeCorrector.replace(n, newAdj)).withMessage("Meinten Sie „" + newAdj.getFirst() + "“?");
        });


        NodePattern nounWithHeadHaben = N.withHead("obl", N.lemma("haben"));
        // The same string is used for the message and for both corrections.
        var replacement = "zur Folge";
        // The two-token branch is anchored on "zu". "zu" is replaced with the whole phrase and
        // "folge" is emptied. After "dem" the sequence is left alone, because "dem zufolge" is a
        // different construction.
        NodePattern zurFolge = or(
                N.inFormSequence(0, "zu", "folge")
                 .withNeighbor(1, nounWithHeadHaben).andNot(N.directlyAfter(N.form("dem")))
                 .message("Meinten Sie „" + replacement + "“?")
                 .correct(
                    NodeCorrector.replace(replacement).join(NodeCorrector.replace(neighbor(1), ""))
                 ),
                N.form("zufolge").withHead("case", nounWithHeadHaben).and(typoReplacement(replacement))
        );

        // The anchor is "Etage(n)" at index 1. "Belle" is emptied so that the pair becomes one
        // word.
        NodePattern beletage = N.inFormSequence(1, "Belle", "Etagen?")
          .message("Meinten Sie „Beletage“?")
          .correct(NodeCorrector.regexReplace("e(tage.*)", "Bele$1").join(NodeCorrector.replace(neighbor(-1), "")));

        
        // This applies only when "to" is the marker directly before an infinitive.
        NodePattern toZuInfinitive = to.withHead("mark", N.pos("VER:INF.*")).directlyBeforeHead().message("Meinten Sie „zu“?").correct(NodeCorrector.replace("zu"));

        // The anchor is "Verfugung". The correction replaces everything from the preceding
        // "zu"/"zur" through the anchor. Verbs with a separable particle are excluded, so "zur
        // Verfügung" is suggested only next to plain stehen, stellen, haben or geben, or next to a
        // copula.
        NodePattern zurVerfuegung = or(
          N.inFormSequence(1, "zur?", "Verfugung")
            .noDependents("nmod|appos|flat", N.afterHead())
            .andOr(
              N.withHead(or(
                N.lemma("(ste(h|ll)|hab|geb)end?").andNot(withPrefix),
                N.withHead("obj", N.lemma("ste(h|ll)en|haben|geben").andNot(withPrefix))
              )),
              N.withDependent("cop")
            ).message("Meinten Sie „zur Verfügung“?").correct(NodeCorrector.replaceNodes(neighbor(-1), anchor(), "zur Verfügung")),
          
          N.lemma("verfugen").withDependent("obl", N.withDependent("case", N.form("über"))).and(typoRegexReplacement("verfu(.*)", "verfü$1"))
        );

        // "dies" is flagged only as the determiner of a feminine singular or plural noun. Both
        // "die" and "diese" are offered.
        var diesDie = N.form("dies").withHead("det", N.pos(".*SIN:FEM.*|.*PLU.*")).and(typoReplacement("die", "diese"));

        // The exclusion applies only to the inner group. It skips a word that has quotation-mark
        // dependents on both sides with no spaced token between them, so a tightly quoted word is
        // not corrected. The fixMisshaped patterns and everything after them are not covered by
        // this exclusion.
        return or(
                or(mehrMehrereMeer(),
           sylvesterSilvester(),
           adjectiveToAdverb(),
           
           toZuInfinitive, 
           zurVerfuegung, 
           seidSeinSeit(), 
           mirMit(),

           befindetMan,
           often,
           toponymToAdjective,
           relaxed,
           dankenBedanken,
           adverbOnly(), 
           adjectiveOnly(),
           dessenWords,
           froheFreue,
           waerenWaehrend,
           stipendiatStipendium,
           keinKann,
           beiVon, 
           diesDie,
           passport,
           nextNaechst, 
           anschliessend, 
           insgesamt,
           totTod,
           stetsStehtEs,
           wieWir(), 
           wiesWieEs(), 
           wahrWar, 
           dieDu, 

           eiIe(),
           vW(),

           geminateIssues(),
           wrongLetter,
           extraLetter, 
           wrongLetterOrder,
           missingLetter,

           weisenWissen(), 
           fixCollocations(),
           noNr(),
           liegenLegen(), 
           fuehlenFuellen(),
           inklusiveInclusive(),
           sitzenSetzen(),
           englishSpellingPlural,
           englishWords()).andNot(N.withDependent("punct", GermanTreePatterns.anyQuotation.beforeHead().markAs("LeftQ")).withDependent("punct", GermanTreePatterns.anyQuotation.afterHead().markAs("RightQ")).noDependents(N.between("LeftQ", "RightQ").andOr(N.spaceBefore(), N.spaceAfter()))),

                fixMisshapedAdj(),
                fixMisshapedNoun(),
                fixMisshapedDet(),
                fixMisshapedPtcp(),
                fixMisshapedPret(),

                beschwerdenBeschwerde,
                unlikelyCafeKaffee(),
                
                zurFolge,
                beletage,

                XXerJahre,
                XXster,
                ordinalNumbers,

                umlautIssues()
        );
    }

}
