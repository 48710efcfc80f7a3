package ai.grazie.rules.de;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;

import one.util.streamex.StreamEx;

/** Style helpers that German rules share: rebuilding noun phrases in a preferred wording. */
class StyleRules {
  /** A preposition merged with its article, as "im" for "in dem"; it determines its noun like an article. */
  static final NodePattern mergedPreposition = AdjDeclination.anyFusedPreposition;

  /** The gender most of the noun's readings have, or ALG when they have none. */
  static AgreementSet.Gender pickGender(Node noun) {
    return pick(noun, AgreementSet.Gender.values(), AgreementSet.Gender.ALG);
  }

  /** The number a numeral imposes on the phrase, else the one most of the noun's readings have, singular on a tie. */
  static AgreementSet.Number pickNumber(Node noun, AgreementSet set) {
    // A number restriction set by a numeral wins over the noun's readings.
    return set.numberRestriction != null ? set.numberRestriction : pick(noun, AgreementSet.Number.values(), AgreementSet.Number.SIN);
  }

  private static <T extends Enum<T>> T pick(Node noun, T[] values, T fallback) {
    // The strict > keeps the earlier value in enum order on a tie. When no reading names any
    // value, the fallback is kept.
    T best = fallback;
    long bestCount = 0;
    for (T value : values) {
      // Values are compared with whole tag parts: "SUB:NOM:SIN:MAS" counts for SIN and for MAS.
      // Only noun and proper-noun readings count.
      long count = StreamEx.of(noun.posReadings()).filter(pos -> pos.matches("(SUB|EIG):.*") && List.of(pos.split(":")).contains(value.name())).count();
      if (count > bestCount) {
        best = value;
        bestCount = count;
      }
    }
    return best;
  }

  /**
   * The adjective of the basic form ("dritt") declined to fit the noun phrase of the head: "der dritte
   * Platz", "den dritten Platz". Each reading of the phrase that agrees gives one form.
   */
  static List<String> getAdjLikeForm(String basicForm, Node head) {
    AgreementSet set = AgreementSet.createRelaxed(head);
    // A form's own declination is used when it has one. Otherwise the declination comes from the
    // head's noun phrase.
    List<String> result = set == null ? List.of() : StreamEx.of(set.calcForms())
      .map(f -> basicForm + (f.declination() != null ? f.declination() : AdjDeclination.fromNPHead(head)).ending(f.caze(), f.number(), f.gender()))
      .distinct().toList();
    // When there is no agreement set or no form, the result is the basic form plus "e": "dritt"
    // gives "dritte".
    return result.isEmpty() ? List.of(basicForm + "e") : result;
  }
}
