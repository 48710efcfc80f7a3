package ai.grazie.rules;

import ai.grazie.rules.document.Metadata;

import java.util.List;

/** The problems a rule found, and the metadata its matches gathered for document rules. */
public record MatchingResult(List<RuleMatch> matches, Metadata metadata) {
  public static final MatchingResult EMPTY = new MatchingResult(List.of(), Metadata.EMPTY);

  public static MatchingResult from(List<? extends RuleMatch> matches) {
    // copyOf keeps later changes to [matches] out of the result and throws on null elements.
    return new MatchingResult(List.copyOf(matches), Metadata.EMPTY);
  }
}
