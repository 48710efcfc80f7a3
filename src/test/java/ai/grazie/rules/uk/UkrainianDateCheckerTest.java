/*
 * Checks Ukrainian date rules through UkTrees.check. INVALID_DATE reports a weekday that does not
 * fit its date, a day past the end of the month, a range whose start comes after its end and a
 * year with too many digits. DATE_RELATIVE_TO_TODAY compares dates with the current day. A message
 * followed by nothing after ": " means the match has no fix, since joining an empty list gives an
 * empty string. The last test pins today with DateChecker.forceToday, so the results do not depend
 * on when the tests run.
 */
package ai.grazie.rules.uk;

import ai.grazie.rules.common.DateChecker;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

import static ai.grazie.rules.uk.UkTrees.check;
import static org.junit.jupiter.api.Assertions.assertEquals;

class UkrainianDateCheckerTest {
  @Test
  void weekdayThatDoesNotFitTheDate() {
    // 6 May 2025 is a Tuesday. One fix keeps the date and changes the weekday; the other keeps
    // Monday and moves the date to 5 May.
    assertEquals(List.of("6 травня 2025 року не понеділок: " +
                         "Це було у вівторок, 6 травня 2025 року. | Це було у понеділок, 5 травня 2025 року."),
                 check("Grammar.INVALID_DATE", "Це було у понеділок, 6 травня 2025 року.",
                       "Це 2 nsubj", "було 0 root", "у 4 case", "понеділок 2 obl", ", 6 punct", "6 4 appos",
                       "травня 6 nmod", "2025 9 amod", "року 6 nmod", ". 2 punct"));
  }

  @Test
  void invalidDates() {
    // With no year given, February may have 29 days, so 30 February fails.
    assertEquals(List.of("Лютий містить лише 29 днів: "),
                 check("Grammar.INVALID_DATE", "Це було 30 лютого.", "Це 2 nsubj", "було 0 root", "30 2 obl", "лютого 3 nmod", ". 2 punct"));
    // 2025 is not a leap year, so 29 February fails.
    assertEquals(List.of("Лютий у 2025 році містить лише 28 днів: "),
                 check("Grammar.INVALID_DATE", "Це було 29 лютого 2025 року.", "Це 2 nsubj", "було 0 root", "29 2 obl", "лютого 3 nmod",
                       "2025 6 amod", "року 3 nmod", ". 2 punct"));
    // The range runs from the 10th to the 5th of May, so its start comes after its end.
    assertEquals(List.of("Дата початку має бути раніше дати кінця: "),
                 check("Grammar.INVALID_DATE", "Відпустка з 10 до 5 травня.", "Відпустка 0 root", "з 3 case", "10 1 nmod", "до 5 case",
                       "5 3 nmod", "травня 5 nmod", ". 1 punct"));
    // The five-digit year 20255 is offered back as 2025.
    assertEquals(List.of("Ви мали на увазі чотиризначний рік?: Це було у 2025 році."),
                 check("Grammar.INVALID_DATE", "Це було у 20255 році.", "Це 2 nsubj", "було 0 root", "у 5 case", "20255 5 amod",
                       "році 2 obl", ". 2 punct"));
  }

  @Test
  void datesRelativeToToday() {
    // Today is 15 January 2025 for everything inside this block.
    DateChecker.forceToday(LocalDate.of(2025, 1, 15), () -> {
      // May 2030 comes after the pinned today, yet «відбулася» is in the past tense.
      assertEquals(List.of("Дата з майбутнього не відповідає минулому часу дієслова «відбулася»: "),
                   check("Grammar.DATE_RELATIVE_TO_TODAY", "Зустріч відбулася у травні 2030 року.",
                         "Зустріч 2 nsubj", "відбулася 0 root", "у 4 case", "травні 2 obl", "2030 6 amod", "року 4 nmod", ". 2 punct"));
      // The future-tense «відбудеться» fits a future date, so nothing is reported.
      assertEquals(List.of(), check("Grammar.DATE_RELATIVE_TO_TODAY", "Зустріч відбудеться у травні 2030 року.",
                                    "Зустріч 2 nsubj", "відбудеться 0 root", "у 4 case", "травні 2 obl", "2030 6 amod", "року 4 nmod", ". 2 punct"));
      // With today in January 2025, a date of 10 February 2024 is moved to 2025.
      assertEquals(List.of("Ви мали на увазі 2025-й рік, що настав?: Звіт здаємо 10 лютого 2025 року."),
                   check("Grammar.DATE_RELATIVE_TO_TODAY", "Звіт здаємо 10 лютого 2024 року.", "Звіт 2 obj", "здаємо 0 root", "10 2 obl",
                         "лютого 3 nmod", "2024 6 amod", "року 3 nmod", ". 2 punct"));
      // With no year, 14 January is read in the pinned year 2025, when it is a Tuesday. The
      // message joins the year question with the weekday message, and 13 January is the Monday.
      assertEquals(List.of("Ви мали на увазі цей рік? 14 січня 2025 року не понеділок: Прийду у вівторок, 14 січня. | Прийду у понеділок, 13 січня."),
                   check("Grammar.DATE_RELATIVE_TO_TODAY", "Прийду у понеділок, 14 січня.", "Прийду 0 root", "у 3 case", "понеділок 1 obl",
                         ", 5 punct", "14 3 appos", "січня 5 nmod", ". 1 punct"));
    });
  }
}
