package ai.grazie.rules.tree;

import ai.grazie.ner.model.SentenceWithNERAnnotations;
import ai.grazie.rules.util.regex.Regex;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * A condition on a node of a tree and its surroundings. Patterns are immutable: each builder method
 * returns a new pattern that adds one more condition on the same node. Conditions are checked in
 * order, each on the match built so far: marks, correctors, messages and reports made by a
 * condition, or by a sub-pattern run on another node, are visible to the later ones. Alternatives
 * are tried in order and the first that matches wins; nothing is retried once chosen.
 */
@NullMarked
public class NodePattern {
  /** Any node. */
  public static final NodePattern N = new NodePattern(new Step[0], null, null, null);
  /** A punctuation node. */
  public static final NodePattern PUNCT = N.withHeadRelation(HeadRelations.PUNCT);
  /** The root of a parsed tree. */
  public static final NodePattern ROOT = N.withHeadRelation(HeadRelations.ROOT);
  /**
   * Matches the literal "$_" placeholder.
   */
  private static final Pattern selfReference = Pattern.compile("\\$_");

  /** One condition: the match extended by it, or null when the node fails it. */
  private interface Step {
    @Nullable NodeMatch apply(Node node, NodeMatch match);
  }

  /**
   * Never changed after construction; then() copies the array.
   */
  private final Step[] steps;
  /** Features of which a matching node has at least one; null when any node may match. */
  private final @Nullable Set<HintableFeature> hint;
  /**
   * Set only by form(String), for getFormRegex() and toString().
   */
  private final @Nullable String formRegex;
  private final @Nullable String name;

  private NodePattern(Step[] steps, @Nullable Set<HintableFeature> hint, @Nullable String formRegex, @Nullable String name) {
    this.steps = steps;
    this.hint = hint;
    this.formRegex = formRegex;
    this.name = name;
  }

  private NodePattern then(Step step) {
    return then(step, null);
  }

  private NodePattern then(Step step, @Nullable Set<HintableFeature> stepHint) {
    // The receiver stays unchanged, so one base pattern can be extended in several ways.
    Step[] result = Arrays.copyOf(steps, steps.length + 1);
    result[steps.length] = step;
    // Any step's hint is a necessary condition for the whole pattern, so one is enough; the
    // earliest is kept and later ones are ignored.
    return new NodePattern(result, hint != null ? hint : stepHint, formRegex, name);
  }

  private NodePattern test(Predicate<Node> condition) {
    return test(condition, null);
  }

  private NodePattern test(Predicate<Node> condition, @Nullable Set<HintableFeature> stepHint) {
    return then((node, match) -> condition.test(node) ? match : null, stepHint);
  }

  // ---------- running

  /** The match of this pattern anchored at the node, or null. */
  public @Nullable NodeMatch match(Node node) {
    // Starts from EMPTY, so the node becomes the anchor.
    return match(node, NodeMatch.EMPTY);
  }

  /** Matches the node going on from a match made before; it becomes the anchor when that has none. */
  public @Nullable NodeMatch match(Node node, NodeMatch seed) {
    // Cheap prefilter, run before any match is built.
    if (hint != null && !hasHintedFeature(node)) return null;
    // A seed from an outer pattern keeps its anchor; the node is touched either way.
    NodeMatch match = (seed.anchorOrNull() == null ? seed.withAnchor(node) : seed).withTouchedNode(node);
    for (Step step : steps) {
      match = step.apply(node, match);
      if (match == null) return null;
    }
    return match;
  }

  /**
   * A null node never matches.
   */
  public boolean matches(@Nullable Node node) {
    return node != null && match(node) != null;
  }

  private boolean hasHintedFeature(Node node) {
    Set<HintableFeature> hint = this.hint;
    // Called only when a hint is set.
    assert hint != null;
    for (HintableFeature feature : node.hintableFeatures()) {
      if (hint.contains(feature)) return true;
    }
    return false;
  }

  private static @Nullable NodeMatch firstMatch(NodePattern pattern, StreamEx<Node> candidates, NodeMatch match) {
    // Lazy: candidates after the first match are never tried.
    return candidates.map(c -> pattern.match(c, match)).nonNull().findFirst().orElse(null);
  }

  // ---------- combining

  /** The first of the alternatives that matches; with none given, nothing matches. */
  public static NodePattern or(NodePattern... alternatives) {
    Set<HintableFeature> hint = new HashSet<>();
    for (NodePattern alternative : alternatives) {
      if (alternative.hint == null) {
        // One alternative without a hint can match any node, so the union would be wrong.
        hint = null;
        break;
      }
      // A matching node has a feature of whichever alternative matched, so the union is a valid
      // hint.
      hint.addAll(alternative.hint);
    }
    // With no alternatives the hint is an empty set, which no node passes, in line with nothing
    // matching.
    List<NodePattern> list = List.of(alternatives);
    return new NodePattern(new Step[]{(node, match) -> {
      for (NodePattern alternative : list) {
        NodeMatch result = alternative.match(node, match);
        if (result != null) return result;
      }
      return null;
    }}, hint, null, null);
  }

  /** The node doesn't match the pattern; nothing the pattern would add is kept. */
  public static NodePattern not(NodePattern pattern) {
    // andNot keeps the match from before the test.
    return N.andNot(pattern);
  }

  public static NodePattern custom(Predicate<Node> condition) {
    return N.and(condition);
  }

  /** Runs the function on the node and the match so far; it returns the new match, or null for no match. */
  public static NodePattern custom(BiFunction<Node, NodeMatch, @Nullable NodeMatch> condition) {
    return N.and(condition);
  }

  /** The node marked with the label matches the pattern. */
  public static NodePattern markedNodeMatches(String label, NodePattern pattern) {
    // The marked node is matched with the current match, so the pattern can add marks and reports.
    return N.then((node, match) -> {
      Node marked = match.findMarkedNode(label);
      return marked == null ? null : pattern.match(marked, match);
    });
  }

  public NodePattern and(NodePattern pattern) {
    // The sub-pattern's hint carries over, as its conditions hold on this same node.
    return then((node, match) -> pattern.match(node, match), pattern.hint);
  }

  public NodePattern and(Predicate<Node> condition) {
    return test(condition);
  }

  public NodePattern and(BiFunction<Node, NodeMatch, @Nullable NodeMatch> condition) {
    return then(condition::apply);
  }

  public NodePattern andNot(NodePattern pattern) {
    // No hint: a negation requires no feature.
    return then((node, match) -> pattern.match(node, match) == null ? match : null);
  }

  public NodePattern andNot(Predicate<Node> condition) {
    return test(condition.negate());
  }

  /** Adds what the pattern finds when it matches, and goes on unchanged when it doesn't. */
  public NodePattern andOptionally(NodePattern pattern) {
    return then((node, match) -> {
      // No hint either: the optional part requires nothing.
      NodeMatch result = pattern.match(node, match);
      return result != null ? result : match;
    });
  }

  public NodePattern andOr(NodePattern... alternatives) {
    return and(or(alternatives));
  }

  // ---------- the node's own properties

  public NodePattern form(@Language("RegExp") String regex) {
    // Hint values are lower-cased, as the form test ignores case.
    NodePattern result = test(textTest(regex, false, Node::form), hint(1, regex));
    // Rebuilt to keep the regex for getFormRegex() and toString().
    return new NodePattern(result.steps, result.hint, regex, name);
  }

  public NodePattern form(Set<String> forms) {
    // An exact, case-sensitive set lookup, unlike the regex form.
    return test(node -> forms.contains(node.form()));
  }

  public NodePattern formCaseSensitive(@Language("RegExp") String regex) {
    return test(textTest(regex, true, Node::form));
  }

  /** The lower-case form ends with the given text. */
  public NodePattern formSuffix(String suffix) {
    String lowSuffix = suffix.toLowerCase(Locale.ROOT);
    // Compared with lowForm(), so case is ignored.
    return test(node -> node.lowForm().endsWith(lowSuffix));
  }

  public NodePattern noForm(@Language("RegExp") String regex) {
    return test(textTest(regex, false, Node::form).negate());
  }

  public NodePattern noFormCaseSensitive(@Language("RegExp") String regex) {
    return test(textTest(regex, true, Node::form).negate());
  }

  /** The form regex this pattern was made with. */
  public @Nullable String getFormRegex() {
    return formRegex;
  }

  /** The form contains a match of the regex; lets the pattern skip nodes early. */
  public NodePattern withSubstringHint(@Language("RegExp") String regex) {
    Pattern pattern = Pattern.compile(regex);
    // A case-sensitive find() anywhere in the form; no hint is set.
    return test(node -> pattern.matcher(node.form()).find());
  }

  public NodePattern lemma(@Language("RegExp") String regex) {
    // Passes when any lemma reading matches.
    return test(lemmaTest(regex, false), hint(2, regex));
  }

  public NodePattern lemmaCaseSensitive(@Language("RegExp") String regex) {
    return test(lemmaTest(regex, true));
  }

  public NodePattern noLemma(@Language("RegExp") String regex) {
    return test(lemmaTest(regex, false).negate());
  }

  public NodePattern noLemmaCaseSensitive(@Language("RegExp") String regex) {
    return test(lemmaTest(regex, true).negate());
  }

  public NodePattern pos(@Language("RegExp") String regex) {
    // Case-sensitive and without a hint, unlike form() and lemma().
    return test(posTest(regex));
  }

  public NodePattern noPos(@Language("RegExp") String regex) {
    return test(posTest(regex).negate());
  }

  /** The node has readings, i.e. the tagger knows it. */
  public NodePattern anyPos() {
    // Uses the flag computed once rather than the reading list.
    return test(node -> (node.flags() & NodeFlags.HAS_POS) != 0);
  }

  /** The tagger doesn't know the node. */
  public NodePattern noPos() {
    return test(node -> (node.flags() & NodeFlags.HAS_POS) == 0);
  }

  /** The node has readings, all of them matching. */
  public NodePattern onlyPos(@Language("RegExp") String regex) {
    // Readings without a part of speech are ignored, but the node must have some reading.
    return test(node -> !node.posReadings().isEmpty() && StreamEx.of(node.tokenReadings()).allMatch(r -> r.pos() == null || r.hasPos(regex)));
  }

  /** The word may have such a reading, also one that the tree has ruled out. */
  public NodePattern potentialPos(@Language("RegExp") String regex) {
    // The word tagged on its own has readings the tree may have removed.
    return test(node -> node.hasPos(regex) || node.tagIndependently().hasPos(regex));
  }

  public NodePattern noPotentialPos(@Language("RegExp") String regex) {
    return test(node -> !node.hasPos(regex) && !node.tagIndependently().hasPos(regex));
  }

  /** The named entity label of the node matches. */
  public NodePattern label(@Language("RegExp") String regex) {
    return test(node -> hasLabel(node, regex));
  }

  public NodePattern noLabel(@Language("RegExp") String regex) {
    return test(node -> !hasLabel(node, regex));
  }

  private static boolean hasLabel(Node node, String regex) {
    SentenceWithNERAnnotations.Annotation.Label label = node.nerLabel();
    // A node without a named entity fails label() and passes noLabel().
    return label != null && label.name().matches(regex);
  }

  public NodePattern spaceBefore() {
    return test(node -> (node.flags() & NodeFlags.SPACE_BEFORE) != 0);
  }

  public NodePattern spaceAfter() {
    return test(node -> (node.flags() & NodeFlags.SPACE_AFTER) != 0);
  }

  public NodePattern spaceAround() {
    return spaceBefore().spaceAfter();
  }

  public NodePattern noSpaceBefore() {
    return test(node -> (node.flags() & NodeFlags.SPACE_BEFORE) == 0);
  }

  public NodePattern noSpaceAfter() {
    return test(node -> (node.flags() & NodeFlags.SPACE_AFTER) == 0);
  }

  public NodePattern noSpaceAround() {
    return noSpaceBefore().noSpaceAfter();
  }

  public NodePattern inFlatTree() {
    return test(node -> node.tree().isFlat());
  }

  /** The tree comes from a parser. */
  public NodePattern inCloudTree() {
    return test(node -> !node.tree().isFlat());
  }

  /** The language's crazy parse detector doesn't suspect the node. */
  public NodePattern nonCrazy() {
    return test(node -> node.tree().crazyParseNodes().getCrazyMessage(node) == null);
  }

  // ---------- structure

  public NodePattern withHeadRelation(@Language("RegExp") String relations) {
    HeadRelations.Matcher matcher = HeadRelations.matcher(relations);
    // Hinted by every relation the regex can produce; when those are not known there is no hint.
    return test(matcher::matches, hint(4, matcher.possibleRelations));
  }

  public NodePattern noHeadRelation(@Language("RegExp") String relations) {
    HeadRelations.Matcher matcher = HeadRelations.matcher(relations);
    // No hint: a negation requires no relation.
    return test(node -> !matcher.matches(node));
  }

  public NodePattern withHead(NodePattern head) {
    return then((node, match) -> {
      Node h = node.head();
      // The root has no head and fails.
      return h == null ? null : head.match(h, match);
    });
  }

  public NodePattern withHead(@Language("RegExp") String relations, NodePattern head) {
    return withHeadRelation(relations).withHead(head);
  }

  public NodePattern withDependent(@Language("RegExp") String relations) {
    HeadRelations.Matcher matcher = HeadRelations.matcher(relations);
    // Hint kind 8 lets nodes without such a dependent be skipped.
    return test(node -> StreamEx.of(node.dependents).anyMatch(matcher::matches), hint(8, matcher.possibleRelations));
  }

  /** The first dependent with such a relation that matches the pattern. */
  public NodePattern withDependent(@Language("RegExp") String relations, NodePattern dependent) {
    HeadRelations.Matcher matcher = HeadRelations.matcher(relations);
    // Only the first matching dependent is used; the others aren't tried when a later condition
    // fails.
    return then((node, match) -> firstMatch(dependent, StreamEx.of(node.dependents).filter(matcher::matches), match),
                hint(8, matcher.possibleRelations));
  }

  public NodePattern withOptionalDependent(@Language("RegExp") String relations, NodePattern dependent) {
    // No hint, since the dependent is optional.
    return andOptionally(N.withDependent(relations, dependent));
  }

  public NodePattern noDependents() {
    return test(node -> node.dependents.isEmpty());
  }

  public NodePattern noDependents(@Language("RegExp") String relations) {
    return andNot(N.withDependent(relations));
  }

  public NodePattern noDependents(@Language("RegExp") String relations, NodePattern dependent) {
    return andNot(N.withDependent(relations, dependent));
  }

  public NodePattern noDependents(NodePattern dependent) {
    // Each dependent is tested against the match so far; anything the pattern adds is discarded.
    return then((node, match) -> StreamEx.of(node.dependents).anyMatch(d -> dependent.match(d, match) != null) ? null : match);
  }

  /** Every dependent matches, which holds for a node without them. */
  public NodePattern withOnlyDependents(NodePattern dependent) {
    return then((node, match) -> {
      for (Node d : node.dependents) {
        // Each dependent's match feeds the next, so marks accumulate across all of them.
        match = dependent.match(d, match);
        if (match == null) return null;
      }
      return match;
    });
  }

  public NodePattern beforeHead() {
    // The root fails.
    return test(node -> node.head() != null && node.isBefore(node.head()));
  }

  public NodePattern afterHead() {
    return test(node -> node.head() != null && node.isAfter(node.head()));
  }

  public NodePattern directlyBeforeHead() {
    // Adjacent by index: the head is the very next node.
    return test(node -> node.head() != null && node.head().index == node.index + 1);
  }

  public NodePattern directlyAfterHead() {
    return test(node -> node.head() != null && node.head().index == node.index - 1);
  }

  public NodePattern withPrevSibling(NodePattern sibling) {
    return withRelative(Node::prevSibling, sibling);
  }

  public NodePattern withNextSibling(NodePattern sibling) {
    return withRelative(Node::nextSibling, sibling);
  }

  public NodePattern withPrevSiblingIncludingOtherSide(NodePattern sibling) {
    return withRelative(Node::prevSiblingIncludingOtherSide, sibling);
  }

  public NodePattern withPhraseStart(NodePattern start) {
    return withRelative(Node::phraseStart, start);
  }

  public NodePattern withPhraseEnd(NodePattern end) {
    return withRelative(Node::phraseEnd, end);
  }

  /** The node or its nearest ancestor matching the pattern. */
  public NodePattern inPhrase(NodePattern phrase) {
    return then((node, match) -> firstMatch(phrase, node.hierarchy(), match));
  }

  /** Some other node of the sentence matches. */
  public NodePattern inSentenceWith(NodePattern pattern) {
    // Nodes are tried in sentence order, skipping this one; the first match is kept.
    return then((node, match) -> firstMatch(pattern, StreamEx.of(node.tree().nodes()).without(node), match));
  }

  private NodePattern withRelative(Function<Node, @Nullable Node> relative, NodePattern pattern) {
    return then((node, match) -> {
      Node other = relative.apply(node);
      return other == null ? null : pattern.match(other, match);
    });
  }

  // ---------- word order

  public NodePattern directlyAfter(NodePattern previous) {
    return withRelative(Node::prevNode, previous);
  }

  public NodePattern directlyBefore(NodePattern next) {
    return withRelative(Node::nextNode, next);
  }

  /** The node at the distance, negative for one before, matches. */
  public NodePattern withNeighbor(int indexDelta, NodePattern neighbor) {
    return then((node, match) -> {
      int index = node.index + indexDelta;
      // A position outside the sentence fails rather than throwing.
      return index < 0 || index >= node.tree().nodes().size() ? null : neighbor.match(node.tree().nodes().get(index), match);
    });
  }

  /** The nearest node before this one that matches. */
  public NodePattern after(NodePattern previous) {
    // skip(1) leaves out the node itself.
    return then((node, match) -> firstMatch(previous, node.back().skip(1), match));
  }

  /** The nearest node after this one that matches. */
  public NodePattern before(NodePattern next) {
    return then((node, match) -> firstMatch(next, node.forward().skip(1), match));
  }

  public NodePattern after(String label) {
    // Fails when the label isn't marked.
    return withMarked(label, (node, marked) -> node.isAfter(marked));
  }

  public NodePattern before(String label) {
    return withMarked(label, (node, marked) -> node.isBefore(marked));
  }

  public NodePattern directlyAfter(String label) {
    // Adjacent by index, so a punctuation node between them breaks adjacency.
    return withMarked(label, (node, marked) -> node.index == marked.index + 1);
  }

  public NodePattern directlyBefore(String label) {
    return withMarked(label, (node, marked) -> node.index == marked.index - 1);
  }

  /** The node lies strictly between the two marked nodes. */
  public NodePattern between(String label1, String label2) {
    return then((node, match) -> {
      Node a = match.findMarkedNode(label1), b = match.findMarkedNode(label2);
      // Either order of the two marks works; a node equal to either fails.
      return a != null && b != null && (a.isBefore(node) && node.isBefore(b) || b.isBefore(node) && node.isBefore(a)) ? match : null;
    });
  }

  public NodePattern alreadyMarkedAs(String label) {
    // The same node object, not just the same form.
    return withMarked(label, (node, marked) -> node == marked);
  }

  /** The node has the same form, whatever the case, as the marked one. */
  public NodePattern sameWordAs(String label) {
    return withMarked(label, (node, marked) -> node.lowForm().equals(marked.lowForm()));
  }

  /** The node at the distance has the same form, whatever the case. */
  public NodePattern sameWordAs(int indexDelta) {
    return test(node -> {
      int index = node.index + indexDelta;
      // A position outside the sentence fails; a delta of 0 always passes.
      return index >= 0 && index < node.tree().nodes().size() && node.tree().nodes().get(index).lowForm().equals(node.lowForm());
    });
  }

  /** No node between this one and the marked one matches. */
  public NodePattern noMatchUntil(String label, NodePattern pattern) {
    return then((node, match) -> {
      Node marked = match.findMarkedNode(label);
      // An unmarked label passes here, while anyMatchUntil fails on it.
      return marked == null || nodesBetween(node, marked).noneMatch(n -> pattern.match(n, match) != null) ? match : null;
    });
  }

  /** Some node between this one and the marked one matches. */
  public NodePattern anyMatchUntil(String label, NodePattern pattern) {
    return then((node, match) -> {
      Node marked = match.findMarkedNode(label);
      return marked == null ? null : firstMatch(pattern, nodesBetween(node, marked), match);
    });
  }

  private static StreamEx<Node> nodesBetween(Node a, Node b) {
    // nextUntil is always called from the earlier node.
    return a.isBefore(b) ? a.nextUntil(b) : b.nextUntil(a);
  }

  private NodePattern withMarked(String label, BiPredicate<Node, Node> condition) {
    return then((node, match) -> {
      Node marked = match.findMarkedNode(label);
      return marked != null && condition.test(node, marked) ? match : null;
    });
  }

  /**
   * The node is at a position from {@code index} in a run of adjacent nodes whose forms match the
   * regexes in turn; the whole run is touched.
   */
  public NodePattern inFormSequence(int index, @Language("RegExp") String... forms) {
    return inFormSequence(index, index, forms);
  }

  /** Like {@link #inFormSequence(int, String...)}, the node being at any position from {@code from} to {@code to}. */
  public NodePattern inFormSequence(int from, int to, @Language("RegExp") String... forms) {
    // Regexes are compiled once, when the pattern is built.
    List<Predicate<Node>> tests = StreamEx.of(forms).map(f -> textTest(f, false, Node::form)).toList();
    return then((node, match) -> {
      List<Node> nodes = node.tree().nodes();
      for (int position = from; position <= to; position++) {
        // E.g. position 2 with four regexes puts the run from node.index - 2 to node.index + 1.
        int start = node.index - position;
        // A run cut off by either end of the sentence is skipped.
        if (start < 0 || start + tests.size() > nodes.size()) continue;
        List<Node> run = nodes.subList(start, start + tests.size());
        // zipWith pairs each run node with its regex, in order.
        if (StreamEx.of(run).zipWith(tests.stream()).allMatch(e -> e.getValue().test(e.getKey()))) {
          // Positions are tried from `from` upward; the first that fits wins.
          return match.withTouchedNodes(run);
        }
      }
      return null;
    });
  }

  // ---------- what a match gives

  public NodePattern markAs(String label) {
    // Marking a label again hides its older mark.
    return then((node, match) -> match.withMarkedNode(label, node));
  }

  /** Forgets the label marked so far, so a later part may mark it anew. */
  public NodePattern unmark(String label) {
    return then((node, match) -> match.withoutMark(label));
  }

  /** Adds a fix, evaluated with this node as the anchor. */
  public NodePattern correct(NodeCorrector.Relative corrector) {
    // The corrector sees this node as the anchor, but the stored match keeps its original one.
    return then((node, match) -> match.withCorrector(corrector.eval(match.withAnchor(node))));
  }

  /** Passes only when a fix of the match so far suggests something. */
  public NodePattern onlyWithSuggestions() {
    // Sees only correctors added by earlier steps, so it belongs after them.
    return then((node, match) -> StreamEx.of(match.correctors()).anyMatch(c -> !c.calcSuggestions(node.tree().text()).isEmpty()) ? match : null);
  }

  /** Sets the message; {@code $_} stands for this node, {@code $Label} for a marked node. */
  public NodePattern message(String message) {
    // $_ is filled in now with this node's form; $Label references wait until message() is read,
    // so later marks still count.
    return then((node, match) -> match.withMessage(selfReference.matcher(message).replaceAll(Matcher.quoteReplacement(node.form()))));
  }

  public NodePattern includeIntoReport() {
    // A report without a kind, so it counts in reportedRanges().
    return then((node, match) -> match.withReportedNodes(node, node, null));
  }

  public NodePattern includeIntoReport(ReportingKind kind) {
    return then((node, match) -> match.withReportedNodes(node, node, kind));
  }

  /** Reports the nodes from this one to the marked one. */
  public NodePattern reportRangeTo(String label) {
    // Throws if the label isn't marked yet, so the mark must come earlier.
    return then((node, match) -> match.withReportedNodes(node, match.getMarkedNode(label), null));
  }

  public NodePattern reportRangeTo(String label, ReportingKind kind) {
    return then((node, match) -> match.withReportedNodes(node, match.getMarkedNode(label), kind));
  }

  /** Reports every node that this pattern went through so far. */
  public NodePattern reportEverythingTouched() {
    return reportTouched(null);
  }

  public NodePattern reportEverythingTouched(ReportingKind kind) {
    return reportTouched(kind);
  }

  private NodePattern reportTouched(@Nullable ReportingKind kind) {
    // The steps so far become one step, so touchedSince can tell what they touched.
    NodePattern prefix = this;
    return new NodePattern(new Step[]{(node, match) -> {
      // Skips the hint test and the touch; match() has already done both.
      NodeMatch result = prefix.runSteps(node, match);
      if (result == null) return null;
      // The node itself was touched before the steps ran, so touchedSince doesn't include it and
      // it is added here.
      for (Node touched : StreamEx.of(result.touchedSince(match)).append(node).distinct()) {
        result = result.withReportedNodes(touched, touched, kind);
      }
      return result;
    }}, hint, formRegex, name);
  }

  private @Nullable NodeMatch runSteps(Node node, NodeMatch match) {
    for (Step step : steps) {
      match = step.apply(node, match);
      if (match == null) return null;
    }
    return match;
  }

  /** Names the pattern for debugging. */
  public NodePattern trace(String name) {
    // Only the name changes; toString() shows it.
    return new NodePattern(steps, hint, formRegex, name);
  }

  @Override
  public String toString() {
    return name != null ? name : "NodePattern" + (formRegex != null ? "(" + formRegex + ")" : "");
  }

  // ---------- text tests and hints

  private static Predicate<Node> textTest(String regex, boolean caseSensitive, Function<Node, String> text) {
    if (isLiteral(regex)) {
      // Without metacharacters, a plain string comparison replaces the regex.
      return caseSensitive ? node -> text.apply(node).equals(regex) : node -> text.apply(node).equalsIgnoreCase(regex);
    }
    Pattern pattern = caseSensitive ? Pattern.compile(regex) : Node.compileCSRegexp(regex);
    return node -> pattern.matcher(text.apply(node)).matches();
  }

  private static Predicate<Node> lemmaTest(String regex, boolean caseSensitive) {
    if (isLiteral(regex)) {
      // A literal lemma is compared as a string with each reading.
      return caseSensitive ? node -> node.lemmaReadings().contains(regex) : node -> StreamEx.of(node.lemmaReadings()).anyMatch(regex::equalsIgnoreCase);
    }
    Pattern pattern = caseSensitive ? Pattern.compile(regex) : Node.compileCSRegexp(regex);
    return node -> StreamEx.of(node.lemmaReadings()).anyMatch(l -> pattern.matcher(l).matches());
  }

  /** Some reading's part of speech matches, case-sensitively. */
  private static Predicate<Node> posTest(String regex) {
    // Compiled once, case-sensitively.
    Pattern pattern = Pattern.compile(regex);
    return node -> StreamEx.of(node.posReadings()).anyMatch(p -> pattern.matcher(p).matches());
  }

  private static boolean isLiteral(String regex) {
    // A regex without any of these characters matches only itself: "над" is literal, "на|над"
    // isn't.
    return regex.chars().noneMatch(c -> ".[]{}()\\*+?^$|".indexOf(c) >= 0);
  }

  private static @Nullable Set<HintableFeature> hint(int kind, String regex) {
    // No possible values means no hint.
    return hint(kind, Regex.parse(regex).possibleValues());
  }

  private static @Nullable Set<HintableFeature> hint(int kind, @Nullable Set<String> values) {
    // Forms and lemmas are lower-cased to equal the node's features; relations keep their case.
    // E.g. form("На|НАД") hints (1,"на") and (1,"над").
    return values == null ? null : StreamEx.of(values).map(v -> HintableFeature.create(kind, kind < 4 ? v.toLowerCase(Locale.ROOT) : v)).toSet();
  }
}
