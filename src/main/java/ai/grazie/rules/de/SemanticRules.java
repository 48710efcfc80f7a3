package ai.grazie.rules.de;

import ai.grazie.rules.tree.NodePattern;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;

/** Words of meaning classes that German rules check. */
class SemanticRules {
  /** Relatives: "Mama", "Opa", "Schwester", ... */
  static final NodePattern familyMembers = N.lemma(
    "Mama|Mami|Mutti|Mutter|Papa|Papi|Vati|Vater|Oma|Omi|Opa|Großmutter|Großvater|Tante|Onkel|Bruder|Schwester|" +
    "Sohn|Tochter|Cousin|Cousine|Neffe|Nichte|Enkel|Enkelin|Schwager|Schwägerin|Schwiegermutter|Schwiegervater");

  /** People and animals: named persons, personal pronouns but "es", and nouns of people and animals. */
  static final NodePattern animate = or(
    N.label("PERSON"),
    N.pos("PRO:PER.*").noForm("es"),
    familyMembers,
    N.lemma(".*(mensch|mann|frau|kind|person|leute|freund|freundin|kollege|kollegin|schüler|schülerin|lehrer|lehrerin|" +
            "arzt|ärztin|patient|patientin|nachbar|nachbarin|chef|chefin|kunde|kundin|baby|tier|hund|katze|pferd|vogel)"));

  /**
   * Saturday has two lemmas, "Samstag" and "Sonnabend", and both count.
   */
  static final NodePattern dayOfWeek = N.lemma("Montag|Dienstag|Mittwoch|Donnerstag|Freitag|Samstag|Sonnabend|Sonntag");

  /** Verbs introducing what someone says: "sagte der Autor". */
  static final NodePattern directSpeechVerb = N.lemma(
    "sagen|schreiben|erklären|meinen|antworten|fragen|betonen|berichten|erzählen|behaupten|erwidern|rufen|" +
    "fordern|warnen|ergänzen|fügen|hinzufügen|sprechen|zitieren|versprechen|schildern|kritisieren");

  /**
   * The list includes spans of no fixed length ("Moment", "Augenblick", "Weile"). The matching is
   * by lemma, so inflected forms count too.
   */
  static final NodePattern timeUnit = N.lemma(
    "Sekunde|Minute|Stunde|Tag|Woche|Wochenende|Monat|Jahr|Jahrzehnt|Jahrhundert|Jahrtausend|Semester|Quartal|Moment|Augenblick|Weile");

  /** Units of measure and money. */
  static final NodePattern units = N.lemma(
    ".*meter|.*gramm|Kilo|Tonne|.*liter|Grad|Prozent|Euro|Cent|Dollar|Franken|Pfund|Stück|Seite|Byte|.*byte|Watt|.*watt|Volt|Hektar");
}
