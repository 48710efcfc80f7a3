/*
 * Wraps one token of a dependency Tree, identified by its position in tree.nodes() and linked to
 * its head by index and relation id. All navigation, whether linear (forward, back, neighbours),
 * upward (head, hierarchy) or across siblings, reads from that shared node list, so index must
 * equal the node's position in it. Phrase bounds take the extent of the node's subtree and trim it
 * where an ancestor token interrupts it. Independent tagging, hintable features and flags are
 * computed on first use and cached in fields.
 */
package ai.grazie.rules.tree;

import ai.grazie.ner.model.SentenceWithNERAnnotations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.Contract;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.NullUnmarked;
import org.jspecify.annotations.Nullable;

@NullMarked
@SuppressWarnings("rawtypes")
public class Node extends Tree.Token {
  private final Tree tree;
  /**
   * Relation id, turned into a name by HeadRelations.byId; headIndex below zero marks a node with
   * no head, for which head() returns null.
   */
  final short headRel;
  public final int index;
  final short headIndex;
  /** Sorted by index. */
  List<Node> dependents = List.of();
  /**
   * Null until tagIndependently() first runs; concurrent first calls may each tag the form, and
   * the last write wins.
   */
  private volatile Tree.@Nullable Token independently;
  private volatile Tree.@Nullable Token independentlyLow;
  private volatile HintableFeature @Nullable [] features;
  /**
   * Zero means not yet computed, so a node whose computed flags are zero recalculates them on
   * every flags() call.
   */
  private int flags;
  
  Node(Tree tree, Tree.Token token, short headRel, int index, short headIndex) {
    super(token);
    this.tree = tree;
    this.headRel = headRel;
    this.index = index;
    this.headIndex = headIndex;
  }

  public @Nullable Node skipForward(Predicate<Node> skipWhile) {
    return forward().dropWhile(skipWhile).findFirst().orElse(null);
  }

  public @Nullable Node skipBack(Predicate<Node> skipWhile) {
    return back().dropWhile(skipWhile).findFirst().orElse(null);
  }

  /**
   * No bounds check: an index + indexDelta outside the node list throws from List.get.
   */
  public Node neighbor(int indexDelta) {
    return tree.nodes().get(index + indexDelta);
  }

  /** {@code this} and the following tokens */
  @NullUnmarked
  public StreamEx<Node> forward() {
    // The stream ends when nextNode() returns null after the last node.
    return StreamEx.iterate(this, Objects::nonNull, Node::nextNode);
  }

  public StreamEx<Node> nextUntil(Node end) {
    // skip(1) drops this node and takeWhile stops before end, so both ends are excluded: from node
    // 2 to node 5 this yields nodes 3 and 4.
    return end.isAfter(this) ? forward().skip(1).takeWhile(n -> n != end) : StreamEx.empty();
  }

  /** {@code this} and the previous tokens */
  @NullUnmarked
  public StreamEx<Node> back() {
    return StreamEx.iterate(this, Objects::nonNull, Node::prevNode);
  }

  public boolean hasLemma(@Language("RegExp") String regex) {
    var pattern = compileCSRegexp(regex);
    
    return StreamEx.of(lemmaReadings()).anyMatch(l -> pattern.matcher(l).matches());
  }

  public boolean hasForm(@Language("RegExp") String regex) {
    // A pattern without metacharacters is compared by case-insensitive equality, which skips
    // compiling; otherwise the whole form must match case-insensitively.
    return isNonRegex(regex) ? form().equalsIgnoreCase(regex) : compileCSRegexp(regex).matcher(form()).matches();
  }

  /// Tags the given form independently of other tokens.
  public Tree.Token tagIndependently() {
    var result = independently;
    if (result == null) {
      independently = result = tree.treeSupport().tagToken(form());
    }
    return result;
  }

  public Tree.Token tagIndependentlyLowForm() {
    var result = independentlyLow;
    if (result == null) {
      independentlyLow = result = tree.treeSupport().tagToken(lowForm());
    }
    return result;
  }

  /// Compiles a case-insensitive regular expression
  static Pattern compileCSRegexp(@Language("RegExp") String regex) {
    return Pattern.compile(regex, Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
  }
  
  public List<Node> allDependents() {
    return dependents;
  }

  public @Nullable Node findSingleDependent(@Language("RegExp") String relations) {
    var matching = findDependents(relations);
    // Null when zero or several dependents match.
    return matching.size() == 1 ? matching.getFirst() : null;
  }
  
  /// Does not search for dependents of this node's dependents recursively
  public List<Node> findDependents(@Language("RegExp") String relations) {
    // Skips building a matcher for leaf nodes.
    if (dependents.isEmpty()) return List.of();

    var matcher = HeadRelations.matcher(relations);
    return dependents.stream().filter(matcher::matches).toList();
  }

  /// [#findDependents(String)], also adds dependents of the found ones transitively having the `conj` relation to them
  public List<Node> findDependentsWithConj(@Language("RegExp") String relations) {
    List<Node> result = new ArrayList<>();
    result.addAll(findDependents(relations));
    // The conj chain under each initially found node is collected into a list before addAll: if A
    // matches, B is A's conj and C is B's conj, the result is A, B, C.
    result.addAll(StreamEx.of(result).flatMap(d -> StreamEx.of(d.findDependentsWithConj("conj"))).toList());
    return result;
  }

  public boolean hasDependent(@Language("RegExp") String relations) {
    return !findDependents(relations).isEmpty();
  }

  @NullUnmarked
  public StreamEx<Node> hierarchy() {
    // Starts at this node and climbs head links until head() returns null at the root.
    return StreamEx.iterate(this, Objects::nonNull, Node::head);
  }

  public @Nullable Node head() {
    return headIndex < 0 ? null : tree.nodes().get(headIndex);
  }

  public String headRelation() {
    return HeadRelations.byId(headRel);
  }

  public TextRange textRange() {
    return new TextRange(startOffset(), endOffset());
  }
  
  /// Returns the first node of this node's phrase
  public Node phraseStart() {
    var start = subTreeStart();
    var nodes = tree.nodes();

    // Scans leftward from the node before this one down to, but not including, the subtree start;
    // the first break ends the phrase just after it, so with subtree start 2, this node at 6 and a
    // break at 4, node 5 is returned.
    for (var i = index - 1; i > start.index; i--) {
      if (breaksProjectivity(nodes.get(i))) {
        return nodes.get(i + 1);
      }
    }

    return start;
  }
  
  /// Returns the last node of this node's phrase
  public Node phraseEnd() {
    var end = subTreeEnd();
    var nodes = tree.nodes();

    // Mirror of phraseStart: scans rightward, and a break at i makes node i - 1 the phrase end.
    for (var i = index + 1; i < end.index; i++) {
      if (breaksProjectivity(nodes.get(i))) {
        return nodes.get(i - 1);
      }
    }

    return end;
  }

  private Node subTreeStart() {
    var result = this;
    // Recurses through all descendants to find the leftmost one; this node itself is the answer
    // when no descendant precedes it.
    for (var dependent : result.dependents) {
      var candidate = dependent.subTreeStart();
      if (candidate.isBefore(result)) {
        result = candidate;
      }
    }
    return result;
  }

  private Node subTreeEnd() {
    var result = this;
    for (var dependent : result.dependents) {
      var candidate = dependent.subTreeEnd();
      if (candidate.isAfter(result)) {
        result = candidate;
      }
    }
    return result;
  }

  /**
   * A node breaks the phrase when it is an ancestor of this node lying inside its subtree's span,
   * unless its own relation is punct.
   */
  private boolean breaksProjectivity(Node each) {
    return !each.hierarchy().has(this) && 
           !each.hasHeadRelation("punct") &&
           hierarchy().has(each);
  }
  
  public String phraseText() {
    // The substring includes any whitespace and interleaved text between the first and last phrase
    // tokens.
    return tree.text().substring(phraseStart().startOffset(), phraseEnd().endOffset());
  }

  public SentenceWithNERAnnotations.Annotation.@Nullable Label nerLabel() {
    SentenceWithNERAnnotations.Annotation annotation = nerAnnotation();
    return annotation == null ? null : annotation.getLabel();
  }

  public SentenceWithNERAnnotations.@Nullable Annotation nerAnnotation() {
    // Takes the first entity whose range fully covers this token; entities that only partly
    // overlap it are ignored.
    return StreamEx.of(tree.namedEntities.stream())
      .findFirst(entity -> entity.getRange().getStart() <= startOffset() 
                        && entity.getRange().getEndExclusive() >= endOffset())
      .orElse(null);
  }

  boolean structureEquals(Node another) {
    // Tree position (index) and dependents are not compared, only the head link, offset, form and
    // readings.
    return headIndex == another.headIndex && 
           headRel == another.headRel && 
           startOffset() == another.startOffset() &&
           form().equals(another.form()) && 
           tokenReadings().equals(another.tokenReadings());
  }

  @Override
  public String toString() {
    var ner = nerLabel();
    return super.toString() + (ner == null ? "" : "; " + ner);
  }

  @Contract(pure = true)
  public @Nullable Node nextNode() {
    // Null for the last node, which ends forward().
    return index >= tree.nodes().size() - 1 ? null : tree.nodes().get(index + 1);
  }

  @Contract(pure = true)
  public @Nullable Node prevNode() {
    return index < 1 ? null : tree.nodes().get(index - 1);
  }

  /// A space before this node

  /// @see #spaceAfter()
  public String spaceBefore() {
    Node prev = prevNode();
    // Text between the previous token's end and this token's start, or empty for the first node.
    return prev == null ? "" : tree.text().substring(prev.endOffset(), startOffset());
  }

  /// A space after this node

  /// @see #spaceBefore()
  public String spaceAfter() {
    Node next = nextNode();
    return next == null ? "" : tree.text().substring(endOffset(), next.startOffset());
  }

  public boolean isBefore(Node another) {
    return index < another.index;
  }

  public boolean isAfter(Node another) {
    return index > another.index;
  }

  public boolean isInPhraseOf(Node another) {
    Node head = head();
    // True when another is this node or any ancestor, found by recursing up the head chain.
    return this == another || (head != null && head.isInPhraseOf(another)); 
  }

  public Tree tree() {
    return tree;
  }

  public org.languagetool.Language language() {
    return tree.language();
  }

  public boolean hasHeadRelation(String relations) {
    var rel = headRelation();
    return isNonRegex(relations) ? rel.equals(relations) : rel.matches(relations);
  }

  private static boolean isNonRegex(String regex) {
    for (var i = 0; i < regex.length(); i++) {
      var c = regex.charAt(i);
      if (c == '|' || c == '.' || c == '*' || c == '?' || c == '(' || c == '[' || c == '\\') {
        return false;
      }
    }
    return true;
  }

  public @Nullable Node prevSibling() {
    var prev = prevSiblingIncludingOtherSide();
    var head = head();
    // Rejects the previous dependent if it lies on the other side of the head: with head 5 and
    // dependents 2, 3, 7, node 7 gets null rather than 3.
    return prev == null || head == null || prev.isBefore(head) != isBefore(head) ? null : prev;
  }

  public @Nullable Node prevSiblingIncludingOtherSide() {
    var head = head();
    if (head == null) return null;

    List<Node> dependents = head.dependents;
    var i = dependents.indexOf(this);
    // The first dependent in index order has no previous sibling.
    return i == 0 ? null : dependents.get(i - 1);
  }

  public @Nullable Node nextSibling() {
    var next = nextSiblingIncludingOtherSide();
    var head = head();
    return next == null || head == null || next.isBefore(head) != isBefore(head) ? null : next;
  }

  public @Nullable Node nextSiblingIncludingOtherSide() {
    var head = head();
    if (head == null) return null;
    
    List<Node> dependents = head.dependents;
    var i = dependents.indexOf(this);
    // The last dependent in index order has no next sibling.
    return i == dependents.size() - 1 ? null : dependents.get(i + 1);
  }

  public Node copyWithForm(String newForm) {
    // Readings come from tagging the new form on its own, not in sentence context.
    return copyWithForm(newForm, tree().treeSupport().tagToken(newForm).tokenReadings());
  }

  public Node copyWithForm(String newForm, List<Tree.Reading> readings) {
    // replaceToken yields a tree in which the replacement sits at the same index, so it is read
    // back from there.
    return tree.replaceToken(this, readings, newForm, newForm).nodes().get(index);
  }

  public String presentableText() {
    // The lowercase form is used only when tree support judges the token truly lowercase;
    // otherwise the original casing is kept.
    return tree().treeSupport().isTrulyLowerCase(this) ? lowForm() : form();
  }
  
  public String quotedPresentableText() {
    return tree().treeSupport().quote(presentableText());
  }

  /// @return the similar words which have the given part-of-speech.
  public StreamEx<String> similarWordsOfPos(@Language("RegExp") String pos) {
    var support = tree().treeSupport();
    // Each similar word is tagged in isolation and kept only if one of its readings has the given
    // part of speech.
    return StreamEx.of(support.similarWords(form())).filter(s -> support.tagToken(s).hasPos(pos));
  }

  @NullUnmarked
  HintableFeature[] hintableFeatures() {
    HintableFeature[] result = features;
    if (result == null) {
      // Cached after the first call; concurrent first calls may compute it twice.
      features = result = calcHintableFeatures();
    }
    return result;
  }

  /// Duplicates are merged only when there may be several lemmas or dependents; otherwise a plain list is used.
  @SuppressWarnings("UnstableApiUsage")
  private HintableFeature[] calcHintableFeatures() {
    var lemmas = lemmaReadings();
    // Two slots for the form and the node's own relation, plus one for each lemma and each
    // dependent.
    var estimatedSize = 2 + lemmas.size() + dependents.size();
    // Both collections keep insertion order; with two lemmas that lowercase to the same string,
    // the set keeps a single entry.
    Collection<HintableFeature> result = lemmas.size() <= 1 && dependents.size() <= 1 ? new ArrayList<>(estimatedSize) : new LinkedHashSet<>(estimatedSize);
    // The first argument tags the feature kind: 1 for the lowercase form, 4 for the own relation,
    // 2 for lemmas, 8 for dependents' relations.
    result.add(HintableFeature.create(1, lowForm()));
    result.add(HintableFeature.create(4, headRelation()));
    for (String lemma : lemmas) {
      result.add(HintableFeature.create(2, lemma.toLowerCase(Locale.ROOT)));
    }
    for (var dependent : dependents) {
      result.add(HintableFeature.create(8, dependent.headRelation()));
    }
    return result.toArray(new HintableFeature[0]);
  }

  int flags() {
    var result = flags;
    if (result == 0) {
      // Calculated lazily by NodeFlags and cached, with zero serving as the "unset" marker.
      flags = result = NodeFlags.calcFlags(this);
    }
    return result;
  }
}
