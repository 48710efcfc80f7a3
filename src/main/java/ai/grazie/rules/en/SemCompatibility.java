package ai.grazie.rules.en;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

import static ai.grazie.rules.tree.NodePattern.N;

/** How well a word fits another as its argument, judged by what they mean. */
enum SemCompatibility {
  /**
   * Unknown is also what every unhandled part of speech or animacy yields.
   */
  Likely, Unlikely, Unknown;

  /** The syntactic role the argument plays. */
  enum Relation {Subject}

  /** Verbs whose subject is a person: inanimate things rarely think, say or eat. */
  private static final NodePattern humanAgentVerb = N.lemma("think|believe|say|tell|decide|want|wish|hope|write|read|eat|drink|" +
                                                            "speak|talk|ask|answer|learn|study|test|try|agree|promise|plan|prefer");

  /** Compares this compatibility with that of the argument to the word, both marked in the match. */
  NodePattern between(Relation relation, NodePointer word, NodePointer argument) {
    // Matches, returning the match unchanged, only when the computed compatibility equals this
    // constant. So Unknown.between matches where nothing can be judged.
    return NodePattern.custom((node, match) -> of(relation, word.findNode(match), argument.findNode(match)) == this ? match : null);
  }

  private static SemCompatibility of(Relation relation, Node word, Node argument) {
    // An exhaustive switch: a new Relation constant won't compile without its case here.
    return switch (relation) {
      case Subject -> forSubject(word, argument);
    };
  }

  /**
   * Persons fit as subjects of verbs and of nouns for persons, not of nouns for things ("we are a
   * test"); things don't fit verbs of thinking and saying.
   */
  static SemCompatibility forSubject(Node predicate, Node subject) {
    Semantics.Animacy subjectAnimacy = Semantics.animacy(subject);
    if (predicate.hasPos("NN.*")) {
      // Only person-like subjects are judged against noun predicates. Groups, things and
      // unclassified subjects give Unknown: "we are a test" → Unlikely, "it is a test" → Unknown.
      if (subjectAnimacy != Semantics.Animacy.humanLike) return Unknown;
      return Semantics.humanOrGroup.matches(predicate) ? Likely : Unlikely;
    }
    if (predicate.hasPos("VB.*")) {
      // A person-like subject fits every verb. Group subjects and null animacy fall through to
      // Unknown.
      if (subjectAnimacy == Semantics.Animacy.humanLike) return Likely;
      if (subjectAnimacy == Semantics.Animacy.inanimate && humanAgentVerb.matches(predicate)) return Unlikely;
    }
    return Unknown;
  }
}
