package ai.grazie.rules.document;

import ai.grazie.rules.Example;
import ai.grazie.rules.MatchingResult;
import ai.grazie.rules.Rule;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/** A rule that looks at the sentences of a document together, after the rules of each sentence ran. */
public interface DocumentRule {
  /**
   * Runs on the analyzed sentences of one document together. The result holds every match found
   * across them.
   */
  MatchingResult checkDocument(List<DocumentSentence.Analyzed> sentences);

  /** A document rule whose pattern gathers metadata, and reports the matches that have a message. */
  abstract class PatternRule extends Rule.PatternRule implements DocumentRule {
    /**
     * The arguments go unchanged to Rule.PatternRule. The pattern comes as a supplier, not as a
     * built pattern.
     */
    protected PatternRule(String id, String displayName, String description, @Nullable String url,
                          Supplier<NodePattern> pattern, Example... examples) {
      super(id, displayName, description, url, pattern, examples);
    }
  }
}
