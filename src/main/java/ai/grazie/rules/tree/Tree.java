package ai.grazie.rules.tree;

import ai.grazie.ner.model.SentenceWithNERAnnotations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * A dependency tree of one sentence. Trees are immutable: every change returns a new tree, whose
 * nodes are found by the index of the nodes of the old one.
 */
@NullMarked
public class Tree {
  private final TreeSupport support;
  private final String text;
  private final List<Node> nodes;
  final List<SentenceWithNERAnnotations.Annotation> namedEntities;
  private final int startOffset;
  private final boolean flat;
  private final Map<String, String> parameters;
  private volatile @Nullable Tree flatTree;
  private volatile CrazyParseDetector.@Nullable CrazyParseNodes crazyParseNodes;

  private Tree(TreeSupport support, String text, List<Token> tokens, int[] heads, String[] relations,
               List<SentenceWithNERAnnotations.Annotation> namedEntities, int startOffset, boolean flat,
               Map<String, String> parameters) {
    this.support = support;
    this.text = text;
    this.namedEntities = namedEntities;
    this.startOffset = startOffset;
    this.flat = flat;
    this.parameters = parameters;
    List<Node> nodes = new ArrayList<>(tokens.size());
    for (int i = 0; i < tokens.size(); i++) {
      // The head index is narrowed to short, so indices above 32767 would wrap.
      nodes.add(new Node(this, tokens.get(i), HeadRelations.internDynamic(relations[i]), i, (short) heads[i]));
    }
    // One list per node, filled by head index; roots with head -1 are in none.
    List<List<Node>> dependents = StreamEx.<List<Node>>generate(ArrayList::new).limit(nodes.size()).toList();
    for (Node node : nodes) {
      if (node.headIndex >= 0) dependents.get(node.headIndex).add(node);
    }
    for (Node node : nodes) {
      List<Node> list = dependents.get(node.index);
      // Only nodes with dependents get a list, and it is an immutable copy.
      if (!list.isEmpty()) node.dependents = List.copyOf(list);
    }
    this.nodes = List.copyOf(nodes);
  }

  /** A copy with other tokens or structure and everything else kept. */
  private Tree copy(List<? extends Token> tokens, int[] heads, String[] relations) {
    // The tokens may be the old tree's nodes; new nodes are built from them for this tree.
    return new Tree(support, text, List.copyOf(tokens), heads, relations, namedEntities, startOffset, flat, parameters);
  }

  static Tree create(TreeSupport support, String text, List<Token> tokens, int[] heads, String[] relations,
                     @Nullable SentenceWithNERAnnotations ner) {
    // A parsed tree starts at offset 0 with no parameters.
    return new Tree(support, text, tokens, heads, relations, ner == null ? List.of() : ner.getAnnotations(), 0, false, Map.of());
  }

  /** A tree without parse: the text's tokens are tagged, and each is a root of its own. */
  public static Tree createFlatTree(TreeSupport support, String text, @Nullable SentenceWithNERAnnotations ner) {
    // No cancellation check is passed, so tagging here cannot be cancelled.
    List<Token> tokens = support.tagWords(support.language().getWordTokenizer().tokenize(text), null);
    int[] heads = new int[tokens.size()];
    // Every token is a root, with no head.
    Arrays.fill(heads, -1);
    String[] relations = new String[tokens.size()];
    Arrays.fill(relations, HeadRelations.FLAT_DEP);
    return new Tree(support, text, tokens, heads, relations, ner == null ? List.of() : ner.getAnnotations(), 0, true, Map.of());
  }

  public List<Node> nodes() {
    return nodes;
  }

  /** The sentence text; node offsets point into it. */
  public String text() {
    return text;
  }

  public TreeSupport treeSupport() {
    return support;
  }

  public org.languagetool.Language language() {
    return support.language();
  }

  /** The offset of this sentence in its document. */
  public int startOffset() {
    return startOffset;
  }

  public Tree withStartOffset(int startOffset) {
    // The same offset returns this tree rather than rebuilding it.
    if (startOffset == this.startOffset) return this;
    return new Tree(support, text, tokens(), heads(), relations(), namedEntities, startOffset, flat, parameters);
  }

  /** The tree with the given parameter values, re-disambiguated by the language for them. */
  public Tree withParameters(Map<String, String> parameters) {
    // Equal parameters return this tree and skip disambiguation; Map.copyOf keeps later changes to
    // the caller's map out and rejects null keys and values.
    if (parameters.equals(this.parameters)) return this;
    Tree tree = new Tree(support, text, tokens(), heads(), relations(), namedEntities, startOffset, flat, Map.copyOf(parameters));
    return support.disambiguateWithParameters(tree);
  }

  /** The value of a parameter given to this tree, or null when it has none. */
  @Nullable String parameterValue(String id) {
    return parameters.get(id);
  }

  /** Whether the tree was made without a parser. */
  public boolean isFlat() {
    return flat;
  }

  /** The flat tree of the same text, for rules that can work without a parse. */
  public Tree getFlatTree() {
    if (flat) return this;
    // Built lazily and cached in a volatile field. Two threads may both build it and the last
    // write wins, but readers only ever see a fully built tree.
    Tree result = flatTree;
    if (result == null) {
      // NER data is only passed on when the tree has annotations.
      SentenceWithNERAnnotations ner = namedEntities.isEmpty() ? null : new SentenceWithNERAnnotations(text, namedEntities);
      // The flat tree takes this tree's offset and parameters, so its offsets and parameter reads
      // agree with this one.
      flatTree = result = createFlatTree(support, text, ner).withStartOffset(startOffset).withParameters(parameters);
    }
    return result;
  }

  /** Nodes that the language's crazy parse detector suspects of being misparsed. */
  public CrazyParseDetector.CrazyParseNodes crazyParseNodes() {
    CrazyParseDetector.CrazyParseNodes result = crazyParseNodes;
    if (result == null) {
      // Cached lazily like the flat tree; a race may run detection twice.
      crazyParseNodes = result = support.crazyParseDetector().detect(this);
    }
    return result;
  }

  /** The node covering the offset, or the one starting at it. */
  public @Nullable Node findBestNodeAt(int offset) {
    // A zero-length node never covers an offset because the end is exclusive, so the second search
    // still finds one starting there.
    return StreamEx.of(nodes).findFirst(n -> n.startOffset() <= offset && offset < n.endOffset())
      .or(() -> StreamEx.of(nodes).findFirst(n -> n.startOffset() == offset))
      .orElse(null);
  }

  /** The first node starting at the offset. */
  public @Nullable Node findNodeAt(int offset) {
    return StreamEx.of(nodes).findFirst(n -> n.startOffset() == offset).orElse(null);
  }

  public List<Node> findNodesAt(int offset) {
    return StreamEx.of(nodes).filter(n -> n.startOffset() == offset).toList();
  }

  public Tree withReadings(Node node, List<Reading> readings) {
    // A fresh mutable list, so setting it leaves this tree unchanged.
    List<Token> tokens = tokens();
    Token old = tokens.get(node.index);
    // Offsets and forms are kept; lemmas and parts of speech are recomputed from the new readings.
    tokens.set(node.index, new Token(old.startOffset(), old.form(), old.rawForm(), readings));
    return copy(tokens, heads(), relations());
  }

  /** Gives the nodes at the map's indices new heads and relations. */
  public Tree withReorganizedStructure(Map<Integer, NodeDependency> changes) {
    int[] heads = heads();
    String[] relations = relations();
    changes.forEach((index, dependency) -> {
      // Map keys must be valid node indices. Nodes not in the map keep their head and relation.
      heads[index] = dependency.headIndex();
      relations[index] = dependency.relation();
    });
    return copy(tokens(), heads, relations);
  }

  /** A tree where the node's token has another form, the text and the later offsets following it. */
  public Tree replaceToken(Node node, List<Reading> readings, String form, String rawForm) {
    List<Token> tokens = tokens();
    // Offsets count the written text, so the shift comes from raw forms: "cat" to "cats" moves
    // later tokens by 1.
    int delta = rawForm.length() - node.rawForm().length();
    String newText = text.substring(0, node.startOffset()) + rawForm + text.substring(node.endOffset());
    for (int i = 0; i < tokens.size(); i++) {
      Token t = tokens.get(i);
      if (i == node.index) {
        tokens.set(i, new Token(t.startOffset(), form, rawForm, readings));
      } else if (i > node.index) {
        // Only later tokens move; earlier ones keep their offsets.
        tokens.set(i, new Token(t.startOffset() + delta, t.form(), t.rawForm(), t.tokenReadings()));
      }
    }
    return new Tree(support, newText, tokens, heads(), relations(), namedEntities, startOffset, flat, parameters);
  }

  private List<Token> tokens() {
    // A new mutable list on every call, for callers to edit.
    return new ArrayList<>(nodes);
  }

  private int[] heads() {
    return nodes.stream().mapToInt(n -> n.headIndex).toArray();
  }

  private String[] relations() {
    return nodes.stream().map(Node::headRelation).toArray(String[]::new);
  }

  @Override
  public String toString() {
    return text;
  }

  /** A word of a sentence with its readings; the offsets point into the sentence text. */
  public static class Token {
    /**
     * Shared by all tokens; it grows with each distinct regex and is never cleared.
     */
    private static final Map<String, Pattern> posPatterns = new ConcurrentHashMap<>();
    private final int startOffset;
    private final String form;
    private final String rawForm;
    private final String lowForm;
    private final List<Reading> readings;
    private final List<String> lemmas;
    private final List<String> posTags;

    /**
     * @param form the normalized form that tagging and rules see
     * @param rawForm the form as written in the text
     */
    public Token(int startOffset, String form, String rawForm, List<Reading> readings) {
      this.startOffset = startOffset;
      this.form = form;
      this.rawForm = rawForm;
      // The root locale keeps lowercasing independent of the default locale, such as Turkish
      // dotted I.
      this.lowForm = form.toLowerCase(Locale.ROOT);
      this.readings = List.copyOf(readings);
      // Null lemmas and duplicates are dropped, and first-seen order is kept.
      this.lemmas = StreamEx.of(readings).map(Reading::lemma).nonNull().distinct().toImmutableList();
      this.posTags = StreamEx.of(readings).map(Reading::pos).nonNull().distinct().toImmutableList();
    }

    /**
     * Shares the other token's immutable lists instead of copying them.
     */
    Token(Token token) {
      this.startOffset = token.startOffset;
      this.form = token.form;
      this.rawForm = token.rawForm;
      this.lowForm = token.lowForm;
      this.readings = token.readings;
      this.lemmas = token.lemmas;
      this.posTags = token.posTags;
    }

    public String form() {
      return form;
    }

    public String lowForm() {
      return lowForm;
    }

    public String rawForm() {
      return rawForm;
    }

    public int startOffset() {
      return startOffset;
    }

    public int endOffset() {
      // Derived from the raw form, since offsets point into the written text.
      return startOffset + rawForm.length();
    }

    public List<Reading> tokenReadings() {
      return readings;
    }

    public List<String> lemmaReadings() {
      return lemmas;
    }

    public List<String> posReadings() {
      return posTags;
    }

    /** Whether some reading's part of speech matches the whole regex. */
    public boolean hasPos(String regex) {
      return StreamEx.of(readings).anyMatch(r -> r.hasPos(regex));
    }

    @Override
    public String toString() {
      return form + readings;
    }
  }

  /** A part of speech with its lemma; either may be missing. */
  public record Reading(@Nullable String pos, @Nullable String lemma) {
    public boolean hasPos(String regex) {
      // Each regex is compiled once and must match the whole tag; a missing part of speech never
      // matches.
      return pos != null && Token.posPatterns.computeIfAbsent(regex, Pattern::compile).matcher(pos).matches();
    }

    @Override
    public String toString() {
      // A missing part prints as "null".
      return pos + "/" + lemma;
    }
  }

  /** A node's head index (-1 for a root) and its relation to that head. */
  public record NodeDependency(int headIndex, String relation) {}
}
