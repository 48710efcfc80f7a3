/*
 * Collects German style checks that flag two words, or the parts of a compound, that say the same
 * thing, and offer rewrites that drop or merge one of them. Each private factory builds a
 * NodePattern over a dependency tree. It tests forms, lemmas, part-of-speech tags and
 * head/dependent relations, marks nodes by name, and attaches messages and correctors. Custom
 * lambdas handle rewrites that need string arithmetic on word forms. rules() assembles three
 * PatternRule objects: the first ORs most factories into one REDUNDANCY rule, while wennDann and
 * morgenAmMorgen each feed their own rule. Shared pieces such as obligatoryFirstPlace and the
 * verb-prefix regexes are reused by several factories.
 */
package ai.grazie.rules.de;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.StyleFlavor;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.ReportingKind;

import java.util.List;

import org.languagetool.tools.StringTools;

import static ai.grazie.rules.common.CommonPatterns.beforeSkipping;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.dot;
import static ai.grazie.rules.common.CommonPatterns.firstToken;
import static ai.grazie.rules.common.CommonPatterns.lastToken;
import static ai.grazie.rules.common.CommonPatterns.noSpaceHyphen;
import static ai.grazie.rules.common.CommonPatterns.parenthesis;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipUp;
import static ai.grazie.rules.common.CommonPatterns.skipForward;
import static ai.grazie.rules.de.GermanTreePatterns.clause;
import static ai.grazie.rules.de.GermanTreePatterns.openingQuotation;
import static ai.grazie.rules.de.LemmaChanges.changeSameGenderNounLemma;
import static ai.grazie.rules.de.SpellingRules.zu;
import static ai.grazie.rules.tree.NodeCorrector.insertAfter;
import static ai.grazie.rules.tree.NodeCorrector.insertBefore;
import static ai.grazie.rules.tree.NodeCorrector.regexReplace;
import static ai.grazie.rules.tree.NodeCorrector.removeNode;
import static ai.grazie.rules.tree.NodeCorrector.removeNodes;
import static ai.grazie.rules.tree.NodeCorrector.replace;
import static ai.grazie.rules.tree.NodeCorrector.replaceNodes;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * Static fields hold shared patterns and strings, built at class initialization. The factory
 * methods run when PatternRule invokes the suppliers passed to it in rules().
 */
class Redundancy {

  /**
   * X is declared before every other static pattern field. Static initializers run in textual
   * order, so reaktivieren, antworten, zurueck and obligatoryFirstPlace, which call methods on X,
   * need it assigned first. Moving X below them would leave it null while they are built.
   */
  private static final NodePattern X = NodePattern.N;

  /**
   * REDUNDANCY_MSG is shared by entstammenAus, ebenfallsAuch, adverbNoch and zusammenMiteinader.
   * Each of the other constants below serves a single matcher.
   */
  private static final String REDUNDANCY_MSG = "Vermeiden Sie die Verwendung von überflüssigen Ausdrücken";
  private static final String UND_SOWIE_MSG = "Das Wort „sowie“ ist eine Variante von „und“ in Aufzählungen";
  private static final String UND_ETC_MSG = "Das „et“ in „et cetera“ hat bereits die Bedeutung von „und“";
  /**
   * $Verb is filled from the node that explizitBetonen marks as "Verb", so the message names the
   * actual verb form.
   */
  private static final String EXPLIZIT_BETONEN_MSG = "Das Wort „explizit“ ist redundant, da „$Verb“ bereits eine Hervorhebung impliziert";
  private static final String ZUNEHMEND_COMPARATIVE_ADJ_MSG = "Vermeiden Sie die doppelte Steigerung";
  private static final String WENN_DANN_MSG = "Das Wort „dann“ ist redundant, da der Hauptsatz bereits die Konsequenz impliziert";
  private static final String TAEGLICHER_ALLTAG_MSG = "Die Wörter „täglich“ und „Alltag“ haben eine ähnliche Bedeutung";
  private static final String WORDS_REPEATED_DIFFERENT_MEANING = "Die doppelte Erwähnung des Zeitpunkts „morgen“ und „am Morgen“ ist redundant";

  /**
   * Builds three rules. Each takes an id, a title, a description, a reference link (null for the
   * last rule), a pattern supplier and examples. In the examples, <b> marks the flagged span, the
   * later strings are the corrected versions, and <i> marks context such as the hover-only "Wenn".
   * In the first rule, a sentence is flagged when any one of the OR-ed alternatives matches. All
   * three rules carry the Readability style flavor.
   */
  static List<Rule.PatternRule> rules() {
    return List.of(
      new Rule.PatternRule(
        "Style.REDUNDANCY", "Verwendung von überflüssigen Ausdrücken", "Die Verwendung von beiden Wörtern nebeneinander ist überflüssig, da sie denselben Sachverhalt ausdrücken.", "https://www.concisum.de/redundanz/",
        () -> NodePattern.or(
          vonWoher(),
          zentralerKernbaustein(),
          ehemaligerEx(),
          entstammenAus(),
          redundantFirstPartCompoundPattern(),
          undSowie(),
          undEtc(),
          ebenfallsAuch(),
          adverbNoch(),
          wiederErneuern(),
          zusammenMiteinader(),
          zunehmendComparativeAdj(),
          explizitBetonen(),
          zurueckAntworten(),
          mitEinbeziehen(),
          weiterFortschreiten(),
          einzelnSeparatGetrennt(),
          zuletztAbschliessend(),
          exemplarischesBeispiel(),
          ergaenzenderZusatz(),
          kommunikativeMitteilung(),
          darueberHinausEbenfalls(),
          nurBeschraenkenAuf(),
          strukturellerAufbau(), restriktiveBeschraenkung(),
          zunehmendSteigern(),
          moeglichesPotenzial(),
          taeglicherAlltag(),
          zeitlichSynchron(),
          scheintAnscheinend(),
          innenHohl(),
          exaktGenau(),
          alsoFolglich(),
          ploetzlichAufEinmal(),
          zusaetzlchHinzu(),
          ungefaehrFast(),
          baeuerlichRustikal(),
          moeglicherweiseKann(),
          freiwilligGewollt(),
          weltweitDerWelt(),
          einanderGegenseitig(),
          twoAdverbs(),
          faehigkeitZuKoennen(),
          sameMeaningAdjNoun(),
          rechtlichLegal(),
          waehrendDesVerlaufs(),
          sameMeaningHyphenatedNounPattern(),
          caEtwa()
        ),
        new Example("Wer greift auf das Netzwerk zu und <b>von woher</b>?", "Wer greift auf das Netzwerk zu und <b>woher</b>?"),
        new Example("Ende 2019 flüchtet der <b>ehemalige Ex</b>-Präsident Ghosn in einem großen Instrumentenkoffer", "Ende 2019 flüchtet der <b>Ex</b>-Präsident Ghosn in einem großen Instrumentenkoffer",
                    "Ende 2019 flüchtet der <b>ehemalige Präsident</b> Ghosn in einem großen Instrumentenkoffer"),
        new Example("Alle vier Gründungsmitglieder <b>entstammen aus</b> derselbigen Ortschaft",
                    "Alle vier Gründungsmitglieder <b>entstammen</b> derselbigen Ortschaft",
                    "Alle vier Gründungsmitglieder <b>stammen</b> aus derselbigen Ortschaft",
                    "Alle vier Gründungsmitglieder <b>kommen</b> aus derselbigen Ortschaft"),
        new Example("Die <b>Hauptprotagonistin</b> wohnt in der Domstadt nahe beim Hauptbahnhof", "Die <b>Protagonistin</b> wohnt in der Domstadt nahe beim Hauptbahnhof",
                    "Die <b>Hauptfigur</b> wohnt in der Domstadt nahe beim Hauptbahnhof")
      ).styleFlavor(StyleFlavor.Readability),
      new Rule.PatternRule(
        "Style.REDUNDANT_DANN", "Verwendung von überflüssigen Ausdrücken", "Beim formellen Schreiben können unnötige Wörter oder Redundanzen weggelassen werden.",
        "https://learngerman.dw.com/de/nebensätze-mit-wenn/l-40888861/gr-42070431",
        Redundancy::wennDann,
        new Example("<i>Wenn</i> ich abnehme, <b>dann</b> werde ich schlank sein.", "<i>Wenn</i> ich abnehme, <b>werde</b> ich schlank sein.")
      ).styleFlavor(StyleFlavor.Readability),
      new Rule.PatternRule(
        "Style.AWKWARD_WORDING", "Doppelter Gebrauch eines Wortes mit unterschiedlicher Bedeutung",
        "Durch die doppelte Verwendung des Wortes klingt der Satz stilistisch redundant.",
        null,
        Redundancy::morgenAmMorgen,
        new Example("Ich komme <b>morgen am Morgen</b> wieder", "Ich komme <b>morgen Vormittag</b> wieder", "Ich komme <b>morgen früh</b> wieder")
      ).styleFlavor(StyleFlavor.Readability)
    );
  }

  /**
   * Matches daher/dahin/woher/wohin, optionally with a "von" directly before it and optionally
   * with a verb that repeats the her/hin. The verb can carry it as a lemma prefix, as a separated
   * particle, or not at all. The lambda then chooses corrections from the marked nodes that were
   * found. Every optional mark is null-checked because findMarkedNode is used for parts that may
   * be absent.
   */
  private static NodePattern vonWoher() {
    // herHin is used twice: for the separated particle, and for a her/hin coordinated with that
    // particle. The coordinated one is marked ConjHerHin and makes the lambda either only remove
    // von or give up.
    final NodePattern herHin = NodePattern.N.form("her|hin");
    // The anchor regex (da|wo)h(in|er) fixes the first two letters to "da" or "wo", which the woDa
    // substring relies on. PrefixedVerb excludes lemmas where her/hin begins a longer prefix
    // (heraus-, hinauf-, …) or herstellen, and verbs with an advcl.
    return X.form("(da|wo)h(in|er)").includeIntoReport().markAs("Adverb")
      .andOptionally(X.directlyAfter(X.form("von").includeIntoReport().markAs("Von")))
      .andOptionally(
        possiblyConj(
          X.withHead("obl|mark|advmod", X.pos("VER.*").andOr(
            X.lemma("(her|hin).*").noLemma("(hin|her)(aus|auf|unter|über|ein|nach|um|weg|zu|tereinander).*|herstellen").noDependents("advcl").markAs("PrefixedVerb").includeIntoReport(),
            X.after("Adverb").markAs("VerbWithoutPrefix").andOptionally(X.directlyAfter(X.form("zu").markAs("Zu"))).includeIntoReport()
              .withOptionalDependent("compound:prt|advmod", herHin.markAs("Prefix")
                                      .includeIntoReport().withOptionalDependent("conj", herHin.markAs("ConjHerHin"))))))
      ).and((node, match) -> {
        // Marks set by the optional branches; any of them may be null when its branch did not
        // match.
        Node von = match.findMarkedNode("Von");
        Node verbWithPrefix = match.findMarkedNode("PrefixedVerb");
        Node conjHerHin = match.findMarkedNode("ConjHerHin");
        Node verbWithoutPrefix = match.findMarkedNode("VerbWithoutPrefix");
        Node separatedPrefix = match.findMarkedNode("Prefix");
        Node zu = match.findMarkedNode("Zu");

        // Example: "woher" gives "wo" and "dahin" gives "da". This short adverb replaces the full
        // one when the verb keeps the her/hin.
        String woDa = node.lowForm().substring(0, 2);
        // && binds tighter than ||, so the two tests are alternatives. When either holds, the
        // message calls "hin" redundant; every other case gets the "her" wording.
        String messageWithoutVon = (von == null && node.hasForm("hin(.*)")) || separatedPrefix != null && separatedPrefix.hasForm("hin") ?
                                   "Das Wort „hin“ ist redundant, da „" + node.lowForm() + "“ bereits die Richtung signalisiert" :
                                   "Das Wort „her“ ist redundant, da „" + node.lowForm() + "“ bereits den Ursprungsort oder die Herkunft signalisiert";
        // The longer message, which also names the verb prefix, is chosen only when both von and a
        // her/hin-prefixed verb were matched, because that branch strips both.
        String msgRemoveVon = von != null && verbWithPrefix != null ?
                              "Die Wörter „von“, „" + node.lowForm() + "“ sowie das Verbpräfix sind redundant, da sie alle den Ursprung, die Herkunft oder den Grund signalisieren" :
                              "Das Wort „von“ ist redundant, da „" + node.lowForm() + "“ bereits den Ursprung, die Herkunft oder den Grund signalisiert";

        // With no von, a separated particle and no coordinated her/hin, there are two alternative
        // suggestions: shorten the adverb to da/wo, or delete the particle. For "Woher kommst du
        // her?" this gives "Wo kommst du her?" or "Woher kommst du?".
        if (von == null && separatedPrefix != null && conjHerHin == null){
          return match
            .withCorrector(replace(node, woDa))
            .withCorrector(removeNode(separatedPrefix))
            .withMessage(messageWithoutVon);
        } else if (verbWithPrefix != null) {
          // Drops the first three characters, the her or hin that the verb's lemma starts with.
          // For example, "herkommt" becomes "kommt".
          String newVerb = verbWithPrefix.lowForm().substring(3);
          // If the remainder is not tagged as a verb on its own, the whole match is discarded
          // instead of proposing a non-word.
          if (!verbWithPrefix.tree().treeSupport().tagToken(newVerb).hasPos("VER.*")) return null;
          // Without von, the suggestions are the unprefixed verb or the shortened adverb. With
          // von, each of those two suggestions also deletes von in the same edit through join.
          if (von == null) {
            return match
              .withCorrector(replace(verbWithPrefix, newVerb))
              .withCorrector(replace(node, woDa))
              .withMessage(messageWithoutVon);
          } else {
            return match
              .withCorrector(replace(verbWithPrefix, newVerb).join(
                removeNode(von)))
              .withCorrector(replace(node, woDa).join(
                removeNode(von)))
              .withMessage(msgRemoveVon);
          }
        } else if (von != null && conjHerHin != null) {
          // A coordinated "her und hin" keeps the adverb whole, so only von can go. Without von,
          // the next branch discards the match.
          return match
            .withCorrector(removeNode(von))
            .withMessage(msgRemoveVon);
        } else if (conjHerHin != null){
          return null;
        } else if (von != null && separatedPrefix == null && verbWithoutPrefix != null && zu == null){
          // Here von is present, and the verb has no her/hin prefix, no particle and no preceding
          // "zu". If the verb form already begins with another separable prefix from verbPrefix
          // plus at least three letters, no her is added and only von is removed.
          if (verbWithoutPrefix.hasForm(verbPrefix + ".{3,}")){
            return match
              .withCorrector(removeNode(von))
              .withMessage(msgRemoveVon);
          } else {
            final NodeCorrector removeVon = removeNode(von);
            // corrector collapses the span from von to the adverb into da/wo. Below it is joined
            // with an insertion of her, so the direction moves onto the verb. removeVon is the
            // simpler alternative.
            final NodeCorrector corrector = replaceNodes(von, node, woDa);

            // A verb attached as parataxis, conj or csubj is treated as heading its own clause,
            // which changes where "her" is placed.
            final boolean subordinateClauseTagsForVerb = verbWithoutPrefix.hasHeadRelation("parataxis|conj|csubj");
            final Node verbPhraseEnd = verbWithoutPrefix.phraseEnd();
            // "her" is attached directly to the verb when the verb ends its phrase or heads a coordination,
            // otherwise it is inserted at the end of the verb phrase
            final Node verbEndOfClause = !subordinateClauseTagsForVerb && (verbWithoutPrefix == verbPhraseEnd.prevNode() || verbWithoutPrefix.hasDependent("conj")) ? verbWithoutPrefix : verbPhraseEnd;
            // Three placements of her. Glue it onto the verb form (kommt → herkommt) when the verb
            // is its own end point. Insert " her" after the phrase end for a clause-like verb with
            // a subject. Otherwise insert " her" before the phrase end.
            final NodeCorrector insertHer = verbWithoutPrefix == verbEndOfClause ? NodeCorrector.replace(verbWithoutPrefix, "her" + verbWithoutPrefix.lowForm()) :
                                            subordinateClauseTagsForVerb && verbWithoutPrefix.hasDependent("nsubj") ? NodeCorrector.insertAfter(verbPhraseEnd, " her") :
                                            insertBefore(verbPhraseEnd, " her");

            return match
              .withCorrector(removeVon)
              .withCorrector(corrector.join(insertHer))
              .withMessage(msgRemoveVon);
          }
        } else if (separatedPrefix != null){
          // Reached only with von present: the first branch already returned for a particle
          // without von or ConjHerHin. The suggestions are to delete von and the particle
          // together, or to collapse "von woher" into "wo" and keep the particle.
          return match
            .withCorrector(removeNode(von).join(removeNode(separatedPrefix)))
            .withCorrector(replaceNodes(von, node, woDa))
            .withMessage(msgRemoveVon);
        } else if (von != null){
          // von with none of the verb-side parts: delete von.
          return match
            .withCorrector(removeNode(von))
            .withMessage(msgRemoveVon);
        }
        // Reached only when neither von, a prefixed verb nor a particle was found, so there is
        // nothing to correct.
        return null;
      });
  }

  /**
   * Flags an adjective such as zentral or grundlegend that modifies a noun starting with Grund,
   * Kern or Basis plus one of the listed heads. The lambda runs on the adjective node and fetches
   * the noun through its mark.
   */
  private static NodePattern zentralerKernbaustein() {
    return X.lemma("(Grund|Kern|Basis)(baustein|bereich|frage|punkt|aussage|thema|aufgabe|botschaft|begriff|problem|gedanke|komponente|prinzip|aktivität|merkmal|disziplin|fach|ereignis|aspekt|funktion|fähigkeit|idee|forschungsfrage|fragestellung|anliegen|tätigkeit|inhalt|kategorie|phänomen|kompetenz|voraussetzung|wissen)")
      .markAs("Noun").includeIntoReport()
      .withDependent("amod", X.lemma("zentral|wesentlich|fundamental|grundlegend|primär").includeIntoReport()
        .and((node, match) -> {
          final Node noun = match.getMarkedNode("Noun");
          // "Grund" and "Basis" have five letters and "Kern" has four. The prefix is cut from the
          // lower-cased form, and the rest is capitalized. Example: "Kernthema" → "thema" →
          // "Thema", with prefix "kern" giving the message part "Kern-".
          final int nounSubstring = noun.hasLemma("Grund(.*)|Basis(.*)") ? 5 : 4;
          final NodeCorrector removeGrundOrKern = replace(noun, StringTools.uppercaseFirstChar(noun.lowForm().substring(nounSubstring)));
          final String prefix = noun.lowForm().substring(0, nounSubstring);
          final String message = "Das Adjektiv und das Substantiv auf „" + StringTools.uppercaseFirstChar(prefix) + "-“ drücken ähnliche Konzepte aus";
          // An adjective with its own advmod, nmod or obl dependents is left in place, and only
          // the shortened noun is offered. Otherwise there are two suggestions: delete the
          // adjective, or shorten the noun.
          if (node.hasDependent("advmod|nmod|obl")) {
            return match.withCorrector(removeGrundOrKern).withMessage(message);
          }
          return match.withCorrector(replace(node, "")).withCorrector(removeGrundOrKern)
            .withMessage(message);
        }));
  }

  private static NodePattern ehemaligerEx() {
    // "Ex" directly after a form of ehemalig; deleting ehemalig is offered. The optional parts add
    // deletion of Ex instead. For a compound Ex before punctuation, as in "Ex-Präsident", Ex and
    // the next token go together, giving "ehemalige Präsident". An Ex not followed by punctuation
    // is deleted alone.
    return X.formCaseSensitive("Ex").directlyAfter(X.lemma("ehemalig").correct(replace("")))
      .reportEverythingTouched().message("Vermeiden Sie die Verwendung von überflüssigen Ausdrücken")
      .andOptionally(X.withHeadRelation("compound").directlyBefore(PUNCT)
                       .correct(NodeCorrector.removeNodes(NodePointer.anchor(), NodePointer.neighbor(1))))
      .andOptionally(X.withHeadRelation("compound|nmod").andNot(X.directlyBefore(PUNCT))
                       .correct(replace(NodePointer.anchor(), "")));
  }

  private static NodePattern entstammenAus() {
    // The "aus"/"von" case marker on entstammen's obl can be deleted. In a perfect with sein, the
    // participle can become "gestammt" while the auxiliary's lemma switches to haben, or it can
    // become "gekommen". Otherwise the regex strips "ent" (entstammen → stammen), or the lemma is
    // switched to kommen, keeping the inflection.
    return X.lemma("entstammen").includeIntoReport()
      .withDependent("obl", X.withDependent("case", X.form("aus|von").includeIntoReport().correct(replace(""))))
      .andOr(
        X.withDependent("aux", X.lemma("sein").markAs("AuxSein"))
          .correct(replace("gestammt").join(LemmaChanges.changeOwnVerbLemma("haben").corrector(NodePointer.marked("AuxSein"))))
          .correct(replace("gekommen")),
        X.correct(NodeCorrector.regexReplace("ent(.*)", "$1")).correct(LemmaChanges.changeOwnVerbLemma("kommen"))
      )
      .message(REDUNDANCY_MSG);
  }

  private static NodePattern redundantFirstPartCompoundPattern() {
    final String gesichts = "Gesichts";
    final String zukunfts = "Zukunfts";
    // Most entries go through twoWordCompound. Some use X.form with an optional trailing "n" to
    // catch plural surface forms directly, and some add a replacement lemma of the same gender.
    // For example, a lemma ending in "in" (Hauptprotagonistin) gets Hauptfigur, and the masculine
    // gets Hauptcharakter.
    return NodePattern.or(
      twoWordCompound("Haupt", "Hauptprotagonist(in)?")
        .andOr(
          X.lemma(".*in").correct(changeSameGenderNounLemma("Hauptfigur")),
          X.correct(changeSameGenderNounLemma("Hauptcharakter"))),
      twoWordCompound("Trommel", "Trommelrevolver"),
      twoWordCompound("Holz", "Holzxylo(f|ph)one?"),
      twoWordCompound("Zeit", "Zeitverzögerung"),
      twoWordCompound("Billig", "Billigdiscounter"),
      twoWordCompound("Massen", "Massenepidemie"),
      X.lemma("Pappkarton").and(trimNounPrefix("Papp")).message("Der Begriff „Pappe“ bedeutet bereits Karton"),
      X.lemma("Zukunfts(optimismus|prognose)").and(trimNounPrefix(zukunfts)).and((node, match) ->
        match.withMessage("Der Begriff „" + secondPart(zukunfts, node) + "“ bezieht sich bereits auf die Zukunft")),
      twoWordCompound("Gratis", "Gratisgeschenk"),
      twoWordCompound("Internet", "Internetblog"),
      twoWordCompound("Fuß", "Fußpedal"),
      twoWordCompound("Glas", "Glasvitrine"),
      twoWordCompound("Alt", "Altveteran"),
      twoWordCompound("Assekuranz", "Assekuranzversicherung").correct(changeSameGenderNounLemma("Assekuranz")),
      twoWordCompound("Haar", "Haarfrisur"),
      X.lemma("Gesichts(mimik|visier)").and(trimNounPrefix(gesichts)).and((node, match) ->
        match.withMessage("Der Begriff „" + secondPart(gesichts, node) + "“ ist bereits auf das Gesicht bezogen")),
      twoWordCompound("Eier", "Eieromelett"),
      twoWordCompound("Baum", "Baumallee"),
      twoWordCompound("Außen", "Außenfassade"),
      X.lemma("Marionettenpuppe").correct(changeSameGenderNounLemma("Marionette")).message("Eine Marionette ist bereits eine Puppe"),
      X.form("Stielkasserollen?").and(trimNounPrefix("Stiel")).message("Eine Kasserolle hat immer einen Stiel"),
      X.form("Vogelvolieren?").and(trimNounPrefix("Vogel")).message("Eine Voliere ist speziell für Vögel konzipiert"),
      X.form("Eieromeletten?").and(trimNounPrefix("Eier")).message("Ein Omelette wird traditionell aus Eiern zubereitet")
    );
  }

  private static NodePattern twoWordCompound(String firstPart, String compound) {
    // The lemma regex must also be tagged as a noun (SUB). trimNounPrefix removes
    // firstPart.length() characters. Example: "Zeitverzögerung" with "Zeit" (4 letters) gives
    // "Verzögerung" and the message "Das Wort „Verzögerung“ impliziert bereits „Zeit“".
    return X.lemma(compound).pos("SUB.*")
      .and(trimNounPrefix(firstPart)).and((node, match) ->
        match.withMessage("Das Wort „" + StringTools.uppercaseFirstChar(node.form().substring(firstPart.length())) +
                          "“ impliziert bereits „" + firstPart +"“")
      );
  }

  private static String secondPart(String prefixToRemove, Node node){
    // Cuts by length from the original-case form and re-capitalizes the rest. For example,
    // "Zukunftsprognose" minus "Zukunfts" (8 letters) gives "Prognose".
    return StringTools.uppercaseFirstChar(node.form().substring(prefixToRemove.length()));
  }

  private static NodePattern trimNounPrefix(String prefixToRemove) {
    // Wraps the trim as a custom pattern whose lambda never returns null, so it cannot reject a
    // match. It only adds one replace corrector and is chained with .and after the lemma test.
    return custom((node, match) -> match.withCorrector(replace(node, secondPart(prefixToRemove, node))));
  }

  private static NodePattern undSowie() {
    // Pairs "sowie" with an adjacent "und" on either side. The andNot skips a "sowie" that comes
    // after another "sowie". An "und" before sowie is taken as the partner only if it does not
    // directly follow a comma.
    return X.form("sowie").andNot(X.after(X.form("sowie"))).markAs("Sowie")
      .andOr(
        X.directlyAfter(X.form("und").andNot(X.directlyAfter(comma)).markAs("Und").includeIntoReport()),
        X.directlyBefore(X.form("und").includeIntoReport().markAs("Und"))
      ).message(UND_SOWIE_MSG).and((sowie, match) -> {
        final Node und = match.getMarkedNode("Und");
        final NodePattern beforeMehrere = X.directlyBefore(X.form("mehrere"));
        final NodeCorrector removeUnd = replace(und, "");
        // && binds tighter than ||. If the later word of the pair directly precedes "mehrere"
        // ("und sowie mehrere", "sowie und mehrere"), both deleting und and deleting sowie are
        // offered. Otherwise only und is deleted.
        return und.isBefore(sowie) && beforeMehrere.matches(sowie) || und.isAfter(sowie)
          && beforeMehrere.matches(und) ? match.withCorrector(removeUnd).withCorrector(replace(sowie, "")) :
          match.withCorrector(removeUnd);
      });
  }

  private static NodePattern undEtc() {
    // "und" or "&" directly before "etc." or "et cetera". The andNot skips cases where the next
    // token has a conj head tagged as an abbreviation that comes before it. The pattern-level
    // corrector deletes und, and the lambda adds a "so weiter" alternative.
    return X.form("und|&").includeIntoReport()
      .andOr(
        X.directlyBefore(X.inFormSequence(0, "etc", "\\.").includeIntoReport()),
        X.directlyBefore(X.form("et").directlyBefore(X.form("cetera")).includeIntoReport())
      )
      .andNot(X.withNeighbor(1, X.withHead("conj", X.pos("ABK.*")).afterHead()))
      .message(UND_ETC_MSG)
      .correct(replace(""))
      .and((und, match) -> {
        Node next = und.neighbor(1);
        final NodePattern dotLastNode = dot.and(lastToken);
        // If the next token is "et" or "etc", the replacement covers it and its follower ("cetera"
        // or the dot), unless that follower is the sentence-final dot, which is kept. Example:
        // "Äpfel und etc." at sentence end replaces only "etc", giving "Äpfel und so weiter.".
        final NodeCorrector corrector = replaceNodes(next, next.hasForm("et|etc") && !dotLastNode.matches(next.neighbor(1)) ? next.neighbor(1) : next, "so weiter");
        // "&" is rewritten to "und" in the same edit, so "& etc." becomes "und so weiter".
        return und.hasForm("&") ? match.withCorrector(replace(und, "und").join(corrector)) : match.withCorrector(corrector);
      });
  }

  private static NodePattern ebenfallsAuch() {
    // Relative correctors pick their target when the match is applied: by mark name, or by offset
    // from the node they are attached to. removeNoch points two tokens past "ergänzend", so
    // "ergänzend auch noch" loses both "auch" and "noch".
    final NodeCorrector.Relative removeAuch = replace(NodePointer.marked("Auch"), "");
    final NodeCorrector.Relative removeAdverb = replace(NodePointer.marked("Adverb"), "");
    final NodeCorrector.Relative removeNoch = replace(NodePointer.neighbor(2), "");
    // After ebenfalls, zugleich, zusätzlich or zudem, either word may be deleted. After
    // "ergänzend", "auch" goes, together with a following "noch" if present. After darunter or
    // teilweise, only "auch" is deleted.
    return X.form("auch").markAs("Auch").includeIntoReport()
      .andOr(
        X.directlyAfter(
          X.form("ebenfalls|zugleich|zusätzlich|zudem").includeIntoReport().markAs("Adverb")
            .correct(removeAuch).correct(removeAdverb)),
        X.directlyAfter(
          X.form("ergänzend").andOr(
            X.withNeighbor(2, X.form("noch"))
              .correct(removeAuch.join(removeNoch)),
            X.correct(removeAuch)
          )),
        X.directlyAfter(X.form("darunter|teilweise").includeIntoReport().correct(removeAuch))
      )
      .message(REDUNDANCY_MSG);
  }

  private static NodePattern adverbNoch() {
    final NodeCorrector.Relative removeNoch = replace(NodePointer.marked("Noch"), "");
    // removeAdverb has no pointer, so it targets the node its pattern is attached to: bisher,
    // überdies and the like. After "zukünftig", only "noch" is deleted.
    final NodeCorrector.Relative removeAdverb = replace("");
    return X.form("noch").markAs("Noch").includeIntoReport()
      .andOr(
        X.directlyAfter(
          X.form("bisher|überdies|ergänzend|zusätzlich|zudem").includeIntoReport().correct(removeNoch).correct(removeAdverb)),
        X.directlyAfter(X.form("zukünftig").includeIntoReport().correct(removeNoch)))
      .message(REDUNDANCY_MSG);
  }

  /**
   * Forms of reaktivieren with an optional ending. In wiederErneuern the regex "re(.*)" → "$1"
   * strips the prefix, for example reaktivierte → aktivierte.
   */
  private static final NodePattern reaktivieren = X.form("reaktivier(e|en|t|st|te|test|ten|tet)?");

  private static NodePattern wiederErneuern() {
    final NodePattern verb =
      X.pos(".*VER.*").lemma("erneuern|renovieren|wiederherstellen|wiederholen");
    // wieder, nochmals or neu modifying a verb that already expresses renewal is deleted, or the
    // "re" of reaktivieren is dropped instead. The andNot keeps "wieder" on such a verb when
    // wieder has its own advmod or its next sibling is an obj/obl.
    return
      X.form("wieder|nochmals|neu").includeIntoReport()
        .correct(replace(""))
        .withHead("advmod|mark", or(
          verb.includeIntoReport(),
          reaktivieren.correct(regexReplace("re(.*)", "$1")).includeIntoReport()
        ))
        .andNot(X.form("wieder")
                  .withHead(verb)
                  .andOr(
                    X.withDependent("advmod"),
                    X.withNextSibling(X.withHeadRelation("obj|obl")))
        )
        .message("Das Wort „$_“ mit dem Verb zusammen ist redundant, da beide Wiederholung oder Erneuerung implizieren");
  }

  private static NodePattern zusammenMiteinader() {
    final NodeCorrector.Relative removeZusammen = replace(NodePointer.marked("Zusammen"), "");
    // zusammen next to miteinander or gemeinsam, either as an adverbial or as the particle of a
    // separable verb (compound:prt). Under a root "umgehen", "zusammen miteinander" only loses
    // zusammen. The other adverbial cases offer deleting either word. For the particle, only the
    // neighboring miteinander/gemeinsam is deleted, so the verb keeps its particle.
    return X.form("zusammen").markAs("Zusammen")
      .andOr(
        X.withHead("advmod|mark", X)
          .includeIntoReport()
          .andOr(
            X.directlyAfter(X.form("miteinander|gemeinsam")
              .correct(removeZusammen)
              .correct(replace(""))),
            X.directlyBefore(
              or(
                X.form("miteinander").includeIntoReport()
                  .andOr(
                    X.withHead(ROOT.form("umgehen")
                      .correct(removeZusammen)),
                    X.correct(removeZusammen)
                      .correct(replace(""))
                  ),
                X.lemma("gemeinsam")
                  .includeIntoReport()
                  .correct(removeZusammen)
                  .correct(replace(""))
              ))
          ),
        X.withHead("compound:prt", X).includeIntoReport()
          .directlyAfter(X.form("miteinander|gemeinsam")
                           .includeIntoReport().correct(replace(""))))
      .message(REDUNDANCY_MSG);
  }

  private static NodePattern zuletztAbschliessend() {
    final NodePattern zuletzt = X.form("zuletzt").markAs("Zuletzt").includeIntoReport();
    final NodePattern nichtBeforeZuletzt = zuletzt.withDependent("advmod", X.form("nicht").markAs("Nicht"));
    // Four shapes. First, "nicht zuletzt" with abschließend: delete abschließend, or delete it and
    // turn "nicht zuletzt" into "abschließend". Second, zuletzt without "nicht" under the same
    // root: delete abschließend, or move it into zuletzt's place. Third, "zuletzt und
    // abschließend" coordinated: drop one conjunct with the und, including a case marker on the
    // head if present. Fourth, abschließend as amod right after zuletzt: delete either word.
    return X.lemma("abschließend").includeIntoReport().andOr(
      or(
        X.withDependent("advmod", nichtBeforeZuletzt),
        X.withHead("advmod", ROOT.withDependent("advmod", nichtBeforeZuletzt))
      ).correct(replace(""))
        .correct(
          replace("").join(
            replaceNodes(NodePointer.marked("Nicht"), NodePointer.marked("Zuletzt"), "abschließend"))),
      X.withHead("advmod", ROOT.withDependent("advmod", zuletzt))
        .noDependents("advmod", X.form("nicht"))
        .correct(replace(""))
        .correct(replace(NodePointer.marked("Zuletzt"), "abschließend")
                   .join(replace(""))),
      X.withHead("conj", zuletzt)
        .withDependent("cc", X.form("und").markAs("Und"))
        .andOr(X.withHead(X.withDependent("case", X.markAs("Case")))
                 .correct(replace("")
                            .join(replace(NodePointer.marked("Und"), "")))
                 .correct(replaceNodes(NodePointer.marked("Zuletzt"), NodePointer.marked("Und"), "")
                            .join(replace(NodePointer.marked("Case"), ""))),
               X.correct(replaceNodes(NodePointer.marked("Und"), NodePointer.anchor(), ""))
                 .correct(replaceNodes(NodePointer.marked("Zuletzt"), NodePointer.marked("Und"), ""))),
      X.withHeadRelation("amod").directlyAfter(zuletzt).correct(replace(""))
        .correct(replace(NodePointer.marked("Zuletzt"), "")))
      .message("Die Wörter „zuletzt“ und „abschließend“ drücken ähnliche Konzepte aus");
  }

  private static NodePattern explizitBetonen() {
    // explizit as adverb of betonen and similar verbs, with an optional advmod of its own.
    // reportEverythingTouched widens the report to the verb and that advmod.
    final NodePattern redundantExplizit = X.form("explizit")
      .withHead("advmod",
                X.lemma("betonen|hervorheben|unterstreichen|herausstreichen").markAs("Verb"))
      .withOptionalDependent("advmod", X).markAs("Advmod").reportEverythingTouched()
      .message(EXPLIZIT_BETONEN_MSG);
    // When explizit has its own advmod or is the very first token, it is replaced by
    // "ausdrücklich" or "besonders" instead of deleted. The last alternative deletes it.
    return or(
      or(
        redundantExplizit.withDependent("advmod"),
        firstToken.and(redundantExplizit)
      ).correct(replace("ausdrücklich", "besonders")),
      redundantExplizit.correct(replace(""))
    );
  }

  static final NodePattern antworten = X.lemma("antworten|erwidern");
  /**
   * Package-visible so other rule classes can reuse them. zurueck accepts zurück, zurueck and
   * zuruck.
   */
  static final NodePattern zurueck = X.form("zur(ue?|ü)ck");

  private static NodePattern zurueckAntworten() {
    // zurück attached as particle, adverb or indirect object of antworten/erwidern is deleted. The
    // message names the verb through the "Verb" mark.
    return zurueck.withHead("compound:prt|advmod|iobj", antworten.markAs("Verb"))
      .correct(replace("")).message("Das Wort „zurück“ ist redundant, da „$Verb“ bereits die Bedeutung des Zurückgebens beinhaltet");
  }

  private static NodePattern zunehmendComparativeAdj() {
    final NodePattern nodeComparativeAdj = X.form("häufiger|stärker|mehr|öfter").markAs("ComparativeAdj").includeIntoReport();
    // zunehmend plus a comparative such as häufiger or mehr, either as adverb of a comparative
    // that modifies "werdend", or directly before the comparative. Replacing zunehmend with
    // "immer" is the base suggestion.
    return X.form("zunehmend").markAs("Zunehmend").includeIntoReport().andOr(
      X.directlyBeforeHead()
        .withHead("advmod", nodeComparativeAdj.withHead("advmod", X.lemma("werdend").markAs("Werdend"))),
      X.directlyBefore(nodeComparativeAdj.andOptionally(X.withHead("advmod", X.lemma("werdend").markAs("Werdend")))
                         .andOptionally(X.withHeadRelation("xcomp").markAs("Xcomp")))
    ).message(ZUNEHMEND_COMPARATIVE_ADJ_MSG).and((node, match) -> {
      final Node werdend = match.findMarkedNode("Werdend");
      final Node comparativeAdj = match.getMarkedNode("ComparativeAdj");
      final NodeCorrector zunehmendZuImmer = replace(node, "immer");
      if (werdend != null) {
        // "werdend" has seven letters, so substring(7) keeps only its inflectional ending.
        // Example: "zunehmend stärker werdende Kritik" gives "zunehmende Kritik", with the span
        // from comparative to werdend removed, or "immer stärker werdende Kritik".
        final String zunehmendToAdj = node.lowForm() + werdend.lowForm().substring(7);
        return match.withCorrector(zunehmendZuImmer).withCorrector(replace(node, zunehmendToAdj)
                                                                     .join(replaceNodes(comparativeAdj, werdend, "")));
      } else if (comparativeAdj.hasHeadRelation("xcomp")
                 || X.withHead(X.withHeadRelation("obl")).matches(comparativeAdj)) {
        // A comparative that is an xcomp, or hangs below an obl, is kept, so "immer" is the only
        // offer. Otherwise deleting the comparative is a second suggestion.
        return match.withCorrector(zunehmendZuImmer);
      }
      return match.withCorrector(zunehmendZuImmer).withCorrector(removeNode(comparativeAdj));
    });
  }

  private static NodePattern mitEinbeziehen() {
    // "mit" directly before einbeziehen or einschließen is deleted; the message names the verb
    // through its mark.
    return X.form("mit").includeIntoReport().directlyBefore(X.lemma("einbeziehen|einschließen").markAs("Verb"))
      .reportEverythingTouched().message("Das Wort „mit“ ist überflüssig, da „$Verb“ bereits Teilnahme oder Inklusion bedeutet")
      .correct(replace(""));
  }

  private static NodePattern weiterFortschreiten() {
    // weiter as advmod of a verb whose lemma starts with "fort". If "immer" precedes it, the
    // corrector attached to immer removes immer and the next token, so "immer weiter" goes as a
    // unit. Otherwise only weiter is deleted.
    return X.lemma("fort(.*)").pos("VER.*").includeIntoReport().withDependent("advmod", X.form("weiter").includeIntoReport()
        .andOr(X.directlyAfter(X.form("immer").includeIntoReport().correct(replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), ""))),
               X.correct(replace(""))))
      .message("Das Wort „weiter“ ist redundant, da „$_“ bereits die Fortdauer eines Prozesses impliziert");
  }

  private static NodePattern einzelnSeparatGetrennt() {
    final NodeCorrector.Relative removeEinzeln = replace(NodePointer.marked("Einzeln"), "");
    final NodeCorrector.Relative einzelnToAdv = replace(NodePointer.marked("Einzeln"), "einzeln");
    final NodeCorrector.Relative removeSeparatGetrennt = replace("");

    // einzeln directly followed by separat or getrennt. The trailing correct adds deleting einzeln
    // as a further suggestion to every branch. An advmod after an amod or nsubj:pass keeps einzeln
    // and deletes the other word. Before "voneinander", the pair "getrennt voneinander" is
    // deleted. An inflected amod passes its ending to einzeln.
    return X.lemma("separat|getrennt")
      .directlyAfter(X.lemma("einzeln").markAs("Einzeln"))
      .reportEverythingTouched()
      .andOr(X.lemma("separat").message("Die Wörter „einzeln“ und „separat“ drücken ähnliche Konzepte aus"),
             X.message("Die Wörter „einzeln“ und „getrennt“ drücken ähnliche Konzepte aus"))
      .andOr(
        X.withHeadRelation("advmod")
          .directlyAfter(X.withHeadRelation("amod|nsubj:pass"))
          .correct(einzelnToAdv.join(removeSeparatGetrennt)),
        X.withHeadRelation("advmod")
          .directlyBefore(X.form("voneinander"))
          .directlyAfter(X.withHeadRelation("advmod"))
          .correct(einzelnToAdv.join(replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), ""))),
        X.withHeadRelation("amod").directlyAfter(X.withHeadRelation("advmod"))
          .and(custom((node, match) -> {
            Node einzeln = match.getMarkedNode("Einzeln");
            String lemma = node.hasLemma("getrennt") ? "getrennt" : "separat";
            // Example: for "getrennten" the part after "getrennt" is "en", so einzeln becomes
            // "einzelnen" and getrennten is removed.
            final String einzelnToAdj = einzeln.lowForm() + node.lowForm().substring(lemma.length());
            return match.withCorrector(replace(einzeln, einzelnToAdj)
                                         .join(replace(node, "")));
          })),
        X.correct(removeSeparatGetrennt)
      )
      .correct(removeEinzeln);
  }

  private static NodePattern moeglichesPotenzial() {
    // möglich/potenziell, or the form potenzial, directly before Potenzial or Möglichkeit. If that
    // adjective has its own advmod, the softer "könnten" message is given with no correction.
    // Otherwise the adjective is deleted.
    return X.lemma("Poten[zt]ial|Möglichkeit").includeIntoReport()
      .markAs("Nomen")
      .directlyAfter(
        or(X.lemma("poten[zt]iell|möglich"),
           X.form("poten[zt]ial(e[rnsm]?)?"))
          .includeIntoReport()
          .andOr(X.withDependent("advmod")
                   .message("Die Wörter „$Nomen“ und „$_“ könnten redundant sein, da sie ähnliche Konzepte ausdrücken"),
                 X.correct(replace(""))
                   .message("Die Wörter „$Nomen“ und „$_“ drücken ähnliche Konzepte aus"))
      );
  }

  private static NodePattern ergaenzenderZusatz() {
    final NodePattern nodeErgaenzend = X.lemma("ergänzend|zusätzlich").markAs("Ergaenzend").includeIntoReport();
    final NodeCorrector.Relative removeErgaenzend = replace(NodePointer.marked("Ergaenzend"), "");
    // With two stacked amods, ergänzend/zusätzlich becomes "weiter" plus its ending: "ergänzende"
    // → "weitere", "zusätzlichen" → "weiteren". "ergänzend als/in Zusatz" offers deleting either
    // ergänzend or the "als/in" plus noun. As a sentence-initial adverbial it becomes "darüber
    // hinaus" or "außerdem". Before an adjective it is deleted or becomes "ebenfalls"; otherwise
    // it is deleted.
    return X.lemma("Zusatz|Ergänzung").includeIntoReport().andOr(
      X.withDependent("amod", X.directlyAfter(nodeErgaenzend.withHeadRelation("amod").markAs("ZweitesAmod").includeIntoReport()))
        .correct(regexReplace(NodePointer.marked("Ergaenzend"), ".*(end|lich)(.*)", "weiter$2")),
      X.withDependent("amod", nodeErgaenzend.andNot(X.directlyBefore("amod"))).correct(removeErgaenzend),
      X.directlyAfter(X.form("als|in").markAs("Case").directlyAfter(nodeErgaenzend))
        .correct(removeErgaenzend)
        .correct(replace("")
                   .join(replace(NodePointer.marked("Case"), ""))),
      X.withHead("obl|obj|nsubj|nsubj:pass", X.withDependent("advmod", or(
                                               firstToken.and(nodeErgaenzend)
                                                 .correct(replace(NodePointer.marked("Ergaenzend"), "darüber hinaus"))
                                                 .correct(replace(NodePointer.marked("Ergaenzend"), "außerdem")),
                                               nodeErgaenzend.directlyBefore(X.pos("ADJ.*")).correct(replace(NodePointer.marked("Ergaenzend"), ""))
                                                 .correct(replace(NodePointer.marked("Ergaenzend"), "ebenfalls")),
                                               nodeErgaenzend.correct(removeErgaenzend)))),
      X.withHead("nmod", nodeErgaenzend).correct(removeErgaenzend))
      .message("Entfernen oder ersetzen Sie das überflüssige „$Ergaenzend“");
  }

  private static NodePattern kommunikativeMitteilung() {
    // neighbor(-1) is the token directly before Mitteilung, the adjective kommunikativ, which is
    // deleted.
    return X.lemma("Mitteilung").directlyAfter(X.lemma("kommunikativ")).reportEverythingTouched()
      .message("Die Wörter „Mitteilung“ und „kommunikativ“ sind redundant, da beide Kommunikation bedeuten")
      .correct(replace(NodePointer.neighbor(-1), ""));
  }

  private static NodePattern exemplarischesBeispiel() {
    final NodePattern exemplarisch = X.lemma("exemplarisch").markAs("Exemplarisch").includeIntoReport();
    // exemplarisch may modify Beispiel directly, modify a word attached to Beispiel, or be an
    // adverb of the verb governing Beispiel; each way it is deleted.
    return X.lemma("Beispiel").includeIntoReport().andOr(
        X.withDependent("amod", exemplarisch),
        X.withDependent("nmod|amod", X.withDependent("amod|advmod", exemplarisch)),
        X.withHead("obj|obl|nsubj|nsubj:pass", X.withDependent("advmod", exemplarisch)))
      .message("Entfernen oder ersetzen Sie das überflüssige „exemplarisch“")
      .correct(replace(NodePointer.marked("Exemplarisch"), ""));
  }

  private static NodePattern darueberHinausEbenfalls() {
    final NodePattern nodeHinaus = X.form("hinaus").markAs("Hinaus").includeIntoReport();
    // ebenfalls as advmod of the matched head. After natürlich, jedoch or allerdings, the
    // corrector attached to that connective deletes it together with ebenfalls, or "darüber
    // hinaus" is deleted. Otherwise ebenfalls is deleted, or "darüber hinaus" becomes "ebenfalls"
    // while the original ebenfalls is removed.
    final NodePattern withEbenfalls =
      X.withDependent("advmod", X.form("ebenfalls").markAs("Ebenfalls").includeIntoReport().andOr(
        X.directlyAfter(X.form("natürlich|jedoch|allerdings").correct(replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1)
          , "")).correct(replaceNodes(NodePointer.marked("Darueber"), NodePointer.marked("Hinaus"), ""))), X.correct(replace(""))
          .correct(
            replaceNodes(NodePointer.marked("Darueber"), NodePointer.marked("Hinaus"), "ebenfalls").join(replace(""))))
      );
    // The Darueber and Hinaus marks set here are read by the correctors inside withEbenfalls.
    // darüber attached as advmod to a subject is excluded.
    return X.form("darüber").markAs("Darueber").includeIntoReport()
      .andNot(X.withHead("advmod", X.withHeadRelation("nsubj")))
      .andOr(
        X.directlyBefore(nodeHinaus)
          .withHead("case|advmod",
                    or(withEbenfalls,
                       X.withHead("nsubj(:pass)?|i?obj|obl|nmod|compound", withEbenfalls))
          ),
        X.directlyBefore(
          nodeHinaus.withHead("advmod", withEbenfalls)))
      .message("Die Ausdrücke „darüber hinaus“ und „ebenfalls“ zusammen sind überflüssig");
  }

  private static NodePattern nurBeschraenkenAuf() {
    // "nur" on the obl of beschränken, or "ausschließlich" on the verb, is deleted, each with its
    // own message.
    return X.lemma("beschränken").includeIntoReport().andOr(
      X.withDependent("obl", X.withDependent("advmod", X.form("nur").includeIntoReport().correct(replace(""))))
        .message("Die Wörter „nur“ und „beschränken“ implizieren eine Begrenzung"),
      X.withDependent("advmod", X.form("ausschließlich").includeIntoReport().correct(replace("")))
        .message("Die Wörter „ausschließlich“ und „beschränken“ implizieren eine Begrenzung")
    );
  }

  private static NodePattern restriktiveBeschraenkung() {
    final NodePattern nodeRestriktiv = X.lemma("restriktiv").markAs("Restriktiv");
    final NodePattern inflectAdjective = custom((restriktiv, match) -> {
      // The suffix is whatever follows "restriktiv": "restriktive" gives "e", so "strenge" and
      // "starke". With Beschränkung both forms are offered; with Einschränkung only the stark
      // form.
      final String suffix = restriktiv.lowForm().substring("restriktiv".length());
      final String replacementStreng = "streng" + suffix;
      final String replacementStark = "stark" + suffix;
      final NodeCorrector restriktiveToStark = replace(restriktiv, replacementStark);
      return match.getMarkedNode("Noun").hasLemma("Beschränkung") ?
             match.withCorrector(replace(restriktiv, replacementStreng))
               .withCorrector(restriktiveToStark) :
             match.withCorrector(restriktiveToStark);
    });
    // An attributive restriktiv with its own advmod is replaced by inflected streng/stark; without
    // one it is deleted. A predicative restriktiv, reached through an optional xcomp, gets
    // uninflected "streng" (for Beschränkung only) or "stark".
    return X.lemma("Beschränkung|Einschränkung").markAs("Noun")
      .andOr(X.withDependent("amod", nodeRestriktiv.andOr(
               X.withDependent("advmod").and(inflectAdjective), X.correct(replace("")))),
             X.withHead(possiblySkipDown("xcomp", nodeRestriktiv)).andOptionally(X.lemma("Beschränkung")
               .correct(replace(NodePointer.marked("Restriktiv"), "streng")))
               .correct(replace(NodePointer.marked("Restriktiv"), "stark")))
      .message("Die Wörter „$_“ und „restriktiv“ sind redundant, da beide Begrenzung bedeuten");
  }

  private static NodePattern zunehmendSteigern() {
    // zunehmend as advmod of steigern. In first position it is replaced by "nach und nach".
    // Otherwise zunehmend can be deleted or replaced by "nach und nach". With a reflexive "sich",
    // a third suggestion removes sich and zunehmend and switches steigern's lemma to zunehmen, so
    // "steigert sich zunehmend" becomes a form of "zunehmen".
    return X.lemma("steigern").includeIntoReport()
      .withDependent("advmod", X.form("zunehmend").includeIntoReport().markAs("Zunehmend"))
      .andOr(
        X.withDependent("expl:pv|obj", X.lemma("sich").markAs("Sich"))
          .message("Die Wörter „zunehmend“ und „sich steigern“ sind redundant, da beide Zunahme bedeuten"),
        X.message("Die Wörter „zunehmend“ und „steigern“ sind redundant, da beide Zunahme bedeuten")
      )
      .andOr(
        markedNodeMatches("Zunehmend", obligatoryFirstPlace.correct(replace("nach und nach"))),
        X.markAs("Steigern").correct(replace(NodePointer.marked("Zunehmend"), ""))
          .andOptionally(
            markedNodeMatches("Sich", X.correct(replace(NodePointer.marked("Sich"), "")
                                                  .join(replace(NodePointer.marked("Zunehmend"), ""))
                                                  .join(LemmaChanges.changeOwnVerbLemma("zunehmen").corrector(NodePointer.marked("Steigern")))))
          ).correct(replace(NodePointer.marked("Zunehmend"), "nach und nach"))
      );
  }


  private static NodePattern strukturellerAufbau() {
    final NodePattern nodeStrukturell = X.lemma("strukturell").markAs("Strukturell").includeIntoReport();
    final String potentialRedundancy = "Die Wörter „strukturell“ und „Aufbau“ könnten redundant sein, da beide Struktur oder Organisation bedeuten";
    final String removeStrukturell = "Die Wörter „strukturell“ und „Aufbau“ sind redundant, da beide Struktur oder Organisation bedeuten";
    // An attributive strukturell is deleted. The case "von strukturellem Aufbau her" turns "von"
    // into "vom" and drops strukturell. When strukturell is attached as advmod/conj, or sits under
    // another modifier, only the softer "könnten" message is given.
    return X.lemma("Aufbau").includeIntoReport()
      .withDependent("amod",
                     or(nodeStrukturell.andOr(X.withHeadRelation("amod")
                                                .andOr(X.form("strukturellem")
                                                         .directlyAfter(X.withHeadRelation("case").form("von").beforeHead()
                                                                          .withHead(X.withDependent("case", X.form("her")))
                                                                          .correct(replace("vom").join(replace(NodePointer.marked("Strukturell"), ""))))
                                                         .message(removeStrukturell),
                                                       X.correct(replace(""))
                                                         .message(removeStrukturell)),
                                              X.withHeadRelation("advmod|conj")
                                                .message(potentialRedundancy)),
                        X.withDependent("advmod|conj", nodeStrukturell).message(potentialRedundancy))
      );
  }


  private static NodePattern wennDann() {
    // "dann" directly after a comma, as advmod of a clause that has a wenn/falls subordinate
    // clause before the dann. noDependents excludes subordinate clauses with ccomp/xcomp/conj
    // after their head. "wenn" is only highlighted on hover, and dann is deleted.
    return X.form("dann").markAs("Dann").includeIntoReport()
      .directlyAfter(comma)
      .withHead("advmod", clause.withDependent("advcl|ccomp", X.withDependent("mark", X.form("wenn|falls").includeIntoReport(ReportingKind.Hover))
       .noDependents("ccomp|xcomp|conj", X.afterHead()).before("Dann")))
      .message(WENN_DANN_MSG).correct(replace(""));
  }

  private static NodePattern taeglicherAlltag(){
    // Alltag as a plain noun, excluding an obj and one with conj dependents.
    // objWithDependentAlltag covers Alltag as nmod of an obj.
    final NodePattern nodeAlltag = X.lemma("Alltag").noHeadRelation("obj").noDependents("conj").includeIntoReport();
    final NodePattern objWithDependentAlltag = X.withHeadRelation("obj").withDependent("nmod", nodeAlltag);
    return X.lemma("täglich").includeIntoReport().andOr(
      X.withHead("amod", X.lemma("Alltags(.*)").markAs("FirstRootWord")).and((node, match) -> {
        final Node firstRootWord = match.getMarkedNode("FirstRootWord");
        // "Alltags" has seven letters, so "Alltagsleben" becomes "Leben". The trailing
        // correct(replace("")) adds deleting täglich to every branch.
        return match.withCorrector(NodeCorrector.replace(firstRootWord, StringTools.uppercaseFirstChar(firstRootWord.form().substring(7))));
      }),
      X.withHead("amod", X.lemma("(.*)alltag")),
      X.withHead("advmod", X).withNextSibling(
        or(
          nodeAlltag,
          X.withHeadRelation("advmod|obj").andOr(X.withDependent("nmod", nodeAlltag),
                                                 X.pos("ADV.*|ADJ.*").withNextSibling(nodeAlltag)),
          objWithDependentAlltag
        ))
    ).message(TAEGLICHER_ALLTAG_MSG).correct(replace(""));
  }

  private static NodePattern zeitlichSynchron(){
    // zeitlich is skipped when the sentence also contains räumlich or zeitlich has conj
    // dependents. It may attach to synchron/asynchron directly or to a word that synchron
    // modifies; either way zeitlich is deleted.
    final NodePattern zeitlich =
      X.lemma("zeitlich").markAs("Zeitlich").noDependents("conj").andNot(X.inSentenceWith(X.lemma("räumlich"))).includeIntoReport();
    return X.form("synchron.*|asynchron.*").includeIntoReport().andOr(
      X.withDependent("advmod|amod", zeitlich),
      X.withHead("advmod", possiblySkipDown("advcl", X.withDependent("advmod", zeitlich)))
    ).message("Das Wort „$_“ beinhaltet bereits eine zeitliche Komponente").correct(replace(NodePointer.marked("Zeitlich"), ""));
  }

  /**
   * A word in the clause-initial slot: the first token of a clause, the token after a
   * non-parenthesis cc/punct that opens a clause, or a word whose next sibling is an aux/cop
   * before its head. The rules below test it to pick, for a word in that slot, a replacement,
   * another word's removal or no correction at all instead of a plain deletion.
   */
  private static final NodePattern obligatoryFirstPlace = or(
    firstToken.inPhrase(clause),
    X.directlyAfter(X.withHeadRelation("cc|punct").andNot(parenthesis)).directlyBefore(clause).andNot(X.directlyBeforeHead().withHead(X.pos("PA2.*").withHeadRelation("acl"))),
    X.withNextSibling(X.withHeadRelation("cop|aux.*").beforeHead())
  );
  /**
   * Prefixes that can also be inseparable; prefixAndAttachZu does not infix "zu" after them.
   */
  static final String inseparablePrefix = "(durch|über|um|unter|voll|wider|hinter|ent)";
  /**
   * One outer group around the whole alternation, so replaceFirst with "$1" extracts the prefix.
   * Longer variants sit in optional groups: "her(ab|an|…)?" matches both "her" and "heran", and
   * "r?" admits forms such as "rauf".
   */
  public static final String verbPrefix = "(r?(ab|an|auf|aus(einander)?|unter)|bei|da(bei)?|dar(an|zwischen)?|ein|empor|" +
                                   "ent(gegen|lang|zwei)?|fehl|fern|fest|fort|frei|gegenüber|gleich|heim|her(ab|an|auf|aus|bei|ein|um|unter|vor|über)?|" +
                                   "hin(ab|auf|aus|ein|terher|unter|weg|zu)?|hoch|los|mit|nach|nebenher|nieder|statt|vor(an|aus|bei|weg|über)?|" +
                                   "weg|weiter|zu(recht|rück|sammen)?)";

  /**
   * prefixedVerbWithZu needs a prefix, an infixed "zu" and at least three more letters, as in
   * "anzufangen". prefixedVerb needs a prefix plus at least three letters, as in "aufmachen".
   */
  public static final String prefixedVerbWithZu = verbPrefix + "zu.{3,}";
  public static final String prefixedVerb = verbPrefix + ".{3,}";

  private static NodePattern scheintAnscheinend() {
    final String rephrasingSuggestion = "Versuchen Sie, „anscheinend“ zu ersetzen, da der Satz bereits „scheinen“ enthält";
    final String redundancyMessage = "Das Wort „anscheinend“ ist redundant, da „scheinen“ bereits eine Vermutung impliziert";

    final NodePattern anscheinendDependent = X.withDependent("advmod", X.form("anscheinend").includeIntoReport().markAs("Anscheinend"));
    final NodePattern auxDependent = X.withDependent("aux.*|cop", X.andNot(X.withNextSibling(X.withHeadRelation("conj")))
                                                                     .markAs("Aux"));
    final NodePattern afterZu = X.directlyAfter(X.form("zu"));
    // anscheinend may attach to scheinen, to its conjunct, to its xcomp, or to a clause that
    // scheinen modifies through acl. The aux/cop of the xcomp is taken only if its next sibling is
    // not a conj.
    return X.lemma("scheinen").includeIntoReport().andOr(
      anscheinendDependent.andOptionally(X.withDependent("xcomp", X.markAs("Xcomp").andOptionally(auxDependent))),
      X.withDependent("conj", anscheinendDependent),
      X.withDependent("xcomp", anscheinendDependent.markAs("Xcomp").andOptionally(auxDependent)),
      X.withHead("acl", clause.and(anscheinendDependent))
    ).and((node, match) -> {
      Node xcomp = match.findMarkedNode("Xcomp");
      Node anscheinend = match.getMarkedNode("Anscheinend");
      Node aux = match.findMarkedNode("Aux");
      NodeCorrector removeAnscheinend = replace(anscheinend, "");
      final boolean auxWithZu = afterZu.matches(aux);
      final boolean xcompWithZu = afterZu.matches(xcomp);
      // Example: xcomp "anzufangen" gives prefix "an", remainder "zufangen" and replacement
      // "fangen". scheinen's lemma becomes fangen, keeping its inflection; " an" is inserted after
      // the infinitive and the infinitive deleted. So "scheint anscheinend anzufangen" becomes
      // "fängt anscheinend an"; deleting anscheinend is the other suggestion.
      if (xcomp != null && xcomp.hasForm(prefixedVerbWithZu) && !xcomp.hasDependent("conj")) {
        final String prefix = xcomp.lowForm().replaceFirst(prefixedVerbWithZu, "$1");
        final String xcompStemWithZuPrefix = xcomp.lowForm().substring(prefix.length());
        final String replacement = xcompStemWithZuPrefix.substring("zu".length());
        return match.withMessage(redundancyMessage)
          .withCorrector(replace(anscheinend, ""))
          .withCorrector(LemmaChanges.changeOwnVerbLemma(replacement).corrector(node)
                           .join(insertAfter(xcomp, " " + prefix))
                           .join(replace(xcomp, ""))
          );
      } else if ((auxWithZu || xcompWithZu)) {
        // When the aux/cop, or the xcomp itself, follows "zu", scheinen takes that verb's lemma
        // and the "zu" plus verb are deleted. Example: "scheint anscheinend müde zu sein" → "ist
        // anscheinend müde". anscheinend in first position is kept; elsewhere deleting it is an
        // extra suggestion.
        Node replacementForScheinen = (auxWithZu ? aux : xcomp);
        final String verbForm = replacementForScheinen.lowForm();
        if (replacementForScheinen.prevNode() != null) {
          final NodeCorrector scheinenToAnotherVerb =
            LemmaChanges.changeOwnVerbLemma(verbForm)
              .corrector(node)
              .join(replaceNodes(replacementForScheinen.prevNode(), replacementForScheinen, ""));
          if (obligatoryFirstPlace.matches(anscheinend)) {
            return match.withMessage(redundancyMessage)
              .withCorrector(scheinenToAnotherVerb);
          }
          return match.withMessage(redundancyMessage)
            .withCorrector(removeAnscheinend)
            .withCorrector(scheinenToAnotherVerb);
        }
      }
      // Fallback: with a coordinated scheinen, or anscheinend in first position, only rephrasing
      // advice is given; otherwise anscheinend is deleted.
      if (node.hasDependent("conj") || obligatoryFirstPlace.matches(anscheinend)) {
        return match.withMessage(rephrasingSuggestion);
      } else  {
        return match.withCorrector(removeAnscheinend).withMessage(redundancyMessage);
      }
    });
  }

  private static NodePattern innenHohl() {
    // innen as adverb of hohl, optionally through an acl. In the clause-initial slot no correction
    // is attached; otherwise innen is deleted.
    return X.form("innen").includeIntoReport().withHead("advmod", possiblySkipUp("acl", X.lemma("hohl").includeIntoReport()))
      .andOr(obligatoryFirstPlace, X.correct(replace("")))
      .message("Das Wort „innen“ ist redundant, da „hohl“ bereits Leere im Inneren impliziert");
  }

  private static NodePattern ploetzlichAufEinmal() {
    final NodePattern ploetzlich = X.lemma("plötzlich").markAs("Plötzlich").includeIntoReport();
    // inFormSequence(1, …) anchors on the second word, einmal. So removeAufEinmal spans from the
    // token before the mark ("auf") to the mark itself ("einmal").
    final NodeCorrector.Relative removeAufEinmal = replaceNodes(NodePointer.neighbor("AufEinmal", -1), NodePointer.marked("AufEinmal"), "");
    final NodeCorrector.Relative removePloetzlich = replace(NodePointer.marked("Plötzlich"), "");
    // "auf einmal" must be an obl of plötzlich, of a clause where plötzlich modifies an argument,
    // or of a clause under such an argument. Which word survives depends on position. plötzlich in
    // first place keeps its slot, either alone or rewritten to "auf einmal". An attributive
    // plötzlich keeps it, and "auf einmal" in first place becomes or keeps the span; otherwise
    // either is deleted.
    return X.inFormSequence(1, "auf", "einmal").markAs("AufEinmal").reportEverythingTouched()
      .withHead("obl", or(
        ploetzlich,
        clause.and(possiblySkipDown("nsubj(:pass)?|i?obj|obl|nmod|compound", X.withDependent("advmod|amod", ploetzlich))),
        X.withHead("a(dv)?cl|ccomp|xcomp", X.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")
          .withDependent("amod", ploetzlich))
      ))
      .message("Die Ausdrücke „plötzlich“ und „auf einmal“ sind redundant, da beide Unerwartetes bedeuten")
      .andOr(
        markedNodeMatches("Plötzlich", or(
          obligatoryFirstPlace.correct(removeAufEinmal)
            .correct(replace("auf einmal").join(removeAufEinmal)),
          X.withHeadRelation("amod").correct(removeAufEinmal)
        )),
        obligatoryFirstPlace.correct(removePloetzlich)
          .correct(replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "plötzlich").join(removePloetzlich)),
        X.correct(removeAufEinmal)
          .correct(removePloetzlich)
      );
  }

  private static NodePattern exaktGenau() {
    final NodeCorrector.Relative removeExakt = replace(NodePointer.marked("Exakt"), "");
    // "exakt genauso" gives deleting exakt or "exakt so". "exakt genau" as a verbal modifier
    // offers deleting either word. An attributive genau is handled by the lambda.
    return X.lemma("genau|genauso").includeIntoReport()
      .directlyAfter(X.form("exakt").markAs("Exakt").includeIntoReport())
      .andOr(
        X.form("genauso").correct(removeExakt).correct(replace("so")),
        X.lemma("genau").andOr(
          X.withHeadRelation("amod").correct(removeExakt).and((node, match) -> {
            Node exakt = match.getMarkedNode("Exakt");
            // "genau" has five letters, so "genaue" becomes "exakte" and the separate exakt is
            // removed, e.g. "exakt genaue Angaben" → "exakte Angaben".
            final String exaktToAdj = "exakt" + node.form().substring(5);
            return match.withCorrector(replace(node, exaktToAdj)
                                         .join(replace(exakt, "")));
          }),
          X.correct(removeExakt).correct(replace(""))
        )
      )
      .message("Die Wörter „exakt“ und „genau“ sind redundant, da beide Genauigkeit bedeuten");
  }

  private static NodePattern alsoFolglich() {
    final NodeCorrector.Relative removeFolglich = replace(NodePointer.marked("Folglich"), "");
    final NodeCorrector.Relative removeAlso = replace(NodePointer.marked("Also"), "");
    // also as adverb of a clause that also has folglich. The word in first position keeps the
    // slot: also there becomes "folglich" or stays while folglich goes, and the reverse for
    // folglich in front. Otherwise either word is deleted.
    return X.form("also").markAs("Also").includeIntoReport()
      .withHead("advmod", clause.withDependent("advmod|amod", X.form("folglich").markAs("Folglich").includeIntoReport()))
      .message("Die Wörter „also“ und „folglich“ sind redundant, da beide eine Schlussfolgerung markieren")
      .andOr(
        obligatoryFirstPlace.correct(removeFolglich)
          .correct(replace("folglich").join(removeFolglich)),
        markedNodeMatches("Folglich", obligatoryFirstPlace.correct(removeAlso).correct(replace("also").join(removeAlso))),
        X.correct(removeFolglich).correct(replace(""))
      );
  }

  private static NodePattern zusaetzlchHinzu() {
    final NodePattern hinzu = X.lemma("hinzu.*").markAs("Hinzu").includeIntoReport();
    final String removeAdverbMsg = "Entfernen Sie „$_“, da „hinzu-“ bereits eine Ergänzung bedeutet";
    final NodePattern headIsKommen = X.withHead("advmod|obl", X.lemma("kommen"));
    final NodeCorrector.Relative removeHinzu = replace(NodePointer.marked("Hinzu"), "");
    final NodePattern adv = X.lemma("zusätzlich|ergänzend");
    // zusätzlich/ergänzend modifying a clause whose verb lemma starts with "hinzu" or has a hinzu
    // particle, possibly through an argument. A second matching adverb later in the sentence gives
    // message only, as does an attributive use. In first place with kommen, the adverb becomes
    // "hinzu" and the verb's hinzu is removed; otherwise "außerdem"/"darüber hinaus". Elsewhere
    // the adverb is deleted, or hinzu instead for "zusätzlich".
    return adv.includeIntoReport()
      .withHead("advmod|amod", possiblySkipUp("nsubj(:pass)?|i?obj|obl|nmod|compound|advmod",
                                              clause.andOr(
                                                hinzu,
                                                X.withDependent("compound:prt", hinzu))))
      .andOr(
        X.before(adv).message("Beide Wörter zusammen sind redundant, da „hinzu-“ bereits eine Ergänzung impliziert"),
        X.withHeadRelation("amod").message("Ersetzen Sie „$_“ oder das Verb mit „hinzu-“, da beide eine Ergänzung bedeuten"),
        obligatoryFirstPlace.andOr(
          headIsKommen.message(removeAdverbMsg)
            .correct(replace("hinzu").join(removeHinzu)),
          X.withHead("advmod", X.withHeadRelation("advmod"))
            .message("Das Verb mit „hinzu-“ und „$_“ könnten redundant sein"),
          X.message(removeAdverbMsg)
            .correct(replace("außerdem", "darüber hinaus"))
        ),
        or(
          X.form("zusätzlich")
            .correct(removeHinzu)
            .message("Verwenden Sie „$_“ oder „hinzu“, da beide eine Ergänzung bedeuten"),
          X.message(removeAdverbMsg)
        ).correct(replace(""))
      );
  }

  private static NodePattern ungefaehrFast() {
    // "nicht von ungefähr" is excluded. adv1 and adv2 share the same word list; only adv2 is
    // marked, so the message and second corrector can reach it.
    final NodePattern approxAdv = X.form("fast|ungefähr|beinah(e)|nahezu|annähernd")
      .andNot(X.inFormSequence(2, "nicht", "von", "ungefähr"));
    final NodePattern adv1 = approxAdv.includeIntoReport();
    final NodePattern adv2 = approxAdv.markAs("Adv2").includeIntoReport();
    final NodePattern approxNummod = X.withDependent("nummod|det", X.withDependent("advmod", adv2));

    // Pairs: adjacent, siblings, the first on a head whose numeral or determiner carries the
    // second, or the second as adverb of a following sibling. The suggestions delete either
    // adverb.
    return adv1.andOr(
      X.directlyBefore(adv2),
      X.withNextSibling(adv2),
      X.withHead("advmod", possiblySkipDown("obl", approxNummod)),
      X.withNextSibling(X.withHeadRelation("advmod").withDependent("obl", possiblySkipDown("nummod", approxNummod))),
      X.withNextSibling(X.withDependent("advmod", adv2.beforeHead()))
    ).message("Die Wörter „$_“ und „$Adv2“ sind redundant, da beide Ungenauigkeit oder Näherung implizieren")
     .correct(replace(""))
     .correct(replace(NodePointer.marked("Adv2"), ""));
  }

  private static NodePattern baeuerlichRustikal() {
    final NodePattern mod = X.lemma("bäuerlich|rustikal|dörflich|ländlich").includeIntoReport();
    // mod2 must be a different node from Mod1, so the two words are distinct occurrences.
    final NodePattern mod2 = mod.markAs("Mod2").andNot(X.alreadyMarkedAs("Mod1"));
    final String message = "Verwenden Sie entweder „$_“ oder „$Mod2“, da beide dasselbe Konzept ausdrücken";
    final NodeCorrector.Relative removeMod1 = replace(NodePointer.marked("Mod1"), "");
    return mod.markAs("Mod1")
      .andOr(
        X.withHead("advmod", mod2).and((node, match) -> {
          final Node adverb = match.getMarkedNode("Mod2");
          // The first lemma reading is taken as the stem, and its length gives the ending.
          // Example: "rustikal ländliche Küche" with lemma "ländlich" (8 letters) leaves "e", so
          // rustikal becomes "rustikale" and ländliche is removed; deleting rustikal is the other
          // suggestion.
          final String stem = adverb.lemmaReadings().get(0);
          final String newAdverb = node.lowForm() + adverb.lowForm().substring(stem.length());
          return match.withCorrector(replace(node, newAdverb).join(replace(adverb, "")))
            .withCorrector(replace(node, ""));
        }),
        X.withNextSibling(mod2.correct(replace(""))).correct(removeMod1),
        possiblySkipUp("amod", possiblySkipUp("nsubj(:pass)?|i?obj|obl|nmod|compound",
                                                    possiblyConj(X.withDependent("conj", mod2)))),
        X.withHead("acl|amod|advcl", X.withHead("nsubj(:pass)?|i?obj|obl|nmod|compound", mod2)),
        X.withHead("amod", possiblySkipDown("nsubj(:pass)?|i?obj|obl|nmod|compound",
                                                      X.withDependent("acl", X.withDependent("advmod", mod2))))
      ).message(message);
  }

  private static NodePattern freiwilligGewollt() {
    final NodePattern gewollt = X.form("gewollt").includeIntoReport();
    // freiwillig with gewollt. As adverb of a copular "gewollt", freiwillig can become "selbst" or
    // gewollt can go. With a haben-perfect only "selbst" is offered. Adjacent, either word can be
    // deleted. Coordinated, the message is given with no correction.
    return X.form("freiwillig").includeIntoReport().andOr(
      X.withHead("advmod", gewollt.andOr(
                   X.withDependent("cop", X).correct(replace("")),
                   X.withDependent("aux", X.lemma("haben"))
                 )
      ).correct(replace("selbst")),
      X.directlyBefore(gewollt.withHeadRelation("advmod").correct(replace("")))
        .correct(replace("")),
      X.withDependent("conj", gewollt)
    ).message("Die Wörter „freiwillig“ und „gewollt“ sind redundant, da beide Eigenentscheidung implizieren");
  }

  private static NodePattern weltweitDerWelt() {
    // Welt must have a genitive determiner. maybeRemoveWelt deletes the token before Welt and Welt
    // itself, "der Welt", when the only dependent is "der" or "unserer".
    final NodePattern welt = X.lemma("Welt").markAs("Welt").includeIntoReport()
      .withDependent("det.*", X.pos(".*GEN.*"));
    final NodePattern nmodWelt = X.withDependent("nmod", welt);
    final NodeCorrector.Relative removeWeltweit = replace(NodePointer.marked("Weltweit"), "");
    final String rephraseMessage = "Versuchen Sie, „Welt“ zu ersetzen, da der Satz bereits „weltweit“ enthält";
    final String removeMessage = "Die Wörter „weltweit“ und „Welt“ drücken dasselbe Konzept aus";
    final NodePattern maybeRemoveWelt =
      markedNodeMatches("Welt", X.withOnlyDependents(X.form("der|unserer"))
                          .correct(replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "")));

    // weltweit modifies a word that has "der Welt" as nmod, directly or one level away. In first
    // position weltweit is kept, and "der Welt" is removed or rephrasing is advised; elsewhere
    // weltweit is deleted and "der Welt" optionally removed.
    return X.form("weltweit").markAs("Weltweit").includeIntoReport()
      .withHead("amod|advmod", or(
        nmodWelt,
        X.withHead("amod|advmod", possiblySkipUp("amod", nmodWelt)),
        X.withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound", or(
          possiblySkipDown("nmod", nmodWelt),
          X.withDependent("nsubj", X.withDependent("nmod", welt.withDependent("nmod")))))))
      .andOr(
        obligatoryFirstPlace.andOr(maybeRemoveWelt.message(removeMessage), X.message(rephraseMessage)),
        X.correct(removeWeltweit).andOptionally(maybeRemoveWelt).message(removeMessage)
      );
  }

  /**
   * Matches "einander" as an object of a verb that also has "gegenseitig" as a modifier.
   */
  private static NodePattern einanderGegenseitig() {
    // Besides deleting gegenseitig, einander is replaced by the reflexive matching the verb's
    // subject: "ihr" → "euch", "wir" → "uns", any other subject → "sich".
    return X.form("einander").markAs("Einander").includeIntoReport()
      .withHead("obj|iobj", X.withDependent("advmod", X.form("gegenseitig").includeIntoReport()
                              .correct(replace("")))
       .withDependent("nsubj", NodePattern.or(
         X.form("ihr").correct(replace(NodePointer.marked("Einander"), "euch")),
         X.form("wir").correct(replace(NodePointer.marked("Einander"), "uns")),
         X.correct(replace(NodePointer.marked("Einander"), "sich")))))
      .message("Die Wörter „einander“ und „gegenseitig“ sind redundant, da beide Wechselseitigkeit ausdrücken");
  }

  private static NodePattern twoAdverbs() {
    // Five synonym groups share twoAdverbPattern; the messages fill $Advmod1 and $Advmod2 from the
    // marks it sets.
    return NodePattern.or(
      twoAdverbPattern("eventuell|vielleicht|möglicherweise", "Verwenden Sie entweder „$Advmod1“ oder „$Advmod2“, da beide Unsicherheit ausdrücken"),
      twoAdverbPattern("ausschließlich|bloß|nur", "Verwenden Sie entweder „$Advmod1“ oder „$Advmod2“, da beide Ausschluss anderer Möglichkeiten ausdrücken"),
      twoAdverbPattern("bald|demnächst", "Verwenden Sie „$Advmod1“ oder „$Advmod2“ für bevorstehende Ereignisse"),
      twoAdverbPattern("meist(ens)?|jederzeit|immer", "Verwenden Sie entweder „$Advmod1“ oder „$Advmod2“, da beide Häufigkeit ausdrücken"),
      twoAdverbPattern("schon|bereits", "Die Wörter „$Advmod1“ oder „$Advmod2“ sind redundant, da beide ein eingetretenes Ereignis signalisieren")
      );
  }

  private static NodePattern twoAdverbPattern(String adverbs, String message){
    final NodePattern advmod2 = X.form(adverbs).markAs("Advmod2").includeIntoReport()
      .andNot(X.alreadyMarkedAs("Advmod1")).andNot(X.sameWordAs("Advmod1"));
    final NodeCorrector.Relative removeAdv2 = replace(NodePointer.marked("Advmod2"), "");
    final NodeCorrector.Relative removeAdv1 = replace(NodePointer.marked("Advmod1"), "");
    final NodeCorrector.Relative removeSlash = replace(NodePointer.marked("Slash"), "");
    final NodePattern immerWithAdvmod = X.form("immer").withDependent("advmod");
    // A second adverb modifying the first offers deleting either. Siblings can also be paired: in
    // the clause-initial slot the first adverb is kept, either alone or rewritten to the second's
    // form. Otherwise either is deleted; an "immer" with its own adverb loses that adverb too. A
    // "first/second" slash pair deletes one word with the slash.
    return X.form(adverbs).markAs("Advmod1").includeIntoReport().andOr(
      X.withHead("advmod", advmod2.correct(removeAdv2).correct(removeAdv1)),
      X.withHead("advmod", X.withHead("advmod", X.withDependent("advmod", advmod2)))
        .correct(removeAdv2),
      X.withHead("advmod", X.withDependent("advmod", advmod2))
        .and(
          obligatoryFirstPlace.correct(removeAdv2)
            // moves the second adverb into the first adverb's position
            .and((node, match) -> {
              final Node adv2 = match.getMarkedNode("Advmod2");
              // Replaces the first adverb with the second's lower-cased form and deletes the
              // second, so only the second word remains, in the first word's place.
              return match.withCorrector(replace(node, adv2.lowForm()).join(replace(adv2, "")));
            })
        ),
      X.withHead("advmod", X.withDependent("advmod", advmod2.andOr(
        immerWithAdvmod.correct(replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "")).correct(removeAdv1),
        X.correct(removeAdv2).correct(removeAdv1)))),
      X.directlyBefore(PUNCT.form("/").markAs("Slash").includeIntoReport()
                         .directlyBefore(advmod2).correct(removeAdv2.join(removeSlash))
                         .correct(removeAdv1.join(removeSlash)))
    ).message(message);
  }

  private static NodePattern moeglicherweiseKann() {
    final NodePattern koennen = X.lemma("können").markAs("Koennen").includeIntoReport();
    final NodePattern withKoennen = X.withDependent("aux", koennen);
    // Four entry shapes, each marking können, the content verb and sometimes the adverb:
    // möglicherweise on a verb with können (a sein with können, or a subjunctive-II können),
    // predicative möglich with a non-subjunctive können, möglich/fähig with a dass/zu clause
    // containing können, and potenziell on a noun whose acl has können.
    return
      or(
        X.form("möglicherweise").markAs("Advmod").includeIntoReport()
        .withHead("advmod", X.markAs("Verb")
                    .andOr(X.lemma("sein").and(withKoennen),
                           X.withDependent("aux", koennen.pos(".*KJ2")))),
        X.form("möglich").markAs("Advmod").withDependent("cop", X.markAs("Verb"))
          .withDependent("aux", koennen.noPos(".*KJ2")).noDependents("conj"),
        X.form("möglich|fähig").withDependent("csubj|[xc]comp", X.markAs("Verb").and(withKoennen)
                                                  .withDependent("mark", X.form("da(ss|ß)|zu"))
                                              .noDependents("mark", X.pos("KON:UNT").noForm("da(ss|ß)"))),
        X.form("poten[zt]iell")
          .withHead("amod", X.pos("SUB.*")
                      .withDependent("acl", withKoennen.markAs("Verb")))
      ).and(
        markedNodeMatches("Koennen", custom((aux, match) -> {
          final Node verb = match.getMarkedNode("Verb");
          final Node adverb = match.findMarkedNode("Advmod");
          // Conjugates the content verb's lemma into können's slot and deletes the verb token,
          // e.g. "kann sein" → "ist".
          final NodeCorrector replaceAuxWithSemanticVerb = LemmaChanges.changeOwnVerbLemma(verb.lowForm()).corrector(aux).join(replace(verb, ""));
          // möglicherweise outside the clause-initial slot can be deleted. With sein, a further
          // suggestion turns it into "möglich" and merges können into sein: "Das kann
          // möglicherweise sein" → "Das ist möglich".
          if (adverb != null && adverb.hasForm("möglicherweise")) {
            if (!obligatoryFirstPlace.matches(adverb)) {
              match = match.withCorrector(replace(adverb, ""));
            }
            if (verb.hasLemma("sein")) {
              match = match.withCorrector(replace(adverb, "möglich").join(replaceAuxWithSemanticVerb));
            }
            return match;
          } else {
            final Node previous = aux.prevNode();
            // For "zu können" with conjuncts on the verb, "zu " is inserted before the verb and
            // before each conjunct, and "zu können" is deleted, so coordinated infinitives keep
            // their zu.
            if (previous != null && previous.hasForm("zu")) {
              final NodeCorrector insertZu = insertBefore(verb, "zu ");
              final NodeCorrector removeZuKoennen = replaceNodes(previous, aux, "");
              final List<Node> conjs = verb.findDependents("conj");
              NodeCorrector corrector = insertZu.join(removeZuKoennen);
              if (!conjs.isEmpty()) {
                for (Node conj : conjs) {
                  corrector = corrector.join(insertBefore(conj, "zu "));
                }
                return match.withCorrector(corrector);
              }
            }
          }
          // Every other case conjugates the content verb into können's slot.
          return match.withCorrector(replaceAuxWithSemanticVerb);
        }))).andOr(
          X.form("fähig").message("Die Wörter „fähig“ und „können“ zusammen sind redundant, da beide Fähigkeit ausdrücken"),
          X.message("Die Wörter „$_“ und „können“ zusammen sind redundant, da beide Möglichkeit ausdrücken")
      );
  }

  private static String prefixAndAttachZu(Node node){
    // Used only on forms matching prefixedVerb. replaceFirst keeps just the captured prefix, and
    // the remainder is the stem.
    String prefix = node.lowForm().replaceFirst(prefixedVerb, "$1");
    final String verbStem = node.lowForm().substring(prefix.length());
    // A stem tagged as a verb after a prefix outside inseparablePrefix gets zu infixed:
    // "aufmachen" → "aufzumachen". Otherwise "zu " goes in front of the whole form.
    if (node.tree().treeSupport().tagToken(verbStem).hasPos("VER.*") && !node.hasForm(inseparablePrefix + ".+")){
      return prefix + "zu" + verbStem;
    }
    return "zu "+node.form();
  }

  private static NodePattern faehigkeitZuKoennen() {
    // A verb whose auxiliary können/dürfen directly follows "zu", marked Verb and Aux for the
    // lambda.
    final NodePattern markedVerbWithZuKoennen =
      X.pos("VER.*").markAs("Verb").withDependent("aux", X.lemma("können|dürfen").markAs("Aux")
                                                    .includeIntoReport()
                                                    .directlyAfter(zu));
    // One of the nouns directly before a comma, with the infinitive as xcomp/acl, or the obj of
    // such a word: "die Fähigkeit, etwas tun zu können".
    return X.lemma("Fähigkeit|Genehmigung|Gelegenheit|Erlaubnis|Lizenz")
      .includeIntoReport().andOr(
        X.directlyBefore(comma).withDependent("xcomp|acl", markedVerbWithZuKoennen),
        X.withHead("obj", X.directlyBefore(comma).withDependent("xcomp|acl", markedVerbWithZuKoennen)))
      .and((node, match) -> {
        Node verb = match.getMarkedNode("Verb");
        Node aux = match.getMarkedNode("Aux");
        NodeCorrector insertZu = insertBefore(verb, "zu ");
        // aux.neighbor(-1) is the "zu" that the pattern requires directly before the auxiliary, so
        // "zu können" is deleted as one span.
        NodeCorrector removeZuKoennen = replaceNodes(aux.neighbor(-1), aux, "");
        List<Node> conjs = verb.findDependents("conj");
        // A prefixed verb gets zu infixed through prefixAndAttachZu; each conjunct is handled the
        // same way or gets a leading "zu ". An unprefixed verb and its conjuncts each get "zu "
        // inserted in front.
        if (verb.hasForm(prefixedVerb)) {
          String newVerb = prefixAndAttachZu(verb);
          NodeCorrector corrector = replace(verb, newVerb).join(removeZuKoennen);
          for (Node conj : conjs){
            final boolean conjHasPrefix = conj.hasForm(prefixedVerb);
            if (conjHasPrefix){
              final String newConj = prefixAndAttachZu(conj);
              corrector = corrector.join(replace(conj, newConj));
            } else {
              corrector = corrector.join(insertBefore(conj, "zu "));
            }
          }
          return match.withCorrector(corrector);
        } else {
          NodeCorrector corrector = insertZu.join(removeZuKoennen);
          for (Node conj : conjs){
            corrector = corrector.join(insertBefore(conj, "zu "));
          }
          return match.withCorrector(corrector);
        }
      }).andOr(
        markedNodeMatches("können", X.message("Die Wörter „$_“ und „$Aux“ sind redundant, da beide die Fähigkeit oder die Erlaubnis, etwas zu tun, implizieren")),
        X.message("Die Wörter „$_“ und „$Aux“ sind redundant, da beide die Genehmigung oder die Berechtigung, etwas zu tun, implizieren"));
  }

  private static NodePattern sameMeaningAdjNoun() {
    // Adjective/noun pairs where the noun already implies the adjective. The diminutive entry for
    // "klein" excludes lemmas ending in chen or lein that are not diminutives, or that are kept as
    // they are.
    return NodePattern.or(
      amodNounPattern("semantisch", "bedeut(ung|en)"),
      amodNounPattern("klein", ".*(chen|lein)")
      .noLemma("(.*)mädchen|(Veil|Bröt|Kanin|Radies|Mün|(.*)zei|(.*)(eich|grau)hörn|Gummibär|Flitt|Verbre|Dra|Berei)chen").noLemma("(k|al|Hal)lein"),
      amodNounPattern("kausal|ursächlich", "(ver)ursach(ung|en?)"),
      amodNounPattern("zeitlich", "verzöger(ung|n)|dauern?"),
      amodNounPattern("(kreis)?rund", "Kugel|Kreis"),
      amodNounPattern("finanziell", "Geldproblem", custom((node, match) -> {
        final Node geldProblem = match.getMarkedNode("Main");
        // "Geld" has four letters, so "Geldproblem" becomes "Problem".
        return match.withCorrector(NodeCorrector.replace(geldProblem, StringTools.uppercaseFirstChar(geldProblem.form().substring(4))));
      })),
      amodNounPattern("erhöht", ".*hochdruck").and((node, match) -> {
        final Node nounEndsWithHochDruck = match.getMarkedNode("Main");
        // Removes "hochdruck" and appends "druck": "Bluthochdruck" → "blut" + "druck" →
        // "Blutdruck".
        final String firstPart = nounEndsWithHochDruck.lowForm().replaceFirst("hochdruck", "");
        return match.withCorrector(NodeCorrector.replace(nounEndsWithHochDruck, StringTools.uppercaseFirstChar(firstPart + "druck")));
      }),
      amodNounPattern("gemeinsam", "Schnittmenge"),
      amodNounPattern("katholisch", "Papst"),
      amodNounPattern("einvernehmlich", "Konsens"),
      amodNounPattern("akustisch", "Klang"),
      amodNounPattern("optisch|visuell", "Bild"),
      amodNounPattern("brutal", "(.*)gewalt", X.correct(regexReplace("brutal(.*)", "roh$1"))),
      amodNounPattern("problematisch", "Problem", X.correct(regexReplace("problematisch(.*)", "schwierig$1"))),
      amodNounPattern("schriftlich", "Klausur(arbeit)?"),
      amodNounPattern("üblich", "Gepflogenheit|Gewohnheit", X.correct(regexReplace("üblich(.*)", "hiesig$1"))),
      amodNounPattern("schwarz", "Rappe"),
      amodNounPattern("tot", "Leiche"),
      amodNounPattern("wahr", "Fakt|Tatsache"),
      amodNounPattern("künstlich|geschaffen", "Artefakt"),
      amodNounPattern("islamisch", "Moschee"),
      amodNounPattern("jüdisch", "Synagoge"),
      amodNounPattern("(recht|vier)eckig","Quadrat|(Recht|Vier)eck"),
      amodNounPattern("selten", "Rarität", X.correct(regexReplace("selten(.*)", "gefragt$1")).correct(regexReplace("selten(.*)", "begehrt$1"))),
      amodNounPattern("andere", "Alternative").correct(changeSameGenderNounLemma("Möglichkeit")).andOptionally(
        X.noPos(".*PLU.*").correct(changeSameGenderNounLemma("Wahl"))
      )
    );
  }

  private static NodePattern amodNounPattern(String mod, String main) {
    // The default modifierCorrections is X, adding no extra correction.
    return amodNounPattern(mod, main, X);
  }

  private static NodePattern amodNounPattern(String mod, String main, NodePattern modifierCorrections) {
    // The adjective lemma, excluding "klein…" after sehr, ganz, äußerst, total or nur.
    final NodePattern markedMod = X.lemma(mod).andNot(X.inFormSequence(1, "sehr|ganz|äu(ß|ss)erst|total|nur", "klein.+")).markAs("Mod").includeIntoReport();
    // The noun/verb takes the adjective as amod/advmod; the adjective is deleted, with any
    // modifierCorrections added. Reaching it through an xcomp/acl/ccomp under the noun's head
    // gives the message only.
    return X.lemma(main).pos("VER.*|SUB.*").markAs("Main").includeIntoReport()
      .andOr(X.withHead("nsubj(:pass)?|i?obj|obl|nmod|compound",
                        possiblySkipDown("xcomp|acl|ccomp", markedMod)),
             X.withDependent("amod|advmod", markedMod.correct(replace("")).and(modifierCorrections)))
      .message("Das Wort „$_“ beinhaltet bereits das durch „$Mod“ ausgedrückte Merkmal");
  }

  private static NodePattern rechtlichLegal() {
    final NodePattern legal = X.lemma("(il)?legal").markAs("Legal").includeIntoReport();
    // Either rechtlich/juristisch, or the phrase "aus/im rechtlichen …
    // Sicht/Perspektive/Sinne/Hinsicht". For the phrase, the third word is the anchor and the
    // adjective is marked Rechtlich.
    return
      or(
        X.lemma("rechtlich|juristisch").includeIntoReport(),
        X.inFormSequence(2, "aus|im", "(rechtlich|juristisch)e[rn]", "Sicht|Perspektive|Sinne|Hinsicht")
          .markAs("Sicht").withNeighbor(-1, X.markAs("Rechtlich"))
          .reportEverythingTouched()
      )
        .andOr(
          X.withHead("advmod|nmod", legal).andOr(
            obligatoryFirstPlace,
            markedNodeMatches("Sicht", X.correct(
              NodeCorrector.removeNodes(NodePointer.neighbor(-2), NodePointer.anchor()))),
            X.correct(replace(""))
          ),
          X.withHead("amod", X.withDependent("amod", legal.correct(replace("")))).correct(replace("")),
          X.withHead("advmod", X.form("betrachtet|gesehen").markAs("Gesehen")
                               .andOr(X.withHead(legal), possiblySkipUp("advmod", X.withDependent("advmod|xcomp", legal)))
          ).andOptionally(
            X.directlyBefore("Gesehen")
              .correct(NodeCorrector.removeNodes(NodePointer.anchor(), NodePointer.neighbor(1)))
              .andNot(
                or(
                  X.withDependent("advmod"),
                  X.directlyAfter(openingQuotation),
                  obligatoryFirstPlace)))
        ).andOr(
          markedNodeMatches("Sicht", X.message("Die Wörter „$Rechtlich“ und „$Legal“ sind redundant, da beide eine rechtliche Dimension implizieren")),
          X.message("Die Wörter „$_“ und „$Legal“ sind redundant, da beide eine rechtliche Dimension implizieren")
        );
  }

  private static NodePattern waehrendDesVerlaufs(){
    // Replaces "während des" with "im" and rewrites the anchor to "Verlauf", dropping the genitive
    // ending: "während des Verlaufs der Sitzung" → "im Verlauf der Sitzung".
    final NodeCorrector.Relative imVerlauf = replaceNodes(NodePointer.marked("Während"), NodePointer.marked("Des"), "im")
      .join(replace("Verlauf"));
    // Verlauf must carry the "während des/dem" determiner and a following nmod. One of three local
    // contexts must also hold; before another determiner, the token before Verlauf and Verlauf
    // itself can be deleted as an extra suggestion.
    return X.lemma("Verlauf").markAs("Verlauf").includeIntoReport()
      .withDependent("det", X.inFormSequence(1, "während", "de[sm]")
                           .withNeighbor(-1, X.markAs("Während"))
                           .markAs("Des")
      ).includeIntoReport().withDependent("nmod", X.afterHead()).andOr(
      X.withDependent(".*", X.after("Des").before("Verlauf")),
      X.directlyBefore(X.withHeadRelation("det.*")).correct(
        replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "")),
      X.directlyBefore(X.lemma("von"))
    ).correct(imVerlauf)
     .message("Die Wörter „während“ und „Verlauf“ zusammen sind redundant, da beide eine zeitliche Dauer signalisieren");
  }

  private static NodePattern morgenAmMorgen() {
    // "am Morgen" anchored on "Morgen", with "am" marked through neighbor -1. Both words are
    // reported.
    final NodePattern amMorgen = X.inFormSequence(1, "am", "Morgen").withNeighbor(-1, X.markAs("Am").includeIntoReport())
      .markAs("Morgen").includeIntoReport();
    final NodePattern withDependentAmMorgen = X.withDependent("obl|conj|nmod", amMorgen);
    final NodePattern frueh = X.form("früh");
    final NodeCorrector.Relative removeAmMorgen = replaceNodes(NodePointer.marked("Am"), NodePointer.marked("Morgen"), "");
    // replaceNodes with two strings yields two alternatives for the "am Morgen" span, "Vormittag"
    // and "früh", matching the rule's example.
    final NodeCorrector.Relative amMorgenToVormittagFrueh =
      replaceNodes(NodePointer.marked("Am"), NodePointer.marked("Morgen"), "Vormittag", "früh");
    final NodeCorrector.Relative morgenToVormittag = replace(NodePointer.marked("Morgen"), "Vormittag");

    // lemmaCaseSensitive restricts the match to lower-case "morgen", the adverb. The alternatives
    // cover "am Morgen" as a next sibling, or attached to the head in various ways. A coordinated
    // "am Morgen" only gets "Vormittag". "früh … am Morgen" also offers "in aller Frühe".
    return X.lemmaCaseSensitive("morgen").includeIntoReport().andOr(
      X.withNextSibling(amMorgen.andOr(
        X.withDependent("conj").correct(morgenToVormittag),
        X.correct(amMorgenToVormittagFrueh))),
      X.withHead("advmod|obl", or(
        withDependentAmMorgen.andOr(X.withDependent("advmod").correct(morgenToVormittag),
                                    X.correct(morgenToVormittag)),
        frueh.withHead("advmod", withDependentAmMorgen)
          .correct(amMorgenToVormittagFrueh.join(replace("")))
          .correct(removeAmMorgen.join(replace("in aller Frühe"))),
        X.withHead("advmod|advcl", withDependentAmMorgen).correct(
          replaceNodes(NodePointer.marked("Am"), NodePointer.marked("Morgen"), "am Vormittag", "früh")),
        X.withDependent("advmod", withDependentAmMorgen.correct(removeAmMorgen).correct(morgenToVormittag)),
        X.withDependent("obl", X.withDependent("conj", withDependentAmMorgen).correct(amMorgenToVormittagFrueh)),
        X.withDependent("conj", possiblySkipDown("xcomp", withDependentAmMorgen).correct(morgenToVormittag))
      ))
    ).message(WORDS_REPEATED_DIFFERENT_MEANING);
  }

  private static NodePattern sameMeaningHyphenatedNounPattern() {
    // Deletes from the token after the abbreviation up to the node marked End, e.g. "-Service" in
    // "SMS-Service".
    final NodeCorrector.Relative removeFirstNeighborTillEnd = removeNodes(NodePointer.neighbor(1), NodePointer.marked("End"));
    // End is a noun directly after its head or directly after an unspaced hyphen, so both "PDF
    // Format" and "PDF-Format" match.
    final NodePattern beforeHeadOrHyphen =
      or(X.directlyAfterHead(), X.directlyAfter(noSpaceHyphen)).markAs("End");
    // "ABM-Maßnahme" becomes "Arbeitsbeschaffungsmaßnahme", "HIV-Virus" can become "HI-Virus", and
    // "im PDF-Format" becomes "als PDF". The five-token "La-Ola-Welle" collapses to "La Ola".
    return NodePattern.or(
      sameMeaningNoun("SMS", "Service"),
      sameMeaningNoun("SEK", "Kommando"),
      sameMeaningNoun("IT", "Technik"),
      sameMeaningNoun("ISBN|IBAN|TAN|PIN", "Nummer"),
      sameMeaningNoun("DTV", "Verlag"),
      sameMeaningNoun("ABM", "Ma(ß|ss)nahme").correct(changeSameGenderNounLemma("Arbeitsbeschaffungsmaßnahme").join(removeFirstNeighborTillEnd)),
      sameMeaningNoun("LCD", "Display"),
      sameMeaningNoun("HIV", "Virus").correct(replace("HI")),
      X.form("[PO]DF").markAs("Start").withDependent("flat|appos", X.lemma("Format")
                                                       .and(beforeHeadOrHyphen))
        .reportEverythingTouched().andOr(
        X.withDependent("case", X.form("im").directlyBeforeHead()).correct(replace(NodePointer.neighbor(-1), "als").join(removeFirstNeighborTillEnd)),
        X.correct(removeFirstNeighborTillEnd)
      ).message("Das „F“ im „$_“ steht bereits für „Format“"),
      X.inFormSequence(0, "La", "-", "Ola", "-", "Welle")
        .correct(replaceNodes(NodePointer.anchor(), NodePointer.neighbor(4), "La Ola"))
        .message("Das Wort „la Ola“ bedeutet „die Welle“ auf Spanisch"),
      sameMeaningNoun("EVN", "Nachweis"),
      X.form("SSD").markAs("Start").withDependent("flat|appos", X.lemma("Laufwerk")
                                                                  .and(beforeHeadOrHyphen))
        .reportEverythingTouched()
        .message("Das „D“ im „$_“ steht für „Drive“ und bedeutet bereits „Laufwerk“")
        .correct(removeFirstNeighborTillEnd)
    );
  }

  private static NodePattern sameMeaningNoun(String abbr, String noun) {
    // beforeSkipping allows an unspaced hyphen between the abbreviation and the noun. The report
    // covers the abbreviation through the noun, and the correction deletes everything after the
    // abbreviation.
    return X.form(abbr)
      .and(beforeSkipping(noSpaceHyphen, X.lemma(noun).markAs("End")))
      .reportRangeTo("End")
      .correct(NodeCorrector.removeNodes(NodePointer.neighbor(1), NodePointer.marked("End")))
      .message("Die Abkürzung „$_“ enthält bereits das Wort „$End“");
  }

  private static NodePattern caEtwa() {
    // skipForward steps over a dot, so "ca. etwa" matches as well as "zirka etwa". The main
    // correction collapses the whole span to "etwa". After zirka, a second suggestion turns "zirka
    // etwa" into "circa"; otherwise "etwa" alone is deleted.
    return X.form("ca|zirka")
      .directlyBefore(skipForward(dot, X.form("etwa").markAs("Etwa").andOr(
        X.withNeighbor(-1, X.form("zirka").correct(replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), "circa"))),
        X.correct(replace("")))))
      .message("Die Wörter „$_“ und „etwa“ zusammen sind redundant, da beide Ungenauigkeit ausdrücken")
      .correct(replaceNodes(NodePointer.anchor(), NodePointer.marked("Etwa"), "etwa"));
  }

}
