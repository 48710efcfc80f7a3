/*
 * Checks Ukrainian grammar rules one at a time through UkTrees.check. That helper finds a rule by
 * id, parses the tokenized sentence and renders each match as "message: fix | fix". Most tests
 * cover GOVERNMENT, the case that a verb, preposition or numeral requires of its dependent. The
 * last test covers repeated words, a preposition before a verb, a finite verb where an infinitive
 * is expected, the case of fractions and a comparative used where a superlative is meant.
 */
package ai.grazie.rules.uk;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static ai.grazie.rules.uk.UkTrees.check;
import static org.junit.jupiter.api.Assertions.assertEquals;

class GrammarRulesTest {
  @Test
  void government() {
    // «людини» after «вслід» is corrected to the dative, once in the singular and once in the
    // plural, and «дорогій» agrees with each.
    assertEquals(List.of("Слово «вслід» вимагає давального відмінка: " +
                         "Дивляться вслід дорогій людині. | Дивляться вслід дорогим людям."),
                 check("Grammar.GOVERNMENT", "Дивляться вслід дорогій людини.",
                       "Дивляться 0 root", "вслід 4 case", "дорогій 4 amod", "людини 1 obl", ". 1 punct"));
  }

  @Test
  void governmentByVerbsPrepositionsAndNumerals() {
    // The verb «пробач» requires the dative, so «мене» becomes «мені».
    assertEquals(List.of("Слово «пробач» вимагає давального відмінка: Пробач мені."),
                 check("Grammar.GOVERNMENT", "Пробач мене.", "Пробач 0 root", "мене 1 obj", ". 1 punct"));
    // The fixes of this match are compared as a set, so their order does not matter to the test.
    String onBench = check("Grammar.GOVERNMENT", "Він сидів на старої лаві.",
                           "Він 2 nsubj", "сидів 0 root", "на 5 case", "старої 5 amod", "лаві 2 obl", ". 2 punct").getFirst();
    // The part before the first ": " is the message, and the part after it holds the fixes joined
    // by " | ".
    assertEquals("Слово «на» вимагає знахідного чи місцевого відмінка", onBench.split(": ")[0]);
    assertEquals(Set.of("Він сидів на старій лаві.", "Він сидів на стару лаву."), Set.of(onBench.split(": ")[1].split(" \\| ")));
    // "на манір" is a preposition of its own that takes the genitive
    assertEquals(List.of(), check("Grammar.GOVERNMENT", "Він співав на манір старої школи.",
                                  "Він 2 nsubj", "співав 0 root", "на 6 case", "манір 3 fixed", "старої 6 amod", "школи 2 obl", ". 2 punct"));
    // The fix inserts «з» and also changes «наказу» to the instrumental «наказом».
    assertEquals(List.of("Після «згідно» правильно вживати прийменник «з» та інструментальний відмінок: Згідно з наказом директора ми працюємо вдома."),
                 check("Grammar.GOVERNMENT", "Згідно наказу директора ми працюємо вдома.", "Згідно 2 case", "наказу 5 obl",
                       "директора 2 nmod", "ми 5 nsubj", "працюємо 0 root", "вдома 5 advmod", ". 5 punct"));
    // «з-під» arrives as three tokens, with «-» and «під» attached to «з» as fixed; the message
    // names the joined word.
    assertEquals(List.of("Слово «з-під» вимагає родового відмінка: Він виліз з-під стола. | Він виліз з-під столу."),
                 check("Grammar.GOVERNMENT", "Він виліз з-під стіл.",
                       "Він 2 nsubj", "виліз 0 root", "з 6 case", "- 3 fixed", "під 3 fixed", "стіл 2 obl", ". 2 punct"));
    // «п'ять» requires the genitive plural, so «книги» becomes «книг».
    assertEquals(List.of("Слово «п'ять» вимагає родового відмінка множини: Тут п'ять книг."),
                 check("Grammar.GOVERNMENT", "Тут п'ять книги.", "Тут 0 root", "п'ять 3 nummod", "книги 1 nsubj", ". 1 punct"));
    // With «три», «книги» stays as it is, so nothing is reported.
    assertEquals(List.of(), check("Grammar.GOVERNMENT", "Тут три книги.", "Тут 0 root", "три 3 nummod", "книги 1 nsubj", ". 1 punct"));
  }

  @Test
  void otherGrammarRules() {
    // The second «слово» hangs on the first as flat:repeat, and the fix drops it.
    assertEquals(List.of("Випадкове повторення «слово»?: Повторене слово є помилкою."),
                 check("Grammar.WORD_REPETITION", "Повторене слово слово є помилкою.",
                       "Повторене 2 amod", "слово 5 nsubj", "слово 2 flat:repeat", "є 5 cop", "помилкою 0 root", ". 5 punct"));
    // «при», tagged case in front of the infinitive, is removed.
    assertEquals(List.of("Зайвий прийменник перед дієсловом: Щоб приєднатися, пиши."),
                 check("Grammar.UNEXPECTED_VERB", "Щоб при приєднатися, пиши.",
                       "Щоб 3 mark", "при 3 case", "приєднатися 6 advcl", ", 3 punct", "пиши 0 root", ". 6 punct"));
    // Both fixes use the infinitive, first with -ся and then with -сь.
    assertEquals(List.of("Після «повинно» правильно вживати неозначену форму дієслова: " +
                         "Тут не повинно залишитися помилки. | Тут не повинно залишитись помилки."),
                 check("Grammar.INFINITIVE_EXPECTED", "Тут не повинно залишилася помилки.",
                       "Тут 3 advmod", "не 3 advmod", "повинно 0 root", "залишилася 3 xcomp", "помилки 4 obj", ". 3 punct"));
    // After «Дві», «п'яті» is changed to the genitive «п'ятих».
    assertEquals(List.of("Замінити на родовий відмінок?: Дві п'ятих населення голосують."),
                 check("Grammar.FRACTIONS", "Дві п'яті населення голосують.",
                       "Дві 2 nummod", "п'яті 4 nsubj", "населення 2 nmod", "голосують 0 root", ". 4 punct"));
    // «кращий» after «Далеко не» becomes «найкращий».
    assertEquals(List.of("Мається на увазі найвищий ступінь порівняння?: Далеко не найкращий виступ."),
                 check("Grammar.NOT_BETTER_SHOULD_BE_NOT_THE_BEST", "Далеко не кращий виступ.",
                       "Далеко 2 advmod", "не 3 advmod", "кращий 4 amod", "виступ 0 root", ". 4 punct"));
  }
}
