/*
 * Tests English spelling rules, mostly on flat trees built from the text alone, showing that these
 * rules match without dependency structure. check from GrammarRulesTest renders each match as its
 * message and its fixes applied to the sentence.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.TestTrees;
import ai.grazie.rules.tree.BatchTreeParser;

import java.util.List;

import org.junit.jupiter.api.Test;

import static ai.grazie.rules.en.GrammarRulesTest.check;
import static org.junit.jupiter.api.Assertions.assertEquals;

class SpellingRulesTest {
  /** The rule's matches in the sentence as a flat tree, which spelling rules check too. */
  private static List<String> flat(String ruleId, String text) {
    // parseTokenized can return several sentences, but only the first tree is checked, so each
    // input here is a single sentence.
    return check(ruleId, BatchTreeParser.flat(TestTrees.english()).parseTokenized(text).getFirst());
  }

  @Test
  void spelling() {
    // The fix writes the typographic apostrophe ’ in "isn’t".
    assertEquals(List.of("Did you mean an apostrophe? -> It isn’t ready."), flat("Spelling.COMMON_TYPOS", "It isn;t ready."));
    assertEquals(List.of("File types are usually capitalized -> Open the PDF file."), flat("Spelling.PROPER_NAMES", "Open the pdf file."));
    assertEquals(List.of("Incorrect ordinal number ending -> It is on the 2nd floor."), flat("Spelling.NUMBER_ENDING", "It is on the 2th floor."));
    assertEquals(List.of("This French-borrowed phrase usually has diacritics -> We met in a café."),
                 flat("Spelling.MISSING_DIACRITICS", "We met in a cafe."));
    assertEquals(List.of("The standard spelling is 'United States' -> He lives in the United States."),
                 flat("Spelling.MULTI_WORD", "He lives in the united states."));
  }

  @Test
  void knownPhrasesWithTyposAndDiacritics() {
    // The misspelled "untied" is still recognized as part of the phrase, and the fix restores the
    // capitals as well.
    assertEquals(List.of("The standard spelling is 'United States' -> He lives in the United States."),
                 flat("Spelling.MULTI_WORD", "He lives in the untied states."));
    // a comma after the phrase is no typo letter
    assertEquals(List.of("The standard spelling is 'In the meantime' -> In the meantime, we waited."),
                 check("Spelling.MULTI_WORD", "In the mean time, we waited.", "In 4 case", "the 4 det", "mean 4 amod", "time 7 obl",
                       ", 7 punct", "we 7 nsubj", "waited 0 root", ". 7 punct"));
    // A single fix adds both accents of "déjà".
    assertEquals(List.of("This phrase usually has diacritics -> I had a déjà vu."), flat("Spelling.MISSING_DIACRITICS", "I had a deja vu."));
  }
}
