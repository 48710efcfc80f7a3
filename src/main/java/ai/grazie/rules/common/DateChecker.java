/*
 * Checks dates written in text, mainly whether a weekday written next to a date matches that date,
 * and builds correctors that change the weekday, the day of month or the year. Locale-specific
 * subclasses supply past-tense detection, example sentences and messages, and can override how day
 * and month names are rendered. A ParsedDate holds offsets of the day, month and year inside the
 * tree text, plus the resolved month and year, and YearStrategy decides whether a year must be
 * written or falls back to the current one. Every reference to "today" goes through now(), which a
 * test can override per thread with forceToday.
 */
package ai.grazie.rules.common;

import ai.grazie.rules.Example;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;

import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Month;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

import static ai.grazie.rules.tree.NodePattern.N;

public abstract class DateChecker {
  /**
   * Matches four-digit years from 1000 to 3999 only.
   */
  public static final String yearPattern = "[123][0-9]{3}";
  public static final NodePattern year = N.form(yearPattern);
  /**
   * The mark "Year" is what checkDateFromLastYear looks up with findMarkedNode to replace just the
   * year.
   */
  protected static final NodePattern dashDate = N.inFormSequence(0, yearPattern, "-", "\\d\\d", "-", "\\d\\d").markAs("Year");
  /**
   * Group 1 is the day (1 to 3 digits), group 2 the month (1 or 2 digits), group 3 the optional
   * year; for "5.3" group 3 does not take part, so its start is -1.
   */
  protected static final Pattern dotDate = Pattern.compile("([0-9]{1,3})\\.([0-9][0-9]?)(?:\\.(" + yearPattern + "))?");
  public static final NodePattern dottedDateNode = N.form(dotDate.pattern());

  protected final DateTimeFormatter fullDayFormat;
  protected final DateTimeFormatter canonicalDateFormat, noYearDateFormat;
  protected final Locale locale;
  public final List<String> monthNames;
  public final List<String> dayNames;

  public DateChecker(Locale locale, String canonicalDateFormat, String noYearDateFormat) {
    this.fullDayFormat = DateTimeFormatter.ofPattern("eeee", locale);

    this.canonicalDateFormat = DateTimeFormatter.ofPattern(canonicalDateFormat, locale);
    this.noYearDateFormat = DateTimeFormatter.ofPattern(noYearDateFormat, locale);
    this.locale = locale;

    // Both lists are lower-cased and ordered by enum ordinal, so index 0 of dayNames is Monday;
    // findDayOfWeek depends on this order.
    this.monthNames = StreamEx.of(Month.values()).map(m -> renderMonth(m).toLowerCase(locale)).toList();
    this.dayNames = StreamEx.of(DayOfWeek.values()).map(m -> renderDay(locale, m).toLowerCase(locale)).toList();
  }

  protected String renderDay(Locale locale, DayOfWeek day) {
    return day.getDisplayName(TextStyle.FULL_STANDALONE, locale);
  }

  protected String renderMonth(Month m) {
    return m.getDisplayName(TextStyle.FULL_STANDALONE, locale);
  }

  public Example weekdayExample(YearStrategy strategy) {
    var now = LocalDate.now();
    DayOfWeek right = now.getDayOfWeek();
    // Takes the weekday after today, wrapping with modulo 7: Sunday has ordinal 6, so (6 + 1) % 7
    // = 0 gives Monday.
    DayOfWeek wrong = DayOfWeek.values()[(right.ordinal() + 1) % 7];
    var formatter = strategy == YearStrategy.absolute ? canonicalDateFormat : noYearDateFormat;
    String date = formatter.format(now);
    String sentence = weekdayExampleSentence(date, fullDayFormat.format(wrong));
    return new Example(
      sentence,
      weekdayExampleSentence(date, fullDayFormat.format(right)),
      weekdayExampleSentence(formatter.format(now.withDayOfMonth(findClosestDateForWeekday(now, wrong, right))), fullDayFormat.format(wrong))
    );
  }

  @Nullable
  public NodeMatch checkWeekday(Node dayName, NodeMatch match, ParsedDate parsedDate, YearStrategy strategy) {
    // Null when the day text is not a number or the day, month and year do not form a real date,
    // so nothing is reported.
    var date = parsedDate.validDate();
    if (date == null) return null;

    DayOfWeek dayInText = findDayOfWeek(dayName);
    DayOfWeek expected = date.getDayOfWeek();
    if (expected == dayInText) {
      return null;
    }

    // Under the current strategy the year was not written but defaulted, so the checks below allow
    // other readings before reporting.
    if (strategy == YearStrategy.current) {
      // Any year-shaped node anywhere in the tree counts; if that year makes the written weekday
      // right, the date is taken to belong to that year.
      if (parsedDate.yearRange() == null && dayName.tree().nodes().stream().anyMatch(n -> year.matches(n) && weekdayMatchesInYear(parsedDate, Integer.parseInt(n.form()), dayInText))) {
        // The date itself has no year, but a year written elsewhere in the text makes the weekday correct.
        return null;
      }

      boolean hasPast = hasPastTenseAround(dayName);
      if (hasPast && parsedDate.isInFuture()) {
        // not a weekday error, but a time sequence error
        return null;
      }

      // With no past tense nearby, a date already behind us is read as the same day next year, and
      // accepted if that year's weekday matches.
      if (!hasPast && date.isBefore(now()) && date.plusYears(1).getDayOfWeek() == dayInText) {
        return null; // a "future tense in the past" case, like "26.12.2020 (Sunday)" on December 27, 2020
      }
    }

    // Offers three fixes in order: replace the weekday, move the day of month to the nearest date
    // with the written weekday, and put in the current year when that year gives the written
    // weekday.
    return match.withMessage(wrongWeekdayMessage(date, dayInText, dayName.tree().text(), strategy))
      .withCorrector(weekdayCorrector(dayName, expected))
      .withCorrector(monthDayCorrector(parsedDate, findClosestDateForWeekday(date, dayInText, expected)))
      .withCorrector(toCurrentYear(date, parsedDate, dayInText));
  }

  @Nullable
  private static NodeCorrector toCurrentYear(LocalDate date, ParsedDate parsed, DayOfWeek dayInText) {
    int currentYear = now().getYear();
    try {
      // Only a written year can be replaced; with no year range, or when the current year gives
      // another weekday, there is no year fix.
      if (parsed.yearRange == null || date.withYear(currentYear).getDayOfWeek() != dayInText) return null;
      return NodeCorrector.rawReplace(parsed.yearRange, String.valueOf(currentYear));
    }
    catch (DateTimeException e) {
      return null;
    }
  }

  /**
   * Returns a day number in the same month, not a date. The weekday difference is brought into
   * -3..3 so the shortest move wins: Friday (5) written, Wednesday (3) real gives +2, so day 10
   * becomes 12; Monday (1) written, Sunday (7) real gives -6, then +1. A day that would fall
   * outside the month is moved a week the other way, so day 2 with -3 gives -1, then 6.
   */
  private static int findClosestDateForWeekday(LocalDate date, DayOfWeek dayInText, DayOfWeek dayInLife) {
    int delta = dayInText.getValue() - dayInLife.getValue();
    if (delta > 3) delta -= 7;
    if (delta < -3) delta += 7;

    int newDay = date.getDayOfMonth() + delta;
    if (newDay <= 0) newDay += 7;
    if (newDay > date.getMonth().length(date.isLeapYear())) newDay -= 7;
    return newDay;
  }

  private static boolean weekdayMatchesInYear(ParsedDate parsedDate, int candidateYear, DayOfWeek dayInText) {
    // A candidate year that turns the date invalid yields null and so returns false.
    var date = validDate(candidateYear, parsedDate.month(), Integer.parseInt(parsedDate.dayOfMonth().substring(parsedDate.tree().text())));
    return date != null && date.getDayOfWeek() == dayInText;
  }

  protected abstract boolean hasPastTenseAround(Node dayName);

  protected NodeCorrector weekdayCorrector(Node dayName, DayOfWeek expected) {
    String fullExpected = fullDayFormat.format(expected);
    // Keeps the shape of the written weekday, shown here for English: "Mon." (longer than 3)
    // becomes the full name "Tuesday", "Mo." becomes "Tu.", and "Mon" becomes "Tue".
    String replacement = dayName.form().length() > 3 ? fullExpected
      : dayName.form().endsWith(".") ? fullExpected.substring(0, dayName.form().length() - 1) + "."
      : fullExpected.substring(0, dayName.form().length());
    return NodeCorrector.replace(dayName, replacement);
  }

  protected NodeCorrector monthDayCorrector(ParsedDate date, int dayOfMonth) {
    return NodeCorrector.rawReplace(date.dayOfMonth, String.valueOf(dayOfMonth));
  }

  protected abstract String weekdayExampleSentence(String date, String dayName);

  protected abstract String wrongWeekdayMessage(LocalDate date, DayOfWeek dayInText, String dayText, YearStrategy strategy);

  protected static boolean isLeapYear(@NotNull String year) {
    // Throws NumberFormatException when the text is not an integer.
    return new GregorianCalendar().isLeapYear(Integer.parseInt(year));
  }

  protected DayOfWeek findDayOfWeek(Node weekday) {
    // DayOfWeek.of is 1-based while the list index is 0-based, hence the +1.
    return DayOfWeek.of(findStarting(weekday.lowForm(), dayNames) + 1);
  }

  protected static int findStarting(String prefix, List<String> fullForms) {
    // Compares case-insensitively under the root locale and returns the first entry in list order
    // that starts with the prefix; throws NoSuchElementException when no entry matches.
    return (int)StreamEx.of(fullForms).indexOf(s -> s.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT))).orElseThrow();
  }

  @Nullable
  protected static LocalDate validDate(@Nullable Integer year, @NotNull Month month, int day) {
    // A missing year or an impossible date such as day 31 in a 30-day month both give null instead
    // of an exception.
    if (year == null) return null;
    try {
      return LocalDate.of(year, month, day);
    }
    catch (DateTimeException e) {
      return null;
    }
  }

  protected static NodePattern fiveDigitYear(String message) {
    return N.form("[12]\\d{4}")
      .andNot(N.directlyAfter(N.form("\\d{2,}"))) // something like 12020
      .and((n, match) -> {
        // Each suggestion drops one character from a pair of equal neighbours: "20220" has the
        // pair "22" at index 3, giving "20" + "20" = "2020". The LinkedHashSet keeps order and
        // removes duplicates, so "20000" yields "2000" once.
        Set<String> suggestions = new LinkedHashSet<>();
        String form = n.form();
        for (int i = 1; i < form.length(); i++) {
          if (form.charAt(i - 1) == form.charAt(i)) {
            suggestions.add(form.substring(0, i - 1) + form.substring(i));
          }
        }
        return match.withMessage(message).withCorrector(NodeCorrector.replace(n, new ArrayList<>(suggestions)));
      }).onlyWithSuggestions();
  }

  protected static String trimDot(String form) {
    // Removes at most one trailing dot.
    return form.endsWith(".") ? form.substring(0,form.length()-1) : form;
  }

  // Date used instead of the real current date, set by tests
  private static final ThreadLocal<LocalDate> today = new ThreadLocal<>();

  public static LocalDate now() {
    // The override is thread-local, so only code on the thread running inside forceToday sees the
    // forced date.
    return today.get() != null ? today.get() : LocalDate.now();
  }

  @TestOnly
  public static void forceToday(LocalDate date, Runnable runnable) {
    // Calls cannot be nested; the assertion checks this only when assertions are enabled.
    assert today.get() == null;
    today.set(date);
    try {
      runnable.run();
    }
    finally {
      // Clearing in finally keeps the forced date from leaking into later work on the thread, even
      // if the runnable throws.
      today.remove();
    }
  }


  /**
   * absolute needs a written year and gives null without one; current gives the current year only
   * when no year is written, and null when one is, so callers get no ParsedDate for that case.
   */
  public enum YearStrategy {
    absolute {
      @Override
      public Integer nodeYear(@Nullable Node yearNode) {
        return yearNode == null ? null : Integer.parseInt(yearNode.form());
      }

      @Override
      public Integer stringYear(@Nullable String yearString) {
        // An empty string counts the same as a missing year.
        return yearString==null || yearString.isEmpty() ? null : Integer.parseInt(yearString);
      }
    },
    current {
      @Override
      public Integer nodeYear(@Nullable Node yearNode) {
        return yearNode == null ? now().getYear() : null;
      }

      @Override
      public Integer stringYear(@Nullable String yearString) {
        return yearString==null || yearString.isEmpty() ? now().getYear() : null;
      }
    };

    @Nullable
    public abstract Integer nodeYear(@Nullable Node yearNode);
    @Nullable
    public abstract Integer stringYear(@Nullable String yearString);
  }

  /**
   * All ranges are offsets into tree.text(); the day of month is kept as text and parsed only when
   * validDate is called.
   */
  public record ParsedDate(Tree tree, TextRange dayOfMonth, TextRange monthRange, @Nullable TextRange yearRange, Month month, int year) {

    @Nullable
    public LocalDate validDate() {
      try {
        // NumberFormatException is caught as well because the day range may hold text that is not
        // a number.
        return LocalDate.of(year, month, Integer.parseInt(dayOfMonth.substring(tree.text())));
      }
      catch (DateTimeException | NumberFormatException e) {
        return null;
      }
    }

    public boolean isInFuture() {
      LocalDate date = validDate();
      return date != null && date.isAfter(now());
    }

    @Nullable
    public static ParsedDate fromNodes(Node dayNode, Node monthNode, @Nullable Node yearNode, YearStrategy strategy, Function<Node, @Nullable Month> findMonth) {
      Integer year = strategy.nodeYear(yearNode);
      Month month = findMonth.apply(monthNode);
      // Null when the strategy rejects the year or findMonth does not recognise the month node.
      return year == null || month == null ? null
        : new ParsedDate(monthNode.tree(), dayNode.textRange(), monthNode.textRange(), yearNode == null ? null : yearNode.textRange(), month, year);
    }

    @Nullable
    public static ParsedDate fromDMYDotDate(Node node, YearStrategy strategy) {
      Matcher matcher = dotDate.matcher(node.form());
      if (matcher.matches()) {
        // Matcher offsets are relative to the node's form, so each range is shifted by the node's
        // start offset to address the whole tree text.
        TextRange dayRange = new TextRange(matcher.start(1), matcher.end(1)).shiftRight(node.startOffset());
        TextRange monthRange = new TextRange(matcher.start(2), matcher.end(2)).shiftRight(node.startOffset());
        int yearStart = matcher.start(3);
        TextRange yearRange = yearStart < 0 ? null : new TextRange(yearStart, matcher.end(3)).shiftRight(node.startOffset());
        var tree = node.tree();
        Integer year = strategy.stringYear(yearRange == null ? null : yearRange.substring(tree.text()));
        int month = Integer.parseInt(monthRange.substring(tree.text()));
        try {
          // Month.of throws for months outside 1..12, for example 13, and that case yields null;
          // the day is not checked here but later by validDate.
          return year == null ? null : new ParsedDate(tree, dayRange, monthRange, yearRange, Month.of(month), year);
        }
        catch (DateTimeException e) {
          return null;
        }
      }
      return null;
    }

    @Nullable
    public static ParsedDate fromAmbiguousDate(Tree tree, TextRange range1, TextRange range2, @Nullable TextRange yearRange, YearStrategy strategy) {
      Integer year = strategy.stringYear(yearRange == null ? null : yearRange.substring(tree.text()));
      if (year == null) return null;
      int int1 = Integer.parseInt(range1.substring(tree.text()));
      int int2 = Integer.parseInt(range2.substring(tree.text()));
      // The order is settled only when exactly one number exceeds 12: 25 and 12 is day then month,
      // 12 and 25 is month then day, while 5 and 6, 13 and 14, or a zero month give null.
      if (int1 > 12 && 0 < int2 && int2 <= 12) { // dd/mm date
        return new ParsedDate(tree, range1, range2, yearRange, Month.of(int2), year);
      }
      if (int2 > 12 && 0 < int1 && int1 <= 12) { // mm/dd date
        return new ParsedDate(tree, range2, range1, yearRange, Month.of(int1), year);
      }
      return null;
    }

    public @Nullable TextRange yearRange() {
      return yearRange;
    }
  }

  @Nullable
  protected NodeMatch checkDateFromLastYear(Node node, NodeMatch match, @Nullable ParsedDate parsed, String messageFormat) {
    LocalDate date = parsed == null ? null : parsed.validDate();
    // Only dates from January to April are checked, and not when past tense is nearby.
    if (date == null || date.getMonth().compareTo(Month.MAY) >= 0 || hasPastTenseAround(node)) return null;

    LocalDate now = now();
    // Fires only in January when the date's year is exactly the previous one, as when a new year
    // has just begun.
    if (now.getMonth() == Month.JANUARY && now.getYear() == date.getYear() + 1) {
      var yearNode = match.findMarkedNode("Year");
      if (yearNode != null) {
        match = match.withCorrector(NodeCorrector.replace(yearNode, String.valueOf(now.getYear())));
      } else if (node.form().endsWith(String.valueOf(date.getYear()))) {
        match = match.withCorrector(NodeCorrector.replace(node, node.form().substring(0, node.form().length() - 4) + now.getYear()));
      }
      return match.withMessage(String.format(messageFormat, now.getYear()));
    }
    return null;
  }
}
