package ai.grazie.rules.de;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import static ai.grazie.rules.tree.NodePattern.N;

/**
 * German cases, named as in LanguageTool's tags ("SUB:DAT:SIN:MAS"), with the prepositions and
 * verbs that govern them.
 */
enum Case {
  /**
   * The names are put into tags and compared with tag parts, so they must stay spelled as the tags
   * spell them.
   */
  NOM, GEN, DAT, AKK;

  /** Prepositions by the cases their tags allow ("PRP:LOK+TMP+MOD:DAT+AKK"). */
  static final NodePattern accPreposition = N.pos("PRP:.*AKK").noPos("PRP:.*(DAT|GEN).*");
  /**
   * Prepositions that also allow AKK or GEN are excluded, so two-way prepositions fall only to
   * accDatPreposition.
   */
  static final NodePattern datPreposition = N.pos("PRP:.*DAT").noPos("PRP:.*(AKK|GEN).*");
  /**
   * The tags may list the pair in either order, so both orders are accepted.
   */
  static final NodePattern accDatPreposition = N.pos("PRP:.*(DAT\\+AKK|AKK\\+DAT)");
  /** Genitive prepositions, which colloquial German also uses with the dative ("wegen dem"). */
  static final NodePattern genDatPreposition = N.pos("PRP:.*GEN.*");

  /**
   * Verb lemmas by the argument they may take: "A" an accusative object, "D" a dative one, "refl" an
   * accusative reflexive ("sich freuen"), "DRefl" a dative reflexive ("sich etwas merken"), "umA"
   * "um" with an accusative ("sich um jemanden kümmern").
   */
  private static final Map<String, String> valences = Map.of(
    "A", "sehen|haben|kaufen|machen|finden|lesen|schreiben|brauchen|bringen|nehmen|geben|kennen|lieben|mögen|suchen|" +
         "verstehen|besuchen|essen|trinken|fragen|bekommen|holen|legen|setzen|stellen|bauen|öffnen|schließen|" +
         "verlieren|vergessen|waschen|ziehen|tragen|treffen|halten|lassen|sagen|zeigen|erklären|schicken|" +
         "benutzen|verwenden|erreichen|besitzen|enthalten|vermissen|bezahlen|erwarten|beenden|freuen|ärgern|" +
         "wundern|bedanken|beschweren|erinnern|fühlen|kümmern|bewerben|vorstellen|anziehen|interessieren",
    "D", "helfen|danken|gefallen|gehören|passen|schmecken|fehlen|folgen|antworten|glauben|gratulieren|" +
         "vertrauen|begegnen|gelingen|geben|zeigen|sagen|bringen|schicken|erklären|erzählen|schenken|leihen|" +
         "empfehlen|auffallen|einfallen|wehtun|leidtun|zuhören|widersprechen|nützen|schaden|ähneln|geschehen|passieren",
    "refl", "freuen|ärgern|wundern|bedanken|beschweren|erinnern|fühlen|kümmern|bewerben|beeilen|erholen|" +
            "verlieben|verabreden|verabschieden|entschuldigen|entschließen|entscheiden|gewöhnen|interessieren|" +
            "setzen|legen|waschen|anziehen|ausruhen|konzentrieren|schämen|sorgen|treffen|befinden|vorbereiten|wehren|bewähren",
    "DRefl", "merken|vorstellen|wünschen|ansehen|anschauen|überlegen|kaufen|leisten|nehmen|holen|denken|" +
             "erlauben|gönnen|einbilden|aneignen|putzen|waschen|brechen",
    "umA", "kümmern|bewerben|sorgen|handeln|drehen|bitten|kämpfen|streiten|bemühen|gehen|beneiden");

  /** Verbs that always have an accusative object. */
  static final NodePattern definitelyTransitive = N.pos("VER.*").lemma(
    "kaufen|besuchen|benutzen|verwenden|brauchen|erreichen|besitzen|enthalten|mögen|kennen|vermissen|" +
    "bezahlen|erwarten|beenden|bekommen|verlieren|vergessen|finden|nehmen|lieben|haben");

  /** The dative argument of "es geht": "wie geht es Ihnen". */
  static final NodePattern esGehtArg = N.withHead("i?obj|obl|dep|nsubj", N.lemma("gehen").withDependent("nsubj|expl", N.form("es")));

  /** A verb whose lemma may take the argument (see {@link #valences}). */
  static NodePattern mayHaveArg(String arg) {
    // The argument must be a key of valences.
    return N.pos("VER.*").lemma(valences.get(arg));
  }

  /**
   * A verb that may take the argument but has none in the tree: no dependent fills its slot. With a
   * separable particle the lemma is the whole verb ("fällt … auf" is "auffallen").
   */
  static NodePattern mayMissArgInContext(String arg) {
    // The pattern is compiled whole, so matches() needs the complete lemma and never a part of it.
    // For "fällt … auf", "auf" plus "fallen" gives "auffallen".
    Pattern lemmas = Pattern.compile(valences.get(arg), Pattern.CASE_INSENSITIVE);
    // The dependent that counts as filling the slot. The default covers "refl" and "DRefl": a
    // reflexive pronoun in any object role.
    NodePattern filled = switch (arg) {
      case "A" -> N.withDependent("obj", N.pos(".*AKK.*"));
      // A dative word with a "case" dependent belongs to a prepositional phrase, so it does not
      // fill the dative slot.
      case "D" -> N.withDependent("i?obj|obl", N.onlyPos("(SUB|PRO|EIG).*DAT.*").noDependents("case"));
      case "umA" -> N.withDependent("obl", N.withDependent("case", N.form("um")));
      default -> N.withDependent("obj|iobj|expl:pv", N.pos("PRO:REF.*"));
    };
    return N.pos("VER.*").and(node -> {
      Node prt = node.findSingleDependent("compound:prt");
      // Without a particle the prefix is empty and the bare lemma is tested.
      String prefix = prt == null ? "" : prt.lowForm();
      // One matching reading is enough.
      return node.lemmaReadings().stream().anyMatch(l -> lemmas.matcher(prefix + l).matches());
    }).andNot(filled);
  }

  /** The cases that a preposition's tags allow; fused ones ("im", "zum") have their article's case. */
  static Set<Case> prepositionCases(Node prep) {
    // Empty when the node has no PRP reading.
    Set<Case> result = EnumSet.noneOf(Case.class);
    for (String pos : prep.posReadings()) {
      if (!pos.startsWith("PRP:")) continue;
      // The last tag part is split on "+": "PRP:LOK+TMP+MOD:DAT+AKK" gives DAT and AKK. Parts that
      // name no case add nothing.
      for (String caze : pos.substring(pos.lastIndexOf(':') + 1).split("\\+")) {
        for (Case c : values()) {
          if (c.name().equals(caze)) result.add(c);
        }
      }
    }
    return result;
  }
}
