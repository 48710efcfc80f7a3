/*
 * Holds what a node pattern builds as it runs: an anchor, labeled marks, the nodes passed through,
 * correctors, a message, highlighted ranges and flags for clients. Marks, touched nodes and
 * reports are persistent singly linked lists, so each with-call prepends one link and shares the
 * rest, and the earlier match stays usable when a later pattern step fails. Readers resolve $Label
 * references in the message against the newest marks, turn reports into merged document ranges
 * (falling back to the anchor and corrector ranges), and turn correctors into text changes shifted
 * by the tree's start offset.
 */
package ai.grazie.rules.tree;

import ai.grazie.rules.document.Metadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * What a pattern found at its anchor node: the marked nodes, the correctors, the message and what
 * to highlight. Immutable: every {@code with} method returns a new match.
 */
@NullMarked
public final class NodeMatch {
  /**
   * The seed of a fresh match: having no anchor, NodePattern.match makes the first node it runs on
   * the anchor.
   */
  public static final NodeMatch EMPTY = new NodeMatch(null, null, null, List.of(), null, null, Metadata.EMPTY, List.of(), null, false, false);
  /**
   * A $ then a letter and more letters or digits, e.g. "$Verb2" captures Verb2; "$_" does not
   * match, since a label can't start with an underscore.
   */
  private static final Pattern labelReference = Pattern.compile("\\$([A-Za-z][A-Za-z0-9]*)");

  /**
   * Null only in EMPTY and in matches made from it before an anchor is set; anchor() throws then.
   */
  private final @Nullable Node anchor;
  /** Newest first, so a label marked again is found at its last node. */
  private final @Nullable Link<Mark> marks;
  /** Every node the match went through, newest first. */
  private final @Nullable Link<Node> touched;
  /**
   * An immutable list; withCorrector and withCorrectors build new lists, so earlier matches keep
   * their own.
   */
  private final List<NodeCorrector> correctors;
  private final @Nullable String message;
  /**
   * Newest first; a report without a kind is an ordinary highlight, one with a kind appears only
   * where that kind is asked for.
   */
  private final @Nullable Link<Report> reports;
  private final Metadata metadata;
  private final List<ActionSuggestion> actions;
  private final @Nullable SuppressableKind suppressableKind;
  private final boolean autoFix;
  private final boolean conceding;

  /**
   * Private, and used only inside this class, so every match descends from EMPTY.
   */
  private NodeMatch(@Nullable Node anchor, @Nullable Link<Mark> marks, @Nullable Link<Node> touched,
                    List<NodeCorrector> correctors, @Nullable String message, @Nullable Link<Report> reports,
                    Metadata metadata, List<ActionSuggestion> actions, @Nullable SuppressableKind suppressableKind,
                    boolean autoFix, boolean conceding) {
    this.anchor = anchor;
    this.marks = marks;
    this.touched = touched;
    this.correctors = correctors;
    this.message = message;
    this.reports = reports;
    this.metadata = metadata;
    this.actions = actions;
    this.suppressableKind = suppressableKind;
    this.autoFix = autoFix;
    this.conceding = conceding;
  }

  /** Kinds of reports that a client may suppress on their own. */
  public enum SuppressableKind {
    UNFINISHED_SENTENCE,
    INCOMPLETE_SENTENCE,
    UPPERCASE_SENTENCE_START
  }

  /**
   * A persistent list cell: a new link points at the previous list, which is never changed, so
   * derived matches share tails.
   */
  private record Link<T>(T value, @Nullable Link<T> next) {
    StreamEx<T> stream() {
      return StreamEx.iterate(this, Objects::nonNull, l -> l.next).map(Link::value);
    }
  }

  /**
   * A null node records a removed label; being newer, it hides older marks of that label in
   * findMarkedNode.
   */
  private record Mark(String label, @Nullable Node node) {}

  /** A highlighted node range, or a raw range in sentence offsets of the given tree. */
  private record Report(@Nullable NodeRange nodes, @Nullable TextRange range, @Nullable Tree tree, @Nullable ReportingKind kind) {
    /**
     * A node range runs from its first node's start to its last node's end; both kinds are shifted
     * by the tree's start offset into document offsets, and a raw range needs both range and tree
     * or requireNonNull throws.
     */
    TextRange documentRange() {
      if (nodes != null) return new TextRange(nodes.start().startOffset(), nodes.end().endOffset()).shiftRight(nodes.start().tree().startOffset());
      return Objects.requireNonNull(range).shiftRight(Objects.requireNonNull(tree).startOffset());
    }
  }

  private static <T> StreamEx<T> stream(@Nullable Link<T> link) {
    return link == null ? StreamEx.empty() : link.stream();
  }

  /**
   * Replaces the six parts that patterns build and keeps metadata, actions and the flags as they
   * are.
   */
  private NodeMatch with(@Nullable Node anchor, @Nullable Link<Mark> marks, @Nullable Link<Node> touched,
                         List<NodeCorrector> correctors, @Nullable String message, @Nullable Link<Report> reports) {
    return new NodeMatch(anchor, marks, touched, correctors, message, reports, metadata, actions, suppressableKind, autoFix, conceding);
  }

  public Node anchor() {
    return Objects.requireNonNull(anchor, "The match has no anchor");
  }

  @Nullable Node anchorOrNull() {
    return anchor;
  }

  public NodeMatch withAnchor(Node anchor) {
    return with(anchor, marks, touched, correctors, message, reports);
  }

  public @Nullable Node findMarkedNode(String label) {
    // The newest mark of the label wins; when it is a removal mark, the result is null.
    for (Link<Mark> link = marks; link != null; link = link.next) {
      if (link.value.label.equals(label)) return link.value.node;
    }
    return null;
  }

  public Node getMarkedNode(String label) {
    Node node = findMarkedNode(label);
    if (node == null) throw new IllegalArgumentException("No node marked as " + label);
    return node;
  }

  public NodeMatch withMarkedNode(String label, Node node) {
    // Marking also touches the node, so it counts among the nodes the match went through.
    return with(anchor, new Link<>(new Mark(label, node), marks), touch(node), correctors, message, reports);
  }

  NodeMatch withoutMark(String label) {
    // Adds a removal mark only when the label currently resolves to a node; otherwise the same
    // match comes back.
    return findMarkedNode(label) == null ? this : with(anchor, new Link<>(new Mark(label, null), marks), touched, correctors, message, reports);
  }

  NodeMatch withTouchedNode(Node node) {
    return with(anchor, marks, touch(node), correctors, message, reports);
  }

  private Link<Node> touch(Node node) {
    // Skips a repeat of the newest touched node, e.g. marking the node NodePattern.match has just
    // touched; older repeats stay and distinct() drops them when read.
    return touched != null && touched.value == node ? touched : new Link<>(node, touched);
  }

  public NodeMatch withTouchedNodes(Collection<Node> nodes) {
    Link<Node> result = touched;
    // Each node is prepended without a repeat check, so the collection's last node becomes the
    // newest.
    for (Node node : nodes) result = new Link<>(node, result);
    return with(anchor, marks, result, correctors, message, reports);
  }

  /** Every node the match went through, most recent first. */
  public List<Node> touchedNodes() {
    // distinct keeps each node's first, i.e. newest, occurrence.
    return stream(touched).distinct().toList();
  }

  /** The nodes touched since the match had the given one, e.g. by a part of a pattern. */
  List<Node> touchedSince(NodeMatch earlier) {
    // Relies on earlier being a match this one was built from, so its touched list is a tail of
    // this one: with 7 links now and 4 before, the 3 newest are kept.
    return stream(touched).limit(count(touched) - count(earlier.touched)).distinct().toList();
  }

  private static long count(@Nullable Link<Node> link) {
    return stream(link).count();
  }

  public List<NodeCorrector> correctors() {
    return correctors;
  }

  /** Adds an alternative fix; null is ignored. */
  public NodeMatch withCorrector(@Nullable NodeCorrector corrector) {
    if (corrector == null) return this;
    // Copies into a new list and freezes it, leaving this match's list untouched; the new
    // corrector goes last.
    List<NodeCorrector> list = new ArrayList<>(correctors);
    list.add(corrector);
    return with(anchor, marks, touched, List.copyOf(list), message, reports);
  }

  public NodeMatch withCorrectors(List<NodeCorrector> correctors) {
    if (correctors.isEmpty()) return this;
    // An empty list returns this match itself; otherwise the given correctors follow the existing
    // ones.
    return with(anchor, marks, touched, StreamEx.of(this.correctors).append(correctors).toImmutableList(), message, reports);
  }

  public NodeMatch withMessage(String message) {
    return with(anchor, marks, touched, correctors, message, reports);
  }

  /** The message, with each {@code $Label} replaced by the marked node's form. */
  public @Nullable String message() {
    // Without a $ there is nothing to resolve.
    if (message == null || message.indexOf('$') < 0) return message;
    Matcher matcher = labelReference.matcher(message);
    StringBuilder result = new StringBuilder();
    while (matcher.find()) {
      Node node = findMarkedNode(matcher.group(1));
      // A label with no marked node, or one removed by withoutMark, stays as written, e.g. "$X";
      // quoteReplacement keeps a $ or \ in a form from being read as a group reference.
      matcher.appendReplacement(result, Matcher.quoteReplacement(node == null ? matcher.group() : node.form()));
    }
    matcher.appendTail(result);
    return result.toString();
  }

  public NodeMatch withReportedNode(@Nullable Node node) {
    return node == null ? this : report(new Report(new NodeRange(node, node), null, null, null));
  }

  public NodeMatch withReportedNode(Node node, ReportingKind kind) {
    return report(new Report(new NodeRange(node, node), null, null, kind));
  }

  public NodeMatch withReportedNodes(@Nullable Node... nodes) {
    return withReportedNodes(StreamEx.of(nodes).nonNull().toList());
  }

  public NodeMatch withReportedNodes(Collection<Node> nodes) {
    NodeMatch result = this;
    for (Node node : nodes) result = result.withReportedNode(node);
    return result;
  }

  NodeMatch withReportedNodes(Node start, Node end, @Nullable ReportingKind kind) {
    // Orders the ends so the range runs forwards whichever node is given first.
    return report(new Report(start.isAfter(end) ? new NodeRange(end, start) : new NodeRange(start, end), null, null, kind));
  }

  /** Reports a range given in the tree's sentence offsets. */
  public NodeMatch withReportedRange(int start, int end, Tree tree) {
    return withReportedRange(new TextRange(start, end), tree);
  }

  public NodeMatch withReportedRange(TextRange range, Tree tree) {
    return report(new Report(null, range, tree, null));
  }

  public NodeMatch withReportedRange(TextRange range, Tree tree, ReportingKind kind) {
    return report(new Report(null, range, tree, kind));
  }

  private NodeMatch report(Report report) {
    return with(anchor, marks, touched, correctors, message, new Link<>(report, reports));
  }

  /**
   * The highlighted ranges in document offsets: those reported explicitly, otherwise the anchor and
   * the ranges the correctors change. Adjacent and overlapping ranges are joined.
   */
  public List<TextRange> reportedRanges() {
    // Kinded reports are left out; any plain report replaces the anchor-based default entirely.
    List<TextRange> explicit = stream(reports).filter(r -> r.kind == null).map(Report::documentRange).toList();
    if (!explicit.isEmpty()) return merge(explicit);
    // Here an anchor is required, and its range comes first; corrector ranges are in sentence
    // offsets, hence the shift.
    Node anchor = anchor();
    int shift = anchor.tree().startOffset();
    // an insertion changes no text there to highlight
    return merge(StreamEx.of(correctors).map(c -> c.calcChangeRange().shiftRight(shift)).remove(r -> r.length() == 0)
                   .prepend(anchor.textRange().shiftRight(shift)).toList());
  }

  /** The reported ranges together with those shown only on hover. */
  public List<TextRange> hoverReportedRanges() {
    return merge(StreamEx.of(reportedRanges()).append(stream(reports).filter(r -> r.kind == ReportingKind.Hover).map(Report::documentRange)).toList());
  }

  /** Joins ranges that overlap or are separated only by whitespace of the sentence. */
  private List<TextRange> merge(List<TextRange> ranges) {
    Tree tree = anchor == null ? null : anchor.tree();
    // Sorting by start, then end, puts the ranges in document order before joining.
    List<TextRange> sorted = StreamEx.of(ranges).sorted(Comparator.comparingInt(TextRange::start).thenComparingInt(TextRange::end)).toList();
    // Two ranges join when the second starts at or before the first's end, or when only whitespace
    // of the anchor's sentence lies between, e.g. 10–14 and 15–20 with a space at 14.
    return TextRange.mergeConditionally(StreamEx.of(sorted), (a, b) -> b.start() <= a.end() || tree != null && onlySpaceBetween(tree, a, b));
  }

  private static boolean onlySpaceBetween(Tree tree, TextRange a, TextRange b) {
    // Back to sentence offsets; a gap outside the tree's text or with the ends reversed is never
    // treated as whitespace.
    int from = a.end() - tree.startOffset(), to = b.start() - tree.startOffset();
    return from >= 0 && to <= tree.text().length() && from <= to && tree.text().substring(from, to).isBlank();
  }

  /** The fixes of every corrector, formatted, in document offsets: one change per suggestion. */
  public List<TextChange> calcCorrectionChanges() {
    // distinct drops identical changes suggested by different correctors.
    return StreamEx.of(correctors).flatCollection(this::calcCorrectionChanges).distinct().toList();
  }

  /** The fixes of one corrector, formatted, in document offsets. */
  public List<TextChange> calcCorrectionChanges(NodeCorrector corrector) {
    Tree tree = anchor().tree();
    // Each suggestion is formatted against the tree, dropped when it changes nothing,
    // deduplicated, and its replacements are shifted from sentence to document offsets.
    return StreamEx.of(corrector.calcSuggestions(tree.text()))
      .map(c -> c.formatChange(tree))
      .remove(c -> c.changes().isEmpty())
      .distinct()
      .map(c -> new TextChange(StreamEx.of(c.changes())
                                 .map(r -> new TextChange.Replacement(r.range().shiftRight(tree.startOffset()), r.replacement()))
                                 .toList()))
      .toList();
  }

  public <T> NodeMatch withMetadata(Metadata.Key<T> key, T value) {
    // Calls the constructor directly, since with() would keep the old metadata.
    return new NodeMatch(anchor, marks, touched, correctors, message, reports, metadata.with(key, value), actions, suppressableKind, autoFix, conceding);
  }

  public Metadata metadata() {
    return metadata;
  }

  public NodeMatch withActions(ActionSuggestion... actions) {
    // Appends the new actions and drops repeats, keeping the order of first appearance.
    return new NodeMatch(anchor, marks, touched, correctors, message, reports, metadata,
                         StreamEx.of(this.actions).append(actions).distinct().toImmutableList(), suppressableKind, autoFix, conceding);
  }

  public List<ActionSuggestion> actions() {
    return actions;
  }

  public NodeMatch withSuppressableKind(SuppressableKind kind) {
    return new NodeMatch(anchor, marks, touched, correctors, message, reports, metadata, actions, kind, autoFix, conceding);
  }

  public @Nullable SuppressableKind suppressableKind() {
    return suppressableKind;
  }

  /** The fix is safe to apply without asking. */
  public NodeMatch enableAutoFix() {
    return new NodeMatch(anchor, marks, touched, correctors, message, reports, metadata, actions, suppressableKind, true, conceding);
  }

  public boolean isAutoFixEnabled() {
    return autoFix;
  }

  /** Other grammar checkers' problems at the same place take precedence. */
  public NodeMatch concedingToOtherGrammarCheckers() {
    return new NodeMatch(anchor, marks, touched, correctors, message, reports, metadata, actions, suppressableKind, autoFix, true);
  }

  public boolean isConcedingToOtherGrammarCheckers() {
    return conceding;
  }

  @Override
  public String toString() {
    // Resolves labels in the message; an unset anchor prints as "null".
    return "NodeMatch(" + anchor + ", " + message() + ")";
  }
}
