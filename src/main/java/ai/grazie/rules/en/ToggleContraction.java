package ai.grazie.rules.en;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;

/** Contracted forms like "'ll", "'s", "n't" and their full forms. */
class ToggleContraction {
  /** A word right after a subject pronoun or "there", where "'ll" or "'ve" may attach. */
  static final NodePattern afterSubjectOrExpletive =
    N.directlyAfter(or(N.pos("PRP").withHeadRelation("nsubj(:pass)?"), N.withHeadRelation("expl")));
  /** "'s" meaning "does": "what's it mean?". */
  static final NodePattern possiblyContractedDoes = EnglishTreePatterns.apostropheS.directlyAfter(Questions.whWord);

  /** The form with "n’t": "can" → "can’t", "will" → "won’t"; null for "am", "may" and other verbs. */
  static @Nullable String contractNegation(String verb) {
    // Locale.ROOT keeps lowercasing independent of the default locale, as with the Turkish dotted
    // I.
    return switch (verb.toLowerCase(Locale.ROOT)) {
      case "can" -> "can’t";
      case "will" -> "won’t";
      case "shall" -> "shan’t";
      // Appends to the verb as given, so its case is kept ("Is" → "Isn’t"). The three irregular
      // forms above are always lowercase.
      case "is", "are", "was", "were", "has", "have", "had", "do", "does", "did", "could", "would", "should", "must", "need", "might" -> verb + "n’t";
      default -> null;
    };
  }

  /** The full forms the verb may stand for; an uncontracted verb stands for itself. */
  static List<String> decontractVerb(Node verb) {
    // Either neighbour may be null at the sentence edges.
    return decontractVerb(verb.form(), verb.prevNode(), verb.nextNode());
  }

  /**
   * The full forms of a contraction, told apart by the words around it: "'s" is "us" after
   * "let", "has" or "is" before a participle, else "is"; "'d" is "had" before a participle and
   * "would" before a base verb.
   */
  static List<String> decontractVerb(String form, @Nullable Node prev, @Nullable Node next) {
    // Only an apostrophe of any of four kinds followed by letters is decontracted, so "n’t" and
    // plain words come back unchanged.
    if (!form.matches("['’`‘]\\p{L}+")) return List.of(form);
    return switch (form.substring(1).toLowerCase(Locale.ROOT)) {
      case "m" -> List.of("am");
      case "re" -> List.of("are");
      case "ve" -> List.of("have");
      case "ll" -> List.of("will");
      // Before a past participle "’s" may be passive "is" or perfect "has": "it’s gone" gives
      // both.
      case "s" -> prev != null && prev.hasForm("let") ? List.of("us")
                  : next != null && next.hasPos("VBN") ? List.of("is", "has")
                  : List.of("is");
      // A word with both VB and VBN readings, like "come", leaves "had" and "would" both possible.
      case "d" -> next != null && next.hasPos("VBN") && !next.hasPos("VB") ? List.of("had")
                  : next != null && next.hasPos("VB") && !next.hasPos("VBN") ? List.of("would")
                  : List.of("had", "would");
      default -> List.of(form);
    };
  }
}
