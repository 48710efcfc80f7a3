package ai.grazie.rules.common;

import ai.grazie.rules.tree.Node;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The feature values (e.g. cases) that a word allows its dependent, with the reason to name in
 * messages: the quoted governing word.
 */
public record FeatureRestriction<T>(String reason, Set<T> allowed) {
  @SafeVarargs
  public static <T> FeatureRestriction<T> restricted(Node reason, T... allowed) {
    return restricted(reason.quotedPresentableText(), allowed);
  }

  @SafeVarargs
  public static <T> FeatureRestriction<T> restricted(String reason, T... allowed) {
    // Insertion order, so suggestions built from the values come in a stable order
    return new FeatureRestriction<>(reason, Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(allowed))));
  }
}
