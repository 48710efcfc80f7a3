package ai.grazie.rules.ru;

import ai.grazie.rules.common.FeatureRestriction;
import ai.grazie.rules.tree.Node;

import java.util.EnumSet;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

/** How a word's case is restricted by the word governing it. */
class AgreementSet {
  /**
   * Static helpers only; never instantiated.
   */
  private AgreementSet() {
  }

  static @Nullable Node findPreposition(Node node) {
    return RussianTreePatterns.findOwnPreposition(node);
  }

  /**
   * The cases the head's valences, with the adjuncts any word takes, allow for the word with this
   * preposition (or without one); failing that, the cases the preposition governs; null when
   * neither is known.
   */
  static @Nullable FeatureRestriction<Case> calcStructureOrPrepositionCases(@Nullable Node prep, Node node) {
    Node head = node.head();
    if (head != null) {
      var valences = RussianValences.get(head);
      if (!valences.isEmpty()) {
        // Every argument of every valence, plus the adjuncts any word takes, adds the cases it
        // allows with this preposition; the EnumSet drops repeats and keeps declaration order.
        Set<Case> cases = StreamEx.of(valences).flatCollection(v -> v.arguments).append(RussianValences.adjuncts)
          .flatCollection(a -> RussianValences.prepositionCases(prep, a)).toCollection(() -> EnumSet.noneOf(Case.class));
        if (!cases.isEmpty()) return FeatureRestriction.restricted(head, cases.toArray(Case[]::new));
      }
    }
    // Also reached when the head has valences but none fits the preposition; without a preposition
    // there is nothing to fall back on.
    Set<Case> cases = prep == null ? null : Case.getPrepositionCases(prep);
    return cases == null ? null : FeatureRestriction.restricted(prep, cases.toArray(Case[]::new));
  }
}
