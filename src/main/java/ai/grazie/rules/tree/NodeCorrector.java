package ai.grazie.rules.tree;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Computes alternative phrasing for a matched language {@link Node node} or a sequence of nodes.
 * <p>Here's Grazie's toolbox for computing fixes with {@link NodeCorrector}:</p>
 * <ul>
 * <li>{@link #concatenate(NodePointer)} for gluing together multiple words into one</li>
 * <li>{@link #insertBeforePhrase(String)}/{@link #insertAfterPhrase(String)} for adding a piece of text near the subject term,
 * e.g. an article in front of noun</li>
 * <li>{@link #batchCapable(String)} for declaring a corrector capable of applying the same replacements
 * on a whole series of other matches. For example let's consider a corrector 'replace "appearred" by "appeared"'.
 * While itself sufficient to handle the first matched sentence, this should also fix all the other spelling violations of the same word,
 * without the need to recalculated replacements for them all.</li>
 * <li>{@link #removeNode(Node)} and {@link #replaceNodes(NodePointer, NodePointer, Function)} for more advanced.</li>
 * <li>{@link #or(NodeCorrector)} for suggesting several rewritings</li>
 * </ul>
 */
public abstract class NodeCorrector {

  /**
   * Null means this corrector cannot be applied to several matches at once; only wrappers made by
   * batchCapable return an id.
   */
  @Nullable
  public String getBatchId(Tree tree) {
    return null;
  }

  /**
   * Make this nodeCorrector advertise itself as capable of applying to multiple matches at once, if all they share the same batchId.
   * For example let's consider a nodeCorrector 'replace "appearred" by "appeared"'. While itself sufficient to handle the first sentence,
   * this may also fix all the other sentences with the same typo without the need to recalculate replacements for them all.
   */
  public NodeCorrector batchCapable(@NotNull String batchId) {
    // The wrapper delegates everything except getBatchId and toString, so the change range and
    // suggestions stay exactly those of this corrector.
    return new NodeCorrector() {
      @Override
      public TextRange calcChangeRange() {
        return NodeCorrector.this.calcChangeRange();
      }

      @Override
      public @NotNull List<UnformattedChange> calcSuggestions(String textBefore) {
        return NodeCorrector.this.calcSuggestions(textBefore);
      }

      @Override
      public String getBatchId(Tree tree) {
        // The id is prefixed with the tree language short code, so the same batchId in two
        // languages gives two distinct batches, e.g. "en.appeared" and "de.appeared".
        return tree.language().getShortCode() + "." + batchId;
      }

      @Override
      public @Nullable String getCustomDisplayName() {
        return NodeCorrector.this.getCustomDisplayName();
      }

      @Override
      public String toString() {
        return "batchCapable:" + NodeCorrector.this;
      }
    };
  }


  /**
   * Returns a nodeCorrector that delegates all requests to another nodeCorrector, except for {@link #getCustomDisplayName}
   * which shall return given displayName.
   */
  public NodeCorrector withCustomDisplayName(@NotNull String displayName) {
    // Unlike batchCapable, the batch id is delegated here, so wrapping a batch-capable corrector
    // keeps it batch-capable.
    return new NodeCorrector() {
      public TextRange calcChangeRange() {
        return NodeCorrector.this.calcChangeRange();
      }

      public @NotNull List<UnformattedChange> calcSuggestions(String textBefore) {
        return NodeCorrector.this.calcSuggestions(textBefore);
      }

      public @Nullable String getBatchId(Tree tree) {
        return NodeCorrector.this.getBatchId(tree);
      }

      public String getCustomDisplayName() {
        return displayName;
      }

      public String toString() {
        return "withCustomDisplayName:" + NodeCorrector.this;
      }
    };
  }

  /**
   * Range of the original text this corrector touches; combinators span these ranges, so it has to
   * cover every replacement the suggestions contain.
   */
  public abstract TextRange calcChangeRange();

  @NotNull
  public abstract List<UnformattedChange> calcSuggestions(String textBefore);

  /**
   * Get custom display name of that nodeCorrector.
   * A {@code null} return value makes Grazie generate it normally.
   * If it returns non-{@code null}, the returned is name used for representation.
   */
  public @Nullable String getCustomDisplayName() {
    return null;
  }

  /**
   * Combine two correctors by assuming all the text modifications done by each one.
   */
  public NodeCorrector join(@Nullable NodeCorrector another) {
    // A null partner leaves this corrector unchanged, which lets joinAll and chained joins skip
    // absent correctors.
    if (another == null) return this;
    return new NodeCorrector() {
      @Override
      public TextRange calcChangeRange() {
        // The combined range runs from the earlier start to the later end, including any untouched
        // text between the two ranges.
        return TextRange.span(NodeCorrector.this.calcChangeRange(), another.calcChangeRange());
      }

      @Override
      public @NotNull List<UnformattedChange> calcSuggestions(String textBefore) {
        // Both correctors see the same textBefore, since neither one's edits are applied before
        // the other computes its suggestions.
        try {
          return UnformattedChange.join(NodeCorrector.this.calcSuggestions(textBefore), another.calcSuggestions(textBefore));
        } catch (Throwable e) {
          // The wrapping message names both joined correctors through toString, so a failure in a
          // nested join can be traced to its parts.
          throw new RuntimeException("Exception while joining suggestions in " + this, e);
        }
      }


      @Override
      public String toString() {
        return NodeCorrector.this + " join " + another;
      }
    };
  }

  /**
   * Combines two corrections into one by suggesting the union of replacements.
   */
  public NodeCorrector or(@Nullable NodeCorrector another) {
    // As with join, a null alternative returns this corrector itself.
    if (another == null) return this;
    return new NodeCorrector() {
      @Override
      public TextRange calcChangeRange() {
        return TextRange.span(NodeCorrector.this.calcChangeRange(), another.calcChangeRange());
      }

      @Override
      public @NotNull List<UnformattedChange> calcSuggestions(String textBefore) {
        // Suggestions from this corrector come first; distinct drops duplicates by equality and
        // keeps the first occurrence's position.
        return StreamEx.of(NodeCorrector.this.calcSuggestions(textBefore)).append(another.calcSuggestions(textBefore)).distinct().toList();
      }

      @Override
      public String toString() {
        return NodeCorrector.this + " or " + another;
      }
    };
  }


  /**
   * A zero-length range at the offset makes the replacement a pure insertion, e.g. offset 5 with
   * "the " gives range [5,5) replaced by "the ".
   */
  private static NodeCorrector insert(int offset, String text) {
    return new NodeCorrector() {
      // Built once per corrector, so every calcSuggestions call returns the same single insertion.
      final TextChange.Replacement replacement = new TextChange.Replacement(TextRange.fromLength(offset, 0), text);

      @Override
      public TextRange calcChangeRange() {
        return replacement.range();
      }

      @Override
      public @NotNull List<UnformattedChange> calcSuggestions(String textBefore) {
        return List.of(UnformattedChange.from(replacement));
      }

      @Override
      public String toString() {
        return "insert:" + offset + "," + text.length();
      }
    };
  }

  public static NodeCorrector.Relative insertAfter(String text) {
    return m -> insertAfter(m.anchor(), text);
  }

  public static NodeCorrector insertAfter(@NotNull Node node, String text) {
    return insert(node.endOffset(), text);
  }

  public static NodeCorrector.Relative insertAfter(NodePointer node, String text) {
    return m -> insert(node.findNode(m).endOffset(), text);
  }

  public static NodeCorrector.Relative insertAfterPrevious(String text) {
    // Fails with NullPointerException when the anchor has no previous node, instead of silently
    // inserting somewhere else.
    return insertAfter(m -> Objects.requireNonNull(m.anchor().prevNode()), text);
  }

  public static NodeCorrector.Relative insertAfterPhrase(String text) {
    return m -> insertAfter(m.anchor().phraseEnd(), text);
  }

  public static NodeCorrector.Relative insertBefore(String text) {
    return m -> insertBefore(m.anchor(), text);
  }

  public static NodeCorrector.Relative insertBefore(@NotNull NodePointer anchor, String text) {
    return m -> insertBefore(anchor.findNode(m), text);
  }

  public static NodeCorrector insertBefore(@NotNull Node node, String text) {
    return insert(node.startOffset(), text);
  }

  public static NodeCorrector.Relative insertBeforePhrase(String text) {
    return m -> insertBefore(m.anchor().phraseStart(), text);
  }

  /**
   * Refines the current anchor node form to match the requested POS tag.
   * E.g. {@code inflect("N.+")} and {@code inflect(".+","N.+")} mean "replace the word by form of the same POS".
   */
  public static NodeCorrector.Relative inflect(@NotNull String targetPosTag) {
    return inflect(".+", targetPosTag);
  }

  /**
   * Refines the form of the selected node, using a regular expression matched against the original node POS to produce a new POS tag.
   */
  public static NodeCorrector.Relative inflect(String posRegex, @NotNull String posReplacement) {
    return m -> inflect(m.anchor(), posRegex, posReplacement);
  }

  /**
   * Refines the form of the selected node, using a regular expression matched against the original node POS to produce a new POS tag.
   */
  public static NodeCorrector inflect(Node node, @Language("RegExp") String posRegex, @NotNull String posReplacement) {
    Objects.requireNonNull(posReplacement);
    // The rule id is captured while the corrector is built, because suggestions may be computed
    // later under a different current rule.
    AccessedParameters atCreation = AccessedParameters.current();
    String ruleId = atCreation == null ? null : atCreation.ruleId;
    return replaceNodes(node, node, () -> {
      AccessedParameters current = AccessedParameters.current();
      String prevId = current == null ? null : current.ruleId;
      // The rule id is only overridden when both a current context and a captured id exist;
      // otherwise stats stay with whatever rule is active.
      if (current != null && ruleId != null) {
        // let's report stats as if the computation happened in the rule where this corrector was created
        current.ruleId = ruleId;
      }
      try {
        return node.tree().treeSupport().inflectNode(node, posRegex, posReplacement);
      } finally {
        if (current != null) {
          current.ruleId = prevId;
        }
      }
    });
  }

  /**
   * Refines the node form to match the requested POS tag.
   * E.g. {@code inflect("N.+")} and {@code inflect(".+","N.+")} mean "replace the word by form of the same POS".
   */
  public static NodeCorrector.Relative inflect(NodePointer node, String posRegex, @NotNull String posReplacement) {
    return m -> inflect(node.findNode(m), posRegex, posReplacement);
  }

  /**
   * Removes the matched node.
   */
  public static NodeCorrector removeNode(@NotNull Node node) {
    // Removal is a replacement of the node's own range with the empty string.
    return replaceNodes(node, node, "");
  }

  public static NodeCorrector.Relative removeNodes(NodePointer start, NodePointer end) {
    return replaceNodes(start, end, "");
  }


  /**
   * Corrector which replaces the text from the start node to the end node with each of the given replacements.
   */
  public static NodeCorrector replaceNodes(@NotNull Node start, @NotNull Node end, String... replacements) {
    return replaceNodes(start, end, () -> List.of(replacements));
  }

  /**
   * Corrector which replaces the text from the start node to the end node with each of the given replacements.
   */
  public static NodeCorrector.Relative replaceNodes(NodePointer start, NodePointer end, String... replacements) {
    return replaceNodes(start, end, __ -> List.of(replacements));
  }

  /**
   * Corrector which changes the text of some nodes.
   */
  public static NodeCorrector.Relative replaceNodes(NodePointer start, NodePointer end, Function<NodeMatch, List<String>> replacements) {
    return match -> {
      Node startNode = start.findNode(match), endNode = end.findNode(match);
      // Pointers resolve per match, so the order check repeats here; a start node that starts at
      // or after the end node's end is rejected.
      if (startNode.startOffset() >= endNode.endOffset()) {
        throw new IllegalArgumentException("start offset exceeds end offset: " + start + " -> startOffset=" + startNode.startOffset() + ", " + end + " -> endOffset=" + endNode.endOffset());
      }
      return NodeCorrector.replaceNodes(startNode, endNode, () -> replacements.apply(match));
    };
  }

  /**
   * Corrector which changes the text of some nodes.
   */
  public static NodeCorrector replaceNodes(@NotNull Node start, @NotNull Node end, Supplier<List<String>> replacements) {
    // Offsets are read once when the corrector is created; later calls use these captured values,
    // not the nodes.
    int startOffset = start.startOffset();
    int endOffset = end.endOffset();
    // An empty or inverted range is rejected, so a start node at offset 10 and an end node ending
    // at 10 fail here.
    if (startOffset >= endOffset) {
      throw new IllegalArgumentException("start offset exceeds end offset: startOffset=" + startOffset + ", endOffset=" + endOffset);
    }
    return new NodeCorrector() {
      // Volatile so a list computed on one thread is seen fully built by others; two threads
      // racing may both call the supplier, which is harmless when it has no side effects.
      private volatile List<TextChange.Replacement> changes;

      @Override
      public TextRange calcChangeRange() {
        return new TextRange(startOffset, endOffset);
      }

      @Override
      public @NotNull List<UnformattedChange> calcSuggestions(String textBefore) {
        List<TextChange.Replacement> changes = getChanges();
        return changes.stream().map(UnformattedChange::from).toList();
      }

      private List<TextChange.Replacement> getChanges() {
        List<TextChange.Replacement> changes = this.changes;
        if (changes == null) {
          // Every alternative string replaces the same range, giving one suggestion per string.
          TextRange range = new TextRange(startOffset, endOffset);
          this.changes = changes = replacements.get().stream()
            .map(s -> new TextChange.Replacement(range, s))
            .toList();
        }
        return changes;
      }

      @Override
      public String toString() {
        return "replaceNodes:" + startOffset + "," + endOffset + "," + replacements;
      }
    };
  }

  public static Relative replace(String @NotNull ... replacements) {
    return m -> replace(m.anchor(), replacements);
  }

  public static NodeCorrector replace(@NotNull Node node, String @NotNull ... replacements) {
    return replace(node, List.of(replacements));
  }

  public static NodeCorrector replace(@NotNull Node node, @NotNull List<String> replacements) {
    return replaceNodes(node, node, () -> replacements);
  }

  public static NodeCorrector.Relative replace(NodePointer pointer, String @NotNull ... replacements) {
    return replaceNodes(pointer, pointer, replacements);
  }

  public static NodeCorrector.Relative regexReplace(String regexp, @NotNull String replacement) {
    return m -> regexReplace(m.anchor(), regexp, replacement);
  }

  public static NodeCorrector regexReplace(@NotNull Node node, String regexp, @NotNull String replacement) {
    Pattern pattern = Node.compileCSRegexp(regexp);
    return replaceNodes(node, node, () -> {
      String replaced = pattern.matcher(node.form()).replaceAll(replacement);
      // When the regex changes nothing, no suggestion is returned, so a no-op replacement is never
      // offered.
      return replaced.equals(node.form()) ? List.of() : List.of(replaced);
    });
  }

  public static NodeCorrector.Relative regexReplace(NodePointer node, String regexp, @NotNull String replacement) {
    return m -> regexReplace(node.findNode(m), regexp, replacement);
  }

  public static NodeCorrector rawReplace(int start, int end, String replacement) {
    return rawReplace(new TextRange(start, end), replacement);
  }

  public static NodeCorrector rawReplace(TextRange range, String replacement) {
    return new NodeCorrector() {
      @Override
      public TextRange calcChangeRange() {
        return range;
      }

      @Override
      public @NotNull List<UnformattedChange> calcSuggestions(String textBefore) {
        // Unlike the node-based correctors, the range is taken as given with no start-before-end
        // check.
        return List.of(
          new UnformattedChange(List.of(new TextChange.Replacement(range, replacement)), List.of())
        );
      }

      @Override
      public String toString() {
        return "rawReplace:" + range + "," + replacement.length();
      }
    };
  }

  public static NodeCorrector.Concatenating concatenate(NodePointer until) {
    // Starts with no skipped nodes and lower-cased output; preservingCase and skipping return
    // modified copies.
    return new NodeCorrector.Concatenating(until, false, NodePattern.or());
  }

  public static NodeCorrector.Concatenating concatenate(int delta) {
    return concatenate(NodePointer.neighbor(delta));
  }

  /**
   * Joins in encounter order; an empty collection yields null, not a no-op corrector.
   */
  public static @Nullable NodeCorrector joinAll(Collection<NodeCorrector> correctors) {
    return StreamEx.of(correctors)
      .reduce(NodeCorrector::join)
      .orElse(null);
  }

  public static @Nullable List<NodeCorrector> joinCorrectors(@Nullable List<NodeCorrector> prev, @Nullable List<NodeCorrector> correctors) {
    if (correctors == null) return prev;
    if (prev == null) return correctors;
    // Cartesian product of alternatives: for 2 previous and 3 new correctors the result has 6
    // joins, grouped by the new corrector.
    return StreamEx.of(correctors).flatMap(c2 -> StreamEx.of(prev).map(c1 -> c1.join(c2))).toList();
  }

  public static NodeCorrector fromChanges(List<TextChange> changes) {
    return new NodeCorrector() {
      public TextRange calcChangeRange() {
        return TextRange.spanRanges(changes.stream().map(c -> c.changedRange()));
      }

      public @NotNull List<UnformattedChange> calcSuggestions(String textBefore) {
        return changes.stream().map(c -> new UnformattedChange(c.changes(), List.of())).toList();
      }
    };
  }

  /**
   * Fixed marker string; its exact value is part of its contract wherever it is matched.
   */
  public static final String TEMPLATE_PLACEHOLDER = "__________";

  public interface Relative {
    NodeCorrector eval(NodeMatch match);

    default NodeCorrector.Relative join(NodeCorrector.Relative another) {
      // Both sides are evaluated against the same match before their correctors are joined.
      return m -> eval(m).join(another.eval(m));
    }

    default NodeCorrector.Relative batchCapable(@NotNull String batchId) {
      return m -> eval(m).batchCapable(batchId);
    }
  }

  /**
   * Records are immutable, so preservingCase and skipping return new instances; skipping
   * accumulates patterns by or-ing them.
   */
  public record Concatenating(NodePointer until, boolean preserveCase, NodePattern skip) implements NodeCorrector.Relative {

    public NodeCorrector.Concatenating preservingCase() {
      return new NodeCorrector.Concatenating(until, true, skip);
    }

    public NodeCorrector.Concatenating skipping(NodePattern toSkip) {
      return new NodeCorrector.Concatenating(until, preserveCase, NodePattern.or(skip, toSkip));
    }

    /**
     * The anchor and the target are ordered by position, so until may point either before or after
     * the anchor.
     */
    public NodeRange range(NodeMatch m) {
      Node anchor = m.anchor();
      Node target = until.findNode(m);
      // The anchor and target must be distinct, since a concatenation needs at least two nodes.
      assert anchor != target;
      return new NodeRange(
        anchor.isBefore(target) ? anchor : target,
        anchor.isAfter(target) ? anchor : target
      );
    }

    public String replacement(NodeRange range) {
      Node start = range.start();
      // Only the first node may keep its case; later nodes are always lower-cased. E.g. "Note"
      // "Book" gives "Notebook" with preserveCase.
      return (preserveCase ? start.form() : start.lowForm()) +
             StreamEx.of(start.forward().skip(1))
               .takeWhileInclusive(n -> n != range.end())
               .filter(n -> !skip.matches(n))
               .map(Node::lowForm)
               .joining();
    }

    @Override
    public NodeCorrector eval(NodeMatch m) {
      NodeRange range = range(m);
      return NodeCorrector.replaceNodes(range.start(), range.end(), replacement(range));
    }
  }
}
