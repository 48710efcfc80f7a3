package ai.grazie.rules.en;

import ai.grazie.rules.common.DateChecker;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.Locale;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;

/** Dates in English: "Friday, March 5, 2021". */
class EnglishDateChecker extends DateChecker {
  static final EnglishDateChecker INSTANCE = new EnglishDateChecker();

  private static final NodePattern pastClause = or(N.pos("VBD"), N.withDependent("cop|aux|aux:pass", N.pos("VBD")));

  private EnglishDateChecker() {
    super(Locale.ENGLISH, "MMMM d, uuuu", "MMMM d");
  }

  @Override
  protected String weekdayExampleSentence(String date, String day) {
    // The day name and the day of month are what a fix changes, so both are bold.
    return "The meeting is on <b>" + day + ", " + date.replaceFirst("(\\d+)", "$1</b>") + ".";
  }

  @Override
  protected String wrongWeekdayMessage(LocalDate date, DayOfWeek day, String sentenceText, YearStrategy strategy) {
    // Under the current-year strategy the year was assumed, not written, so the message asks.
    String prefix = strategy == YearStrategy.current ? "Did you mean this year? " : "";
    return prefix + canonicalDateFormat.format(date) + " is not a " + fullDayFormat.format(day);
  }

  @Override
  protected boolean hasPastTenseAround(Node dayName) {
    return dayName.hierarchy().anyMatch(pastClause::matches);
  }
}
