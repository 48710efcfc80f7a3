/*
 * Static Russian patterns and helpers shared by the rules in this package: quotation marks, clause
 * and wh-word detection, punctuation, verb forms, and finding and normalizing prepositions. The
 * patterns are built once when the class loads. findWh searches a node's dependents for a wh-word,
 * and whPhrase wraps it as a pattern.
 */
package ai.grazie.rules.ru;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.Quotes;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.or;

class RussianTreePatterns {
  static final Quotes quotes = new Quotes("«» „“ “” ‘’");
  
  static final NodePattern definitelyOpeningQuotations = quotes.definitelyOpening();
  static final NodePattern definitelyClosingQuotations = quotes.definitelyClosing();
  static final NodePattern openingQuotations = quotes.opening();
  static final NodePattern closingQuotations = quotes.closing();
  /**
   * Any listed quote, an ellipsis, or any token containing an ASCII double quote.
   */
  static final NodePattern anyQuotation = or(quotes.any(), N.form("…|\\.{3}|.*\".*"));
  /**
   * A verb, or a node whose dependents include a copula, auxiliary, subject or adverbial clause.
   */
  static final NodePattern clause = or(N.pos("VB.*"), N.withDependent("cop|aux.*|nsubj.*|csubj|advcl"));

  static final String nominalHeads = "nsubj(:pass)?|i?obj|obl(:agent)?|nmod|compound";
  static final String clausalRelations = "advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis";

  // particles of indefinite pronouns (кто-то, что-либо, где-нибудь)
  static final NodePattern toLiboNibud = N.form("то|либо|нибудь");
  /**
   * A wh-word is ignored when it carries an indefinite particle, as in "кто-то", and «чтобы» is
   * ignored after «того/тем».
   */
  static final NodePattern whWord = or(
    N.lemma("который|где|куда|зачем|сколько|какой|кто|когда"),
    N.form("что|почему|как").noDependents("fixed"),
    N.form("чтобы").andNot(N.directlyAfter(N.form("того|тем"))),
    // «что» as a pronoun, not as a subordinating conjunction
    N.lemma("что").noHeadRelation("mark")
  ).noDependents(toLiboNibud);

  @Nullable
  static Node findWh(Node node) {
    // Returns the first wh-word among the dependents. Otherwise it recurses into the first
    // dependent not linked by conj/punct/case/cc/acl and returns that result, so later dependents
    // are not examined.
    for (Node dependent : node.allDependents()) {
      if (whWord.matches(dependent)) {
        return dependent;
      }
      if (!dependent.hasHeadRelation("conj|punct|case|cc|acl")) {
        return findWh(dependent);
      }
    }
    return null;
  }

  static final NodePattern whPhrase = custom(n -> findWh(n) != null);

  static final NodePattern dashes = N.form("[-–—―]+");

  static final NodePattern emphasis = or(
    N.form("только|лишь|особенно|именно|исключительно|даже"),
    // в особенности
    N.inFormSequence(1, "в", "особенности")
  );

  static final NodePattern finiteVerb = N.pos("VB:(Real|Past|Fut).*");
  static final String subjectRelations = "nsubj.*|csubj.*";

  static final NodePattern infinitive = N.pos("VB:INF.*");

  static final NodePattern commaOrStronger = or(PUNCT.form(".*[,.;:!?|/].*"), CommonPatterns.arrow, CommonPatterns.ellipsis);
  static final NodePattern wordInternalPunctuation = N.form("\\p{L}+\\.\\p{L}+");

  /**
   * «за» in «что за» or «шо за» attached to a nominative head, which findOwnPreposition does not
   * count as a preposition.
   */
  private static final NodePattern whatA = N.form("за").withPrevSibling(N.form("что|шо")).withHead("case", Case.Nom.posPattern);

  @Nullable
  static Node findOwnPreposition(Node node) {
    // Checks in order: the first case dependent (rejected if it is «что за»), then a single mark
    // tagged PREP, then, for a flat:foreign word, a preceding token in the case relation.
    var result = node.findDependents("case").stream().findFirst().orElse(null);
    if (whatA.matches(result)) return null;
    if (result != null) return result;
    result = node.findSingleDependent("mark");
    if (result != null && result.hasPos("PREP")) return result;
    var prev = node.prevNode();
    if (prev != null && node.hasHeadRelation("flat:foreign") && prev.hasHeadRelation("case")) return prev;
    return null;
  }

  static final NodePattern aNo = N.form("а|но");
  static final NodePattern foreignWord = N.withHeadRelation("flat:foreign");
  /**
   * Letters followed by two punctuation marks within one token.
   */
  static final NodePattern tokenizerOvermerges = N.form("\\p{L}+\\p{P}\\p{P}.*").trace("tokenizer overmerges");

  private static final Set<String> oPrepositions = Set.of("со", "изо", "ото", "во", "ко", "подо", "надо", "передо");
  static String normalizePreposition(String lowForm) {
    // E.g. "обо" becomes "о", "со" becomes "с" and "передо" becomes "перед"; any other form is
    // returned unchanged.
    if (lowForm.equals("об") || lowForm.equals("обо")) return "о";
    if (oPrepositions.contains(lowForm)) return lowForm.substring(0, lowForm.length() - 1);
    return lowForm;
  }
  
}
