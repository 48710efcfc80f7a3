package ai.grazie.rules.de;

import ai.grazie.rules.common.TreeDisambiguator;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.Tree;

/** Narrows each node's readings by its relation to its head, as German parses show the part of speech. */
class GermanTreeDisambiguator extends TreeDisambiguator {
  GermanTreeDisambiguator(Tree tree) {
    super(tree);
  }

  @Override
  public Tree disambiguateByTree() {
    for (Node dep : currentNodes()) {
      // The root has no head relation and is left as it is.
      if (dep.head() == null) continue;
      switch (dep.headRelation()) {
        // "die" as a determiner is an article or pronoun, "am" as a preposition is no comparison particle
        case "det", "det:poss" -> removeIfPossible(dep, "(?!ART|PRO).*");
        case "case" -> removeIfPossible(dep, "(?!PRP).*");
        // an attribute is no noun, nor a verb other than a participle
        case "amod" -> removeIfPossible(dep, "SUB.*|VER(?!:PA[12]).*");
        // a noun phrase with a determiner, preposition or attribute is no verb: "das Essen"
        case "nsubj", "nsubj:pass", "obj", "iobj", "obl", "nmod" -> {
          // Only a word with its own determiner, preposition or attribute loses its verb readings.
          // A bare "Essen" keeps them.
          if (dep.hasDependent("det(:poss)?|case|amod")) removeIfPossible(dep, "VER.*");
        }
        default -> {
        }
      }
    }
    return tree;
  }
}
