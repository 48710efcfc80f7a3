package ai.grazie.rules.en;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import java.util.Objects;

/** The order of words in English clauses. */
class WordOrder {
  /**
   * Puts the auxiliary a question lacks before its subject: "you going?" → "are you going?",
   * "you like it?" → "do you like it?".
   */
  static NodePattern fixMissingAux() {
    return NodePattern.custom((predicate, match) -> {
      // Throws unless the predicate has a subject, so this must only run where one was found.
      Node subject = Objects.requireNonNull(EnglishTreePatterns.findSubject(predicate));
      VerbInflectionNumber.Inflector inflector = VerbInflectionNumber.from(predicate, subject).past(predicate.hasPos("VBD"));
      // A base or present-tense verb takes "do" ("you like it?" → "do"); a VBD predicate takes its
      // past form. Otherwise "be" is used ("you going?" → "are").
      String aux = predicate.hasPos("VB|VBP") && !predicate.hasPos("VBG") ? inflector.inflectDo() : inflector.inflectBe();
      // Inserted before the whole subject phrase: "your friend coming?" → "is your friend
      // coming?".
      return match.withCorrector(NodeCorrector.insertBefore(subject.phraseStart(), aux + " "));
    });
  }
}
