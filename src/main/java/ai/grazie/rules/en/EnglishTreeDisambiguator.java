/*
 * Narrows the part-of-speech readings of an English dependency tree using the syntactic relations
 * around each token. disambiguateByTree first reshapes the structure: clauses built on a copula
 * become copula-headed, and a lone outer subject before a copula becomes a plain nsubj. It then
 * makes three passes over currentNodes(). The first strips readings per dependency relation, the
 * second strips noun and adjective readings from verb-like predicates, and the third aligns
 * conjuncts and fixes "classes". Every step reads the tree field left by the step before, so the
 * order matters: a later pass only sees readings that earlier passes kept.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.TreeDisambiguator;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.util.CharUtil;
import ai.grazie.rules.util.regex.Regex;
import ai.grazie.rules.util.regex.RegexMatcher;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

class EnglishTreeDisambiguator extends TreeDisambiguator {
  /**
   * Matches a form of "be" attached as cop, aux or aux:pass before its head and marks it "Cop". It
   * also needs one of three contexts. The first is that it sits directly before "do" plus a
   * negation, and its head has a noun subject before the copula. The second is that the head has
   * an outer subject before the copula, a real subject after it, and no other copula before it.
   * The third is that the head has a mark placed between the copula and the head.
   */
  private static final NodePattern clausalCopula = NodePattern.N.beforeHead().withHeadRelation("cop|aux|aux:pass").lemma("be").markAs("Cop")
    .andOr(
      NodePattern.N.directlyBefore(NodePattern.N.form("do").directlyBefore(EnglishTreePatterns.negation))
        .withHead(NodePattern.N.withDependent("nsubj(:outer)?", NodePattern.N.before("Cop").pos("NN.*"))),
      NodePattern.N.withHead(NodePattern.or(
        NodePattern.N.withDependent("nsubj:outer", NodePattern.N.before("Cop"))
          .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl", NodePattern.N.after("Cop"))
          .noDependents("cop", NodePattern.N.before("Cop")),
        NodePattern.N.withDependent("mark", NodePattern.N.beforeHead().after("Cop"))
      ))).trace("clausalCopula");

  /**
   * An nmod or obl right after "to" may really be an infinitive verb, so the passes below leave
   * its verbal readings alone.
   */
  private static final NodePattern possiblyInfinitive = NodePattern.N.withHeadRelation("nmod|obl").directlyAfter(NodePattern.N.form("to"));
  private static final NodePattern withoutAuxBe = NodePattern.N.noDependents("aux", NodePattern.N.lemma("be"));
  private static final NodePattern isPredicate = NodePattern.N.withDependent("nsubj(:pass)?|i?obj");
  private static final NodePattern isCopPredicate = CommonPatterns.possiblyConj(NodePattern.N.withDependent("cop"));
  private static final NodePattern hasNounPos = NodePattern.N.pos("NN.*");
  private static final NodePattern isAn = NodePattern.N.form("an?");
  private static final NodePattern classesWithoutClassLemma = NodePattern.N.form("classes").withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound").noLemma("class");
  /**
   * A plain regex over the relation string rather than a NodePattern, tested against
   * headRelation() in the first pass.
   */
  private static final RegexMatcher nominalHead = Regex.parse("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound").caseSensitiveMatcher();
  /**
   * A head with a determiner, nominal modifier, adjective, case marker or adjectival advmod keeps
   * its noun readings when it gets a copula.
   */
  private static final NodePattern canBeNoun = NodePattern.or(
    NodePattern.N.withDependent("det|nmod(:poss)?|amod|case"),
    NodePattern.N.withDependent("advmod", NodePattern.N.pos("JJ")));
  private static final NodePattern vbg = NodePattern.N.pos("VBG");

  EnglishTreeDisambiguator(Tree tree) {
    super(tree);
  }

  @Override
  public Tree disambiguateByTree() {
    // Both rewrites run before any reading is removed, so the relation rules below act on the
    // rewritten heads and relations.
    tree = transformClausalCopula(tree);
    tree = transformOuterSubjectWithCopula(tree);

    // Covers VB, VBN, VBP, VBZ and VBD but not VBG or MD; the rules add VBG explicitly where they
    // want it.
    final var verbalPos = "VB[NPZD]?";
    for (var dep : currentNodes()) {
      var head = dep.head();

      var form = dep.form();
      // Catches a detached contraction such as "'s" (apostrophe first, length at least 2) or "n't"
      // (apostrophe second, length 3). It only applies when every reading is POS and the node is
      // the root.
      if ((
        form.length() >= 2 && CharUtil.isAnyOf("'’`‘", form.charAt(0)) ||
        form.length() == 3 && CharUtil.isAnyOf("'’`‘", form.charAt(1))
      ) && dep.posReadings().stream().allMatch(pos -> "POS".equals(pos) && head == null)) {
        tree = tree.withReadings(dep, expandContraction(dep));
      }
      // A root has no relation, so none of the relation rules apply to it.
      if (head == null) continue;

      var relation = dep.headRelation();

      if (relation.equals("compound") || relation.startsWith("nmod")) {
        if (!possiblyInfinitive.matches(dep)) {
          // For example, a compound dependent loses VB* plus JJR/JJS ("JJ.+" needs a suffix), an
          // nmod:poss dependent also loses NN*, and any other nmod loses only verbal tags.
          removeIfPossible(dep, verbalPos + ("compound".equals(relation) ? "|JJ.+" : relation.equals("nmod:poss") ? "|NN.*" : ""));
        }
        // Without an auxiliary "be", a progressive reading is unlikely, so the head also loses
        // VBG.
        if (withoutAuxBe.matches(head)) {
          removeIfPossible(head, verbalPos + "|VBG" + ("compound".equals(relation) ? "|JJ.*" : ""));
        } else {
          removeIfPossible(head, verbalPos + ("compound".equals(relation) ? "|JJ.*" : ""));
        }
        continue;
      }

      if (nominalHead.matches(relation)) {
        if (!possiblyInfinitive.matches(dep)) {
          // JJR is stripped only when the dependent already has a noun reading to fall back on.
          removeIfPossible(dep, verbalPos + "|RB.*" + (hasNounPos.matches(dep) ? "|JJR" : ""));
        }
        continue;
      }

      if (relation.equals("amod")) {
        removeIfPossible(dep, "NN.*|VB[PZDG]?|RB");
        if (vbg.matches(head)) {
          removeIfPossible(head, "JJ.*");
        } else if (hasNounPos.matches(head)) {
          removeIfPossible(head, "VB.*");
        }
        continue;
      }

      if (relation.equals("nummod")) {
        removeIfPossible(head, "VB.*");
        continue;
      }

      if (relation.equals("advmod")) {
        removeIfPossible(dep, "NN.*|JJ.*|VB.*|RP");
        continue;
      }

      if (relation.startsWith("aux")) {
        removeIfPossible(dep, "NN.*");
        continue;
      }

      if (relation.equals("compound:prt")) {
        removeIfPossible(dep, "NN.*|VB.*|JJ");
        continue;
      }

      if (relation.equals("acl")) {
        removeIfPossible(dep, "NN.*");
        continue;
      }

      if (relation.equals("case")) {
        removeIfPossible(dep, "NN.*|VB.*|JJ|RB|CC");
        if (hasNounPos.matches(head)) {
          removeIfPossible(head, "JJ");
        }
        continue;
      }

      if (relation.equals("mark")) {
        removeIfPossible(dep, "NN.*|VB.*|JJ|RB");
        continue;
      }

      if (relation.equals("cc")) {
        removeIfPossible(dep, "NN");
        continue;
      }

      if (relation.equals("cop")) {
        // A copular head loses finite verb and modal tags. It loses noun tags too unless canBeNoun
        // finds noun-like dependents.
        removeIfPossible(head, "VB[PZD]?|MD" + (canBeNoun.matches(head) ? "" : "|NN.*"));
        removeIfPossible(dep, "NN.*");
        continue;
      }

      if (relation.equals("det")) {
        // The head "one" loses CD, as in "the one". With the article "a" or "an", the head also
        // loses adjective tags; any other determiner strips verbal tags only.
        removeIfPossible(head, "one".equals(head.lowForm()) ? "CD" :
                               isAn.matches(dep) ? verbalPos + "|JJ.*" :
                               verbalPos);
        continue;
      }

      if (relation.equals("xcomp")) {
        if (head.lemmaReadings().contains("make")) {
          // Keeps the node that removeIfPossible returns, so the checks below work on it rather
          // than on the earlier node.
          dep = removeIfPossible(dep, "VBG");
        }
        if (EnglishTreePatterns.withToMark.matches(dep)) {
          removeIfPossible(dep, "NN.*");
        }
        if (head.lowForm().endsWith("ing")) {
          removeIfPossible(head, "JJ");
        }
      }
    }

    // A node with a subject or object that is not a copula predicate (or conjoined with one) is
    // treated as a verb and loses its noun and adjective readings.
    for (var node : currentNodes()) {
      if (isPredicate.matches(node) && !isCopPredicate.matches(node)) {
        removeIfPossible(node, "NN.*|JJ.*");
      }
    }

    for (Node dep : currentNodes()) {
      Node head = dep.head();
      if (head == null) continue;

      if ("conj".equals(dep.headRelation())) {
        var depNominal = filterReadings(dep, "NN.*");
        var headNominal = filterReadings(head, "NN.*");
        var depVerbal = filterReadings(dep, verbalPos);
        var headVerbal = filterReadings(head, verbalPos);

        // Each of the four checks works when one conjunct is clearly nominal or clearly verbal,
        // and then strips the opposite class from the other conjunct. A colon between the
        // conjuncts stops a verbal dependent from forcing its head to be verbal.
        if (!depNominal.isEmpty() && depVerbal.isEmpty() && !isPredicate.matches(dep)) {
          removeIfPossible(head, headVerbal);
        }
        if (depNominal.isEmpty() && !depVerbal.isEmpty() && head.nextUntil(dep).noneMatch(n -> n.hasForm(":"))) {
          removeIfPossible(head, headNominal);
        }
        if (headNominal.isEmpty() && !headVerbal.isEmpty() && !isCopPredicate.matches(head)) {
          removeIfPossible(dep, depNominal);
        }
        if (!headNominal.isEmpty() && headVerbal.isEmpty() && !isPredicate.matches(head)) {
          removeIfPossible(dep, depVerbal);
        }
      }

      // "classes" in a nominal relation with a lemma other than "class" is reset to the single
      // reading NNS/class.
      if (classesWithoutClassLemma.matches(dep)) {
        tree = tree.withReadings(dep, List.of(new Tree.Reading("NNS", "class")));
      }
    }
    return tree;
  }

  /**
   * Matches a subject attached as nsubj:outer to a head whose copula follows the subject and is
   * not directly followed by a VB or VBP word. No other subject may sit after the copula or before
   * this subject.
   */
  private static final NodePattern outerSubjectBeforeCopOnly = NodePattern.N.markAs("Subj")
    .withHead("nsubj:outer", NodePattern.N.withDependent("cop", NodePattern.N.after("Subj").markAs("Cop"))
      .andNot(NodePattern.N.pos("VBP?").directlyAfter("Cop"))
      .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl",
                    NodePattern.or(NodePattern.N.after("Cop"), NodePattern.N.before("Subj"))));
  /**
   * Collects the new dependencies in one map keyed by node index, keeping the same head but using
   * the relation "nsubj", and applies them in a single restructuring; it returns the tree
   * unchanged if nothing matched.
   */
  private static Tree transformOuterSubjectWithCopula(Tree tree) {
    var transformations = new HashMap<Integer, Tree.NodeDependency>();
    for (var node : tree.nodes()) {
      if (outerSubjectBeforeCopOnly.matches(node)) {
        transformations.put(node.index, new Tree.NodeDependency(Objects.requireNonNull(node.head()).index, "nsubj"));
      }
    }
    return transformations.isEmpty() ? tree : tree.withReorganizedStructure(transformations);
  }

  // Maps a detached contraction token ('m, 're, 've, 'll, 'd, 's, n't) to its full-word readings
  private static List<Tree.Reading> expandContraction(Node contracted) {
    var token = contracted.form();
    // "'m" and "'re" both read as present-tense "be"; the match is case-sensitive and exact.
    if (startsWithApostrophe(token, "m") || startsWithApostrophe(token, "re")) {
      return Collections.singletonList(new Tree.Reading("VBP", "be"));
    }
    if (startsWithApostrophe(token, "ve")) {
      return Collections.singletonList(new Tree.Reading("VB", "have"));
    }
    if (startsWithApostrophe(token, "ll")) {
      return Collections.singletonList(new Tree.Reading("MD", "will"));
    }
    // "'d" stays ambiguous between "had" and "would", and "'s" stays ambiguous between is, has and
    // us (lemma "we").
    if (startsWithApostrophe(token, "d")) {
      return Arrays.asList(new Tree.Reading("VBD", "have"), new Tree.Reading("MD", "will"));
    }
    if (startsWithApostrophe(token, "s")) {
      return Arrays.asList(new Tree.Reading("VBZ", "be"), new Tree.Reading("VBZ", "have"), new Tree.Reading("PRP", "we"));
    }
    if (EnglishTreePatterns.contractedNot.matches(contracted)) {
      return Collections.singletonList(new Tree.Reading("RB", "not"));
    }
    // Unrecognised forms get no readings at all.
    return Collections.emptyList();
  }

  private static boolean startsWithApostrophe(String token, String afterApostrophe) {
    // The token must be exactly one apostrophe-like character plus the suffix. For example, "’ll"
    // matches "ll" but "'lls" does not.
    return !token.isEmpty() && CharUtil.isAnyOf("'’`‘", token.charAt(0)) &&
           afterApostrophe.equals(token.substring(1));
  }

  // Makes the copula the head of its clause, re-attaching the former predicate and preceding dependents to it
  private static Tree transformClausalCopula(Tree tree) {
    // The copula takes over its head's attachment: the head's head with the head's relation, or
    // root with index -1 when the head was the root. The former head then becomes clausal_comp of
    // the copula.
    var transformations = new HashMap<Integer, Tree.NodeDependency>();
    for (var copula : tree.nodes()) {
      if (clausalCopula.matches(copula)) {
        var head = Objects.requireNonNull(copula.head());
        var originalRoot = head.head();
        int newCopulaHead = originalRoot != null ? originalRoot.index : -1;
        String newCopulaRel = originalRoot != null ? head.headRelation() : "root";

        transformations.put(copula.index, new Tree.NodeDependency(newCopulaHead, newCopulaRel));
        transformations.put(head.index, new Tree.NodeDependency(copula.index, "clausal_comp"));

        for (var dependent : head.allDependents()) {
          // Only the head's dependents that precede the copula move to it; later ones stay on the
          // old head.
          if (dependent == copula || dependent.index > copula.index) continue;

          var relation = dependent.headRelation();
          // For example, nsubj:outer becomes nsubj under the copula.
          if (relation.endsWith(":outer")) {
            relation = relation.substring(0, relation.length() - ":outer".length());
          }

          transformations.put(dependent.index, new Tree.NodeDependency(copula.index, relation));
        }
      }
    }
    // If several copulas match, a later entry for the same node index overwrites an earlier one.
    return transformations.isEmpty() ? tree : tree.withReorganizedStructure(transformations);
  }
}
