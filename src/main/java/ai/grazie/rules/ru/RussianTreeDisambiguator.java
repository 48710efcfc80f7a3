package ai.grazie.rules.ru;

import ai.grazie.rules.common.TreeDisambiguator;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.Tree;

/** Narrows the tagger's readings of each word by its relation to its head. */
class RussianTreeDisambiguator extends TreeDisambiguator {
  /**
   * Head-relation regex for nominal dependents: subjects, objects, obliques and noun modifiers.
   */
  private static final String nominalRelations = "nsubj(:pass)?|i?obj|obl(:agent)?|nmod";

  RussianTreeDisambiguator(Tree tree) {
    super(tree);
  }

  @Override
  public Tree disambiguateByTree() {
    // Each word is narrowed by its own relation; for a case dependent the head is narrowed too.
    for (Node dep : currentNodes()) {
      Node head = dep.head();
      if (head == null) continue;
      // The branches exclude one another: the first relation that fits decides.
      if (dep.hasHeadRelation("case")) {
        // «после» and «о» are also a noun and an interjection
        removeIfPossible(dep, "(?!PREP).*");
        // a prepositional phrase is never nominative, e.g. «в пятницу», «на время», unless it's «что за»
        Node prev = dep.prevNode();
        // At the sentence start there is no previous word, so the nominative readings are removed.
        if (prev == null || !prev.hasForm("что|шо")) {
          removeIfPossible(head, "(NN|PNN|ADJ|Ord|Num).*:Nom($|:.*)");
        }
      }
      else if (dep.hasHeadRelation(nominalRelations)) {
        removeIfPossible(dep, "VB.*|DPT.*|PREP|CONJ|PARTICLE|ADV|INTERJECTION");
      }
      else if (dep.hasHeadRelation("amod|det")) {
        removeIfPossible(dep, "NN.*|VB.*|DPT.*|ADV|PREP");
      }
      else if (dep.hasHeadRelation("advmod")) {
        removeIfPossible(dep, "NN.*|PNN.*|VB.*|PREP");
      }
      else if (dep.hasHeadRelation("cop|aux(:pass)?")) {
        removeIfPossible(dep, "(?!VB).*");
      }
    }
    // The readings are narrowed on this tree, and the same tree is returned.
    return tree;
  }
}
