/*
 * A document-level check that sentence starts are capitalized consistently. Within each fragment
 * of consistency-checked sentences it finds each sentence's first word. It reports lowercase
 * starts only when some other counted sentence in the same fragment starts with an uppercase
 * letter. Per-tree matching returns nothing, so all work happens in checkDocument. Every reported
 * problem shares one fix that capitalizes all flagged starts of its fragment, and hover ranges
 * that cover every counted start.
 */
package ai.grazie.rules.common;

import ai.grazie.gec.model.problem.ProblemFix;
import ai.grazie.nlp.patterns.standard.LikelyPatterns;
import ai.grazie.rules.Example;
import ai.grazie.rules.MatchingResult;
import ai.grazie.rules.Rule;
import ai.grazie.rules.RuleMatch;
import ai.grazie.rules.document.ConsistencyChecker;
import ai.grazie.rules.document.DocumentRule;
import ai.grazie.rules.document.DocumentSentence;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;
import ai.grazie.text.exclusions.Exclusion;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.languagetool.tools.StringTools;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_LIKE_NODE;
import static ai.grazie.rules.common.CommonPatterns.HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.anySlash;
import static ai.grazie.rules.common.CommonPatterns.inCodeContext;
import static ai.grazie.rules.common.CommonPatterns.isCustomCase;
import static ai.grazie.rules.common.CommonPatterns.nonWordPunct;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;

public class SentenceCapitalizationRule extends Rule implements DocumentRule {

  /**
   * A lowercase identifier-like token without POS readings, glued to a following hyphen; such a
   * first word stops the sentence from being checked.
   */
  private static final NodePattern looksLikeProductName = N.formCaseSensitive("[a-z][a-z_0-9]+").noPos()
    .noSpaceAfter().directlyBefore(HYPHEN_NODE);

  /**
   * Quotes and hyphen-like marks may precede the first word; any other non-word punctuation makes
   * findFirstWord give up.
   */
  private static final NodePattern allowedPunctuation = or(
    N.form("[" + Quotes.ALL + "]"),
    HYPHEN_LIKE_NODE
  );

  /**
   * Path fragments: a token glued to a following slash, or a drive-style form such as "c:/d…".
   */
  private static final NodePattern pathPart = or(
    N.noSpaceAfter().directlyBefore(anySlash),
    N.form("[a-z]:[/\\\\][a-z].*")
  );
  /**
   * Any of these as the first word drops the sentence, for example a word right after a bracket or
   * backtick, or a letters-plus-digits token like "ab12".
   */
  private static final NodePattern ignoreFirstWord = or(
    looksLikeProductName, pathPart,
    N.directlyAfter(N.form("[\\[{<(`]")),
    N.form("\\p{L}{1,2}\\d+"),
    inCodeContext
  );

  private final String message;
  private final String capitalizeFix;

  public SentenceCapitalizationRule(String displayName, String description, @Nullable String url, String example, String message, String capitalizeFix) {
    super("Style.SENTENCE_CAPITALIZATION", displayName, description, url, createExample(example));
    this.message = message;
    this.capitalizeFix = capitalizeFix;
  }

  private static Example createExample(String example) {
    // The example must start lowercase. Its first two characters are bolded, and capitalized in
    // the corrected version, so "this is" becomes "<b>Th</b>is is".
    assert StringTools.startsWithLowercase(example);
    return new Example(
      "<b>" + example.substring(0, 2) + "</b>" + example.substring(2),
      "<b>" + StringTools.uppercaseFirstChar(example.substring(0, 2)) + "</b>" + example.substring(2)
    );
  }

  @Override
  @NotNull
  public MatchingResult match(Tree tree) {
    return MatchingResult.EMPTY;
  }

  private static boolean mustBeUpperCase(Node node) {
    // Capitalized, has POS readings, yet its lowercased form gets no reading with a POS, so the
    // uppercase start cannot be taken as a sentence-start convention.
    return Character.isUpperCase(node.form().charAt(0)) && !node.posReadings().isEmpty() &&
      node.tree().treeSupport().tagToken(node.lowForm()).tokenReadings()
        .stream().noneMatch(r -> r.pos() != null);
  }

  @SuppressWarnings("deprecation")
  @Override
  public MatchingResult checkDocument(List<DocumentSentence.Analyzed> sentences) {
    // Structure is inferred only when no sentence carries intro information.
    if (sentences.stream().allMatch(s -> s.intro.isEmpty())) {
      // no structure information is given, so infer it
      sentences = DocumentSentence.inferStructure(sentences);
    }

    List<RuleMatch> matches = new ArrayList<>();
    for (List<DocumentSentence.Analyzed> fragment : DocumentSentence.fragments(ConsistencyChecker.onlyConsistencyEnabledDomains(sentences))) {
      // a single sentence has nothing to be compared with
      if (fragment.size() <= 1) {
        continue;
      }

      matches.addAll(checkFragment(fragment));
    }

    return MatchingResult.from(matches);
  }

  private List<RuleMatch> checkFragment(List<DocumentSentence.Analyzed> fragment) {
    List<ProblemFix.Part.Change> correctors = new ArrayList<>();
    List<TextRange> hoverRanges = new ArrayList<>();
    List<RuleMatch> problems = new ArrayList<>();
    // Set by any counted uppercase start. Without one, lowercase starts are the fragment's own
    // convention and nothing is reported.
    boolean hasCaps = false;

    for (DocumentSentence.Analyzed sentence : fragment) {
      Tree tree = sentence.tree;
      // Sentences without a tree or in another language count neither way.
      if (tree == null || sentence.language != language()) continue;

      Node node = findFirstWord(tree);
      if (node == null) continue;

      // An unknown exclusion at or before the first word means the start cannot be judged.
      if (hasUnknownExclusionsBefore(sentence, node.startOffset())) {
        continue;
      }

      // Highlights the first two characters in sentence offsets, then shifted to document offsets.
      var highlightInSentence = TextRange.fromLength(node.startOffset(), 2);
      var highlightInDoc = highlightInSentence.shiftRight(tree.startOffset());
      hoverRanges.add(highlightInDoc);
      if (Character.isUpperCase(node.form().charAt(0))) {
        hasCaps = true;
      } else {
        // Suppressions are stored relative to the sentence, so the unshifted range is compared.
        if (!sentence.suppressions.contains(highlightInSentence)) {
          correctors.add(new ProblemFix.Part.Change(
            new ai.grazie.text.TextRange(node.startOffset(), node.endOffset()).shift(tree.startOffset()),
            StringTools.uppercaseFirstChar(node.form())
          ));

          problems.add(new RuleMatch(this, message) {
            @Override
            public NodeMatch.SuppressableKind suppressableKind() {
              return NodeMatch.SuppressableKind.UPPERCASE_SENTENCE_START;
            }

            @Override
            public List<ProblemFix> problemFixes() {
              // Reads the shared list when called, so the fix holds changes for every lowercase
              // start in the fragment, including ones added after this problem.
              return List.of(new ProblemFix(correctors.toArray(new ProblemFix.Part[0]), null, capitalizeFix));
            }

            @Override
            public List<TextRange> reportedRanges() {
              return List.of(highlightInDoc);
            }

            @Override
            public List<TextRange> hoverReportedRanges() {
              // The same list for all problems, covering every counted start in the fragment,
              // uppercase ones too.
              return hoverRanges;
            }
          });
        }
      }
    }
    // Example: starts "A", "b", "c" give hasCaps true and two problems; starts "b", "c" give none.
    return hasCaps
      ? problems
      : List.of();
  }

  @SuppressWarnings("deprecation")
  public static boolean hasUnknownExclusionsBefore(DocumentSentence sentence, int offset) {
    return sentence.exclusions.stream().anyMatch(e -> e.getOffset() <= offset && e.getKind() == Exclusion.Kind.Unknown);
  }

  @Nullable
  private static Node findFirstWord(Tree tree) {
    // Texts with fewer than three non-blank characters are skipped.
    if (tree.text().trim().length() < 3) return null;

    for (Node node : tree.nodes()) {
      if (nonWordPunct.matches(node)) {
        if (allowedPunctuation.matches(node)) {
          continue;
        }
        return null;
      }

      String form = node.form();
      // A first word that is not a letter-initial token, has custom casing, must be uppercase,
      // looks like a URL, or matches ignoreFirstWord drops the sentence rather than being skipped.
      if (!Character.isLetter(form.charAt(0)) || isCustomCase(form) ||
        mustBeUpperCase(node) || LikelyPatterns.IsURL.matches(node.lowForm()) || ignoreFirstWord.matches(node)) {
        return null;
      }
      return node;
    }

    return null;
  }

}
