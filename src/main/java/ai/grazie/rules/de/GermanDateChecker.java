package ai.grazie.rules.de;

import ai.grazie.rules.common.DateChecker;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.Locale;

import static ai.grazie.rules.tree.NodePattern.N;

/** German dates: "Montag, 3. März 2025". */
class GermanDateChecker extends DateChecker {
  /**
   * This must stay before monthName, whose initializer reads INSTANCE.monthNames. Static fields
   * initialize in textual order.
   */
  static final GermanDateChecker INSTANCE = new GermanDateChecker();

  /** A month name, also the Austrian "Jänner" and the usual abbreviations. */
  static final NodePattern monthName = N.form(String.join("|", INSTANCE.monthNames) + "|jänner|jan|feb|mär|apr|jun|jul|aug|sept?|okt|nov|dez");

  private GermanDateChecker() {
    // The first pattern has the year, as in "3. März 2025". The second has none.
    super(Locale.GERMAN, "d. MMMM uuuu", "d. MMMM");
  }

  /** A verb in the preterite, or with a past participle, governs the day name. */
  @Override
  protected boolean hasPastTenseAround(Node dayName) {
    // && binds tighter than ||: a preterite matches alone, a past participle only with an
    // auxiliary.
    return dayName.hierarchy().anyMatch(n -> n.hasPos("VER.*PRT.*") || n.hasPos("(VER:)?PA2.*") && n.hasDependent("aux"));
  }

  @Override
  protected String weekdayExampleSentence(String date, String day) {
    // The bold ends after the day number. Day "Montag" and date "3. März 2025" give "Wir treffen
    // uns am <b>Montag, 3.</b> März 2025.".
    return "Wir treffen uns am <b>" + day + ", " + date.replaceFirst("(\\d+\\.)", "$1</b>") + ".";
  }

  @Override
  protected String wrongWeekdayMessage(LocalDate date, DayOfWeek day, String sentenceText, YearStrategy strategy) {
    // Under the current-year strategy the year was assumed rather than written, so the message asks
    // whether this year is meant.
    String prefix = strategy == YearStrategy.current ? "Meinen Sie dieses Jahr? " : "";
    return prefix + "Der " + canonicalDateFormat.format(date) + " ist kein " + renderDay(locale, day);
  }
}
