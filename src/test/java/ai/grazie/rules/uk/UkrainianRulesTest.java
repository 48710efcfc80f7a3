/*
 * Runs the whole Ukrainian rule list over a document of two sentences parsed from CoNLL-U text. It
 * first checks that every rule's global id is distinct and starts with "Grazie.RuleEngine.Uk.". It
 * then passes the sentences through ConlluTreeParser and a RuleSet with the Unspecified style. The
 * test expects exactly four matches, with their rule ids in a fixed order.
 */
package ai.grazie.rules.uk;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.Rule;
import ai.grazie.rules.RuleSet;
import ai.grazie.rules.TestTrees;
import ai.grazie.rules.document.DocumentSentence;
import ai.grazie.rules.settings.TextStyle;
import ai.grazie.rules.tree.ConlluTreeParser;

import java.util.List;

import one.util.streamex.StreamEx;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UkrainianRulesTest {
  @Test
  void checksUkrainianDocumentsWithEveryRule() {
    List<Rule> rules = UkrainianRules.rules();
    // Comparing the number of distinct global ids with the list size catches any duplicate.
    assertEquals(rules.size(), StreamEx.of(rules).map(Rule::globalId).distinct().count());
    assertTrue(StreamEx.of(rules).allMatch(r -> r.globalId().startsWith("Grazie.RuleEngine.Uk.")));

    // The first sentence has «в» between consonants, a "->" typed as two characters and a
    // lowercase start; the second has a 30th of February.
    String first = "він жив в Львові -> там. ", second = "Це було 30 лютого.";
    ConlluTreeParser parser = new ConlluTreeParser(UkTrees.uk(),
      TestTrees.conllu(first, "він 2 nsubj", "жив 0 root", "в 4 case", "Львові 2 obl", "- 7 punct", "> 7 punct", "там 2 advmod", ". 2 punct") +
      TestTrees.conllu(second, "Це 2 nsubj", "було 0 root", "30 2 obl", "лютого 3 nmod", ". 2 punct"));
    List<DocumentSentence.Parsed> doc = parser.parseDocument(List.of(new DocumentSentence(first, Language.UKRAINIAN),
                                                                     new DocumentSentence(second, Language.UKRAINIAN)));
    // The capitalization match for the first sentence comes after the date match of the second, so
    // this order is not plain sentence order.
    assertEquals(List.of("Style.EUPHONY", "Typography.ASCII_APPROXIMATIONS", "Grammar.INVALID_DATE", "Style.SENTENCE_CAPITALIZATION"),
                 StreamEx.of(new RuleSet(TextStyle.Unspecified, rules).checkDocument(doc).matches()).map(m -> m.rule().id()).toList());
  }
}
