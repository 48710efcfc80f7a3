/*
 * Checks German rules end to end on hand-built dependency trees. A parameterized test runs one
 * example sentence per rule id. Each example must yield exactly one match, with the given message
 * and the corrected sentences its fixes produce. Further tests check the rule list and cover cases
 * where a rule must rebuild inflected phrases, read verb arguments, or follow the Swiss variant.
 * Every tree comes from parse, which splits a token string and hands it to DeTrees, and every
 * result comes from DeTrees.check.
 */
package ai.grazie.rules.de;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.Rule;

import java.util.List;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import static ai.grazie.rules.de.DeTrees.check;
import static ai.grazie.rules.de.DeTrees.swiss;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.params.provider.Arguments.arguments;

class GermanRulesTest {
  /** A tree from tokens "FORM HEAD DEPREL" joined by "|". */
  private static ai.grazie.rules.tree.Tree parse(String text, String tokens) {
    // Each token is "FORM HEAD DEPREL", where HEAD is the 1-based position of the governing token
    // and 0 marks the root. In "Ich 2 nsubj|weiß 0 root", "Ich" depends on "weiß".
    return DeTrees.parse(text, tokens.split("\\|"));
  }

  /** For each rule of SpellingRules, Redundancy, VerbFormChoice and WrongApostrophe: a sentence, its message and corrections. */
  static Stream<Arguments> examples() {
    // Each entry is a rule id, the sentence, its tokens, and the expected match as its message
    // followed by each corrected sentence. Tokens follow the forms the rule must see: in "Die 1.
    // Klässler" the number and its period are separate tokens.
    return Stream.of(
      arguments("Spelling.OLD_SPELLING", "Ich weiß, daß du kommst.", "Ich 2 nsubj|weiß 0 root|, 6 punct|daß 6 mark|du 6 nsubj|kommst 2 ccomp|. 2 punct",
                List.of("Nach der neuen Rechtschreibung schreibt man „dass“", "Ich weiß, dass du kommst.")),
      arguments("Spelling.LATIN_CYRILLIC_CONFUSION", "Iсh habe Hunger.", "Iсh 2 nsubj|habe 0 root|Hunger 2 obj|. 2 punct",
                List.of("Kyrillischer Buchstabe „с“ in „Iсh“", "Ich habe Hunger.")),
      arguments("Spelling.MISPLACED_SPACE", "Auf dem Flughafen wa res warm.", "Auf 3 case|dem 3 det|Flughafen 6 obl|wa 6 cop|res 6 nsubj|warm 0 root|. 6 punct",
                List.of("Meinten Sie „war es“?", "Auf dem Flughafen war es warm.")),
      arguments("Spelling.SIMILAR_WORD_CONFUSION", "Er ist seid letzte Woche bei uns.",
                "Er 7 nsubj|ist 7 cop|seid 5 case|letzte 5 amod|Woche 7 obl|bei 7 case|uns 0 root|. 7 punct",
                List.of("Meinten Sie „seit“?", "Er ist seit letzte Woche bei uns.")),
      arguments("Spelling.DIGRAPH_NORMALIZATION", "Wir fahren nach Muenchen.", "Wir 2 nsubj|fahren 0 root|nach 4 case|Muenchen 2 obl|. 2 punct",
                List.of("Meinten Sie „München“?", "Wir fahren nach München.")),
      arguments("Spelling.CONTRACTION_ES", "Hier gehts zur Bewerbung.", "Hier 2 advmod|gehts 0 root|zur 4 case|Bewerbung 2 obl|. 2 punct",
                List.of("Möchten Sie eine konventionelle Form der Standardsprache verwenden?", "Hier geht’s zur Bewerbung.", "Hier geht es zur Bewerbung.")),
      arguments("Spelling.MISSING_DIACRITICS", "Viele Bauten der Belle Epoque zerfallen.",
                "Viele 2 det|Bauten 6 nsubj|der 4 det|Belle 2 nmod|Epoque 4 flat|zerfallen 0 root|. 6 punct",
                List.of("Diese Phrase wird mit diakritischen Zeichen geschrieben", "Viele Bauten der Belle Époque zerfallen.")),
      arguments("Spelling.COMMON_TYPOS", "Sie müssen nicht au?er Acht gelassen werden.",
                "Sie 6 nsubj:pass|müssen 6 aux|nicht 6 advmod|au?er 5 case|Acht 6 obl|gelassen 0 root|werden 6 aux:pass|. 6 punct",
                List.of("Meinten Sie „außer“?", "Sie müssen nicht außer Acht gelassen werden.")),
      arguments("Spelling.PROPER_NAMES", "Welche MarkDown-Variante verwenden Sie?",
                "Welche 4 det|MarkDown 4 compound|- 4 punct|Variante 5 obj|verwenden 0 root|Sie 5 nsubj|? 5 punct",
                List.of("Meinten Sie „Markdown“?", "Welche Markdown-Variante verwenden Sie?")),
      arguments("Spelling.WORD_SEPARATION", "Die EU Kommission tagt heute.", "Die 3 det|EU 3 compound|Kommission 4 nsubj|tagt 0 root|heute 4 advmod|. 4 punct",
                List.of("Zusammensetzungen mit Abkürzungen werden mit Bindestrich geschrieben", "Die EU-Kommission tagt heute.")),
      arguments("Spelling.MULTI_WORD", "Ich wohne in Garmisch Partenkirchen.", "Ich 2 nsubj|wohne 0 root|in 4 case|Garmisch 2 obl|Partenkirchen 4 flat|. 2 punct",
                List.of("Meinten Sie „Garmisch-Partenkirchen“?", "Ich wohne in Garmisch-Partenkirchen.")),
      arguments("Spelling.NUMBERS_AS_COMPOUND_PART", "Die 1. Klässler lernen viel.", "Die 4 det|1 4 amod|. 2 punct|Klässler 5 nsubj|lernen 0 root|viel 5 advmod|. 5 punct",
                List.of("Schreiben Sie die Zahl aus", "Die Erstklässler lernen viel.")),
      arguments("Style.REDUNDANCY", "Alle vier Gründungsmitglieder entstammen aus derselben Ortschaft.",
                "Alle 3 det|vier 3 nummod|Gründungsmitglieder 4 nsubj|entstammen 0 root|aus 7 case|derselben 7 det|Ortschaft 4 obl|. 4 punct",
                List.of("Vermeiden Sie die Verwendung von überflüssigen Ausdrücken", "Alle vier Gründungsmitglieder entstammen derselben Ortschaft.",
                        "Alle vier Gründungsmitglieder stammen aus derselben Ortschaft.", "Alle vier Gründungsmitglieder kommen aus derselben Ortschaft.")),
      arguments("Style.REDUNDANT_DANN", "Wenn ich abnehme, dann werde ich schlank sein.",
                "Wenn 3 mark|ich 3 nsubj|abnehme 8 advcl|, 3 punct|dann 8 advmod|werde 8 aux|ich 8 nsubj|schlank 0 root|sein 8 cop|. 8 punct",
                List.of("Das Wort „dann“ ist redundant, da der Hauptsatz bereits die Konsequenz impliziert", "Wenn ich abnehme, werde ich schlank sein.")),
      arguments("Style.AWKWARD_WORDING", "Ich komme morgen am Morgen wieder.", "Ich 2 nsubj|komme 0 root|morgen 2 advmod|am 5 case|Morgen 3 nmod|wieder 2 advmod|. 2 punct",
                List.of("Die doppelte Erwähnung des Zeitpunkts „morgen“ und „am Morgen“ ist redundant", "Ich komme morgen wieder.", "Ich komme morgen am Vormittag wieder.")),
      arguments("Grammar.VERB_FORM_CHOICE", "Danach kannst du es anpasse.", "Danach 5 advmod|kannst 5 aux|du 5 nsubj|es 5 obj|anpasse 0 root|. 5 punct",
                List.of("Bei Modalverben wird der Infinitiv verwendet", "Danach kannst du es anpassen.")),
      arguments("Grammar.WRONG_APOSTROPHE", "Wir freuen uns auf die Foto's.", "Wir 2 nsubj|freuen 0 root|uns 2 obj|auf 6 case|die 6 det|Foto 2 obl|'s 6 case|. 2 punct",
                List.of("Setzen Sie bei Pluralformen von Substantiven keinen Apostroph", "Wir freuen uns auf die Fotos."))
    );
  }

  @ParameterizedTest
  @MethodSource("examples")
  void reportsWithMessageAndCorrections(String ruleId, String text, String tokens, List<String> expected) {
    // Wrapping expected in List.of requires exactly one match per example; a second match or none
    // fails the test.
    assertEquals(List.of(expected), check(ruleId, parse(text, tokens)));
  }

  @Test
  void germanRulesHaveEveryRuleOnce() {
    List<Rule> rules = GermanRules.rules();
    List<String> ids = StreamEx.of(rules).map(Rule::id).toList();
    // Any duplicated id makes the distinct count smaller than the list size.
    assertEquals(ids.size(), StreamEx.of(ids).distinct().count());
    assertTrue(StreamEx.of(rules).allMatch(r -> r.language() == Language.GERMAN));
    // The global id is the local id with the prefix "Grazie.RuleEngine.De.", and the list must
    // start with OLD_SPELLING.
    assertEquals("Grazie.RuleEngine.De.Spelling.OLD_SPELLING", rules.getFirst().globalId());
    // These two rules are shared with other languages and have no example here, which is why the
    // count below subtracts 2.
    assertTrue(ids.containsAll(List.of("Typography.ASCII_APPROXIMATIONS", "Style.SENTENCE_CAPITALIZATION")));
    // the examples above cover every German rule of its own
    assertEquals(ids.size() - 2, examples().count());
  }

  @Test
  void knownPhrasesAreNotFoundInsideThemselves() {
    // The sentence already uses the correct multi-word phrase "à la carte", so MULTI_WORD must not
    // match inside it.
    String tokens = "Wir 2 nsubj|bestellen 0 root|das 4 det|Menü 2 obj|à 7 case|la 7 det|carte 4 nmod|. 2 punct";
    assertEquals(List.of(), check("Spelling.MULTI_WORD", parse("Wir bestellen das Menü à la carte.", tokens)));
    var withoutAccent = parse("Wir bestellen das Menü a la carte.", tokens.replace('à', 'a'));
    // Without the accent MULTI_WORD still stays silent; the missing diacritic is left to its own
    // rule, checked next.
    assertEquals(List.of(), check("Spelling.MULTI_WORD", withoutAccent));
    assertEquals(List.of(List.of("Diese Phrase wird mit diakritischen Zeichen geschrieben", "Wir bestellen das Menü à la carte.")), check("Spelling.MISSING_DIACRITICS", withoutAccent));
  }

  @Test
  void redundantMit() {
    // The particle "mit" is a compound:prt child of "einbeziehen", and the fix removes it.
    assertEquals(List.of(List.of("Das Wort „mit“ ist überflüssig, da „einbeziehen“ bereits Teilnahme oder Inklusion bedeutet", "Wir müssen alle Kollegen einbeziehen.")),
                 check("Style.REDUNDANCY", parse("Wir müssen alle Kollegen mit einbeziehen.",
                                                 "Wir 6 nsubj|müssen 6 aux|alle 4 det|Kollegen 6 obj|mit 6 compound:prt|einbeziehen 0 root|. 6 punct")));
  }

  @Test
  void articlesAgreeWithTheirNouns() {
    // both cases that "in" governs give an article
    assertEquals(List.of(List.of("Meinten Sie einen bestimmten Artikel?", "Ich gehe in der Stadt.", "Ich gehe in die Stadt.")),
                 check("Spelling.SIMILAR_WORD_CONFUSION", parse("Ich gehe in de Stadt.", "Ich 2 nsubj|gehe 0 root|in 5 case|de 5 det|Stadt 2 obl|. 2 punct")));
    // "den" doesn't agree with "Problem", so it is the particle "denn"
    assertEquals(List.of(List.of("Meinten Sie „denn“?", "Wo ist denn das Problem?")),
                 check("Spelling.SIMILAR_WORD_CONFUSION", parse("Wo ist den das Problem?", "Wo 2 advmod|ist 0 root|den 5 det|das 5 det|Problem 2 nsubj|? 2 punct")));
    // Here "den" agrees with the masculine accusative "Hund", so it is a real article and nothing
    // is reported.
    assertEquals(List.of(), check("Spelling.SIMILAR_WORD_CONFUSION", parse("Wo hat er den Hund?", "Wo 2 advmod|hat 0 root|er 2 nsubj|den 5 det|Hund 2 obj|? 2 punct")));
    // a numeral asks for the plural
    assertEquals(List.of(List.of("Meinten Sie „Sprachen“?", "Er spricht viele Sprachen.")),
                 check("Spelling.SIMILAR_WORD_CONFUSION", parse("Er spricht viele Sprach.", "Er 2 nsubj|spricht 0 root|viele 4 det|Sprach 2 obj|. 2 punct")));
    // "großen" is masculine accusative, which fits the masculine noun "Spaß".
    assertEquals(List.of(List.of("Meinten Sie „Spaß“?", "Das macht großen Spaß.")),
                 check("Spelling.SIMILAR_WORD_CONFUSION", parse("Das macht großen Spas.", "Das 2 nsubj|macht 0 root|großen 4 amod|Spas 2 obj|. 2 punct")));
  }

  @Test
  void rebuildsNounPhrasesInOtherCases() {
    // The fix changes the verb and rebuilds its object. "zu dem Kauf" becomes "für den Kauf": the
    // new preposition takes the accusative, so the article changes with it.
    assertEquals(List.of(List.of("Das Verb „sich entschließen“ bezieht sich nur auf Sachverhalte und nicht auf Sachen oder Personen",
                                 "Er entschied sich für den Kauf.")),
                 check("Grammar.VERB_FORM_CHOICE", parse("Er entschloss sich zu dem Kauf.",
                                                         "Er 2 nsubj|entschloss 0 root|sich 2 obj|zu 6 case|dem 6 det|Kauf 2 obl|. 2 punct")));
    // The cardinal "drei" becomes an ordinal inflected to agree with "den ... Platz".
    assertEquals(List.of(List.of("Meinten Sie „dritten“?", "Er belegte den dritten Platz.")),
                 check("Spelling.SIMILAR_WORD_CONFUSION", parse("Er belegte den drei Platz.", "Er 2 nsubj|belegte 0 root|den 5 det|drei 5 amod|Platz 2 obj|. 2 punct")));
    // The possessive with an apostrophe is rewritten as a genitive. "diesem Autor" becomes "dieses
    // Autors" and moves after "Buch", which itself takes the genitive "des Buches".
    assertEquals(List.of(List.of("Bilden Sie den Genitiv durch Versetzen von „Autor“ oder formulieren Sie den Satz um", "Ich lese des Buches dieses Autors.")),
                 check("Grammar.WRONG_APOSTROPHE", parse("Ich lese von diesem Autor's Buch.",
                                                         "Ich 2 nsubj|lese 0 root|von 5 case|diesem 5 det|Autor 7 nmod|'s 5 case|Buch 2 obl|. 2 punct")));
    // For the kinship noun "Mama" the fix only drops the apostrophe and keeps the same order.
    assertEquals(List.of(List.of("Verwenden Sie keinen Apostroph bei Verwandtschaftsnamen im Genitiv", "Das ist Mamas Auto.")),
                 check("Grammar.WRONG_APOSTROPHE", parse("Das ist Mama's Auto.", "Das 5 nsubj|ist 5 cop|Mama 5 nmod:poss|'s 3 case|Auto 0 root|. 5 punct")));
  }

  @Test
  void verbsByTheirArguments() {
    // Shared message for both directions of the liegen/legen confusion.
    String liegenLegen = "Verwenden Sie „liegen“ zur Beschreibung eines Zustands und „legen“ zur Beschreibung einer aktiven Handlung";
    assertEquals(List.of(List.of(liegenLegen, "Er liegt im Bett.")),
                 check("Spelling.SIMILAR_WORD_CONFUSION", parse("Er legt im Bett.", "Er 2 nsubj|legt 0 root|im 4 case|Bett 2 obl|. 2 punct")));
    // the particle makes "auffallen", which takes a dative
    assertEquals(List.of(List.of("Meinten Sie „mir“?", "Das fällt mir sofort auf.")),
                 check("Spelling.SIMILAR_WORD_CONFUSION", parse("Das fällt mit sofort auf.",
                                                                "Das 2 nsubj|fällt 0 root|mit 2 iobj|sofort 2 advmod|auf 2 compound:prt|. 2 punct")));
    // "mich" as an object of "danken" points to the reflexive verb "bedanken", and the fix
    // inflects it for "ich".
    assertEquals(List.of(List.of("Reflexiv ist nur das Verb „bedanken“, nicht „danken“", "Ich bedanke mich für die Hilfe.")),
                 check("Spelling.SIMILAR_WORD_CONFUSION", parse("Ich danke mich für die Hilfe.",
                                                                "Ich 2 nsubj|danke 0 root|mich 2 obj|für 6 case|die 6 det|Hilfe 2 obl|. 2 punct")));
    // Drinking selects the drink "Kaffee", while the location phrase below selects the place
    // "Café". The same pair of words is corrected in opposite directions by context.
    assertEquals(List.of(List.of("Meinten Sie „Kaffee“?", "Ich trinke einen Kaffee.")),
                 check("Spelling.SIMILAR_WORD_CONFUSION", parse("Ich trinke einen Café.", "Ich 2 nsubj|trinke 0 root|einen 4 det|Café 2 obj|. 2 punct")));
    assertEquals(List.of(List.of("Meinten Sie den Ort „Café“?", "Wir sitzen im Café.")),
                 check("Spelling.SIMILAR_WORD_CONFUSION", parse("Wir sitzen im Kaffee.", "Wir 2 nsubj|sitzen 0 root|im 4 case|Kaffee 2 obl|. 2 punct")));
  }

  @Test
  void swissGermanWritesSs() {
    // Without the Swiss parameter "Strasse" counts as a misspelling of "Straße".
    var strasse = parse("Die Strasse ist breit.", "Die 2 det|Strasse 4 nsubj|ist 4 cop|breit 0 root|. 4 punct");
    assertEquals(List.of(List.of("Meinten Sie „Straße“?", "Die Straße ist breit.")), check("Spelling.DIGRAPH_NORMALIZATION", strasse));
    // With the Swiss variant, ss is the expected spelling and no match is reported.
    assertEquals(List.of(), check("Spelling.DIGRAPH_NORMALIZATION", swiss(strasse)));
    var weis = parse("Ich weis es nicht.", "Ich 2 nsubj|weis 0 root|es 2 obj|nicht 2 advmod|. 2 punct");
    assertEquals(List.of(List.of("Meinten Sie „weiß“?", "Ich weiß es nicht.")), check("Spelling.SIMILAR_WORD_CONFUSION", weis));
    // The same error "weis" gets a different correction per variant: "weiß" by default, "weiss"
    // for Swiss.
    assertEquals(List.of(List.of("Meinten Sie „weiss“?", "Ich weiss es nicht.")), check("Spelling.SIMILAR_WORD_CONFUSION", swiss(weis)));
  }

  @Test
  void englishWordsInGermanText() {
    // An English word with a close German match is replaced by the German noun.
    assertEquals(List.of(List.of("Meinten Sie „Garten“?", "Wir sitzen im Garten.")),
                 check("Spelling.SIMILAR_WORD_CONFUSION", parse("Wir sitzen im Garden.", "Wir 2 nsubj|sitzen 0 root|im 4 case|Garden 2 obl|. 2 punct")));
    // a name stays English
    assertEquals(List.of(), check("Spelling.SIMILAR_WORD_CONFUSION", parse("Wir waren im Madison Square Garden.",
                                                                           "Wir 2 nsubj|waren 0 root|im 4 case|Madison 2 obl|Square 4 flat|Garden 4 flat|. 2 punct")));
    // Two fixes are offered, in this order: hyphenated "10-fach" and joined "10fach".
    assertEquals(List.of(List.of("„fach“ wird mit der Zahl zusammengeschrieben", "Der Preis stieg um das 10-fach.", "Der Preis stieg um das 10fach.")),
                 check("Spelling.WORD_SEPARATION", parse("Der Preis stieg um das 10 fach.",
                                                         "Der 2 det|Preis 3 nsubj|stieg 0 root|um 7 case|das 7 det|10 7 nummod|fach 3 obl|. 3 punct")));
  }
}
