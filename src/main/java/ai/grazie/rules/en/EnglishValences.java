package ai.grazie.rules.en;

import ai.grazie.rules.common.WordSet;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;
import java.util.Map;

import one.util.streamex.EntryStream;
import one.util.streamex.StreamEx;

/** The arguments that English words take, from the resource "en/valences.txt". */
class EnglishValences {
  /**
   * Each lemma maps to its ways of use. "-" stands for no arguments; otherwise arguments are
   * joined by "+", so "obj+to" gives [obj, to].
   */
  private static final Map<String, List<Valence>> valences = EntryStream.of(WordSet.multiValueMap(WordSet.loadLines("en/valences.txt")))
    .mapValues(specs -> StreamEx.of(specs).map(s -> new Valence(s.equals("-") ? List.of() : List.of(s.split("\\+")))).toList())
    .toMap();

  /**
   * One way to use a word: its arguments, each a relation (obj, iobj, xcomp, ccomp) or the
   * preposition of an oblique.
   */
  record Valence(List<String> arguments) {
    boolean has(String argument) {
      return arguments.contains(argument);
    }

    boolean recognizesArgument(Node node) {
      return StreamEx.of(arguments).anyMatch(a -> isArgument(a, node));
    }

    /** Every argument is there; a passive or relative clause has its object elsewhere. */
    boolean isSatisfiedBy(Node word) {
      return StreamEx.of(arguments).allMatch(a -> StreamEx.of(word.allDependents()).anyMatch(d -> isArgument(a, d)) ||
                                                  a.equals("obj") && (word.hasDependent("nsubj:pass|aux:pass") || word.hasHeadRelation("acl.*")));
    }

    private static boolean isArgument(String argument, Node node) {
      // "obj", "iobj", "xcomp" and "ccomp" are relations; any other argument is a preposition.
      // "of" matches an obl or nmod dependent with "of" as its case.
      return argument.matches("i?obj|[xc]comp") ? node.hasHeadRelation(argument)
             : node.hasHeadRelation("obl.*|nmod.*") && StreamEx.of(node.findDependents("case")).anyMatch(c -> c.hasForm(argument));
    }
  }

  /** The ways to use the word by any of its lemmas; empty for words not listed. */
  static List<Valence> potentialValences(Node node) {
    // Distinct lemmas, so a lemma shared by several readings isn't counted twice.
    return StreamEx.of(node.lemmaReadings()).distinct().flatCollection(l -> valences.getOrDefault(l, List.of())).toList();
  }

  /**
   * True if any way to use the word has the argument.
   */
  static NodePattern mayHaveArgument(String argument) {
    return NodePattern.custom(node -> StreamEx.of(potentialValences(node)).anyMatch(v -> v.has(argument)));
  }

  /**
   * An unlisted word is neither intransitive nor transitive: both patterns need a non-empty list.
   */
  static final NodePattern definitelyIntransitive = NodePattern.custom(node -> {
    List<Valence> list = potentialValences(node);
    return !list.isEmpty() && StreamEx.of(list).noneMatch(v -> v.has("obj"));
  });
  static final NodePattern definitelyTransitive = NodePattern.custom(node -> {
    List<Valence> list = potentialValences(node);
    // Every way to use the word takes an object.
    return !list.isEmpty() && StreamEx.of(list).allMatch(v -> v.has("obj"));
  });
  /**
   * A word listed with an iobj may take two objects.
   */
  static final NodePattern mayHaveTwoObjects = mayHaveArgument("iobj");
  /** A listed word with none of its argument sets complete, as "fond" without "of". */
  static final NodePattern lacksObligatoryArguments = NodePattern.custom(node -> {
    List<Valence> list = potentialValences(node);
    return !list.isEmpty() && StreamEx.of(list).noneMatch(v -> v.isSatisfiedBy(node));
  });
}
