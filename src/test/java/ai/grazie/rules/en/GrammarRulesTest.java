/*
 * Runs single English grammar rules on dependency trees written out by hand and compares what each
 * rule produces with the expected correction. A test passes a sentence and its token strings to
 * check. check parses them into a tree, picks the rule by id from the English rule list and runs
 * it. It then renders every match as its message, an arrow, and each fix applied to the sentence,
 * joined by bars. Message wording and fix order are therefore both part of the assertions. The
 * other English test classes reuse check through a static import, and a few tests here build a
 * whole RuleSet with a TextStyle instead.
 */
package ai.grazie.rules.en;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.Rule;
import ai.grazie.rules.RuleMatch;
import ai.grazie.rules.RuleSet;
import ai.grazie.rules.TestTrees;
import ai.grazie.rules.document.DocumentSentence;
import ai.grazie.rules.settings.TextStyle;
import ai.grazie.rules.tree.ConlluTreeParser;
import ai.grazie.rules.tree.Tree;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import one.util.streamex.StreamEx;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class GrammarRulesTest {
  /** Each match of the English rule as its message and the sentence after each of its fixes. */
  static List<String> check(String ruleId, Tree tree) {
    // The whole English rule list is searched on every call. An id that matches no rule makes
    // orElseThrow fail the test with NoSuchElementException, so a misspelled id can't pass as "no
    // matches".
    Rule rule = StreamEx.of(EnglishRules.rules()).findFirst(r -> r.id().equals(ruleId)).orElseThrow();
    // Matches keep the order in which the rule reports them. Each fix is applied to the whole
    // sentence text, not to the matched span, so the expected strings are complete sentences.
    return StreamEx.of(rule.match(tree).matches()).map(m -> describe(m, tree.text())).toList();
  }

  /**
   * Token strings read as word, head position and relation, as in CoNLL-U. In "He could has done
   * it." the entry "could 4 aux" hangs "could" on the fourth token, "done", whose head 0 makes it
   * the root.
   */
  static List<String> check(String ruleId, String text, String... tokens) {
    return check(ruleId, TestTrees.parse(TestTrees.english(), text, tokens));
  }

  private static String describe(RuleMatch match, String text) {
    // A match with no fixes joins to an empty string, so its result ends in " -> " with nothing
    // after it; the flat long-sentence case in StyleRulesTest expects exactly that.
    return match.message() + " -> " + StreamEx.of(match.problemFixes()).map(f -> f.apply(text)).joining(" | ");
  }

  @Test
  void auxiliaryAndMainVerbForms() {
    // The wrong auxiliary "has" between the modal and the participle is replaced by the base form
    // "have", and the rest of the sentence is untouched.
    assertEquals(List.of("Incompatible verb forms -> He could have done it."),
                 check("Grammar.AUX_MAIN_VERB_FORM", "He could has done it.",
                       "He 4 nsubj", "could 4 aux", "has 4 aux", "done 0 root", "it 4 obj", ". 4 punct"));
  }

  @Test
  void infinitiveOrGerundAfterVerb() {
    // One match yields one fix here: "to swim" becomes the gerund "swimming", and the "to" token
    // goes with the change.
    assertEquals(List.of("Use gerund 'swimming' or add a noun/pronoun after 'enjoy' -> I enjoy swimming."),
                 check("Grammar.GERUND_VS_INFINITIVE", "I enjoy to swim.",
                       "I 2 nsubj", "enjoy 0 root", "to 4 mark", "swim 2 xcomp", ". 2 punct"));
    // "to" goes in before the verb that it changes
    assertEquals(List.of("The word 'refused' requires a base verb form -> He refused to meet them."),
                 check("Grammar.GERUND_VS_INFINITIVE", "He refused meeting them.",
                       "He 2 nsubj", "refused 0 root", "meeting 2 xcomp", "them 3 obj", ". 2 punct"));
    // The fix only adds the particle; "come" keeps its base form.
    assertEquals(List.of("Use 'to' with the base verb form after 'wants' -> She wants to come back."),
                 check("Grammar.MISSING_INFINITIVE_TO", "She wants come back.",
                       "She 2 nsubj", "wants 0 root", "come 2 xcomp", "back 3 advmod", ". 2 punct"));
    // The past form "went" after the mark "to" is replaced by its base form "go", and the particle
    // stays.
    assertEquals(List.of("The particle 'to' requires a base verb form -> I want to go home."),
                 check("Grammar.TO_FINITE", "I want to went home.",
                       "I 2 nsubj", "want 0 root", "to 4 mark", "went 2 xcomp", "home 4 advmod", ". 2 punct"));
  }

  @Test
  void comparativesAndSuperlatives() {
    // Two fixes come in this order: drop "more" alone, or replace it with "much", which can stand
    // before a comparative.
    assertEquals(List.of("The word 'more' should not be used with a comparative adjective -> This box is bigger. | This box is much bigger."),
                 check("Grammar.COMPARATIVE_SUPERLATIVE", "This box is more bigger.",
                       "This 2 det", "box 5 nsubj", "is 5 cop", "more 5 advmod", "bigger 0 root", ". 5 punct"));
  }

  @Test
  void missingVerb() {
    // The inserted copula is "is", agreeing with the singular "She"; the plural and question cases
    // are in insertedVerbAgreesWithSubject.
    assertEquals(List.of("Missing verb? -> She is happy today."),
                 check("Grammar.MISSING_VERB", "She happy today.", "She 2 nsubj", "happy 0 root", "today 2 obl:tmod", ". 2 punct"));
  }

  @Test
  void pluralsInCompounds() {
    // Three fixes come in this order: singular, plural possessive, singular possessive. The
    // possessive forms use the typographic apostrophe ’ rather than '.
    assertEquals(List.of("The word 'error' should probably be singular or possessive in a compound noun -> " +
                         "The error message is long. | The errors’ message is long. | The error’s message is long."),
                 check("Grammar.PLURALS_IN_COMPOUNDS", "The errors message is long.",
                       "The 3 det", "errors 3 compound", "message 5 nsubj", "is 5 cop", "long 0 root", ". 5 punct"));
  }

  @Test
  void tenseAndTimeAdverbials() {
    // There is only one fix: "have seen" collapses to the past simple "saw", so the auxiliary is
    // removed rather than rewritten.
    assertEquals(List.of("The word 'ago' requires Past Simple -> I saw him two days ago."),
                 check("Grammar.TENSE_ADVERBIALS", "I have seen him two days ago.",
                       "I 3 nsubj", "have 3 aux", "seen 0 root", "him 3 obj", "two 6 nummod", "days 7 obl:npmod", "ago 3 advmod", ". 3 punct"));
    // the negation stays, and only the finite verb changes
    assertEquals(List.of("The word 'ago' requires Past Simple -> She was not happy two days ago."),
                 check("Grammar.TENSE_ADVERBIALS", "She has not been happy two days ago.",
                       "She 5 nsubj", "has 5 aux", "not 5 advmod", "been 5 cop", "happy 0 root", "two 7 nummod", "days 8 obl:npmod", "ago 5 advmod", ". 5 punct"));
    // The future "won't be" turns into the past "wasn't" and keeps its contracted negation. "wo"
    // and "n't" are separate tokens, the way "won't" is split.
    assertEquals(List.of("The phrase 'last week' requires Past Simple -> She wasn't there last week."),
                 check("Grammar.TENSE_ADVERBIALS", "She won't be there last week.",
                       "She 4 nsubj", "wo 4 aux", "n't 4 advmod", "be 0 root", "there 4 advmod", "last 7 amod", "week 4 obl:tmod", ". 4 punct"));
  }

  @Test
  void fixesFollowTheStylesVarietyOfEnglish() {
    String text = "Yesterday we travel to London.";
    // The spelling variant reaches the rules through the TextStyle of a RuleSet, not through the
    // tree. So the sentence is parsed by ConlluTreeParser as a one-sentence document instead of
    // going through check.
    var parser = new ConlluTreeParser(TestTrees.english(), TestTrees.conllu(
      text, "Yesterday 3 obl:tmod", "we 3 nsubj", "travel 0 root", "to 5 case", "London 3 obl", ". 3 punct"));
    // A null variant gives the style an empty parameter map, so no variant is chosen. Fixes from
    // all TENSE_ADVERBIALS matches are flattened into one list, and messages are dropped.
    Function<String, List<String>> fixes = variant -> StreamEx.of(new RuleSet(
        new TextStyle("Variant", variant == null ? Map.of() : Map.of("En.variant", variant), Set.of(), Set.of()),
        EnglishRules.rules()).checkDocument(parser.parseDocument(List.of(new DocumentSentence(text, Language.ENGLISH)))).matches())
      .filter(m -> m.rule().id().equals("Grammar.TENSE_ADVERBIALS"))
      .flatCollection(RuleMatch::problemFixes).map(f -> f.apply(text)).toList();
    // The British variant doubles the final consonant: "travel" becomes "travelled".
    assertEquals(List.of("Yesterday we travelled to London."), fixes.apply("GB"));
    assertEquals(List.of("Yesterday we traveled to London."), fixes.apply("US"));
    // With no variant both spellings are offered, the US one first; that order is part of the
    // assertion.
    assertEquals(List.of("Yesterday we traveled to London.", "Yesterday we travelled to London."), fixes.apply(null));
  }

  @Test
  void insertedAuxiliaryGoesBeforeTheVerbItChanges() {
    // The perfect fix comes before the continuous one. The inserted "has" goes right before
    // "lived", the verb it changes.
    assertEquals(List.of("Use the Present Perfect tense with 'since' -> She has lived here since 2010. | She has been living here since 2010."),
                 check("Grammar.TENSE_ADVERBIALS", "She lives here since 2010.",
                       "She 2 nsubj", "lives 0 root", "here 2 advmod", "since 5 case", "2010 2 obl", ". 2 punct"));
  }

  @Test
  void futureFormsFollowTheContractionStyle() {
    Tree tree = TestTrees.parse(TestTrees.english(), "I call you tomorrow.",
                                "I 2 nsubj", "call 0 root", "you 2 obj", "tomorrow 2 obl:tmod", ". 2 punct");
    // The same tree is checked three times. withParameters gives it an "En.contractionUse" value,
    // and the rule's fix list follows that value.
    String message = "The word 'tomorrow' typically goes with Future tense -> ";
    // Without the parameter both forms are offered, the full one first; "never" keeps only "will"
    // and "always" keeps only "’ll".
    assertEquals(List.of(message + "I will call you tomorrow. | I’ll call you tomorrow."), check("Grammar.TENSE_ADVERBIALS", tree));
    assertEquals(List.of(message + "I will call you tomorrow."),
                 check("Grammar.TENSE_ADVERBIALS", tree.withParameters(Map.of("En.contractionUse", "never"))));
    assertEquals(List.of(message + "I’ll call you tomorrow."),
                 check("Grammar.TENSE_ADVERBIALS", tree.withParameters(Map.of("En.contractionUse", "always"))));
    Tree they = TestTrees.parse(TestTrees.english(), "They study English tomorrow.",
                                "They 2 nsubj", "study 0 root", "English 2 obj", "tomorrow 2 obl:tmod", ". 2 punct");
    // For "They" under "always", the contracted going-to future comes first and "’ll" second.
    assertEquals(List.of(message + "They’re going to study English tomorrow. | They’ll study English tomorrow."),
                 check("Grammar.TENSE_ADVERBIALS", they.withParameters(Map.of("En.contractionUse", "always"))));
  }

  @Test
  void perfectIsContractedOnlyWhereUnambiguous() {
    // One parameter map serves both trees, so "always" applies to "They" and "He" alike and only
    // the subject differs.
    Map<String, String> contracted = Map.of("En.contractionUse", "always");
    Tree they = TestTrees.parse(TestTrees.english(), "They live here since 2010.",
                                "They 2 nsubj", "live 0 root", "here 2 advmod", "since 5 case", "2010 2 obl", ". 2 punct");
    // With "They" both fixes are contracted to "’ve".
    assertEquals(List.of("Use the Present Perfect tense with 'since' -> They’ve lived here since 2010. | They’ve been living here since 2010."),
                 check("Grammar.TENSE_ADVERBIALS", they.withParameters(contracted)));
    // "he’s lived" may read as "he is lived", so the full form is kept; "he’s been living" can't
    Tree he = TestTrees.parse(TestTrees.english(), "He lives here since 2010.",
                              "He 2 nsubj", "lives 0 root", "here 2 advmod", "since 5 case", "2010 2 obl", ". 2 punct");
    assertEquals(List.of("Use the Present Perfect tense with 'since' -> He has lived here since 2010. | He’s been living here since 2010."),
                 check("Grammar.TENSE_ADVERBIALS", he.withParameters(contracted)));
  }

  @Test
  void auxiliaryAgreesWithSubject() {
    // Both aux tokens hang on "going"; the fix replaces "is be" with a single "are" agreeing with
    // the plural "They".
    assertEquals(List.of("Incompatible verb forms -> They are going home."),
                 check("Grammar.AUX_MAIN_VERB_FORM", "They is be going home.",
                       "They 4 nsubj", "is 4 aux", "be 4 aux", "going 0 root", "home 4 advmod", ". 4 punct"));
    // The same happens with two copulas: "is are" collapses to "are".
    assertEquals(List.of("Incompatible verb forms -> They are happy."),
                 check("Grammar.AUX_MAIN_VERB_FORM", "They is are happy.",
                       "They 4 nsubj", "is 4 cop", "are 4 cop", "happy 0 root", ". 4 punct"));
  }

  @Test
  void copulaBeforeVerbThatSubjectCanDo() {
    // A "be" tagged cop before a root verb is dropped, leaving "will test".
    assertEquals(List.of("Incompatible verb forms -> We will test the app."),
                 check("Grammar.AUX_MAIN_VERB_FORM", "We will be test the app.",
                       "We 4 nsubj", "will 4 aux", "be 4 cop", "test 0 root", "the 6 det", "app 4 obj", ". 4 punct"));
  }

  @Test
  void articleFitsTheShortComparative() {
    // The first fix turns the article "a" into "an" to fit "older"; the second offers "elder".
    assertEquals(List.of("Did you mean the short comparative form 'older'? -> It is an older car. | It is an elder car."),
                 check("Grammar.COMPARATIVE_SUPERLATIVE", "It is a more old car.",
                       "It 6 nsubj", "is 6 cop", "a 6 det", "more 5 advmod", "old 6 amod", "car 0 root", ". 6 punct"));
  }

  @Test
  void insertedVerbAgreesWithSubject() {
    // The coordinated subject "Tom and Mary" counts as plural, so "are" is inserted. In the next
    // case the question mark puts the inserted verb first and capitalizes it: "Are you going
    // home?".
    assertEquals(List.of("Missing verb? -> Tom and Mary are happy."),
                 check("Grammar.MISSING_VERB", "Tom and Mary happy.", "Tom 4 nsubj", "and 3 cc", "Mary 1 conj", "happy 0 root", ". 4 punct"));
    assertEquals(List.of("Missing verb? -> Are you going home?"),
                 check("Grammar.MISSING_VERB", "You going home?", "You 2 nsubj", "going 0 root", "home 2 advmod", "? 2 punct"));
  }

  @Test
  void copulaOnlyForWordsWithTheirArguments() {
    assertEquals(List.of("Missing verb? -> She is fond of cats."),
                 check("Grammar.MISSING_VERB", "She fond of cats.", "She 2 nsubj", "fond 0 root", "of 4 case", "cats 2 obl", ". 2 punct"));
    // Without its "of" argument, "fond" gets no match at all, so the result is an empty list
    // rather than a message.
    assertEquals(List.of(), check("Grammar.MISSING_VERB", "She fond.", "She 2 nsubj", "fond 0 root", ". 2 punct"));
  }
}
