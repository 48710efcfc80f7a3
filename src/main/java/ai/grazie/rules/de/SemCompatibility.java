package ai.grazie.rules.de;

import ai.grazie.rules.tree.Node;

import java.util.Map;

import one.util.streamex.EntryStream;

/**
 * How likely a noun goes with a predicate, by the meaning class of the noun ("Kaffee" is a drink,
 * "Café" a place) and the predicates typical of each class.
 */
enum SemCompatibility {
  Likely, Unlikely, Unknown;

  /** Noun lemmas by meaning class. */
  private static final Map<String, String> classes = Map.of(
    "drink", "Kaffee|Tee|Espresso|Cappuccino|Kakao|Bier|Wein|Saft|Wasser|Milch",
    "place", "Café|Restaurant|Kneipe|Bar|Bistro|Lokal|Gasthaus|Bäckerei");

  /** Verbs and adjectives typical of each class. */
  private static final Map<String, String> predicates = Map.of(
    "drink", "trinken|schlürfen|kochen|aufbrühen|brühen|mahlen|einschenken|eingießen|ausschenken|servieren|bestellen|" +
             "verschütten|zuckern|süßen|umrühren|heiß|kalt|warm|lauwarm|stark|schwarz|süß|bitter|frisch|lecker|koffeinfrei",
    "place", "besuchen|eröffnen|betreiben|schließen|sitzen|gehen|treffen|arbeiten|warten|betreten|verlassen|" +
             "gemütlich|voll|leer|klein|gelegen|neu|beliebt|italienisch|französisch|geöffnet");

  /**
   * Likely when the predicate is typical of the noun's class, Unlikely when it is typical only of
   * another class, Unknown when the noun or the predicate belongs to none.
   */
  static SemCompatibility getCompatibility(Node noun, Node predicate) {
    // Map.of has no fixed iteration order, so a lemma must belong to at most one class for the
    // result to be stable.
    String nounClass = EntryStream.of(classes).filterValues(noun::hasLemma).keys().findFirst().orElse(null);
    if (nounClass == null) return Unknown;
    if (predicate.hasLemma(predicates.get(nounClass))) return Likely;
    // "Kaffee" with "trinken" gives Likely, "Café" with "trinken" gives Unlikely, and "Kaffee"
    // with "lesen" gives Unknown.
    return predicates.values().stream().anyMatch(predicate::hasLemma) ? Unlikely : Unknown;
  }
}
