/*
 * Tests Russian rules in two ways. A RuleSet runs over a parsed two-sentence document and reports
 * global rule ids and text ranges. Single rules run on hand-written trees through RuTrees.check,
 * where each match becomes a list of its message followed by the sentence as each fix corrects it.
 * An empty outer list means no match, and several cases assert that to show when a rule stays
 * silent. The date cases run inside DateChecker.forceToday, which sets the day the checks treat as
 * today for the duration of the lambda.
 */
package ai.grazie.rules.ru;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.RuleMatch;
import ai.grazie.rules.RuleSet;
import ai.grazie.rules.TestTrees;
import ai.grazie.rules.common.DateChecker;
import ai.grazie.rules.document.DocumentSentence;
import ai.grazie.rules.settings.TextStyle;
import ai.grazie.rules.tree.BatchTreeParser;
import ai.grazie.rules.tree.ConlluTreeParser;
import ai.grazie.rules.tree.TextRange;

import java.time.LocalDate;
import java.util.List;

import one.util.streamex.StreamEx;

import org.junit.jupiter.api.Test;

import static ai.grazie.rules.ru.RuTrees.check;
import static ai.grazie.rules.ru.RuTrees.parse;
import static org.junit.jupiter.api.Assertions.assertEquals;

class RussianRulesTest {
  @Test
  void russianRulesCheckDocuments() {
    String first = "Он служил в флоте. ", second = "Это не важно.";
    // The trees of both sentences are given to ConlluTreeParser as one CoNLL-U text, concatenated
    // in document order.
    BatchTreeParser parser = new ConlluTreeParser(RuTrees.ru,
      TestTrees.conllu(first.strip(), "Он 2 nsubj", "служил 0 root", "в 4 case", "флоте 2 obl", ". 2 punct") +
      TestTrees.conllu(second, "Это 3 nsubj", "не 3 advmod", "важно 0 root", ". 3 punct"));
    List<RuleMatch> matches = new RuleSet(TextStyle.Unspecified, RussianRules.rules()).checkDocument(parser.parseDocument(
      List.of(new DocumentSentence(first, Language.RUSSIAN), new DocumentSentence(second, Language.RUSSIAN)))).matches();
    // Matches come in document order, one per sentence here; globalId prefixes the rule id with
    // "Grazie.RuleEngine.Ru.".
    assertEquals(List.of("Grazie.RuleEngine.Ru.Spelling.PREPOSITION_FORM", "Grazie.RuleEngine.Ru.Spelling.NE_SEPARATION"),
                 StreamEx.of(matches).map(m -> m.rule().globalId()).toList());
    // Offsets count over the joined text. The first sentence with its trailing space is 19
    // characters, and "не важно" starts 4 characters into the second, which gives 23 to 31.
    assertEquals(List.of(new TextRange(23, 31)), matches.get(1).reportedRanges());
  }

  @Test
  void spelling() {
    // One inner list per match: the message, then the corrected sentence with "ВУЗ" lowercased.
    assertEquals(List.of(List.of("Аббревиатуру «вуз» принято писать строчными буквами", "Он окончил вуз.")),
                 check("Spelling.RULE_SPELLING", parse("Он окончил ВУЗ.", "Он 2 nsubj", "окончил 0 root", "ВУЗ 2 obj", ". 2 punct")));
    // «длинна» standing as a noun subject is taken for the noun «длина»; the adjective case below
    // gets no match.
    assertEquals(List.of(List.of("Вы имели в виду существительное «длина»?", "Какова длина трубы?")),
                 check("Spelling.SIMILAR_WORD_CONFUSION", parse("Какова длинна трубы?", "Какова 0 root", "длинна 1 nsubj", "трубы 2 nmod", "? 1 punct")));
    // «в» takes no genitive, so this isn't «телеграмма»
    assertEquals(List.of(List.of("Вы имели в виду мессенджер Telegram?", "Пишите в Telegram.")),
                 check("Spelling.SIMILAR_WORD_CONFUSION", parse("Пишите в телеграмм.", "Пишите 0 root", "в 3 case", "телеграмм 1 obl", ". 1 punct")));
    // After «без», which governs the genitive, «телеграмм» reads as a plural form and no match is
    // made.
    assertEquals(List.of(), check("Spelling.SIMILAR_WORD_CONFUSION", parse("Без телеграмм.", "Без 2 case", "телеграмм 0 root", ". 2 punct")));
    // an adjective stays
    assertEquals(List.of(), check("Spelling.SIMILAR_WORD_CONFUSION", parse("Длинная труба.", "Длинная 2 amod", "труба 0 root", ". 2 punct")));
  }

  @Test
  void style() {
    // «!!» is a single punct token, and the fix leaves a single «!».
    assertEquals(List.of(List.of("Используйте одиночный восклицательный знак", "С Новым годом!")),
                 check("Style.EXPRESSIVE_PUNCTUATION", parse("С Новым годом!!", "С 3 case", "Новым 3 amod", "годом 0 root", "!! 3 punct")));
  }

  @Test
  void complexConjunctions() {
    // The four-word conjunction is one mark with three fixed parts, and the fix inserts the comma
    // before its first word.
    assertEquals(List.of(List.of("Перед союзом «несмотря на то что» ставится запятая", "Он пришёл, несмотря на то что болел.")),
                 check("Punctuation.COMPLEX_CONJUNCTIONS", parse("Он пришёл несмотря на то что болел.",
                   "Он 2 nsubj", "пришёл 0 root", "несмотря 7 mark", "на 3 fixed", "то 3 fixed", "что 3 fixed", "болел 2 advcl", ". 2 punct")));
    // Both commas hang on the clause verb; only the one after «что» is removed.
    assertEquals(List.of(List.of("Запятая после сложного союза не нужна", "Я устал, потому что много работал.")),
                 check("Punctuation.COMPLEX_CONJUNCTIONS", parse("Я устал, потому что, много работал.",
                   "Я 2 nsubj", "устал 0 root", ", 8 punct", "потому 8 mark", "что 4 fixed", ", 8 punct", "много 8 advmod", "работал 2 advcl", ". 2 punct")));
    // the comma opens an introductory word
    assertEquals(List.of(), check("Punctuation.COMPLEX_CONJUNCTIONS", parse("Я устал, потому что, конечно, много работал.",
      "Я 2 nsubj", "устал 0 root", ", 10 punct", "потому 10 mark", "что 4 fixed", ", 7 punct", "конечно 10 parataxis", ", 7 punct",
      "много 10 advmod", "работал 2 advcl", ". 2 punct")));
  }

  @Test
  void particleSeparation() {
    // «то» attached as fixed to «Кто» is joined to it with a hyphen.
    assertEquals(List.of(List.of("Частица «то» в неопределённых местоимениях пишется через дефис", "Кто-то позвонил.")),
                 check("Spelling.PARTICLE_SEPARATION", parse("Кто то позвонил.", "Кто 3 nsubj", "то 1 fixed", "позвонил 0 root", ". 3 punct")));
    // The prepositional phrase «на удачу» becomes an adverb written as one word; the next case
    // shows a verb that governs «на» keeping the words apart.
    assertEquals(List.of(List.of("Наречие «наудачу» пишется слитно", "Он выбрал наудачу.")),
                 check("Spelling.PARTICLE_SEPARATION", parse("Он выбрал на удачу.", "Он 2 nsubj", "выбрал 0 root", "на 4 case", "удачу 2 obl", ". 2 punct")));
    // «надеяться» takes «на что»
    assertEquals(List.of(), check("Spelling.PARTICLE_SEPARATION",
                                  parse("Я надеюсь на удачу.", "Я 2 nsubj", "надеюсь 0 root", "на 4 case", "удачу 2 obl", ". 2 punct")));
  }

  @Test
  void prepositionForm() {
    // The message names the word «флоте» that calls for «во».
    assertEquals(List.of(List.of("Перед «флоте» используйте форму «во»", "Он служил во флоте.")),
                 check("Spelling.PREPOSITION_FORM", parse("Он служил в флоте.", "Он 2 nsubj", "служил 0 root", "в 4 case", "флоте 2 obl", ". 2 punct")));
    // The word after «о» starts with a vowel even though a guillemet token stands between them,
    // and the quotes stay in the fix.
    assertEquals(List.of(List.of("Перед гласными звуками используйте форму «об»", "Книга об «Азбуке».")),
                 check("Spelling.PREPOSITION_FORM", parse("Книга о «Азбуке».", "Книга 0 root", "о 4 case", "« 4 punct", "Азбуке 1 nmod", "» 4 punct", ". 1 punct")));
    // the long forms that these words take
    assertEquals(List.of(), check("Spelling.PREPOSITION_FORM", parse("Он говорил обо мне.", "Он 2 nsubj", "говорил 0 root", "обо 4 case", "мне 2 obl", ". 2 punct")));
    // Like «обо», the long form «передо» gets no match.
    assertEquals(List.of(), check("Spelling.PREPOSITION_FORM", parse("Он встал передо всеми.", "Он 2 nsubj", "встал 0 root", "передо 4 case", "всеми 2 obl", ". 2 punct")));
  }

  @Test
  void negation() {
    // «не» before «при чём» is replaced by «ни», and the message asks for it as an intensifier.
    assertEquals(List.of(List.of("Для усиления используйте частицу «ни»", "Я тут ни при чём.")),
                 check("Spelling.NE_NI", parse("Я тут не при чём.", "Я 5 nsubj", "тут 5 advmod", "не 5 advmod", "при 5 case", "чём 0 root", ". 5 punct")));
    // The expected messages here come from constants in Negation, so the test follows their
    // wording.
    assertEquals(List.of(List.of(Negation.NEGATION_NE_MESSAGE, "Мы пошли не туда.")),
                 check("Spelling.NE_NI", parse("Мы пошли ни туда.", "Мы 2 nsubj", "пошли 0 root", "ни 4 advmod", "туда 2 advmod", ". 2 punct")));
    // The separate «ни какой» is merged into «никакой».
    assertEquals(List.of(List.of(Negation.NEGATION_NI_MESSAGE, "Я не вижу никакой разницы.")),
                 check("Spelling.NE_NI", parse("Я не вижу ни какой разницы.",
                   "Я 3 nsubj", "не 3 advmod", "вижу 0 root", "ни 5 advmod", "какой 6 det", "разницы 3 obj", ". 3 punct")));
    // This is the sentence from the document test; the fix merges «не» into «неважно».
    assertEquals(List.of(List.of(Negation.NO_SPACE_NE_MESSAGE, "Это неважно.")),
                 check("Spelling.NE_SEPARATION", parse("Это не важно.", "Это 3 nsubj", "не 3 advmod", "важно 0 root", ". 3 punct")));
    // opposed to «нужно»
    assertEquals(List.of(), check("Spelling.NE_SEPARATION", parse("Это не важно, а нужно.",
      "Это 3 nsubj", "не 3 advmod", "важно 0 root", ", 6 punct", "а 6 cc", "нужно 3 conj", ". 3 punct")));
  }

  @Test
  void dates() {
    DateChecker.forceToday(LocalDate.of(2024, 1, 10), () -> {
      // Two fixes: keep the date and rename the weekday, or keep the weekday and move the date one
      // day back. The weekday keeps its case after «в».
      assertEquals(List.of(List.of("5 мая 2023 года не четверг", "Встреча была в пятницу, 5 мая 2023 года.", "Встреча была в четверг, 4 мая 2023 года.")),
                   check("Semantics.INVALID_DATE", parse("Встреча была в четверг, 5 мая 2023 года.",
                     "Встреча 2 nsubj", "была 0 root", "в 4 case", "четверг 2 obl", ", 6 punct", "5 4 appos", "мая 6 flat", "2023 9 amod", "года 6 nmod", ". 2 punct")));
      // «к» asks for the dative
      assertEquals(List.of(List.of("5 мая 2023 года не четверг", "Отчёт нужен к пятнице, 5 мая 2023 года.", "Отчёт нужен к четвергу, 4 мая 2023 года.")),
                   check("Semantics.INVALID_DATE", parse("Отчёт нужен к четвергу, 5 мая 2023 года.",
                     "Отчёт 2 nsubj", "нужен 0 root", "к 4 case", "четвергу 2 obl", ", 6 punct", "5 4 appos", "мая 6 flat", "2023 9 amod", "года 6 nmod", ". 2 punct")));
      // An impossible day gets a message but no fix, so the inner list has one element.
      assertEquals(List.of(List.of("Апрель содержит только 30 дней")),
                   check("Semantics.INVALID_DATE", parse("Он родился 31 апреля.", "Он 2 nsubj", "родился 0 root", "31 2 obl", "апреля 3 flat", ". 2 punct")));
      // A year later than the forced day contradicts the past tense of «родился», and again no fix
      // is offered.
      assertEquals(List.of(List.of("Дата из будущего не соответствует прошедшему времени глагола «родился»")),
                   check("Semantics.DATE_RELATIVE_TO_TODAY", parse("Он родился 5 мая 2030 года.",
                     "Он 2 nsubj", "родился 0 root", "5 2 obl", "мая 3 flat", "2030 6 amod", "года 3 nmod", ". 2 punct")));
    });
  }
}
