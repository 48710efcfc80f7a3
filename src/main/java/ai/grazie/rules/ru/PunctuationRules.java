package ai.grazie.rules.ru;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;

/** Russian comma rules and the comma notions they share. */
class PunctuationRules {
  /** Phrases set off by commas: clauses, conjuncts, appositions, addresses and obligatory introductory words. */
  private static final NodePattern separated = or(
    N.withHeadRelation(RussianTreePatterns.clausalRelations + "|conj|appos|vocative|discourse"),
    N.and(n -> IntroductoryConstructions.analyze(n).stream().anyMatch(l -> l.obligatory)));

  /**
   * A comma no construction needs: it doesn't open or close the phrase of a separated head it
   * belongs to, as the comma in «потому что, он устал», which stands inside the clause.
   */
  static final NodePattern unmandatedComma = CommonPatterns.comma.and(comma -> {
    Node head = comma.head();
    // && binds tighter than ||, so the index test applies only to a separated head: the comma is
    // needed only as the first or last node of that head's phrase.
    return head == null || !separated.matches(head) ||
           head.phraseStart().index != comma.index && head.phraseEnd().index != comma.index;
  });

  /** An infinitive without its own conjunction or subject, which works like an xcomp: «нужно уйти». */
  static final NodePattern xcompLike = RussianTreePatterns.infinitive.noDependents("mark|nsubj.*");

  /** The pattern on the next word, which may come after an opening quotation mark. */
  static NodePattern possiblyStartQuoted(NodePattern word) {
    // In the second alternative the match is anchored at the quotation mark, not at the word.
    return or(word, RussianTreePatterns.openingQuotations.directlyBefore(word));
  }

  static List<Rule> rules() {
    // The examples give the wrong text first and the fixed one second, the bold part being the
    // change.
    return List.of(
      new Rule.PatternRule("Punctuation.COMPLEX_CONJUNCTIONS", "Запятые в сложных союзах",
                           "Пропущенная или лишняя запятая внутри сложного союза, после него или перед ним: «несмотря на то что», «потому что», «раньше, чем».",
                           null, ComplexConjunctions::pattern,
                           new Example("Он пришёл <b>несмотря</b> на то что болел.", "Он пришёл<b>, несмотря</b> на то что болел."),
                           new Example("Я устал, потому что<b>,</b> много работал.", "Я устал, потому что много работал.")).honorCrazyParses());
  }
}
