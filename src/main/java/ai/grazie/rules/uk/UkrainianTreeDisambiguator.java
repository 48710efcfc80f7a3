package ai.grazie.rules.uk;

import ai.grazie.rules.common.TreeDisambiguator;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.Tree;

/**
 * Narrows the readings LanguageTool gives by the word's relation in the tree: many Ukrainian forms
 * are both a noun and a verb ("мати", "стали"), a preposition and a noun ("до"), a numeral and a verb
 * ("три").
 */
class UkrainianTreeDisambiguator extends TreeDisambiguator {
  /**
   * Relations whose dependent is a noun phrase: subjects, objects, obliques, nominal modifiers and
   * appositions.
   */
  private static final String nominalRelations = "nsubj(:pass)?|i?obj|obl(:.*)?|nmod(:.*)?|appos";

  UkrainianTreeDisambiguator(Tree tree) {
    super(tree);
  }

  @Override
  public Tree disambiguateByTree() {
    // Each relation narrows readings by tag regexes; a negative lookahead such as "(?!prep).*"
    // targets every reading except the named part of speech.
    for (Node dep : currentNodes()) {
      Node head = dep.head();
      if (head == null) continue;
      String relation = dep.headRelation();
      // A "case" dependent keeps only preposition readings, as "до" when it is attached as a
      // preposition.
      if (relation.equals("case")) {
        removeIfPossible(dep, "(?!prep).*");
        // a word with a preposition is a noun phrase
        removeIfPossible(head, "verb.*");
      } else if (relation.matches(nominalRelations)) {
        // A subject or object cannot be a verb or adverb, so "мати" as nsubj loses its verb
        // reading.
        removeIfPossible(dep, "verb.*|adv.*");
      } else if (relation.equals("amod")) {
        // An adjective modifier is neither noun, verb nor adverb, and what it modifies is no verb.
        removeIfPossible(dep, "noun.*|verb.*|adv.*");
        removeIfPossible(head, "verb.*");
      } else if (relation.startsWith("nummod")) {
        removeIfPossible(dep, "verb.*");
      } else if (relation.equals("advmod")) {
        removeIfPossible(dep, "noun.*|adj.*|verb.*");
      } else if (relation.matches("cop|aux(:pass)?")) {
        // A copula or auxiliary keeps only verb readings; a "cc" dependent keeps only conjunction
        // readings.
        removeIfPossible(dep, "(?!verb).*");
      } else if (relation.equals("cc")) {
        removeIfPossible(dep, "(?!conj).*");
      }
    }
    // The readings are changed in place, and the same tree is returned.
    return tree;
  }
}
