package ai.grazie.rules;

import ai.grazie.rules.document.DocumentRule;
import ai.grazie.rules.document.DocumentSentence;
import ai.grazie.rules.document.Metadata;
import ai.grazie.rules.settings.TextStyle;
import ai.grazie.rules.tree.AccessedParameters;
import ai.grazie.rules.tree.Tree;

import java.util.ArrayList;
import java.util.List;

import one.util.streamex.StreamEx;

/** The rules that a text style enables, run over documents with that style's parameter values. */
public class RuleSet {
  private final TextStyle style;
  private final List<Rule> rules;

  public RuleSet(TextStyle style, List<Rule> rules) {
    this.style = style;
    // Disabled rules are dropped once here, so checkDocument never sees them; each rule's default
    // goes in as a supplier for when the style doesn't decide.
    this.rules = StreamEx.of(rules).filter(r -> style.isRuleEnabled(r.globalId(), r::isEnabledByDefault)).toList();
  }

  /**
   * Runs each rule of a sentence's language over its tree, then the document rules over all the
   * sentences with the metadata that the sentence rules gathered. The style's parameters are given
   * to the tree under each rule, so what reading them changes counts for every rule.
   */
  public MatchingResult checkDocument(List<DocumentSentence.Parsed> doc) {
    AccessedParameters accessed = AccessedParameters.current();
    List<RuleMatch> matches = new ArrayList<>();
    List<DocumentSentence.Analyzed> analyzed = new ArrayList<>();
    for (DocumentSentence.Parsed sentence : doc) {
      DocumentSentence.Parsed withParameters = sentence;
      Metadata metadata = Metadata.EMPTY;
      for (Rule rule : rules) {
        // A sentence without a tree gets no sentence-rule matches, but still reaches the document
        // rules with empty metadata.
        if (sentence.tree == null || rule.language() != sentence.language) continue;
        // Set before the tree takes the parameters, so the reads made while matching are credited
        // to this rule.
        if (accessed != null) accessed.ruleId = rule.globalId();
        Tree tree = sentence.tree.withParameters(style.paramValues());
        // Updated even when the rule then skips a flat tree; the sentence keeps its original tree
        // only if no rule of its language ran.
        withParameters = sentence.withTree(tree);
        if (tree.isFlat() && !rule.supportsFlatTrees()) continue;
        MatchingResult result = rule.match(tree);
        matches.addAll(result.matches());
        metadata = metadata.with(result.metadata());
      }
      analyzed.add(withParameters.withMetadata(metadata));
    }
    // Document rules run only after every sentence is analyzed, as they read all sentences'
    // metadata.
    for (Rule rule : rules) {
      if (rule instanceof DocumentRule documentRule) {
        if (accessed != null) accessed.ruleId = rule.globalId();
        matches.addAll(documentRule.checkDocument(analyzed).matches());
      }
    }
    return MatchingResult.from(matches);
  }
}
