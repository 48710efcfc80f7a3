/*
 * Records, per rule id, which tree parameters rules read during a check. Tokens form a per-thread
 * stack: each new token remembers the current one, start pushes it, and finish pops it and returns
 * the map.
 */
package ai.grazie.rules.tree;

import ai.grazie.rules.MatchingResult;
import ai.grazie.rules.RuleSet;
import ai.grazie.rules.document.DocumentSentence;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

public class AccessedParameters {
  private static final ThreadLocal<AccessedParameters> current = new ThreadLocal<>();

  final Map<String, Set<Parameter>> result = new HashMap<>();
  /**
   * Captured at construction, before start installs this token, so it holds the enclosing token.
   */
  @Nullable private final AccessedParameters prev = current();
  boolean prohibitAccess;
  @ApiStatus.Internal public String ruleId;

  public static AccessedParameters start() {
    AccessedParameters token = new AccessedParameters();
    current.set(token);
    return token;
  }

  /** returns parameters accessed by rules during the period */
  public Map<String, Set<Parameter>> finish() {
    assert current() == this;
    if (prev == null) {
      current.remove();
    } else {
      current.set(prev);
    }
    return result;
  }

  void accessed(Parameter parameter) {
    if (prohibitAccess) throw new IllegalStateException("Crazy parses should not depend on parameters; accessed " + parameter);
    // ruleId must be set before any access is recorded.
    assert ruleId != null;
    result.computeIfAbsent(ruleId, __ -> new HashSet<>()).add(parameter);
  }

  @ApiStatus.Internal
  public static @Nullable AccessedParameters current() {
    return current.get();
  }

  public static MatchingResult checkDocument(RuleSet ruleSet, List<DocumentSentence.Parsed> doc) {
    AccessedParameters token = start();
    try {
      return ruleSet.checkDocument(doc);
    }
    finally {
      // In finally, so the enclosing token is restored even when the check throws.
      token.finish();
    }
  }
}
