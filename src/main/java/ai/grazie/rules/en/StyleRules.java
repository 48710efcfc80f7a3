/*
 * Lists English style rules and offers a helper for word replacements that also fix the article.
 * The passive rule is a pattern rule tagged with the readability flavor. The long-sentence rule
 * subclasses Rule and hands the whole tree to LongSentenceRule, reporting at most one match per
 * tree.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.Example;
import ai.grazie.rules.MatchingResult;
import ai.grazie.rules.NodeRuleMatch;
import ai.grazie.rules.Rule;
import ai.grazie.rules.StyleFlavor;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tree;

import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

import static ai.grazie.rules.tree.NodePattern.N;

/** Informal and other style-dependent wording. */
class StyleRules {
  /** The informal spelling of "love". */
  static final NodePattern luv = N.form("luv");

  /**
   * Builds new rule objects on each call and returns them in an immutable list.
   */
  static List<Rule> rules() {
    return List.of(
      new Rule.PatternRule("Style.LESS_READABLE_PASSIVE",
        "Passive voice",
        "A sentence in the passive voice, with the doer named after 'by', might be clearer in the active voice.",
        null,
        PassiveToActive::lessReadablePassive,
        new Example("The cake <b>was eaten</b> by the dog.", "The dog <b>ate</b> the cake.")
      ).styleFlavor(StyleFlavor.Readability),
      new Rule("Style.LONG_SENTENCE",
        "Long sentence",
        "Long sentences are harder to read; where a sentence can be split, the split is suggested.",
        null) {
        @Override
        public @NotNull MatchingResult match(Tree tree) {
          // A null result means the sentence gets no report.
          NodeMatch match = LongSentenceRule.checkTree(tree);
          // Each tree yields either no match or exactly one, wrapped with this rule.
          return match == null ? MatchingResult.EMPTY : MatchingResult.from(List.of(new NodeRuleMatch(this, match)));
        }

        // it counts words, which flat trees have too
        @Override
        public boolean supportsFlatTrees() {
          return true;
        }
      }
    );
  }

  /** Replaces the word by each of the words, fitting "a"/"an" before it: "an expensive price" → "a high price". */
  static NodePattern replaceFixArticle(List<String> replacements) {
    // Makes one corrector per replacement, in list order. Each joins the word swap with the
    // article fix computed for the new word, so "an expensive" becomes "a high". An empty list
    // gives a match with no correctors.
    return N.and((node, match) -> match.withCorrectors(
      StreamEx.of(replacements).map(r -> NodeCorrector.replace(node, r).join(Articles.fixArticle(node, r))).toList()));
  }
}
