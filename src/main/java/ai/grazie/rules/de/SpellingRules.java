/*
 * Assembles the German spelling rules returned by rules(): each rule wraps a supplier of a
 * NodePattern, and each pattern is a chain of tests on a token's form, lemma, tag, entity label
 * and dependency relations that ends in correctors proposing replacement text with a message.
 * Helpers such as typoReplacement and typoRegexReplacement turn a matched node into a suggestion.
 * Several custom checks first ask the tree's TreeSupport whether a candidate word is tagged a
 * certain way or accepted by the spellchecker, and return null, which rejects the match, when it
 * is not. Patterns held in static fields are built once when the class loads and are shared:
 * multiWord serves both the diacritics rule and the multi-word rule, and secondPlRoot serves
 * several verb checks. Inside a chain, markAs names a node that later tests (alreadyMarkedAs,
 * markedNodeMatches) and corrector lambdas (getMarkedNode, findMarkedNode) read back;
 * findMarkedNode is used where a mark may be absent.
 */
package ai.grazie.rules.de;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.ChangeLemma;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.FeatureRestriction;
import ai.grazie.rules.common.KnownPhrases;
import ai.grazie.rules.common.MultiWordSpelling;
import ai.grazie.rules.common.ProperNames;
import ai.grazie.rules.common.PunctuationTypos;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.TreeSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import org.jetbrains.annotations.Nullable;
import org.languagetool.tools.StringTools;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_LIKE_NODE;
import static ai.grazie.rules.common.CommonPatterns.googleProducts;
import static ai.grazie.rules.common.CommonPatterns.lowerCase;
import static ai.grazie.rules.common.CommonPatterns.lowercasedHasPos;
import static ai.grazie.rules.common.CommonPatterns.quotedWord;
import static ai.grazie.rules.common.CommonPatterns.skipConjUp;
import static ai.grazie.rules.common.CommonPatterns.skipForward;
import static ai.grazie.rules.common.CommonPatterns.slash;
import static ai.grazie.rules.common.ProperNames.fixFritzProducts;
import static ai.grazie.rules.common.ProperNames.openAI;
import static ai.grazie.rules.de.GermanParameters.VARIANT;
import static ai.grazie.rules.de.GermanTreePatterns.englishWord;
import static ai.grazie.rules.de.WordSeparation.abbrAsPartOfCompound;
import static ai.grazie.rules.tree.NodeCorrector.insertAfter;
import static ai.grazie.rules.tree.NodeCorrector.rawReplace;
import static ai.grazie.rules.tree.NodeCorrector.regexReplace;
import static ai.grazie.rules.tree.NodeCorrector.removeNode;
import static ai.grazie.rules.tree.NodeCorrector.replace;
import static ai.grazie.rules.tree.NodeCorrector.replaceNodes;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;
import static ai.grazie.rules.tree.NodePointer.anchor;
import static ai.grazie.rules.tree.NodePointer.marked;
import static ai.grazie.rules.tree.NodePointer.neighbor;
import static org.languagetool.tools.StringTools.lowercaseFirstChar;
import static org.languagetool.tools.StringTools.uppercaseFirstChar;

/**
 * Class for rules based on the source tree that detect appropriate spelling corrections.
 *
 * Context-dependent German spelling confusions, each decided from the dependency tree rather than
 * the word form alone.
 *
 * Expected types of errors:
 * <ul>
 *   <li>Misshaped nouns, adjectives, etc</li>
 * </ul>
 */
class SpellingRules {
  /**
   * English "to"; toZuInfinitive in similarWordConfusion matches it when it is the mark of a
   * directly following infinitive and replaces it with "zu".
   */
  final static NodePattern to = NodePattern.N.form("to");


  private static final String USE_OF_CONVENTIONAL_FORM_MSG = "Möchten Sie eine konventionelle Form der Standardsprache verwenden?";
  private static final String ADVERB_CANNOT_REFER_TO_THINGS_MSG = "kann sich nicht auf Sachen oder Personen beziehen";

  /**
   * Matches "mirs", "dirs", "euchs" and "sichs", a pronoun with a fused trailing "s";
   * contractionEs accepts it only in an object or indirect-object relation and then offers the
   * apostrophe form and the split form.
   */
  static final NodePattern reflexiveProEndsWithEs = NodePattern.N.form("([md]ir|euch|sich)s");

  /**
   * Forms "lehr", "lehre" and "lehren"; wrongLetter rewrites them to "leer…" when they act as a
   * copular root without noun tag, as an attribute or numeric modifier, or through
   * beforeNounHasAux.
   */
  static final NodePattern lehr = NodePattern.N.form("lehr(en?)?");
  /**
   * Any token whose tag starts with SUB; reused wherever a noun head or dependent is required, for
   * instance in toponymToAdjective, dessenWords, dieDu and the ordinal-number check.
   */
  static final NodePattern noun = NodePattern.N.pos("SUB.*");
  /**
   * A root verb standing directly before a noun that has an auxiliary but no object.
   * This is used by "lehr" to "leer": a root directly before a noun that has an auxiliary but no
   * object.
   */
  static final NodePattern beforeNounHasAux = NodePattern.ROOT.directlyBefore(noun).withDependent("aux").noDependents("obj");

  /**
   * Requires an accusative reflexive object and names it "Refl", so the auxiliary branch of
   * gewohntGewoehnt can delete exactly that pronoun.
   */
  static private final NodePattern withReflexivePronoun =
    N.withDependent("obj", ReflexivePronouns.accReflexivPronomen.markAs("Refl"));
  /**
   * "daran" attached as adverbial or loose dependent, as in "sich daran gewöhnen"; it counts as
   * evidence for the verb "gewöhnen" and against the adjective "gewohnt".
   */
  static private final NodePattern withDaran =
    N.withDependent("advmod|dep", N.form("daran"));
  /**
   * A nominal oblique introduced by "an", as in "an den Lärm"; like withDaran it points to the
   * reflexive verb reading.
   */
  static final private NodePattern withOblWithCaseAn =
    N.withDependent("obl", N.withDependent("case",N.form("an")));

  /**
   * Decides between "gewohnt" (accustomed, a state) and "gewöhnt" (got used to). A form of
   * "gewohnen" with a reflexive object plus one of the particles ein/ab/an/aus/um, an an-phrase or
   * "daran" has "gewohn" rewritten case-insensitively to "gewöhn", so "sich an die Stadt gewohnt"
   * gets "gewöhnt". A bare "gewöhnt" with none of those signals and no zu-infinitive complement
   * becomes "gewohnt". A reflexive "gewöhnt" with a form of "sein" as auxiliary gets the two-way
   * correction built in the lambda.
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
          // Here n is the auxiliary matched as a form of "sein". Two alternative correctors are
          // added: one removes the reflexive pronoun marked Refl, the other changes the
          // auxiliary's lemma to "haben", so "ich bin mich daran gewöhnt" can become "ich bin
          // daran gewöhnt" or "ich habe mich daran gewöhnt".
          Node refl = m.getMarkedNode("Refl");
          return m
            .withCorrector(NodeCorrector.removeNode(refl))
            .withCorrector(LemmaChanges.changeOwnVerbLemma("haben").corrector(n));
        }))
        .message("Wenn ein Zustand gemeint ist, entfernen Sie „$Refl“; bei einem Prozess wird „haben“ verwendet")
      )
    );

  /**
   * Comparison particle "als" or "wie" whose head's head is not a noun; missingLetter uses it as
   * the case dependent of "frühe" so that "frühe als" is read as the comparative "früher als".
   */
  static final NodePattern comparisonNotNounHead = NodePattern.N.form("als|wie").withHead(N.withHead(N.noPos("SUB.*")));

  /**
   * Compounds ending in "-bank" in the sense of an institution or a store, matched here only when
   * written with the seat plural "bänke"/"bänken".
   */
  static private final NodePattern bankStorageCompound =
    N.form(".*(Daten|(Zentr|Nation)al|(Information|Geschäft|Genossenschaft)s|Kredit|Depot|[KC]ommerz|Reiffeisen|Filial|Noten|Gen|Immobilien|Direkt|Investment|Blut|Gewebe|Organ|Sprach)bänken?");
  /**
   * Compounds ending in "-bank" in the sense of a seat, matched here only when written with the
   * institution plural "banke"/"banken".
   */
  static private final NodePattern bankSeatCompound =
    N.form(".*(Sitz|Fenster|Park|Wald|Garten|Baum|Sonnen|Ruhe|Bier|Schul|Werk|Umkleide|Hocker|Trainer|Spieler|Zuschauer|Mitfahrer|Klapp|Holz|Metall)banken?");

  /**
   * Chooses the plural by meaning. An institution or store compound gets "(.*)bänken?" rewritten
   * to "$1banken", so "Datenbänke" becomes "Datenbanken". Seat compounds and sand or gravel banks
   * share the corrector "(.*)banke(.*)" to "$1bänke$2", so "Parkbanken" becomes "Parkbänken" and
   * "Sandbanke" becomes "Sandbänke", each with its own message. Used from wrongLetter in
   * similarWordConfusion.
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

  /**
   * Lemma "genießen" in either spelling; unlikelyCafeKaffee uses it as the governing verb of a
   * café or coffee object, where the article's gender shows which word was meant.
   */
  static private final NodePattern geniessen = N.lemma("genie(ß|ss)en");
  /**
   * Spellings such as "Café", "Cafe", "Caffee", "Kaffee", "Kaffe" and "Kafee"; later checks use
   * the "caf"/"kaf" start to tell which word the writer typed.
   */
  static private final NodePattern cafeKaffee = N.form("[ck]af(é|f?ee?)");

  /**
   * Finds a café or coffee word and marks as Predicate the verb that takes it as subject or
   * object, an attributive adjective on it, or the verb without object that governs it as an
   * "in/im/ins" oblique (possibly through coordination). The match survives only when
   * SemCompatibility rates the word with that predicate Unlikely; unlikelyCafeKaffee then checks
   * whether the other word would be Likely with the same Predicate.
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
   * The two tokens "a la", reported as one span; only the first token is replaced by "à". When "a"
   * is a flat dependent of a head that also has a PERSON flat dependent, the sequence belongs to a
   * person's name and is left alone.
   */
  private static final NodePattern aLaPreposition =
    N.inFormSequence(0, new String[]{"a", "la"})
      .reportEverythingTouched()
      .inCloudTree()
      .andNot(N.withHead(
        "flat", N.withDependent("flat", N.label("PERSON"))))
      .correct(NodeCorrector.replace("à"));

  /**
   * Four groups, all dropped for a LOCATION label, for a root without dependents and in any
   * sentence containing the lemma "Museum". One-token "Dejavu" before a version token like "x3"
   * becomes "Déjà Vu"; as a product label, or after a word that is not a preposition, article,
   * indefinite pronoun or adjective, it becomes "DéjàVu"; neither applies directly before a noun.
   * Two-token "Deja Vu" tied to "Version"/"App" or labelled a product becomes "Déjà Vu". Otherwise
   * the common word becomes "Déjà-vu"/"Déjà-vus", and a following noun is joined, so "Dejavu
   * Erlebnis" becomes "Déjà-vu-Erlebnis".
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
   * Catches "ausdrucken" (to print) with a reflexive or "Gefühl" object, where "ausdrücken" is
   * meant. A zu-infinitive becomes "auszudrücken", a past participle "ausgedrückt", and any other
   * form has "dru" turned into "drü", so "ausdrucken" becomes "ausdrücken" and a separated "drucke
   * … aus" becomes "drücke … aus".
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
   * Shared multi-word checker over the German known-phrase list, used by both the diacritics rule
   * and MULTI_WORD. The builder calls after the anonymous class relate "zu", "zum" and "zur" to
   * "für" as a popular typo pair and list forms that may themselves be corrected while a phrase is
   * matched, such as some lower-case adjectives, some names, "Human Ressourcen", and
   * "im"/"in"/"ins" when not directly after a labelled entity.
   */
  private static final MultiWordSpelling multiWord = new MultiWordSpelling(KnownPhrases.forLanguage(Language.GERMAN)) {
    // Narrows phrase growth by one rule: when the candidate token is the one right after the last
    // typo token, it may join only if allowSingleNodeExpansion accepts it, so "es" or "er" as
    // subject or inside a flat tree is not pulled into a phrase. Every other extension is left to
    // MultiWordSpelling's own decision.
    @Override
    protected boolean allowExpansion(Node start, Node lastTypo, Node expandedTypo) {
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

  /**
   * Message for a single word lacking its diacritic; it is passed to multiWord.diacriticPattern
   * together with DIACRITIC_PHRASE_MSG, the message for phrases of several words.
   */
  private static final String DIACRITIC_WORD_MSG =
    "Dieses Wort wird mit diakritischen Zeichen geschrieben";
  private static final String DIACRITIC_PHRASE_MSG =
    "Diese Phrase wird mit diakritischen Zeichen geschrieben";

  /**
   * Shared by the three-token branch and the plain two-token branch of papaJohns; the four-token
   * branch with an apostrophe reports a hyphenation message instead, since there only hyphens are
   * requested.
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
                // Here node is the token marked Pizza and next is the word right after it, the
                // head of the compound. The corrector spans from the token marked Start to next,
                // so the name tokens and the following noun become one hyphenated word that ends
                // in next's own form.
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
   * Returns the spelling rules in a fixed order as an immutable List.of list. Most entries are
   * PatternRules that receive their pattern as a supplier (a lambda or method reference), so the
   * pattern-building methods below run when the supplier is called, not when the list is built.
   * OldSpelling.rule(), DigraphNormalization and WordSeparation.rule() come from their own
   * classes. All pattern rules except SIMILAR_WORD_CONFUSION, CONTRACTION_ES and
   * NUMBERS_AS_COMPOUND_PART are switched on with enableInFlatTrees.
   */
  static List<Rule> rules() {
    // Inside the list, MISPLACED_SPACE drops candidates involving English words of four or more
    // letters or an English word followed by two English siblings, words in non-Latin script,
    // words whose lower-case form has any tag, and two word-separation special cases. MULTI_WORD
    // removes a set of case-sensitive brand-like tokens, "au pair", "pods", "einmal" followed by
    // "in", "ein" or "eine", and "im/in allgemeinen" when the second word is an attribute or
    // stands before a plural or masculine noun in a flat tree.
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

    /**
     * Handles the Greek letter β typed in place of ß. Only untagged tokens with at least one
     * letter before β are considered, and the substring hint names the character that must occur.
     * The replacement is checked against the spellchecker in up to two steps, and the message
     * names the letter finally used.
     */
    private static NodePattern eszettVsBeta() {
        NodePattern upperCaseWithBeta = N.formCaseSensitive("\\p{Lu}+β\\p{Lu}*");
        return N.form("[ÄÜÖäüöß\\w]+β[ÄÜÖäüößβ\\w]*").withSubstringHint("β").noPos().and((node, match) -> {
            // Every β becomes ß first, e.g. "Fuβball" becomes "Fußball"; if that word is accepted
            // and the token is not all capitals, ß is kept.
            String replacement = node.form().replaceAll("β", "ß");
            String message = "Der griechische Buchstabe „β“ anstelle von ";

            // When the ß spelling is rejected the "ss" spelling is tried instead, and null drops
            // the match if that is rejected too.
            if (!node.tree().treeSupport().isAcceptedBySpellchecker(replacement)) {
                replacement = node.form().replaceAll("β", "ss");
                message += "„ss“";
                if (!node.tree().treeSupport().isAcceptedBySpellchecker(replacement)) {
                    return null;
                }
            } else if (upperCaseWithBeta.matches(node)) {
                // When the ß form was accepted and the whole word is in capitals, as in "STRAβE",
                // every β becomes "SS", giving "STRASSE", which must be accepted as well or the
                // match is dropped.
                replacement = node.form().replaceAll("β", "SS");
                message += "„SS“";
                if (!node.tree().treeSupport().isAcceptedBySpellchecker(replacement)) {
                    return null;
                }
            } else {
                message += "„ß“";
            }

            // The corrector carries the batch key "eszettVsBeta" and the match is marked for
            // automatic application; the message ends with the chosen letter, e.g. "…anstelle von
            // „ß“".
            return match.withCorrector(replace(node, replacement).batchCapable("eszettVsBeta"))
                    .enableAutoFix().withMessage(message);
        });
    }

    /**
     * Handles a capital Latin B typed for ß inside a word. Unlike eszettVsBeta the form test is
     * case-sensitive, tagged tokens are not excluded, and the spellchecker must first reject the
     * word as written, so accepted words containing B are left alone.
     */
    private static NodePattern latinBToEszett() {
        NodePattern upperCaseWithB = N.formCaseSensitive("\\p{Lu}+B\\p{Lu}*");
        return N.formCaseSensitive("[ÄÜÖäüöß\\w]+B[ÄÜÖäüöß\\w]*").withSubstringHint("B").and((node, match) -> {

            if (node.tree().treeSupport().isAcceptedBySpellchecker(node.form())) {
                return null;
            }

            // Every B in the form is replaced, not only the inner one; "StraBe" becomes "Straße"
            // when the spellchecker accepts it.
            String replacement = node.form().replaceAll("B", "ß");
            if (!node.tree().treeSupport().isAcceptedBySpellchecker(replacement)) {
                // Fallback to "ss" when the ß spelling is rejected; if neither spelling is
                // accepted the match is dropped.
                replacement = node.form().replaceAll("B", "ss");
                if (!node.tree().treeSupport().isAcceptedBySpellchecker(replacement)) {
                    return null;
                }
            } else if (upperCaseWithB.matches(node)) {
                // For an all-capital token such as "STRABE", an accepted ß spelling is turned into
                // the "SS" spelling "STRASSE", which must be accepted too.
                replacement = node.form().replaceAll("B", "SS");
                if (!node.tree().treeSupport().isAcceptedBySpellchecker(replacement)) {
                    return null;
                }
            }

            // Unlike the β case, the message quotes the whole replacement, e.g. "Meinten Sie
            // „Straße“?".
            return match.withCorrector(replace(node, replacement).batchCapable("latinBToEszett"))
                    .enableAutoFix().withMessage("Meinten Sie „" + replacement + "“?");
        });
    }

    /**
     * A question mark with no spaces around it between two word parts, the keyboard symbol
     * standing in for ß, reported together with both neighbours. The left part must be a noun,
     * adjective, English word or abbreviation usable in a compound, the right part a letter word.
     */
    private static NodePattern questionMarkInCompounds() {
        return N.form("\\?").noSpaceAround()
                .directlyAfter(or(N.pos("(SUB|ADJ).*"), englishWord, abbrAsPartOfCompound))
                .directlyBefore(CommonPatterns.letterWord).reportEverythingTouched()
                .andOr(
                        custom((node, match) -> {
                            // First alternative: glue the parts with "ss" and keep the result only
                            // if the spellchecker accepts it; for left part L and right part R the
                            // candidate is L + "ss" + R, and it replaces the whole span from L to
                            // R, covering the "?".
                            String compound = node.neighbor(-1).form() + "ss" + node.neighbor(1).form();
                            if (node.tree().treeSupport().isAcceptedBySpellchecker(compound)) {
                                return match.withCorrector(replaceNodes(node.neighbor(-1), node.neighbor(1),
                                        compound))
                                        .withMessage("Meinten Sie „" + compound + "“?");
                            }
                            // Returning null rejects only this alternative; the next one can still
                            // match and turn the "?" alone into "-" when the right part is
                            // lower-case or the tree joins the parts as compound or flat name.
                            return null;
                        }),
                        or(
                                N.directlyBefore(lowerCase),
                                N.directlyAfterHead().directlyAfter(
                                        or(
                                                N.withHead("compound", N.markAs("End")),
                                                N.withDependent("flat", N.markAs("End"))))
                                        .directlyBefore(N.alreadyMarkedAs("End"))).and(typoReplacement("-"))
                );
    }

    /**
     * Collects proper-name corrections: multi-token groups (scientists, place names, people,
     * companies and brand spellings) and single-token ones (misspelled place names, file-format
     * acronyms, split brand names and language names glued to "-sprache"). Each branch carries its
     * own context test, so a name is only rewritten where the surrounding words make it clear
     * which name is meant.
     */
    private static NodePattern properNames() {
        // Scientist names with a wrong letter are rewritten only in contexts that fix the meaning:
        // after a word like "Mathematiker", before a known term such as a named function or
        // paradox, or under a head such as "Regel" or "Gesetz". The regex variants keep
        // inflection: "k(.+)" to "C$1" turns an initial k into C and keeps the rest, and
        // typoRegexReplacement then restores the token's capitalization.
        NodePattern famousScientists = or(
                or(
                        N.lemma("kantor").andOr(
                                N.directlyAfter(N.form("mathematikers?")),
                                N.directlyBefore(skipForward(PUNCT, N.lemma("medaille")))
                        ),
                        N.form("kantorsche[mnsr]?").directlyBefore(
                                N.lemma("antinomie|diagonal(verfahren|argument)|diskontinuum|.*funktion|menge(nlehre)?" +
                                        "|paradoxie")
                        )
                ).and(typoRegexReplacement("k(.+)", "C$1")),

                N.form("leibnitz").andOr(
                        N.directlyAfter(N.form("philosoph(en)?")),
                        N.directlyBefore(skipForward(PUNCT, N.lemma(".*keks")))
                ).and(typoReplacement("Leibniz")),
                N.form("leibnitzsche[mnsr]?").and(typoRegexReplacement("leibnitzsch(.+)", "Leibnizsch$1")),

                N.form("lentz").withHead("nmod", N.lemma("regel|gesetz")).and(typoReplacement("Lenz")),

                N.form("lentz['`´’]?sche[mnsr]?").withHead("amod", N.lemma("regel|gesetz"))
                        .and(typoRegexReplacement("lent(.+)", "Len$1")),

                N.form("ru(sell|ssel)sche[mnsr]?")
                        .withHead("amod", N.form("antinomie|paradoxon|analyse|typ(hierachie|entheorie)|klasse"))
                        .and(typoRegexReplacement("russ?ell?(.+)", "Russell$1"))
        );

        // Prepositions that may precede a country name; marked Preposition so the Ukraina branch
        // can read the preposition's case tags when choosing the article to insert.
        NodePattern preposition = N.form("au[sf]|in|nach|für|mit|gegen(über)?|über|an|um|zwischen|seit|zu(gunsten)?|von")
                .markAs("Preposition");
        // Place-name spellings, each tied to a context. Bare "Ukraina" after or governed by a
        // preposition, without article or possessive, gets "Ukraine" plus an article; other forms
        // only get "Ukraina…" to "Ukraine…". Mentions after "Wort", "Begriff", "Name" or "Slava"
        // are skipped. Other branches handle "Sued"/"Sud" before a hyphen and a country, foreign
        // spellings "Mexico" and "Bulgaria" used as plain arguments, two town names, "Lybi…" to
        // "Liby…", and "Meissener" outside the Swiss variant.
        NodePattern toponyms = or(
                N.form("Ukraina.*").andOr(
                        N.form("Ukraina")
                                .andOr(
                                        N.withDependent("case", preposition)
                                                .noDependents("det:poss").noDependents("det"),
                                        N.directlyAfter(preposition)
                                )
                                .and((node, match) -> {
                                    // A preposition with a dative but no accusative reading gets "
                                    // der", any other gets " die": "aus Ukraina" becomes "aus der
                                    // Ukraine", while "in Ukraina", whose preposition also has an
                                    // accusative reading, becomes "in die Ukraine".
                                    Node prep = match.getMarkedNode("Preposition");
                                    String article = prep.hasPos(".*DAT.*") && !prep.hasPos(".*AKK.*") ? " der" : " die";
                                    // One corrector with two edits: the country name is replaced
                                    // and the article is inserted right after the preposition, so
                                    // it lands between preposition and name.
                                    return match.withCorrector(
                                            replace(node, "Ukraine")
                                                    .join(insertAfter(prep, article)));
                                }).message("Die Standardschreibweise ist „Ukraine“"),
                        typoRegexReplacement("Ukraina(.*)", "Ukraine$1")
                ).andNot(
                        // Hier ist "Ukraina" nicht der Name des Landes, sondern wird nur genannt, um diese
                        // Bezeichnung selbst zu thematisieren.
                        N.inFormSequence(1, "Wort|Begriff|Name|Slava", "Ukraina")),
                N.form("Sue?d").withHead("compound",
                                        N.label("GEO_POLITICAL_ENTITY|LOCATION")
                                                .withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root")
                                                .markAs("Head"))
                                .directlyBefore(
                                        HYPHEN_LIKE_NODE.noSpaceAround().directlyBefore(
                                                N.alreadyMarkedAs("Head"))
                                )
                                .andOr(
                                        N.withNeighbor(2, N.pos("EIG.*COU").message("Meinten Sie „Süd-“?").correct(
                                                replaceNodes(neighbor(-2), anchor(), n -> List.of("Süd" + n.anchor().lowForm())))),
                                typoReplacement("Süd")),
                N.form("Mexicos?").label("GEO_POLITICAL_ENTITY").withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|appos")
                        .noDependents("flat(:name)?|appos|compound")
                        .and(typoRegexReplacement("Mexico(.*)", "Mexiko$1")),

                N.form("Bulgarias?").label("GEO_POLITICAL_ENTITY").withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")
                        .andNot(quotedWord)
                        // Mehrwortnamen wie "Bulgaria Air" ausschließen
                        .andNot(N.withDependent("flat|appos|compound", N.noPos()))
                        .andNot(N.withHead("nmod", englishWord.noPos()))
                        .and(typoRegexReplacement("Bulgaria(.*)", "Bulgarien$1")),

                N.inFormSequence(0, "mühlheim", "/", "ruhr").and(typoReplacement("Mülheim")),
                N.form("rothenburg").withDependent("appos", N.form("wümme")).and(typoReplacement("Rotenburg")),
                N.form("Lybi(ens?|sch(e[rnms]?)?|er([sn]|in(nen)?)?)")
                        .and(typoRegexReplacement("Lybi(.*)", "Liby$1")),

                N.form("Meissenern?")
                        .andNot(VARIANT.withValue("CH")).inCloudTree().noHeadRelation("amod")
                        .and(typoRegexReplacement("Meissener(.*)", "Meißener$1")),

                N.inFormSequence(0, "West|Ost", "Berlins?").and((node, match) -> {
                    // Two spellings for the same two-token span: "West Berlin" gives the joined
                    // "Westberlin" (second part lower-cased) and the hyphenated "West-Berlin"; the
                    // message names only the joined one.
                    String withHyphen = node.form() + "-" + node.neighbor(1).form();
                    String jointSpelling = node.form() + node.neighbor(1).lowForm();
                    return match.withCorrector(replaceNodes(node, node.neighbor(1), jointSpelling, withHyphen))
                            .withMessage("Meinten Sie „" + jointSpelling + "“?");
                }));

        // A first name typed before a lower-case surname, matched at the surname. One corrector
        // rewrites the surname to the full name, keeping any suffix caught by "(.*)", and empties
        // the first-name token, so the pair becomes the full name in one suggestion.
        NodePattern politicians = N.inFormSequence(1, "Manuel", "macrons?")
                .message("Meinten Sie „Emmanuel Macron“?")
                .correct(regexReplace("macron(.*)", "Emmanuel Macron$1")
                        .join(replace(neighbor(-1), "")));

        // Same shape as politicians: the surname token takes the full name, keeping a suffix such
        // as a genitive "s", and the preceding first-name token is emptied.
        NodePattern artists = N.inFormSequence(1, "Sofia", "Lorens?")
                .message("Meinten Sie „Sophia Loren“?")
                .correct(regexReplace("Loren(.*)", "Sophia Loren$1")
                        .join(replace(neighbor(-1), "")));

        // Here the first name is the head and the surname a flat:name dependent directly after it;
        // the corrector sits on the surname, so neighbor(-1) is the first-name token that gets
        // emptied.
        NodePattern otherPeople = N.form("ph?i(ll?ip|llipp?)").withDependent(
                "flat(:name)?",
                N.form("lah?m").directlyAfterHead()
                        .correct(regexReplace("lah?m(.*)", "Philipp Lahm$1")
                                .join(replace(neighbor(-1), "")))
        ).message("Meinten Sie „Philipp Lahm“?");

        // A two-token company name written apart and joined into one word, plus the chain-name
        // patterns defined in papaJohns.
        NodePattern companies = or(
                N.inFormSequence(0, "J?unit[iy]", "Media")
                        .message("Meinten Sie „Unitymedia“?").correct(
                                replaceNodes(anchor(), neighbor(1), "Unitymedia")),
                papaJohns
        );

        NodePattern fritzbox = fixFritzProducts
                .message("Die Produkte der Marke FRITZ! werden mit einem Ausrufezeichen geschrieben");

        // Three spellings of one company name: the shared ProperNames pattern, a glued plural with
        // wrong case, and the plural split into two tokens, all under one message.
        NodePattern openAi = or(
                openAI,
                N.formCaseSensitive("[Oo]pen[Aa]is").correct(replace("OpenAIs")),
                N.formCaseSensitive("Open").directlyBefore(N.form("AIs")).correct(
                        replaceNodes(anchor(), neighbor(1), "OpenAIs"))
        ).message("Meinen Sie das Unternehmen „OpenAI“?");

        NodePattern linkedIn = ProperNames.linkedIn.message("Meinen Sie „LinkedIn“?");

        // Local name inside properNames; it shadows the static multiWord field within this method
        // and holds only the multi-token name groups.
        NodePattern multiWord = or(famousScientists, toponyms, politicians, artists, otherPeople,
                companies, fritzbox, openAi, linkedIn);

        // unambiguous spelling errors
        NodePattern singleWord = or(
                N.form("Jüchen").and(typoReplacement("Jülich")),
                N.form("Feldherrenhalle").and(typoReplacement("Feldherrnhalle")),
                N.formCaseSensitive("mark[Dd]own|MarkDown").and(typoReplacement("Markdown")),
                N.formCaseSensitive("\\.Net").and(typoReplacement(" .NET")),
                skipConjUp(N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound"))
                        .andOr(
                                N.form("html|haml|xml|xsl|css|scss")
                                        .andNot(N.directlyAfter(slash))
                                        .andNot(N.directlyBefore(slash))
                                        .and(ensureUppercase()),
                                N.formCaseSensitive("[Gg]ifs?").and(typoRegexReplacement("gif(s)?", "GIF$1")),
                                N.form("jade|slim|sass|less|stylus")
                                        .withHead("conj", N.form("html|haml|xml|xsl|css|scss"))
                                        .and(ensureCapitalized())
                        ),

                // getrennt geschriebene Markennamen, z.B. "i-Pad" statt "iPad"
                N.form("i").directlyBefore(HYPHEN_LIKE_NODE.directlyBefore(N.form("p[oa]ds?")))
                        .and((node, match) -> {
                            // Node is the "i", neighbor(1) the hyphen-like token and neighbor(2)
                            // the device word; that word's lower-cased form minus its first letter
                            // follows "iP", so "i-pads" becomes "iPads" across all three tokens.
                            String replacement = "iP" + node.neighbor(2).lowForm().substring(1);
                            return match.withCorrector(replaceNodes(node, node.neighbor(2), replacement))
                                    .withMessage("Meinten Sie „" + replacement + "“?");
                        }),
                googleProducts("Meinten Sie „%s“?"),

                // Sprachbezeichnungen, die mit „-sprache“ zusammengeschrieben sind
                N.form(".+sch(e|en)?sprache")
                        .label("LANGUAGE")
                        .withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")
                        .andOptionally(
                                N.directlyBeforeHead().withHead("compound", N.pos("SUB.*").markAs("HeadOfCompound")))
                        .andOptionally(
                                N.withDependent("det", N.markAs("Article"))
                        )
                        .and((node, match) -> {
                            // Both marks come from andOptionally branches and may be missing, so
                            // findMarkedNode is used and the results are null-checked below.
                            Node article = match.findMarkedNode("Article");
                            Node headOfCompound = match.findMarkedNode("HeadOfCompound");

                            // Removes the trailing "sprache"/"Sprache": "Englischsprache" gives
                            // "Englisch", "Englischesprache" gives "Englische".
                            String firstPart = node.form().replaceAll("(.+)[Ss]prache", "$1");
                            // A first part ending in "sch" is used alone as the language name,
                            // "Englisch"; any other first part becomes an adjective plus noun,
                            // "englische Sprache".
                            String replacement = firstPart.endsWith("sch")
                                    ? firstPart : lowercaseFirstChar(firstPart) + " Sprache";
                            NodeCorrector toNounOrNounPhrase = rawReplace(node.textRange(), replacement);

                            // When the token sits in a compound with a following noun head, the
                            // language part and the head are merged instead, e.g. "Englisch" plus
                            // "kurs" gives "Englischkurs"; the whole match is dropped when the
                            // merged word is not tagged as a noun.
                            if (headOfCompound != null) {
                                String possibleCompound = firstPart + headOfCompound.lowForm();
                                if (node.tree().treeSupport().tagToken(possibleCompound).hasPos("SUB.*")) {
                                    match = match.withCorrector(
                                            replaceNodes(node, headOfCompound, possibleCompound)
                                    );
                                } else {
                                    return null;
                                }
                            } else if (article != null && firstPart.endsWith("sch")) {
                                // beim Sprachnamen allein entfällt der Artikel
                                match = match.withCorrector(
                                        toNounOrNounPhrase.join(removeNode(article))
                                );
                            } else {
                                // With no compound head and no removable article, only the token's
                                // own text range is replaced.
                                match = match.withCorrector(toNounOrNounPhrase);
                            }
                            return match.withMessage("Meinten Sie „" + replacement + "“?");
                        })
        );

        return or(multiWord, singleWord);
    }

    /**
     * Finds a word with "es" fused on as a final "s" and offers the apostrophe form and the split
     * form. The token must sit in one of several positions: a clause head whose subject or objects
     * leave room for "es", a wh-word or "weil" used as marker, a fused reflexive pronoun as
     * object, or "kann/will/soll/darf" plus "s" as auxiliary of a verb without a second-person
     * singular subject. Quoted words, forms in "ss", "…tests" without a reflexive dependent and
     * tokens with attributes or determiners are excluded.
     */
    private static NodePattern contractionEs() {
        // A head whose subject or expletive is already "das" or "es"; such a clause needs no extra
        // "es", so it is excluded both for the token itself and for the head it serves as copula.
        NodePattern noNsubjDasOrEs = N.withDependent("nsubj|expl", N.form("(da|e)s"));
        return N.form(".+s").andOr(
                not(englishWord),
                N.form("(mag|weil|war|mach|sag)s")
        ).andOr(
                skipConjUp(N.withHeadRelation("ccomp|root|cop")
                        .withOptionalDependent("punct", N.form("\\?.*").markAs("QuestionMark")))
                        .noPos().andNot(lowercasedHasPos(".*"))
                        .andOr(
                                N.noDependents("nsubj"),
                                N.noDependents("obj",
                                        N.noForm("uns|euch")                   // helfen wir uns
                                ).noDependents("xcomp|ccomp")
                                        .andOptionally(N.withDependent("nsubj", N.pos("PRO:PER:NOM:SIN.*").markAs("Ich")))
                        )
                        .noDependents("cop").andNot(noNsubjDasOrEs)
                        .andNot(N.withHead("cop", noNsubjDasOrEs)),
                N.form("(wo(her|hin)?|warum|wer|wem|wenn?|wie)s").withHeadRelation("mark|advmod")
                        .markAs("WhWord"),
                N.form("weils").withHeadRelation("mark"),
                reflexiveProEndsWithEs.withHeadRelation("i?obj"),
                N.form("(kann|will|soll|darf)s")
                        .withHead("aux", N.noDependents("nsubj", N.pos("PRO:PER:NOM:SIN.*:2.*")))
        ).andNot(
                quotedWord
        ).noForm(".+ss")
                .andNot(
                N.form(".+tests").noDependents(".*", N.pos("PRO:REF.*"))
        ).noDependents("amod|det(:poss)?").and((node, match) -> {
            Node ich = match.findMarkedNode("Ich");
            Node questionMark = match.findMarkedNode("QuestionMark");
            // Optional marks: Ich is a first-person singular subject, QuestionMark a "?" attached
            // as punctuation, and WhWord is set only by the wh-word branch; each reads as null
            // when absent.
            TreeSupport support = node.tree().treeSupport();
            // Wortform ohne das angehängte „s“
            String word = node.lowForm().substring(0, node.form().length() - 1);

            // The stem is the lower-cased form without its last letter, e.g. "gehts" gives "geht".
            // Outside the wh-word branch that stem must be tagged as verb, adverb, conjunction or
            // reflexive pronoun, otherwise the match is dropped.
            if (match.findMarkedNode("WhWord") == null) {
                if (!support.tagToken(word).hasPos("(VER|ADV|KON|PRO:REF).*")) return null;
            }

            // Candidate first-person form: "habs" with subject "ich" yields "habe", used below
            // when the tagger confirms a first-person singular verb.
            String possibleVerbFirstSg = word + "e";
            // Question-only special case: "gibs" in a sentence with a question mark is turned into
            // "gibt" rather than kept as "gib".
            boolean gibInInterrogativeSentence = word.equals("gib") && questionMark != null;
            // A stem ending in "et" with a subjunctive-I reading has "(.+)et" replaced by "$1t"
            // before further use, dropping that "e".
            if (word.endsWith("et")
                    && support.tagToken(word).hasPos(".*KJ1.*")) {
                word = word.replaceFirst("(.+)et", "$1t");
            }
            // Order of choice: the first-person form when "ich" is subject and the tagger confirms
            // it; "gibt" for the question case; the "e" form for any stem containing "wär", so
            // "wärs" gives "wäre"; otherwise the stem itself if it has a verb, adverb,
            // subordinating-conjunction or pronoun reading.
            String verbForm = ich != null && support.tagToken(possibleVerbFirstSg).hasPos("VER:1:SIN.*")
                    ? possibleVerbFirstSg :
                    gibInInterrogativeSentence ? "gibt" :
                            word.contains("wär") ? possibleVerbFirstSg :
                                    node.tree().treeSupport().tagToken(word)
                                            .hasPos("(VER|ADV|KON:UNT|PRO|PER).*") ? word : null;

            // For a reflexive-pronoun stem the order is reversed, "es" before the pronoun; every
            // other stem comes first and is followed by " es", e.g. "geht es".
            String toFullForm = support.tagToken(word).hasPos("PRO:REF.*")
                    ? " es " + verbForm : verbForm + " es";
            // Contracted form: the stem plus "’s", e.g. "geht’s" or "wär’s"; the question case
            // gives "gibt’s".
            String toContractedForm = gibInInterrogativeSentence ? "gibt’s" : word + "’s";

            // Two alternative correctors, contracted first and full form second, so "gehts" offers
            // "geht’s" and "geht es" in that order, as in the rule's example.
            return match
                    .withCorrector(replace(node, toContractedForm))
                    .withCorrector(replace(node, toFullForm));
        }).message("Möchten Sie eine konventionelle Form der Standardsprache verwenden?");
    }

    /**
     * Builds a custom pattern that adds one replace corrector per given string and a message
     * listing them in order: typoReplacement("kam", "kann") offers both and says "Meinten Sie
     * „kam“ oder „kann“?". The strings are used literally; unlike typoRegexReplacement nothing
     * adapts them to the token's capitalization.
     */
    static NodePattern typoReplacement(String... replacements) {
        return custom((node, match) -> {
            String message = "";
            List<NodeCorrector> correctors = new ArrayList<>();
            for (String replacement : replacements) {
                correctors.add(replace(node, replacement));
                message += message.isEmpty()
                        ? "Meinten Sie „" + replacement + "“"
                        : " oder „" + replacement + "“";
            }
            return match.withCorrectors(correctors).withMessage(message + "?");
        });
    }

    /**
     * Rewrites the token's form with a case-insensitive expression compiled once when the pattern
     * is built, replacing every match. Group references follow java.util.regex rules: in "$10er"
     * the reference is group 1 followed by a literal "0" whenever the expression has fewer than
     * ten groups.
     */
    static NodePattern typoRegexReplacement(String regexp, String replacementRegexp) {
        Pattern pattern = Pattern.compile(regexp, Pattern.CASE_INSENSITIVE);
        return custom((node, match) -> {
            String text = node.form();
            String replacement = pattern.matcher(text).replaceAll(replacementRegexp);

            // A replacement starting with two ASCII capitals is kept as it is: "Gifs" through
            // "gif(s)?" to "GIF$1" yields "GIFs". Otherwise a capitalized token gets a result that
            // is lower-cased and then capitalized, so "Hohl" through "ho(.*)" to "hö$1" gives
            // "höhl" and then "Höhl".
            boolean startsWithMultipleUppercase = replacement.matches("[A-Z]{2}.*");
            if (CommonPatterns.capitalized.matches(node) && !startsWithMultipleUppercase) {
                replacement = uppercaseFirstChar(replacement.toLowerCase(Locale.ROOT));
            }

            return match.withCorrector(replace(node, replacement))
                    .withMessage("Meinten Sie „" + replacement + "“?");
        });
    }

  /**
   * Only for tokens not already capitalized: the lower-cased form gets its first character
   * upper-cased, so "sass" becomes "Sass", and the message quotes the result.
   */
  private static NodePattern ensureCapitalized() {
    return NodePattern.not(CommonPatterns.capitalized).and((node, match) -> {
      String replacement = StringTools.uppercaseFirstChar(node.lowForm());
      return match
        .withCorrector(NodeCorrector.replace(node, replacement))
        .withMessage("Das Wort „" + replacement + "“ wird großgeschrieben");
    });
  }

  /**
   * Only for tokens not already in capitals: the whole form is upper-cased with Locale.ROOT, which
   * keeps the mapping independent of the default locale, so "css" becomes "CSS".
   */
  private static NodePattern ensureUppercase() {
    return NodePattern.not(CommonPatterns.upperCase).and((node, match) -> {
      String replacement = node.form().toUpperCase(Locale.ROOT);
      return match
        .withCorrector(NodeCorrector.replace(node, replacement))
        .withMessage("Das Wort „" + replacement + "“ wird in Großbuchstaben geschrieben");
    });
  }

  /**
   * A noun counts as a name title when it belongs to a multi-word name or directly precedes a
   * proper noun. "her" is corrected to "herr" only there.
   * A flat dependent, or a proper noun directly after, suggests a title before a name, as in
   * "freu" before a name becoming "frau".
   */
  private static final NodePattern looksLikeNameTitle = NodePattern.or(
    //part of a multi-word name
    NodePattern.N.withDependent("flat.*"),
    //directly before a proper noun
    NodePattern.N.directlyBefore(NodePattern.N.pos("EIG.*"))
  );

  /**
   * Nodes carrying a determiner or adjectival/nominal modifier, i.e. used like nouns. This
   * separates "Leib" from the adjective "lieb".
   * The relation regex matches det and det:* as well as amod and nmod.
   */
  static final NodePattern withNominalDependents = NodePattern.N.withDependent("det.*|[an]mod");

  /**
   * Subjects that call for a second-person plural verb: "ihr" possibly followed by non-letters, a
   * word with "ihr" as any dependent ("ihr alle"), "du" with a coordinated partner, or a word
   * coordinated with "du".
   */
  private static final NodePattern secondPlSubj = NodePattern.or(
    NodePattern.N.form("ihr[^\\p{L}]*"),
    NodePattern.N.withDependent(".*", NodePattern.N.form("ihr")), //ihr einer, ihr alle oder ihr beiden...
    NodePattern.N.form("du").withDependent("conj"),
    NodePattern.N.withDependent("conj", NodePattern.N.form("du"))
  );

  /**
   * A word with such a subject, or a root, or a dependent of a head that has such a subject or is
   * a subjectless second-person plural verb, in both cases without a plain nsubj of its own. The
   * lauft, schriebt and seid/seit checks use it to require or exclude the second-person plural
   * reading.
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
   * "Spas" as object of machen, bereiten, finden or haben with a form of "groß" attached, as in
   * "großen Spas haben"; geminateIssues turns it into "Spaß".
   */
  static final NodePattern misspelledSpass = NodePattern.N
    .form("Spas")
    .withHead("obj", NodePattern.N.lemma("machen|bereiten|finden|haben"))
    .withDependent("amod", NodePattern.N.lemma("groß"));

  /**
   * Single-versus-double consonant slips and similar one-letter confusions, each guarded by
   * syntax: "genant" to "genannt", "sol" to "soll", "wesen"/"wessen", "wen"/"wenn", "den"/"denn",
   * "biss" to "bis", "lasen" to "lassen", "mann" to "man", "kamm" to "kam"/"kann", "heer" to
   * "Herr", "weißt" to "weist" and more. Each alternative names the suspicious form, the context
   * that makes the other word likely, and a typoReplacement or typoRegexReplacement for the
   * result.
   */
  private static NodePattern geminateIssues() {
    // True when a relaxed agreement set for the node exists and reports a government or agreement
    // problem; a null set counts as no problem. The den/denn branches use it to judge whether
    // "den" fails as article of its head.
    NodePattern hasAgreementIssue = NodePattern.custom(node -> {
      AgreementSet set = AgreementSet.createRelaxed(node);
      return set != null && (set.hasGovernmentIssue() || set.hasAgreementIssue());
    });

    // The "den" to "denn" branch needs a conjunction-like position (after "es sei", as first token
    // before an article, as adverb/discourse/cc/case/fixed, as an empty dependent beside the
    // head's real object, or after an auxiliary that follows a wh-phrase) plus evidence against
    // the article reading: no det relation, a head with an agreement issue, or a det of an
    // adverbial. The reverse "denn" to "den" branch needs a definitely transitive verb still
    // lacking an object.
    return NodePattern.or(
      misspelledSpass.and(typoReplacement("Spaß")),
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
   * Missing or extra umlauts judged by syntax: "spat" as adverb to "spät", "währen"/"wehrend" as
   * preposition to "während", "schon"/"schön" by attribute, copula or degree use, "nahe" after "in
   * der" to "Nähe", "lauft" to "läuft" unless a second-person plural reading holds, "losung" in
   * problem contexts to "Lösung", "schwul" with weather nouns to "schwül", "bewehrt" with "sich"
   * to "bewährt", and more. The gewohnt/gewöhnt field is one of the alternatives.
   */
  private static NodePattern umlautIssues() {
    // Nouns ending in day parts, weather, air, heat, smell, atmosphere or pathos; as subject or
    // attributive head they make "schwul…" read as "schwül…".
    NodePattern schwuelSubst = NodePattern.N.lemma(
      ".*(tag|nacht|morgen|abend|luft|wetter|hitze|duft|atmosphäre|pathos)"
    );

    // For "Hohl(e/en)" the role decides: as nominal argument it gets the umlaut ("Hohle" to
    // "Höhle"), as clause head without copula the "h" is dropped ("Hohlen" to "Holen");
    // occurrences inside quotes are skipped.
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
   * "Wies" directly before a verb is split into "wie es", as in "Wies wirkt."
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
   * Confusions of "mir" and "mit" in both directions. "mir" becomes "mit" where it acts like a
   * preposition: as case dependent, before a dative-marked sibling or determiner, after
   * "dem"/"den", or before "einrechnen", unless it is the object of "lassen", "geben", "bewusst"
   * or a verb with particle "mit". "mit", marked Mit, becomes "mir" when it hangs as object,
   * adverb or particle from a verb that may lack a dative argument and has no other indirect
   * object.
   */
  private static NodePattern mirMit() {
    // Position test between the token marked Mit and its verb or auxiliary: the verb stands right
    // before it, optionally with "es" in between, or right after it when Mit opens a phrase. It
    // reads the Mit mark, so it works only inside the mit branch that sets the mark.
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

  /**
   * Confusions of "wie"/"wird" with "wir" and back. "wie" or "wird" becomes "wir" when it is the
   * subject of a full, non-auxiliary verb, a "wie/als" oblique, a quoted word, or a loose
   * dependent of a subjectless copular clause, and only without determiners.
   */
  private static NodePattern wieWir() {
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

    // Positions typical of "wie": head of a copular clause without "wir" as subject,
    // adverb/marker/case role (also through coordination), the middle of "nach … vor", a word
    // followed by a time or place adverb, or the subject of "besprochen" that has no object and no
    // clause marker.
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

  /**
   * Decides among "seid", "sein" and "seit". "seit" becomes "seid" as verb of a second-person
   * plural subject ("wo seit ihr?") or as its copula or auxiliary. "seid" outside that reading,
   * and "sein" directly before a plural time unit such as "Jahren", become "seit" unless the token
   * heads a subordinate or complement clause. Tokens with a dep dependent are skipped in every
   * branch.
   */
  private static NodePattern seidSeinSeit() {
    NodePattern seidCondition = NodePattern.or(
      NodePattern.N.withHead("cop|aux.*", secondPlRoot), //dass ihr da seit
      secondPlRoot  //wo seid ihr?
    );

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

  /**
   * "Sylvester" for "Silvester". The token counts as the feast or the pope when it is an event,
   * has a determiner, is subject of a word like "Tag" or "Fest", is a longer compound like
   * "Sylvesterabend", has "Bischof"/"Papst" as compound, a roman numeral apposition, or is tied to
   * "Neujahr"/"Weihnachten"; flat or compound name structures are skipped. "Sy(.*)" to "Si$1"
   * gives "Silvesterabend"; "heilig" or a numeral selects the pope message.
   */
  private static NodePattern sylvesterSilvester() {
    // A roman numeral or "I." directly after the name as apposition, used both to accept the match
    // and to choose the pope message.
    NodePattern withDependentRomanNum = NodePattern.N
      .withDependent(
        "appos",
        NodePattern.or(
          CommonPatterns.romanNumeral,
          NodePattern.N.form("I.")
        ).directlyAfterHead()
      );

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

  /**
   * Adjectives in "-ig" built from adverbs, used where an adverb is needed. "jetzig", "obig" and
   * "jeweilig" get "jetzt", "oben" and "jeweils"; other forms drop "ig" through "(.*)ig" to "$1",
   * so "bisherig" becomes "bisher". "etwaig" and "sofortig" each get an extra optional suggestion,
   * "eventuell" and "unmittelbar".
   */
  private static NodePattern adjectiveToAdverb() {
    return NodePattern.N
        .form("((bis|vor|seit)her|sofort|jetz|ob|jeweil|sonst|einst|etwa)ig")
        .message("Verwenden Sie ein Adverb, um Verben, Adjektive oder andere Adverbien näher zu bestimmen")
        .andOptionally(NodePattern.N.form("etwaig").correct(NodeCorrector.replace("eventuell")))
        .andOr(
            NodePattern.N.form("jetzig").correct(NodeCorrector.replace("jetzt")),
            NodePattern.N.form("obig").correct(NodeCorrector.replace("oben")),
            NodePattern.N.form("jeweilig").correct(NodeCorrector.replace("jeweils")),
            NodePattern.N.correct(NodeCorrector.regexReplace("(.*)ig", "$1"))
        )
        .andOptionally(NodePattern.N.form("sofortig").correct(NodeCorrector.replace("unmittelbar")));
  }

  // "w" written instead of "v"
  private static NodePattern vW() {
    // "wage" read as the adjective "vage" when it modifies "erinnern" adverbially or is itself an
    // attribute.
    return NodePattern.N.form("wage")
        .andOr(
            NodePattern.N.withHead("advmod", NodePattern.N.lemma("erinnern")),
            NodePattern.N.withHeadRelation("amod")
        )
        .and(typoReplacement("vage"));
  }

  // "ei" and "ie" swapped
  private static NodePattern eiIe() {
    // Swapped "ei"/"ie": "lieder" as adverb to "leider", "Wien" after a glass or bottle word, as
    // object of "trinken"/"gießen" or with a wine adjective to "Wein", "Vertreib" to "Vertrieb",
    // "schient" to "scheint", infinitive-like "schrieben" to "schreiben", "leibe"/"liebe" and
    // "lieb"/"leib", shooting compounds to "schie…", "prise" with price adjectives to "preise",
    // "bleib" with a noun subject to "blieb" and others. Most rewrites keep the ending through a
    // regex group.
    return NodePattern.or(
        NodePattern.N.form("lieder")
            .andOr(
                NodePattern.N.withHeadRelation("advmod"),
                NodePattern.N.withHead(
                    "dep",
                    NodePattern.N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root")
                )
                    .noDependents()
            )
            .and(typoReplacement("leider")),

        NodePattern.N.form("Wien")
            .andOr(
                NodePattern.N.directlyAfter(
                    NodePattern.N.form("(halb)?(flasche|schoppen)|glas")
                ),
                NodePattern.N.withHead("obj", NodePattern.N.lemma("trinken|gießen")),
                NodePattern.N.withDependent("amod", NodePattern.N.lemma("wei(ß|ss)|rot|sü(ß|ss)|lieblich|trocken|herb|spritzig|süffig|schwer|(.*deutsch|(alt)?irisch|.*(alban|amhar|arab|aserbaidschan|bask|belarus|bengal|bulgar|chines|d(ä|ae)n|engl|estn|finn|franz(ö|oe)s|f(ä|ae)r(ö|oe)|galic|georg|griech|g(ä|ae)l|haitian|hebr(ä|ae)|holl(ä|ae)nd|indones|isl(ä|ae)nd|italien|japan|javan|jidd|katalan|kirgis|korean|kreol|kurd|lett|litau|luxembourg|malai|maltes|mazedon|mongol|niederl(ä|ae)nd|norweg|paschtun|pers|poln|portugies|rumän|russ|serb|singhales|slowak|slowen|span|tadschik|tamil|thail(ä|ae)nd|tschech|turkmen|t(ü|ue)rk|uigur|ukrain|ungar|vietnames|walis)isch)"))
            )
            .and(typoReplacement("Wein")),

        NodePattern.N.form("Vertreibe?")
            .withDependent("det(:poss)?")
            .and(typoRegexReplacement(".+eib(e[ns]?|s)?", "Vertrieb$1")),

        NodePattern.N.form("schient")
            .withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root")
            .withDependent("xcomp")
            .and(typoReplacement("scheint")),

        NodePattern.N.formSuffix("schrieben")
            .andNot(NodePattern.N.formSuffix("geschrieben"))
            .withDependent("mark", NodePattern.N.form("zu").directlyBeforeHead())
            .and(typoRegexReplacement("(.*)schrieben", "$1schreiben")),

        NodePattern.not(secondPlRoot)
            .form("schriebt")
            .and(typoReplacement("schreibt")),

        NodePattern.N.withDependent("case")
            .withHeadRelation("obl")
            .form("schrieben")
            .and(typoReplacement("Schreiben")),

        NodePattern.or(
            NodePattern.N.form("leibe[rmns]?")
                .andOr(
                    NodePattern.N.withHeadRelation("amod"),
                    NodePattern.N.withDependent("flat", NodePattern.N.pos("EIG.*"))
                ),
            NodePattern.N.form("leibe")
                .withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")
                .noDependents("case")
                .noDependents("det(:poss)?", NodePattern.N.pos(".*DAT.*"))
        ).and(typoRegexReplacement("([l])eibe(.*)", "$1iebe$2")),

        NodePattern.N.form("lieb")
            .andOr(
                withNominalDependents,
                NodePattern.N.withDependent("conj", NodePattern.N.pos("SUB:.*"))
            )
            .noDependents("cop")
            .and(typoReplacement("leib")),

        NodePattern.N.form("(bogen|elfmeter|penalty|sport|(eis)?stock|tor(e|wand))schei(ß|ss)ens?")
            .and(typoRegexReplacement("(.+)schei(ß|ss)en(s?)", "$1schie$2en$3")),

        NodePattern.N.form("scheiß(en?|t)")
            .andOr(
                NodePattern.N.withDependent(
                    "obl",
                    NodePattern.N.form("pilze").withDependent("case", NodePattern.N.form("wie"))
                ),
                NodePattern.N.withDependent("obj|nsubj", NodePattern.N.lemma("(eigen)?tor"))
            )
            .and(typoRegexReplacement("schei(.+)", "schie$1")),

        NodePattern.N.form("Schieße")
            .withDependent("cop")
            .noDependents("det(:poss)?")
            .and(typoReplacement("Scheiße")),

        NodePattern.N.form("dien(en?)?")
            .andOr(
                NodePattern.N.withHeadRelation("det.*|amod"),
                NodePattern.N.withHead(NodePattern.N.pos("SUB:.*")).directlyBeforeHead(),
                NodePattern.N.withHeadRelation("xcomp|dep")
                    .pos("VER.*")
                    .withDependent("obj", NodePattern.N.directlyAfterHead())
            )
            .and(typoRegexReplacement("die(.*)", "dei$1")),

        NodePattern.N
            .form(".*prie?se")
            .andOr(
                NodePattern.N.withDependent("amod", NodePattern.N.lemma("steigend|fallend|hoch|niedrig|moderat")),
                NodePattern.N.withHead("nsubj", NodePattern.N.lemma("steigend?|fallend?|hoch|niedrig|moderat"))
            )
            .and(typoRegexReplacement("(.*p)rie?se", "$1reise")),

        NodePattern.N.form("bleib")
            .withDependent("nsubj",
                NodePattern.N
                    .pos("(SUB|EIG).*")
                    .noForm("ich")
            )
            .and(typoReplacement("blieb"))
    );
  }

  /**
   * "paar" before its time-unit head, right after an inflected "eine…" that has no case dependent
   * and does not follow a preposition, as in "einem paar Tagen"; fixCollocations uses it to turn
   * that article into the uninflected "ein".
   */
  static final NodePattern paarIndeclinable = NodePattern.N.form("paar")
      .withHead(SemanticRules.timeUnit)
      .beforeHead()
      .directlyAfter(
          NodePattern.N
              .form("eine[mnsr]?")
              .noDependents("case")
              .andNot(NodePattern.N.directlyAfter(NodePattern.N.withHeadRelation("case")))
      );

  /**
   * Fixed expressions with one wrong word: "am nähesten" to "nächsten", "was lange wehrt" to
   * "währt", "Strick durch die Rechnung" to "Strich", "aus dem ff" to "Effeff", an "er" added to a
   * comparative between "kein" and "als", "Freude berieten" to "bereiten", "am Herze liegen",
   * "aufs Trapez bringen" to "Tapet", "das Fürchten lernen" to "lehren", "auf den laufenden" to
   * "dem", "seit lange" to "langem" and more. Several corrections span two tokens by emptying one
   * and rewriting the other.
   */
  private static NodePattern fixCollocations() {
    return NodePattern.or(
        NodePattern.N
            .form("nähesten")
            .withDependent("case",
                NodePattern.N.form("am|zum")
            )
            .and(typoReplacement("nächsten")),

        NodePattern.N.form("wehrt")
            .withDependent("advmod", NodePattern.N.inFormSequence(1, new String[]{"was", "lange"}).directlyBeforeHead())
            .and(typoReplacement("währt")),

        NodePattern.N.inFormSequence(0, new String[]{"strick", "durch", "die", "rechnung"})
            .and(typoReplacement("Strich")),

        NodePattern.or(
            NodePattern.N.form("ff").correct(NodeCorrector.replace("").join(NodeCorrector.insertAfter(" Effeff"))),
            NodePattern.N.inFormSequence(0, new String[]{"eff", "eff"})
                .correct(
                    NodeCorrector.replace("Effeff")
                        .join(NodeCorrector.replace(NodePointer.neighbor(1), ""))
                )
        )
            .message("Meinten Sie „Effeff“?")
            .withDependent("case", NodePattern.N.form("aus"))
            .withDependent("det", NodePattern.N.directlyBeforeHead()),

        NodePattern.N.form("verr?enn?t")
            .withDependent("nsubj", NodePattern.N.form("zeit"))
            .and(typoReplacement("verrinnt")),

        NodePattern.N.inFormSequence(1, new String[]{"kein", ".+er", "als"})
            .and(CommonPatterns.lowercasedHasPos("ADJ:PRD:KOM"))
            .and(typoRegexReplacement("(.+)$", "$1er")),

        NodePattern.N.form("berieten")
            .withDependent("obj", NodePattern.N.form("freude"))
            .and(typoReplacement("bereiten")),

        NodePattern.N.form("dieb")
            .noDependents()
            .withHead("obj",
                NodePattern.N.lemma("machen")
                    .withDependent("nsubj", NodePattern.N.form("gelegenheit"))
            )
            .and(typoReplacement("Diebe")),

        NodePattern.N.form("Herze?")
            .withOnlyDependents(NodePattern.N.withHeadRelation("case|det"))
            .withHead("obl", NodePattern.N.lemma("liegen"))
            .markAs("Herzen")
            .withDependent("case", NodePattern.N.form("a[nm]")
                .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.marked("Herzen"), "am Herzen")))
            .message("Meinten Sie den Ausdruck „am Herzen liegen“?"),

        NodePattern.N.inFormSequence(1, new String[]{"aufs", "Trapez"})
            .withHead("obl", NodePattern.N.lemma("bringen"))
            .and(typoReplacement("Tapet")),

        NodePattern.N.form("pferd")
            .noDependents("det(:poss)?")
            .withHead("obj", NodePattern.N.lemma("stehlen"))
            .and(typoReplacement("Pferde")),

        NodePattern.N.form("lernen")
            .withDependent("obj", NodePattern.N.inFormSequence(1, new String[]{"das", "Fürchten"}))
            .and(typoReplacement("lehren")),

        NodePattern.N.form("(an|hinter|über|unter|vor)s")
            .directlyBefore(NodePattern.N.formCaseSensitive("s?ich"))
            .and((node, match) -> {
              // Drops the final "s": "vors" gives "vor". Two alternatives cover both tokens: "vor
              // sich", or the original word plus capitalized "Ich", giving "vors Ich".
              String form = node.form().substring(0, node.form().length() - 1);
              Node next = node.neighbor(1);
              return match.withCorrector(NodeCorrector.replaceNodes(node, next, form + " sich"))
                  .withCorrector(NodeCorrector.replaceNodes(node, next, node.form() + " Ich"))
                  .withMessage("Meinten Sie „" + form + " sich“ oder „" + node.form() + " Ich“?");
            }),

        NodePattern.N.form("den")
            .withHead("det", NodePattern.N
                .inFormSequence(2, new String[]{"auf", "den", "laufenden"})
                .withHead("obl", NodePattern.N.lemma("halten|bleiben")))
            .and(typoReplacement("dem")),

        NodePattern.N.lemma("(ökolog|ökonom)isch")
            .withHead("amod",
                NodePattern.N.lemma(
                    "abendmahl|andacht|.*gebet|.*gottesdienst|kirche|kirchentag|konzil|pilgerweg|taufe|theologie|trauerfeier|trauung|vesper"
                )
            )
            .and(typoRegexReplacement("(ökolog|ökonom)(.+)", "ökumen$2")),

        NodePattern.N.form("eine[mnsr]?")
            .directlyBefore(paarIndeclinable)
            .and(typoReplacement("ein")),

        NodePattern.N.form("landen")
            .withDependent("case", NodePattern.or(Case.accDatPreposition, Case.datPreposition))
            .withDependent("amod")
            .and(typoReplacement("Ländern")),

        NodePattern.N.form("lange|längere|kurze")
            .withDependent(
                "case",
                NodePattern.N.form("seit")
                    .directlyBeforeHead()
            )
            .and(typoRegexReplacement("(.+)", "$1m")),

        NodePattern.N
            .formCaseSensitive("ABC")
            .withDependent("det")
            .and((node, match) -> match.withCorrector(
                NodeCorrector.rawReplace(
                    node.startOffset(),
                    node.endOffset(),
                    "Abc"
                )
            ))
            .message("Die Bezeichnung „Abc“ für das Alphabet wird nicht in Großbuchstaben geschrieben")
    );
  }

  /**
   * Misshaped nouns: "fachen" with "manch/viel/meist" to "Fächern", feminine "-ung" nouns given a
   * genitive "s", "-schild" plurals mixed up between "Schilder" (signs) and "Schilde" (shields),
   * and a truncated "Jahrhund…" completed to "Jahrhundert", or "Jahrhunderts" after a genitive
   * determiner and a number with or without dot.
   */
  private static NodePattern fixMisshapedNoun() {
    return NodePattern.or(
        NodePattern.N.form("fachen")
            .withDependent("det",
                NodePattern.N.lemma("manch|viel|meist")
            )
            .and(typoReplacement("Fächern")),

        NodePattern.N
            .form(".+ungs")
            .withDependent("det(:poss)?", NodePattern.N.form("(d|[mds]ein|ihr)es").markAs("Det"))
            .andNot(NodePattern.N
                .noSpaceAfter()
                .directlyBefore(CommonPatterns.HYPHEN_LIKE_NODE))
            .and((node, match) -> {
              // For "-ungs" after a genitive-like determiner marked Det, the noun without its
              // final "s" ("Meinungs" to "Meinung") is used only when none of its tag readings
              // lacks FEM. The determiner is then adjusted by "(d|[mds]ein|ihr)es" to "$1er", so
              // "des Meinungs" becomes "der Meinung" and "meines" becomes "meiner".
              String noun = node.form().substring(0, node.form().length() - 1);
              return !node.tree().treeSupport()
                  .tagToken(noun).posReadings().stream().anyMatch(pos -> !pos.contains("FEM")) ?
                  match.withCorrector(NodeCorrector.replace(node, noun)
                      .join(NodeCorrector.regexReplace(match.getMarkedNode("Det"),
                          "(d|[mds]ein|ihr)es", "$1er")))
                      .withMessage("Das Substantiv „" + noun + "“ ist feminin") :
                  null;
            }),

        NodePattern.N
            .form("(hinweis|namens|verkehrs|verbots|warn)schilden?")
            .and(typoRegexReplacement("(.+schilde)(n?)", "$1r$2")),

        NodePattern.N
            .form("(abfang|abwehr|schutz)schildern?")
            .and(typoRegexReplacement("(.+schilde)r(n?)", "$1$2")),

        NodePattern.N.form("jahrhunde?s?")
            .andOr(
                NodePattern.N.inFormSequence(
                    3,
                    new String[]{
                        "(d|[mds]ein|ihr|unser|eue?r)es",
                        "\\d\\d?",
                        ".",
                        ".+"
                    }
                )
                    .and(typoReplacement("Jahrhunderts")),

                NodePattern.N.inFormSequence(
                    2,
                    new String[]{
                        "(d|[mds]ein|ihr|unser|eue?r)es",
                        "\\d\\d?",
                        ".+"
                    }
                )
                    .and(typoReplacement("Jahrhunderts")),

                typoReplacement("Jahrhundert")
            )
    );
  }

  /**
   * Past participles with a wrong ending on an untagged clause head that has "haben", "werden" or
   * "sein" as auxiliary. "-en" is swapped for "-t", or the reverse, when the swapped form has a
   * predicative participle tag; a token starting with "ge" is rebuilt from its infinitive by the
   * synthesizer.
   */
  private static NodePattern fixMisshapedPtcp() {
    return NodePattern.N
        .noPos()
        .andNot(CommonPatterns.lowercasedHasPos(".*"))
        .withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root")
        .withDependent("aux(:pass)?", NodePattern.N.lemma("haben|werden|sein"))
        .andOr(
            NodePattern.N.form(".+en")
                .and(matchNode -> matchNode.tree().treeSupport().tagToken(matchNode.form().replaceAll("(.+)en", "$1t"))
                    .hasPos(".*PA2:PRD.*"))
                .and(typoRegexReplacement("(.+)en", "$1t")),

            NodePattern.N.form(".+t")
                .and(matchNode -> matchNode.tree().treeSupport().tagToken(matchNode.form().replaceAll("(.+)t", "$1en"))
                    .hasPos(".*PA2:PRD.*"))
                .and(typoRegexReplacement("(.+)t", "$1en")),

            NodePattern.N.form("ge.+")
                .and((matchNode, match) -> {
                  TreeSupport ts = matchNode.tree().treeSupport();
                  // Drops "ge": "gebrannt" gives base "brannt". If the base is not itself tagged
                  // as an infinitive, restoreInfinitive guesses one, and a null guess drops the
                  // match.
                  String base = matchNode.form().substring(2);

                  String inf = base;
                  if (!ts.tagToken(base).hasPos("VER.*INF.*")) {
                    inf = restoreInfinitive(base, ts);
                    if (inf == null) return null;
                  }

                  // Passes the base, the infinitive and tag patterns for verbs and their past
                  // participles to the synthesizer; an empty result drops the match, otherwise the
                  // first form is both the replacement and the quoted suggestion.
                  List<String> newPtcp = ts.synthesize(base, inf, "VER.*", "VER.*PA2.*");
                  return newPtcp.isEmpty() ? null :
                      match.withCorrector(
                          NodeCorrector.replace(
                              matchNode,
                              newPtcp.getFirst()
                          )
                      )
                          .withMessage("Meinten Sie „" + newPtcp.getFirst() + "“?");
                })
        );
  }

  /**
   * Weak preterite forms of "erschaffen" become the strong ones, keeping the person ending from
   * the old suffix: "erschaffte" to "erschuf", "erschafftest" to "erschufst", "erschafften" to
   * "erschufen", "erschafftet" to "erschuft".
   */
  private static NodePattern fixMisshapedPret() {
    return NodePattern.N
        .form("erschaffte(s?t|n)?")
        .and((node, match) -> {
          String replacement = "erschuf"
              + (node.form().endsWith("test") ? "st" :
              node.form().endsWith("ten") ? "en" :
                  node.form().endsWith("tet") ? "t" : "");

          return match.withCorrector(NodeCorrector.replace(node, replacement))
              .withMessage("Die korrekte Form lautet „" + replacement + "“");
        });
  }

  /**
   * Guesses an infinitive for a participle stem with a vowel change. The first "t" or "en" found
   * is cut out, the first "a" becomes "e" and "en" is appended: "brannt" gives "brann", then
   * "brenn", then "brennen". The guess is returned only when the tagger reads it as an infinitive;
   * nothing is guessed when neither "t" nor "en" occurs, when the stem has no "a", or when the
   * stem is "mark".
   */
  @Nullable
  private static String restoreInfinitive(String word, TreeSupport support) {
    String stem = word.replaceFirst("(t|en)", "");
    if (!stem.equals(word) && stem.contains("a") && !stem.equals("mark")) {
      String inf = stem.replaceFirst("a", "e") + "en";
      return support.tagToken(inf).hasPos("VER.*INF.*") ? inf : null;
    }

    return null;
  }

  /**
   * "all" becomes "alle" where a plural determiner is expected: as determiner of a subject or
   * object noun with no other determiner, as a bare subject or object, or as an oblique whose only
   * dependent is an accusative preposition not fused with an article. It is left alone directly
   * before an untagged English word.
   */
  private static NodePattern fixMisshapedDet() {
    return NodePattern.N
        .form("all").markAs("All")
        .andOr(
            NodePattern.N.withHead("det",
                NodePattern.N.pos("SUB.*")
                    .withHeadRelation("obj|nsubj(:pass)?")
                    .noDependents("det", NodePattern.not(NodePattern.N.alreadyMarkedAs("All")))
            ),
            NodePattern.N.withHeadRelation("nsubj|obj").noDependents(),
            NodePattern.N.withHeadRelation("obl")
                .withDependent(
                    "case",
                    Case.accPreposition.andNot(AdjDeclination.anyFusedPreposition)
                )
                .withOnlyDependents(NodePattern.N.withHeadRelation("case"))
        )
        .andNot(NodePattern.N.directlyBefore(GermanTreePatterns.englishWord.noPos()))
        .and(typoReplacement("alle"));
  }

  /**
   * Adjectives missing their ending. The token is a spaced, untagged, unlabelled letter word not
   * before a hyphen, and the spellchecker must reject its lower-case form but accept it with "en"
   * added. The ending follows head and determiner: "ein/mein/dein/sein" with a neuter head gives
   * "es", with a masculine head "er"; a head with a preposition and a determiner other than
   * "das"/"dieses" gives "en"; another determiner gives "e"; determinerless feminine or
   * masculine/neuter heads after dative or accusative prepositions get "er", "e", "em" or "en".
   */
  private static NodePattern fixMisshapedAdj() {

    return CommonPatterns.letterWord.spaceBefore().spaceAfter().markAs("Adj")
        .noPos()
        .andNot(NodePattern.N.directlyBefore(CommonPatterns.HYPHEN_LIKE_NODE).noSpaceAfter())
        .noLabel(".*")
        .andNot(NodePattern.N.inFormSequence(0, new String[]{"best", "practices?|of"}))
        .and(node -> {
          TreeSupport support = node.tree().treeSupport();
          String form = node.lowForm();

          return !support.isAcceptedBySpellchecker(form) && support.isAcceptedBySpellchecker(form + "en") ||
              form.matches("Strassenverkehr|best");
        })
        .andOr(
            NodePattern.N.withHead("amod", NodePattern.N.markAs("Head")
                .withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root")
                .andOptionally(
                    NodePattern.N.withDependent("det(:poss)?", NodePattern.N.markAs("Det"))
                )
            )
                .andOr(
                    NodePattern.markedNodeMatches("Det", NodePattern.N.form("[mds]?ein"))
                        .andOr(
                            NodePattern.markedNodeMatches("Head", NodePattern.N.onlyPos(".*NEU.*"))
                                .and(typoRegexReplacement("(.+)", "$1es")),

                            NodePattern.markedNodeMatches("Head", NodePattern.N.onlyPos(".*MAS.*"))
                                .and(typoRegexReplacement("(.+)", "$1er"))
                        ),
                    NodePattern.markedNodeMatches("Head", NodePattern.N.withDependent("case"))
                        .and(NodePattern.markedNodeMatches("Det", NodePattern.N.noForm("das|dieses")))
                        .and(typoRegexReplacement("(.+)", "$1en")),
                    typoRegexReplacement("(.+)", "$1e")
                        .and(NodePattern.markedNodeMatches("Det", NodePattern.N)),
                    NodePattern.markedNodeMatches("Head", NodePattern.N.onlyPos(".*SIN:FEM.*")
                            .noDependents(NodePattern.N.alreadyMarkedAs("Det"))).
                        andOr(
                            NodePattern.markedNodeMatches("Head",
                                    NodePattern.N.withDependent("case", Case.datPreposition))
                                .and(typoRegexReplacement("(.+)", "$1er")),
                            NodePattern.markedNodeMatches("Head",
                                    NodePattern.N.withDependent("case", Case.accPreposition))
                                .and(typoRegexReplacement("(.+)", "$1e"))),
                    NodePattern.markedNodeMatches("Head", NodePattern.N.noDependents(NodePattern.N.alreadyMarkedAs("Det"))).
                        andOr(
                            NodePattern.markedNodeMatches("Head", NodePattern.N.onlyPos(".*SIN:(MAS|NEU).*").
                                withDependent("case", Case.datPreposition)).
                                and(typoRegexReplacement("(.+)", "$1em")),
                            NodePattern.markedNodeMatches("Head", NodePattern.N.onlyPos(".*SIN:MAS.*").
                                withDependent("case", Case.accPreposition)).
                                and(typoRegexReplacement("(.+)", "$1en"))
                        )
                ),
            NodePattern.N.withHeadRelation("nsubj|root").withDependent("det", NodePattern.N.form("das")).
                and(typoRegexReplacement("(.+)", "$1e")),
            NodePattern.N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root").
                withDependent("cop").withDependent("nsubj").
                withDependent("det", NodePattern.N.form("das|die|der")).noDependents("case").
                and(typoRegexReplacement("(.+)", "$1e"))
        );
  }

  /**
   * Rebuilds a greeting from the adjective marked Adj and the greeting noun. For the dative the
   * adjective ends in "en" and the noun in "n", otherwise "e": "mit freundlich Gruss" in the DE
   * variant becomes "mit freundlichen Grüßen", and "Viele Gruß" becomes "Viele Grüße".
   */
  private static NodePattern restoreGreeting(Case caze) {
    return NodePattern.custom((node, match) -> {
      Node adj = match.getMarkedNode("Adj");
      String adjEnding = caze == Case.DAT ? "en" : "e";
      // Strips an existing ending "e", "em", "en", "er" or "es" before adding the case ending, so
      // "freundliche" and "freundlich" both lead to "freundlichen" for the dative.
      String adjText = adj.form().replaceFirst("^(.+)(e[mnrs]?)$", "$1") + adjEnding;

      String value = GermanParameters.VARIANT.getValue(node.tree());
      // The noun spelling follows the variant or the token: "Grüße" for DE, AT or a token spelled
      // with ß, "Grüsse" for CH or a token spelled with ss, otherwise the token itself
      // capitalized.
      String nounText = value.equals("DE") || value.equals("AT") || node.hasForm("Grüß(es)?|Gruß(en?)?")
                        ? "Grüße"
                        : value.equals("CH") || node.hasForm("Grüss(es)?|Gruss(en?)?")
                          ? "Grüsse"
                          : StringTools.uppercaseFirstChar(node.form());
      // The dative plural needs a final "n": "Grüße" becomes "Grüßen".
      if (caze == Case.DAT && !nounText.endsWith("n")) {
        nounText += "n";
      }

      // If neither word would change there is nothing to report, so the match is dropped.
      if (nounText.equals(node.form()) && adjText.equals(adj.form())) {
        return null;
      }

      NodeCorrector corrector = NodeCorrector.replace(node, nounText);
      String msgText = nounText;
      // The adjective is only rewritten when its new form differs and the spellchecker accepts it;
      // otherwise only the noun is corrected and the message quotes only the noun.
      if (!adjText.equals(adj.form()) && node.tree().treeSupport().isAcceptedBySpellchecker(adjText)) {
        corrector = corrector.join(NodeCorrector.replace(adj, adjText));
        msgText = adjText + " " + msgText;
      }

      return match.withCorrector(corrector).withMessage("Meinten Sie „" + msgText + "“?");
    });
  }

  /**
   * Tokens tagged ZAL, i.e. numerals; the ordinal check requires it of the number word.
   */
  static final NodePattern zal = N.pos("ZAL");
  /**
   * Numerals and ordinals up to and beyond twelve; the ordinal check accepts a coordinated or
   * dependent number when it is one of these.
   */
  private static final NodePattern numbers = or(zal, GermanTreePatterns.ordinalToTwelve, GermanTreePatterns.ordinalAfterTwelve);
  /**
   * A token in the case relation, i.e. acting as a preposition.
   */
  private static final NodePattern isPrep = N.withHeadRelation("case");

  /**
   * Adverbs wrongly inflected as attributive adjectives. "sogleich…" becomes "sofortig…" with law
   * nouns or nouns that accept "sofortig" (unless compared with "wie"), otherwise "so gleich…";
   * "bislang…" becomes "bisherig…"; "neulich…" becomes the bare adverb when another attribute
   * follows, or a form of "aktuell".
   */
  private static NodePattern adverbOnly() {
    NodePattern sofortigNounsLaw = NodePattern.or(
      N.lemma("Voll(zug|zieh(ung|barkeit)|streckung)|Freilassung"),
      N.form("Einklagung(en)?")
    );
    // Keeps the ending: "sogleichen" becomes "sofortigen".
    NodeCorrector.Relative toSofortig = NodeCorrector.regexReplace("sogleich(.+)", "sofortig$1");
    // In the neulich branch the comparison ending goes away together with "neulich": "neulichere"
    // and "neulichste" both become "aktuelle", while "neulichen" becomes "aktuellen".
    return NodePattern.or(
      N.form("sogleich.+(e[rnsm]?)?")
        .withHeadRelation("amod")
        .andOptionally(N.withHead(canBeSofortigNouns().andNot(N.withDependent("nmod", N.withDependent("case", N.form("wie"))))).correct(toSofortig))
        .andOr(N.withHead(sofortigNounsLaw).correct(toSofortig), N.correct(NodeCorrector.regexReplace("so(gleich.+)", "so $1")))
        .message("Das Adverb „sogleich“ kann sich nicht auf Sachen oder Personen beziehen"),
      N.form("bislang.+(e[rnsm]?)?")
        .withHeadRelation("amod")
        .message("Das Adverb „bislang“ kann sich nicht auf Sachen oder Personen beziehen")
        .correct(NodeCorrector.regexReplace("bislang(.+)", "bisherig$1")),
      N.form("neulich.+(e[rnsm]?)?")
        .withHeadRelation("amod")
        .andOr(
          // followed by another adjective: keep the adverb form "neulich"
          N.withNextSibling(N.withHeadRelation("amod"))
            .message("Das Adverb „neulich“ kann sich nicht auf Sachen oder Personen beziehen")
            .correct(NodeCorrector.replace("neulich")),
          NodePattern.or(
            N.form("neulichere[snmr]?")
              .correct(NodeCorrector.regexReplace("neulicher(.+)", "aktuell$1")),
            N.form("neulichste[snmr]?")
              .correct(NodeCorrector.regexReplace("neulichst(.+)", "aktuell$1")),
            N.correct(NodeCorrector.regexReplace("neulich(.+)", "aktuell$1"))
          ).message("Das Wort „neulich“ ist immer ein Adverb; ergänzen Sie ein Adjektiv (z.\u202fB. neulich stattgefunden) oder verwenden Sie direkt ein Adjektiv")
        )
    );
  }

  /**
   * Adjectives in "-malig" used as adverbs: "nochmalig" and "abermalig" become "nochmals" and
   * "abermals" through "(.+)malig" to "$1mals".
   */
  private static NodePattern adjectiveOnly() {
    return N.form("(noch|aber)malig").withHeadRelation("advmod")
      .message("Das Wort „$_“ kann sich nur auf Sachen beziehen")
      .correct(NodeCorrector.regexReplace("(.+)malig", "$1mals"));
  }

  /**
   * The largest family: confusions between similar-looking or similar-sounding words. Local
   * patterns and the groups wrongLetter, extraLetter, missingLetter and wrongLetterOrder are
   * combined at the end into one or; the first inner group is withheld for a word standing tightly
   * between quotation marks, and the misshaped-form, café/coffee, decade, ordinal and umlaut
   * checks follow it.
   */
  private static NodePattern similarWordConfusion() {
    NodePattern trotz = N.form("trotz.+");
    // Forms of "währen" that are not participles: as auxiliary or copula "(.*)h(.+)" to "wä$2"
    // drops the "h", so "währen" becomes "wären" and "währt" becomes "wärt"; as preposition or
    // marker a form ending in "ren" becomes "während".
    NodePattern waerenWaehrend = N.lemma("w(ä|ae)hren").noPos("PA2.*").andOr(
      N.withHeadRelation("aux|cop").and(typoRegexReplacement("(.*)h(.+)", "wä$2")),
      N.form(".+ren").withHeadRelation("case|mark").and(typoReplacement("während"))
    );

    // A "froh…" word heading a clause with a subject and a reflexive object is read as "freuen":
    // "froh?(.*)" to "freu$1" maps "frohe" to "freue", accepted only if the result is tagged as a
    // verb.
    NodePattern froheFreue = 
        N.form("froh?.*").withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root")
          .withDependent("nsubj", N).withDependent("obj", N.pos("PRO:REF.*"))
          .and(n -> n.tree().treeSupport().tagToken(n.form().replaceAll("froh?(.*)", "freu$1")).hasPos("VER.*"))
        .and(typoRegexReplacement("froh?(.*)", "freu$1"));

    // "befindet"/"befand" with subject "man" and an object, but no predicative adjective as
    // complement or with "für", loses "be": "befindet" becomes "findet".
    NodePattern befindetMan = N.form("be(findet|fand)")
      .withDependent("nsubj", N.form("man")).withDependent("obj")
      .noDependents("xcomp", or(N.pos("(ADJ|PA2):PRD:GRU.*"), N.form("als").withDependent(".*", N.pos("(ADJ|PA2):PRD:GRU.*")))) 
      .noDependents("obl", N.pos("(ADJ|PA2):PRD:GRU.*").withDependent("case", N.form("für")))
      .and(typoRegexReplacement("be(.*)", "$1"));

    // The English word "often" becomes "oft".
    NodePattern often = N.form("often").and(typoReplacement("oft"));

    // A place name with a noun written directly after it as flat dependent, plus an article,
    // possessive or fused preposition, as in "die Berlin Mauer"; appending "er" gives "Berliner",
    // accepted only if tagged as a base-form adjective. Two adjacent organization labels are
    // skipped.
    NodePattern toponymToAdjective = N.pos("EIG.*STD")
      .withDependent("flat", noun.directlyAfterHead().andNot(GermanTreePatterns.englishWord).markAs("Flat"))
      .withDependent("det.*|case", or(N.pos("(ART|PRO:POS).*"), StyleRules.mergedPreposition))
      .andNot(N.label("ORGANIZATION").directlyBefore(N.label("ORGANIZATION")))
      .and((head, match) -> {
        String replacement = head.form() + "er";
        if (!head.tree().treeSupport().tagToken(replacement).hasPos("ADJ:.*:GRU.*")) {
          return null;
        }

        return match.withCorrector(NodeCorrector.replace(head, replacement))
          .withMessage("Verwenden Sie die adjektivische Form des Ortsnamens");
      });

    // "relaxed…" with German endings: "(.+)xed(.+)" to "$1xt$2" turns "relaxede" into "relaxte".
    NodePattern relaxed = N.form("relaxed(est)?e[rsmn]?").and(typoRegexReplacement("(.+)xed(.+)", "$1xt$2"));

    NodePattern sieLowercase = N.formCaseSensitive("sie");
    // "danken" takes a dative. With an accusative personal pronoun object, "Sie" becomes "Ihnen",
    // lower-case "sie" becomes "ihnen" or "ihr", and other pronouns are inflected to dative. With
    // a reflexive object the verb becomes "bedanken" when the reflexive matches the subject or a
    // "bei"/"für" phrase is present; with an additional dative pronoun the reflexive is removed
    // instead.
    NodePattern dankenBedanken = N.lemma("danken").andOr(
      N.withDependent("nsubj", N.markAs("Subj")).withDependent("obj", 
        N.pos("PRO:PER:AKK.*").noPos(".*DAT.*").andNot(ReflexivePronouns.subjectReflexiveMatch).andOr(
          N.formCaseSensitive("Sie").correct(NodeCorrector.replace("Ihnen")),
          sieLowercase.andOr(
            N.withHead(N.withDependent("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis", N.withDependent("nsubj", sieLowercase).markAs("Verb")))
              .and((head, match) -> {
                // Another clause under the same head has this "sie" as subject; its verb decides:
                // a plural verb or a plural auxiliary gives "ihnen", otherwise "ihr".
                Node verb = match.getMarkedNode("Verb");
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

    // "trotzdessen"/"währenddessen" before a noun becomes "trotz"/"während" plus "seines" when the
    // noun is tagged singular masculine or neuter, else "seiner"; other "trotz…" forms become
    // "trotzdem"; a split "während dessen" directly before its head is joined into
    // "währenddessen".
    NodePattern dessenWords = or(
      N.form("(trotz|während)dessen").andOr(
        or(
          N.withHeadRelation("advmod").directlyBefore(noun.withHeadRelation("obj").markAs("Noun")),
          N.withHead("case", noun.markAs("Noun"))
        ).and((prep, match) -> {
          Node noun = match.getMarkedNode("Noun");
          String pronomen = noun.hasPos(".*SIN:(MAS|NEU)") ? "seines" : "seiner";
          String prep_ = prep.hasForm("trotz.+") ? "trotz" : "während";
          return match.withCorrector(NodeCorrector.replace(prep, prep_ + " " + pronomen))
            .withMessage("Verwenden Sie die Präposition „" + prep_ + "“ und das Possessivpronomen anstelle von „" + prep.form() + "“");
        }),

        trotz.and(typoReplacement("trotzdem"))
      ),
      N.form("während").withHead("case", N.form("dessen").andNot(N.withHead(N.withHeadRelation("acl"))))
        .directlyBeforeHead().message("Meinten Sie „währenddessen“?").and(WordSeparation.joinWithNextNode())
    );

    // "Stipendiat(en)" where a grant is meant (with vergeben, Höhe, anbieten or bewerben) becomes
    // "Stipendien".
    NodePattern stipendiatStipendium = N.form("Stipendiaten?")
      .andOr(
        N.withHead("obj|nmod|nsubj:pass", or(N.lemma("vergeben|Höhe|anbieten"), N.lemma("bieten").withDependent("compound:prt", N.form("an")))), 
        N.withHead("obl", N.lemma("bewerben"))
      ).message("Meinten Sie „Stipendien“?").correct(NodeCorrector.replace("Stipendien"));

    // "kein" that is neither determiner, modifier nor root, not a loose dependent of an argument
    // or noun root, not the object of a finite verb, not before a tight ":" or "/", and not
    // quoted, is read as "kann".
    NodePattern keinKann = N.form("kein").anyPos()
      .noHeadRelation("det|[na]mod|root")
      .andNot(N.withHead("dep", or(N.withHeadRelation("ob[jl]|nsubj.*"), ROOT.onlyPos("SUB.*"))))
      .andNot(N.withHead("obj", N.pos("VER:[123].*")))
      .andNot(N.directlyBefore(N.form("[:/]").noSpaceAfter()))
      .andNot(CommonPatterns.quotedWord)
      .and(typoReplacement("kann"));

    // "bei" directly before a person who is the oblique of a passive "geschrieben/gedreht/…" with
    // "wurde(n)" becomes "von".
    NodePattern beiVon = N.form("bei")
      .withHead(N.label("PERSON").withHead("obl", 
        N.form("ge(schrieben|dreht|malt)|verfasst|erschaffen|komponiert")
           .withDependent("nsubj:pass", noun).withDependent("aux:pass", N.form("wurden?"))
    )).directlyBeforeHead().and(typoReplacement("von"));

    // English "Passport" for "Pass": the singular becomes "Pass", "Passports" "Passes",
    // "Passporte" "Pässe", any other form "Pässen". A bare singular under "(ab)laufen" whose only
    // dependents are determiners also gets "Passwort" as alternative.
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

       // "next…" as attribute, not an English word without determiner and not inside a name,
       // becomes "nächst…", so "nexte" becomes "nächste".
       NodePattern nextNaechst = N.form("next.*").withHeadRelation("amod").noLabel(".*")
         .andNot(N.withHead(N.withDependent("appos|flat")))
         .andNot(GermanTreePatterns.englishWord.noDependents("det(:poss)?"))
         .and(typoRegexReplacement("next(.*)", "nächst$1"));

       // "anschließlich" in either spelling offers "anschließend" and "schließlich", with the ss
       // spellings offered in the Swiss variant.
       NodePattern anschliessend = N.form("anschlie(ß|ss)lich").andOr(
         GermanParameters.VARIANT.withValue("CH").and(typoReplacement("anschliessend", "schliesslich")),
         typoReplacement("anschließend", "schließlich")
       );

       // "in gesamt" attached to an article: both tokens become "insgesamt", anchored at "gesamt"
       // so neighbor(-1) is "in".
       NodePattern insgesamt = N.inFormSequence(1, "in", "gesamt")
         .withHead("advmod", N.pos("ART.*"))
         .directlyBeforeHead()
         .message("Meinten Sie das Adjektiv „insgesamt“?")
         .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), anchor(), "insgesamt"));

       // "tot" with determiner, case or attribute dependents becomes the noun "Tod"; "Tod" as
       // copular predicate, coordinated with a copular adjective, or with "sich … stellen" becomes
       // "tot"; "tod-" compounds such as "todstellen" become "tot-".
       NodePattern totTod = or(
                NodePattern.N.form("tot").and(WordSeparation.withDependentsDetCaseAmod).message("Meinten Sie das Substantiv „Tod“?").correct(NodeCorrector.replace("Tod")),
                NodePattern.N.form("Tod").andOr(
                        NodePattern.N.withHeadRelation("csubj|root").withDependent("cop"),
                        NodePattern.N.withHead("conj", NodePattern.N.pos("ADJ.*|PA2:PRD:GRU:VER").withDependent("cop")),
                        NodePattern.N.withHead("iobj", NodePattern.N.lemma("stellen").withDependent("obj|expl:pv", NodePattern.N.pos("PRO:REF.*")))
                ).andNot(WordSeparation.withDependentsDetCaseAmod).message("Meinten Sie das Adjektiv „tot“?").correct(NodeCorrector.replace("tot")),
                NodePattern.N.form("tod(bei(ss|ß)en|stellen|ge(bissen|stellt))").message("Dieses Wort wird mit der Vorsilbe „tot-“ gebildet").correct(NodeCorrector.regexReplace("tod(.*)", "tot$1"))
       );

       // "stets" outside an adverb role or after "wie" becomes "steht es"; "stehts" as adverb
       // becomes "stets".
       NodePattern stetsStehtEs = or(
        N.form("stets").andOr(
          not(N.withHeadRelation("advmod")),
          N.directlyAfter(N.form("wie"))
        ).andNot(N.withHead(N.withHeadRelation("xcomp"))).and(typoReplacement("steht es")),
        N.form("stehts").withHeadRelation("advmod").and(typoReplacement("stets"))
       );

       // A verb whose only readings are second-person singular.
       NodePattern verb2sg = N.onlyPos("VER:.*2:SIN.*");

       // "die" as subject of such a verb, or before an indefinite article inside a subjectless
       // second-person singular clause, becomes "du".
       NodePattern dieDu = N.form("die").andOr(
        N.withHead("nsubj.*", verb2sg).andNot(N.directlyBefore(noun)),
        N.directlyBefore(N.pos("ART:IND.*")).withHead("det", N.withHead(verb2sg.noDependents("nsubj.*")))
       ).and(typoReplacement("du"));

       // "wahr…" as auxiliary or copula, as first token under a non-verb, or as a root with a
       // wh-phrase becomes "war…"; "war" in "nicht … ?", with a "sein/werden" dependent, under a
       // non-participle "werden", or as the phrase-final dependent of "nehmen" becomes "wahr".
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

       // An adverbial modifier of an adjective, as in "sehr gut"; it blocks "sehr" to "seht" and
       // enables "seh"/"seht" to "sehr".
       NodePattern advmodToAdj = N.withHead("advmod", N.pos("ADJ.*"));

       // "seine" with the article "das", as in "das Seine"; "jede…" tied to it becomes "jedem".
       NodePattern dasSeine = N.form("seine").withDependent("det", N.form("das"));

       // Single wrong letters, each with its own context: "dar" as article to "der", "auf die
       // Jagt" to "Jagd", "ohne Gewehr" to "Gewähr", "Beck…" to "Bäck…", "Julie" in dates to
       // "Juli", "Ihnen" in compounds to "Innen-", "lehr" to "leer", "zäunen" to "zäumen", "Wal"
       // with a feminine article to "Wahl", "versengt" ships to "versenkt", "merz" to "März",
       // "lies" split by subject into "liest" or "ließ", and many more. Most keep the ending
       // through a regex group.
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
          // Number and word may be one token ("10tätige") or two with a hyphen-like token between;
          // the marked Number gives the digits and "tätig" in the word becomes "tägig", so both
          // "10tätige" and "10-tätige" become "10-tägige".
          var number  = match.getMarkedNode("Number");
          var numPart = number.lowForm().contains("tätig") ? number.lowForm().replaceAll("(.+)tätig.*", "$1") : number.lowForm();
          var wordPart = word.lowForm().replaceAll(".*tätig(.*)", "tägig$1");
          var replacement = numPart + "-" + wordPart;

          // The raw text replacement from the number's start to the word's end also covers any
          // hyphen between them.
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


      // A token in the cop relation; "zu seien" uses it for "sein", and the "da" branch of
      // missingLetter inserts "es" before or after it.
      var copula = N.withHeadRelation("cop");
      // Words with one letter too many: "etwas dass" to "etwa", "abgekartert" to "abgekartet",
      // "Gesetzte" to "Gesetze", predicative "größter" to "größer", "des" as subject to "es" or
      // "der", "zu seien" to "sein"/"seinen", "führ" to "für", "Hacken" to "Haken", "Stiel" to
      // "Stil", "Vornahme" to "Vorname" and back after "per", "sich" used as a noun to "Sicht",
      // and the wieder/wider pair at the end.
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

      // Adverbs that may accompany "links"/"rechts" ("weiter links", "nach rechts");
      // "link"/"recht" with one of them gains its final "s".
      NodePattern linksRechtsAdv = N.form("hinten|unten|oben|vorne|mehr|weiter|nach|(ein)?mal|also|etwas|dort|da|hier");
      // "Uhr" with a number right before it; "un" around such a time becomes "um" rather than
      // "und".
      NodePattern numUhr = N.form("Uhr").withDependent("nummod", N.directlyBeforeHead());
      // Words with one letter missing, e.g. "weiters" to "weiteres", "al" to "als", "mindesten" to
      // "mindestens", "ic"/"ch" to "ich" (capitalized as first word), "un" to "um" or "und", "is"
      // to "ist", "-krise" compounds to "-kreise", "osten" to "Ostern", "ort" compounds to "wort",
      // "ab/at" to "hab/hat", greetings through restoreGreeting, the article "de", and various
      // verb forms. Each is triggered by the syntax around it.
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
                  // The node marked Head is the noun this "de" belongs to; without an agreement
                  // set for it there is no match.
                  var head = match.getMarkedNode("Head");
                  var headAgrSet = AgreementSet.create(head);
                  if (headAgrSet == null) return null;
                  // Gender from the head's tags checked in the order feminine, masculine, neuter,
                  // else common; number is singular only with a SIN tag.
                  var gender = head.hasPos(".*FEM.*") ? AgreementSet.Gender.FEM : head.hasPos(".*MAS.*") ? AgreementSet.Gender.MAS : (head.hasPos(".*NEU.*") ? AgreementSet.Gender.NEU : AgreementSet.Gender.ALG);
                  var number = head.hasPos(".*SIN.*") ? AgreementSet.Number.SIN : AgreementSet.Number.PLU;
                  FeatureRestriction<Case> cazeList = AgreementSet.calcPossibleCases(head);
                  var articleVariants = new ArrayList<String>();
                  // One definite-article form per case still possible for the head; all are passed
                  // together to one replace corrector.
                  for (var caze : cazeList.allowed()) {
                    var variant = Articles.getDefArticleForm(art, caze, number, gender);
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

      // A word carrying a separable particle.
      NodePattern withPrefix = N.withDependent("compound:prt");
      // Letters in the wrong order: "zweifel" (with "an", a coordinated verb or as first word) and
      // "verzweifel"/"bezweifel" to "…zweifle", "aufgewaschen"/"wusch" with "in" plus a country to
      // "aufgewachsen"/"wuchs", "hinnen" to "Ihnen", "ans Herz gewaschen" to "gewachsen", "…ts"
      // with "du" to "…st", "sei" as subject to "sie", "bereist" to "bereits", "wie gehst/läufst"
      // to "geht/läuft (es)" and "singel" to "single".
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

      // English plurals in "-ies" on capitalized, untagged English nouns become the German "-ys"
      // plural; names, compounds with other English words, slashed pairs and some fixed words are
      // excluded. "agendas" and "albatross" with determiner or attribute get "Agenden" and
      // "Albatros".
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
                                // Cuts "ies" and adds "ys", so "Hobbies" gives "Hobbys"; the
                                // result must be tagged as a noun, otherwise there is no match.
                                String germanWord = node.form().substring(0, node.form().length()-3) + "ys";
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

      // Noun and verb mixed up: "beschwerd…" used as verb gets "beschwert", "beschweren" after a
      // modal, or "beschwerd" to "beschwer" otherwise; a noun-like "Beschwere(n)" becomes
      // "Beschwerde(n)".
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

        // Decades written "80ge", "80gem", "80ger" and the like before "Jahre" or with a
        // determiner become "80er". In "$10er" the reference is group 1 plus a literal "0", so
        // "80ger" gives "8" plus "0er", i.e. "80er"; the second variant keeps a trailing "n"
        // through group 2.
        NodePattern XXerJahre = or(
          N.form("(1\\d|20)?[23456789]0g?e[mns]?").and(typoRegexReplacement("(.+)0g?e[mns]?", "$10er")),
          N.form("(1\\d|20)?[23456789]0gern?").and(typoRegexReplacement("(.+)0ger(n?)", "$10er$2"))
        ).andOr(
          N.withHead("amod", N.form("jahren?")),
          N.withDependent("det(:poss)?")
        );

        // Numbers of two or more digits glued to a "gste…" ending, e.g. "20gsten", get two
        // suggestions: "(\d+)[^\d]+(e[mnsr])" to "$1st$2" gives "20sten", and to "$1." gives
        // "20.".
        NodePattern XXster = N.form("[1-9]\\d+(zi)?gste[mnsr]")
                .withHeadRelation("amod")
                .correct(NodeCorrector.regexReplace("(\\d+)[^\\d]+(e[mnsr])", "$1st$2"))
                .correct(NodeCorrector.regexReplace("(\\d+)[^\\d]+(e[mnsr])", "$1."))
                .message("Verwenden Sie eine der korrekten Schreibweisen");

        // A noun marked Head; the ordinal check inflects the number to agree with it.
        NodePattern markedHead = noun.markAs("Head");

        // A cardinal number used as attribute where an ordinal is meant, directly or through
        // coordination with another number, becomes an inflected ordinal.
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
          var head = match.getMarkedNode("Head");

          // Ordinal stem: "-zig" words add "st" ("zwanzig" to "zwanzigst"), "eins" gives "erst",
          // "drei" "dritt", "sieben" "siebt", "acht" stays "acht", and any other form adds "t"
          // ("vier" to "viert").
          var basicForm = n.hasForm(".+zig") ? n.form() + "st" : 
                            n.hasForm("eins") ? "erst" :
                            n.hasForm("drei") ? "dritt" :
                            n.hasForm("sieben") ? "siebt" :
                            n.hasForm("acht") ? "acht" :
                            n.form() + "t";

          // StyleRules.getAdjLikeForm inflects the stem to fit the head and returns a list, which
          // is passed whole to replace; its first element is quoted in the message.
          var newAdj = StyleRules.getAdjLikeForm(basicForm, head);
          return match.withCorrector(NodeCorrector.replace(n, newAdj)).withMessage("Meinten Sie „" + newAdj.getFirst() + "“?");
        });


        // A noun that is an oblique of "haben", as in "zu folge haben".
        NodePattern nounWithHeadHaben = N.withHead("obl", N.lemma("haben"));
        var replacement = "zur Folge";
        // "zu folge" as two tokens (not after "dem") and "zufolge" as preposition before such a
        // noun both become "zur Folge"; the two-token case rewrites "zu" and empties "folge".
        NodePattern zurFolge = or(
                N.inFormSequence(0, "zu", "folge")
                 .withNeighbor(1, nounWithHeadHaben).andNot(N.directlyAfter(N.form("dem")))
                 .message("Meinten Sie „" + replacement + "“?")
                 .correct(
                    NodeCorrector.replace(replacement).join(NodeCorrector.replace(neighbor(1), ""))
                 ),
                N.form("zufolge").withHead("case", nounWithHeadHaben).and(typoReplacement(replacement))
        );

        // "Belle Etage(n)" anchored at the second word, which is rewritten to start with "Bele"
        // while the first word is emptied, giving "Beletage".
        NodePattern beletage = N.inFormSequence(1, "Belle", "Etagen?")
          .message("Meinten Sie „Beletage“?")
          .correct(NodeCorrector.regexReplace("e(tage.*)", "Bele$1").join(NodeCorrector.replace(neighbor(-1), "")));

        
        NodePattern toZuInfinitive = to.withHead("mark", N.pos("VER:INF.*")).directlyBeforeHead().message("Meinten Sie „zu“?").correct(NodeCorrector.replace("zu"));

        // "zu(r) Verfugung" with stehen, stellen, haben or geben (not as particle verbs) or with a
        // copula becomes "zur Verfügung" across both tokens; "verfugen über" gets the umlaut.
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

        // "dies" as determiner of a feminine singular or plural noun offers "die" and "diese".
        var diesDie = N.form("dies").withHead("det", N.pos(".*SIN:FEM.*|.*PLU.*")).and(typoReplacement("die", "diese"));

        // The first inner group is withheld when the token has quotation marks before and after it
        // as punctuation dependents with no spaced token between them, so a tightly quoted word is
        // not rewritten by those confusions; the misshaped-form checks and the rest of the list
        // apply regardless.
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

  /**
   * Offers the other word when context suits it better. After "genießen", "Café" with a masculine
   * indefinite article may become "ein Café" (article changed) or "einen Kaffee" (noun changed),
   * and "Kaffee" with a neuter article "einen Kaffee" or "ein Café". Otherwise, for a word caught
   * by the Unlikely filter, the other word, tried through copyWithForm, must be Likely with the
   * same Predicate. Words with flat or apposition dependents are skipped.
   */
  private static NodePattern unlikelyCafeKaffee() {
    NodeCorrector.Relative toCafe = replace("Café");
    NodeCorrector.Relative toKaffee = replace("Kaffee");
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
   * Lemma endings of nouns that can take "sofortig"; adverbOnly uses it for the optional
   * "sofortig" suggestion.
   */
  private static NodePattern canBeSofortigNouns() {
    // nouns that can be used with "sofortig"
    return N.lemma(".*(Zahlung|Ma(ß|ss)nahme|Wirk(ung|samkeit)|Sanktion|Ende|Rück(kehr|tritt)|Freigabe|Stopp|Schutz|Bedarf|Reaktion|Beschwerde|Trennung|Handeln|Hilfe|Erledigung)");
  }

  /**
   * "wieder" as adverb of "willen", "erwarten" or "wissen(s)" without arguments, or before
   * "besseren Wissens", becomes "wider", as do "wiederwille/wiederwillig…"; "wider" as adverb or
   * marker outside that context becomes "wieder".
   */
  private static NodePattern wiederWiderX() {
    // "wieder" written where "wider" is meant, and vice versa
    NodePattern widerX = N.withHead("advmod", N.form("(will|erwart)en|wissens?").noDependents("nsubj(:pass)?|i?obj|obl"));
    return or(
      or(
        N.form("wieder").andOr(widerX, N.inFormSequence(0, new String[]{".+", "bessere[ns]", "wissens?"})),
        N.form("wiederwill(e|ig.*)")
      ).and(typoRegexReplacement("wieder(.*)", "wider$1")),
      N.form("wider").withHeadRelation("advmod|mark").andNot(widerX).and(typoReplacement("wieder"))
    );
  }

  /**
   * "mehr", "mehrere" and "Meer" mixed up: "mehren" as determiner becomes "mehreren", "mehre…"
   * before plurals, units, "Seiten lang" or a numbered head becomes "mehrere", other determiner
   * uses become "mehr" (plus "mehrere" for "mehre" with a plural head); a nominal "Mehre" with
   * "davon" or a genitive or von phrase becomes "mehrere", with a determiner "Meere".
   */
  private static NodePattern mehrMehrereMeer() {
    NodePattern toMehrere = typoReplacement("mehrere");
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
   * The marker "zu"; weisenWissen reads "zu weisen" as a form of "wissen".
   */
  static final NodePattern zu = N.form("zu");
  /**
   * "weis/weist/weisen/wisen" for forms of "wissen" or "Wissen". Names, particle verbs,
   * "hin"/"auf"/"von" phrases and the object "Weg" keep "weisen". "wisen" with a singular
   * attribute becomes "Wissen"; "weisen" as clause head with auxiliary, clause complement, "zu" or
   * object "es" becomes "wissen"; "weis(t)" with "du" becomes "weißt" or Swiss "weisst"; "weis"
   * becomes "weiß" or "weiss"; other forms become "weiß" outside the Swiss variant.
   */
  private static NodePattern weisenWissen() {
    NodePattern werden = N.lemma("werden");
    NodePattern es = N.form("es");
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

  /**
   * "no" before a number, with or without a dot, becomes "Nr.". In the dotted case End marks the
   * dot, so "no. 5" has "no." replaced by "Nr."; in the plain case End marks "no" itself, so "no
   * 5" becomes "Nr. 5". Lists or appositions to MISC entities or non-nouns are skipped.
   */
  private static NodePattern noNr() {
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
   * "liegen" with an accusative noun or reflexive object becomes "legen", except with "Herz",
   * "zugrunde", "vor" or "daran"; "legen" with a dative-only oblique or a pronoun phrase and no
   * object, particle or passive becomes "liegen". LemmaChanges swaps the verb lemma from one to
   * the other.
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
   * "füllen" with a reflexive or abstract object and an animate subject, with "mit" plus an
   * animate noun, or with only a particle becomes "fühlen"; "fühlen" with a concrete object plus
   * an unlabelled "in/mit" phrase, or an object with a "mit" attribute, becomes "füllen". The
   * regexes swap "fül" and "füh" and keep the rest.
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

  /**
   * "inklusiv" as preposition or as adverb right after its head becomes "inklusive"; "all
   * inklusive" becomes "All-inclusive" as an adverb on a noun with determiner, case or attribute,
   * a hyphenated compound with a following flat or compound noun, or otherwise just "all
   * inclusive".
   */
  private static NodePattern inklusiveInclusive() {
    NodePattern flat = N.withHead("flat", N.alreadyMarkedAs("Head"));
    NodePattern makeHyphenatedCompound = N.correct(NodeCorrector.replaceNodes(
      NodePointer.marked("Head"),
      NodePointer.anchor(),
      m -> {
        // The compound takes the anchor's form with a capital first letter: "all inklusive urlaub"
        // yields "All-inclusive-Urlaub" and "Alles-inklusive-Urlaub" across the tokens from Head
        // to the anchor.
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


  /**
   * "sitzen" or "gesitzt" with a pronoun object, or with an accusative object and oblique, but
   * without "gegenüber" or a dative oblique, describes a movement, so "setzen" is suggested:
   * "gesitzt" to "gesetzt", "sitz" to "setz", otherwise a lemma change; with "nebeneinander" the
   * pronoun marked Obj is also removed.
   */
  private static NodePattern sitzenSetzen() {
    NodePattern posAcc = N.pos(".*AKK.*");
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
    // Without a noun after End, End is rewritten by its regex and the tokens from the anchor up to
    // the one before End are emptied, so "Apres - ski" becomes "Après-Ski".
    NodeCorrector.Relative toRegexNounReplacement = NodeCorrector.regexReplace(NodePointer.marked("End"), word2regex, nounReplacement);
    return N.form(word1).and(CommonPatterns.beforeSkipping(CommonPatterns.HYPHEN_NODE, N.form(word2regex).markAs("End")))
      .andOr(
        NodePattern.markedNodeMatches("End", N.directlyBefore(N.pos("SUB.*")))
          .and((n, m) -> {
            // With a noun after End, all tokens from word1 through that noun become compoundPrefix
            // plus the noun's form, e.g. "Apres ski Party" becomes "Après-Ski-Party".
            Node end = m.getMarkedNode("End");
            return m.withCorrector(NodeCorrector.replaceNodes(n, end.neighbor(1), compoundPrefix + end.neighbor(1).form()));
          }),
        N.correct(toRegexNounReplacement.join(
          NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor("End", -1), "")
        ))
      );
  }

  /**
   * Loan words that keep an accent: "cafe" to "café" (except one test word), "Dekollete" with two
   * lemma suggestions, "Resume" to "Résumé"/"Resümee" outside English or quoted contexts,
   * "Expose", "neglige" (both accents in the Swiss variant), "crepe", "creperie", "Canape" to
   * "Kanapee"/"Canapé", "attache" unless about file attachments, "protege", "Mariniere", "Frappe",
   * "Boucle", and "rose" with a masculine article as "Rosé". Where an assimilated spelling also
   * exists, both are offered.
   */
  private static NodePattern wordsWithDiacritics() {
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
    // "tete a tete" with any mix of hyphens and accents, with determiner, case or attribute
    // dependents or after an article or pronoun, is replaced from its first token through End by
    // "Tête-à-Tête", or "Tête-à-Têtes" when End ends in "s".
    return or(
      N.form("t[êe]te")
        .directlyBefore(CommonPatterns.skipForward(CommonPatterns.HYPHEN_NODE, N.form("a").directlyBefore(CommonPatterns.skipForward(CommonPatterns.HYPHEN_NODE, N.form("t[êe]tes?").markAs("End"))))).reportEverythingTouched()
        .andOr(
          WordSeparation.withDependentsDetCaseAmod,
          N.directlyAfter(N.potentialPos("ART.*|PRO:PER.*"))
        ).and((n, m) -> {
          Node end = m.getMarkedNode("End");
          return m.withCorrector(NodeCorrector.replaceNodes(n, end, "Tête-à-" + (end.hasForm(".+s") ? "Têtes" : "Tête")));
        }),
      makeThreeWordCompound("Apres?", "ski", "Après-Ski-", "Après-Ski")
    ).message("Diese Phrase wird mit diakritischen Zeichen geschrieben");
  }

    /**
     * English "Risk(s)" and "Garden(s)" inside German text become "Risiko(s)", "Garten" and
     * "Gärten", unless RecommendedSpelling counts them as embedded English.
     */
    private static NodePattern englishWords() {
        return NodePattern.or(
                NodePattern.N.form("Risks?").and(typoRegexReplacement("Risk(s?)", "Risiko$1")),
                NodePattern.N.form("Garden").and(typoReplacement("Garten")),
                NodePattern.N.form("Gardens").and(typoReplacement("Gärten"))
        ).andNot(RecommendedSpelling.embeddedEnglishInGerman);
    }

    /**
     * Numbers 1 to 100 glued to "einhalb". All get the decimal form ("42einhalb" to "42,5"); 1 to
     * 10 also get the spelled-out compound, "3einhalb" to "dreieinhalb".
     */
    private static NodePattern spellOutNumbersEinhalb() {
        return
                NodePattern.N.form("([1-9]|[1-9][0-9]|100)einhalb")
                        .andOr(
                                NodePattern.N.form("([1-9]|10)einhalb")
                                        .message("Schreiben Sie die Zahl aus oder in Dezimalform")
                                        .and((node, match) -> {
                                            // The digits before "einhalb"; this branch only admits
                                            // 1 to 10, for which spellOut always returns a word,
                                            // so requireNonNull does not throw.
                                            String number = node.form().substring(0, node.form().indexOf("einhalb"));
                                            String spelledNumber = Objects.requireNonNull(spellOut(Integer.parseInt(number)));
                                            return match.withCorrector(NodeCorrector.replace(node, spelledNumber + "einhalb"));
                                        }),
                                NodePattern.N.message("Wandeln Sie das ganze Wort in Dezimalzahl um"))
                        .correct(NodeCorrector.regexReplace("(.*)einhalb", "$1,5"));
    }

    /**
     * Ordinal "1." to "12." followed by "Klässler", reported up to the dot.
     */
    private static NodePattern spellOutOrdinalKlaessler() {
        return NodePattern.N.inFormSequence(0, new String[]{"[1-9]|1[012]", "\\.", "Klässler[sn]?"})
                .withNeighbor(1, NodePattern.N.markAs("Punct")).reportRangeTo("Punct")
                .message("Schreiben Sie die Zahl aus")
                .and((node, match) -> {
                    // For "1. Klässler", "1" gives "erst", capitalized to "Erst" and followed by
                    // the lower-cased noun, so the three tokens become "Erstklässler"; the number
                    // is 1 to 12, for which spellOutOrdinalNumbers returns a stem.
                    String spelledNumber = Objects.requireNonNull(spellOutOrdinalNumbers(Integer.parseInt(node.form())));
                    return match.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(2), StringTools.uppercaseFirstChar(spelledNumber) + node.neighbor(2).lowForm()));
                });
    }

    /**
     * Index equals value: index 0 is "null", index 12 "zwölf"; the forms suit the start of a
     * compound.
     */
    private static final String[] compoundPartNumbers0_12 = {
            "null", "ein", "zwei", "drei", "vier", "fünf",
            "sechs", "sieben", "acht", "neun", "zehn",
            "elf", "zwölf"
    };

    /**
     * Returns the word for 0 to 12 and null for anything else, negatives included.
     */
    static @Nullable String spellOut(int number) {
        if (number < 13 && number >= 0) {
            return compoundPartNumbers0_12[number];
        }
        return null;
    }

    /**
     * Ordinal stems by value; index 0 is never returned, because spellOutOrdinalNumbers accepts
     * only 1 to 12.
     */
    private static final String[] ordinalStems0_12 = {
            "nullt", "erst", "zweit", "dritt", "viert", "fünft",
            "sechst", "siebt", "acht", "neunt", "zehnt",
            "elft", "zwölft"
    };

    /**
     * Returns the ordinal stem for 1 to 12, e.g. 3 gives "dritt"; 0, negatives and values above 12
     * give null.
     */
    static @Nullable String spellOutOrdinalNumbers(int number) {
        if (number < 13 && number > 0) {
            return ordinalStems0_12[number];
        }
        return null;
    }
}
