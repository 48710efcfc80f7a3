/*
 * Checks Russian dates in a dependency tree and reports several kinds of problem: a weekday that
 * does not match its date, a day beyond the month's length or a backwards day range, a five-digit
 * year, a future date governed by a past-tense verb, and a date that looks like last year's.
 * absolutePattern groups the checks that do not depend on today's date, and relativePattern groups
 * those that compare against now() or assume the current year. Full dates come from
 * extractFullDate, which accepts either "day month [year]" or a dotted D.M.Y form. Month and
 * weekday names are resolved first by their lemma readings and then by findStarting. Weekday
 * corrections can also adjust the preposition directly before the day name and inflect the
 * replacement name.
 */
package ai.grazie.rules.ru;

import ai.grazie.rules.common.DateChecker;
import ai.grazie.rules.common.FeatureRestriction;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Month;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.languagetool.tools.StringTools;

import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipUp;
import static ai.grazie.rules.common.CommonPatterns.skipUp;
import static ai.grazie.rules.tree.NodeCorrector.replace;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;
import static java.lang.Integer.parseInt;
import static java.time.Month.FEBRUARY;
import static java.time.Month.JANUARY;

class RussianDateChecker extends DateChecker {
  /**
   * Abbreviations ordered Monday to Sunday, so index + 1 is the DayOfWeek value and
   * expected.ordinal() picks the replacement in weekdayCorrector.
   */
  private final static List<String> shortDayNames =
    List.of("пн", "вт", "ср", "чт", "пт", "сб", "вс");
  /**
   * Three-letter stems mapped to DayOfWeek numbers; both "пят" and "пнт" map to 5 (Friday), and
   * findDayOfWeek consults this map before shortDayNames.
   */
  private final static Map<String, Integer> middleDayNames = Map.of(
    "пон", 1, "чет", 4, "пят", 5, "пнт", 5, "суб", 6, "вос", 7);

  /**
   * Sole instance, since the constructor is private.
   */
  final static RussianDateChecker INSTANCE = new RussianDateChecker();

  private RussianDateChecker() {
    // Passes the locale plus one format pattern with a year and one without.
    super(Locale.of("ru"), "d MMMM uuuu", "d MMMM");
  }

  @Override
  protected String weekdayExampleSentence(String date, String day) {
    // The bold span closes after the first number, e.g. date "5 мая", day "пятница" gives "Сегодня
    // <b>пятница, 5</b> мая.".
    return "Сегодня <b>" + day + ", " + date.replaceFirst("(\\d+)", "$1</b>") + ".";
  }

  @Override
  protected String wrongWeekdayMessage(LocalDate date, DayOfWeek day, String sentenceText, YearStrategy strategy) {
    // The question prefix is added only when the year was not written and the current year was
    // assumed.
    String prefix = strategy == YearStrategy.current ? "Вы имели в виду нынешний год? " : "";
    return prefix + canonicalDateFormat.format(date) + " года не " + fullDayFormat.format(day);
  }

  NodePattern absolutePattern() {
    return NodePattern.or(wrongWeekday(YearStrategy.absolute), invalidDate(), fiveDigitYear());
  }

  NodePattern relativePattern() {
    return NodePattern.or(futureDatePastVerb(), dateFromLastYear(), wrongWeekday(YearStrategy.current));
  }

  private NodePattern dateFromLastYear() {
    // A spelled date only counts when its year node is part of the report. Dates right after a
    // weekday name are left to wrongWeekday.
    return NodePattern.or(spelledMonthDate.and(NodePattern.markedNodeMatches("Year", N.includeIntoReport())),
                          dashDate, dottedDateNode)
      .andNot(N.after(dayOfWeek))
      // skip dates governed by «с», «от» or «после»
      .andNot(possiblySkipUp("nmod", N.withDependent("case", N.form("с|от|после"))))
      .and((node, match) -> checkDateFromLastYear(node, match, 
        extractFullDate(node, YearStrategy.absolute), "Вы имели в виду наступивший %s-й год?"));
  }

  private NodePattern futureDatePastVerb() {
    // A «на» dependent marks a target date, as in "на 5 мая", where a future date is acceptable.
    var allowFuture = N.withDependent("case", N.form("на"));
    // Full date with an explicit year that is still in the future, unless «на» governs it directly
    // or through its previous sibling.
    var existenceClause = or(spelledMonthDate, dottedDateNode).reportEverythingTouched()
      .andNot(allowFuture)
      .andNot(N.withPrevSibling(possiblySkipDown("nmod", allowFuture)))
      .and(node -> {
        var date = extractFullDate(node, YearStrategy.absolute);
        return date != null && date.isInFuture();
      });
    // Bare year number, optionally preceded by a long month name and followed by a year word.
    var eventClause = year.andOptionally(N.directlyAfter(longMonth.markAs("Month")))
      .andOptionally(N.directlyBefore(yearWord.markAs("YearWord")))
      .reportEverythingTouched()
      .and((node, match) -> {
        Node month = match.findMarkedNode("Month"), yearWord = match.findMarkedNode("YearWord");
        // A lone number with neither a month nor a year word is not read as a year.
        if (month == null && yearWord == null) return null;
        if (Stream.of(month, yearWord, node).anyMatch(allowFuture::matches)) return null;

        // A missing month means January 1, e.g. "в 2090 году" is compared as January 1, 2090.
        LocalDate date = validDate(parseInt(node.form()), month == null ? JANUARY : findMonth(month), 1);
        return date != null && date.isAfter(now()) ? match : null;
      });

    // Either kind of date must attach as amod/nmod/nummod/obl to a past-tense clause, possibly
    // through obl links.
    return or(existenceClause, eventClause).withHead("amod|nmod|nummod|obl", skipUp("obl", pastClause));
  }

  private final static NodePattern pastVerb = N.pos("VB:Past:.*")
    .message("Дата из будущего не соответствует прошедшему времени глагола «$_»");
  /**
   * Either a past-tense verb itself or a predicate with a past-tense copula.
   */
  private final static NodePattern pastClause = or(pastVerb, N.withDependent("cop", pastVerb));

  private static NodePattern fiveDigitYear() {
    // Number directly before a year word that heads it, e.g. "12345 г.".
    return N.withHead("amod|nmod|nummod", yearWord).directlyBeforeHead()
      .and(fiveDigitYear("Вы имели в виду четырёхзначный год?"));
  }

  private NodePattern wrongWeekday(YearStrategy strategy) {
    return dayOfWeek.and((weekday, match) -> {
      // Allows a comma between weekday and date, as in "пятница, 5 мая".
      Node next = weekday.nextNode();
      if (comma.matches(next)) next = next.nextNode();
      var date = next == null ? null : extractFullDate(next, strategy);
      return date == null ? null : checkWeekday(weekday, match, date, strategy);
    });
  }

  /**
   * Tries the spelled "day month [year]" form first and falls back to the dotted D.M.Y form.
   */
  @Nullable
  private ParsedDate extractFullDate(@NotNull Node start, YearStrategy strategy) {
    NodeMatch match = spelledMonthDate.match(start);
    if (match != null) {
      return ParsedDate.fromNodes(match.getMarkedNode("Day"), match.getMarkedNode("Month"),
                                  match.findMarkedNode("Year"), strategy, this::findMonth);
    }
    return ParsedDate.fromDMYDotDate(start, strategy);
  }

  private NodePattern invalidDate() {
    // The first branch checks single spelled dates. The second checks ranges like "с 5 по 40 мая",
    // where the month is flat-linked to the end day, the end day hangs off the start day, and the
    // start day has no month of its own.
    return or(spelledMonthDate.reportEverythingTouched().and((node, match) -> {
      Node year = match.findMarkedNode("Year");
      return checkInvalidDayOfMonth(
        match, findMonth(match.getMarkedNode("Month")),
        match.getMarkedNode("Day").form(), null,
        year == null ? null : year.form());
    }), genLongMonth.withHead("flat",
      dayOfMonth.withDependent("case", N.form("до|по")).markAs("End")
        .withHead("amod|nmod|nummod",
                  dayOfMonth.withDependent("case", N.form("со?")).markAs("Start")
                    .noDependents(or(genLongMonth, shortMonth)))
    ).reportRangeTo("Start")
      .and((node, match) -> {
        String start = match.getMarkedNode("Start").form();
        String end = match.getMarkedNode("End").form();
        // Equal or reversed bounds, e.g. "с 10 по 5 мая", are reported before any length check.
        if (parseInt(start) >= parseInt(end)) {
          return match.withMessage("Дата начала должна быть раньше даты конца");
        }
        Node next = node.nextNode();
        // Here node is the month; a year is used only if the token right after the month matches
        // year.
        return checkInvalidDayOfMonth(match, findMonth(node), start, end, year.matches(next) ? next.form() : null);
      }));
  }

  @Override
  protected DayOfWeek findDayOfWeek(Node weekday) {
    // Lookup order is the three-letter stem map, then the abbreviation list, then the lemma
    // readings, then findStarting on the lowercase form; e.g. "чет" yields 4 (Thursday).
    Integer middle = middleDayNames.get(weekday.lowForm());
    if (middle != null) {
      return DayOfWeek.of(middle);
    }
    int shortIndex = shortDayNames.indexOf(weekday.lowForm());
    if (shortIndex >= 0) {
      return DayOfWeek.of(shortIndex + 1);
    }
    for (String lemma : weekday.lemmaReadings()) {
      int index = dayNames.indexOf(lemma);
      if (index >= 0) return DayOfWeek.of(index + 1);
    }
    return DayOfWeek.of(findStarting(weekday.lowForm(), dayNames) + 1);
  }

  private Month findMonth(Node month) {
    var lemmaReadings = month.lemmaReadings();
    for (String reading : lemmaReadings) {
      int index = monthNames.indexOf(reading);
      if (index >= 0) return Month.of(index + 1);
    }
    return Month.of(findStarting(month.form(), monthNames) + 1);
  }

  @Override
  protected NodeCorrector weekdayCorrector(Node dayName, DayOfWeek expected) {
    // The preposition is changed only when it is the token right before the day name: "в/к/с"
    // gains "о" before Tuesday ("в вторник" to "во вторник"), and "во/ко/со" is cut to its first
    // letter for other days.
    Node prep = AgreementSet.findPreposition(dayName);
    NodeCorrector fixPrep, fixDay;
    fixPrep =
      prep != null && prep == dayName.prevNode() ? prep.hasForm("[вкс]") && expected == DayOfWeek.TUESDAY ?
                                                   replace(prep, prep.form() + "о") :
                                                   prep.hasForm("[вкс]о") && expected != DayOfWeek.TUESDAY ?
                                                   replace(prep, prep.form().substring(0, 1)) : null : null;

    // Forms of three letters or fewer are treated as abbreviations and replaced with
    // shortDayNames.
    if (dayName.form().length() <= 3) {
      fixDay = replace(dayName, shortDayNames.get(expected.ordinal()));
    } else {
      fixDay = replace(dayName, inflectedFullName(dayName, expected, prep));
    }

    return fixDay.join(fixPrep);
  }

  private List<String> inflectedFullName(Node dayName, DayOfWeek expected, @Nullable Node prep) {
    // The standalone full name is synthesized as singular in the cases found both on the original
    // word and among those the context allows. With no context restriction, every case present on
    // the word is used.
    String base = expected.getDisplayName(TextStyle.FULL_STANDALONE, locale);
    Set<Case> possible = casesToSuggest(dayName, prep);
    List<Case> present = StreamEx.of(Case.values()).filter(c -> c.isPresentOn(dayName)).toList();
    List<Case> intersection = possible == null ? present : StreamEx.of(present).filter(possible::contains).toList();
    return dayName.tree().treeSupport().synthesize(base, base,
                                                   ".*", ".*Sin.*:(" + StreamEx.of(intersection).map(Case::toString).joining("|") + ")($|:.*)");
  }

  /**
   * A root or subject day name is taken as Case.Nom; one with a «в/во/по» case dependent is taken
   * as Case.V.
   */
  private static final NodePattern probablyNom = Case.Nom.posPattern.withHeadRelation("root|nsubj.*");
  private static final NodePattern probablyAcc = Case.V.posPattern.withDependent("case", N.form("во?|по"));

  /**
   * Returns null when neither the heuristics nor the preposition or structure restrict the case.
   */
  @Nullable
  private static Set<Case> casesToSuggest(Node dayName, @Nullable Node prep) {
    if (probablyNom.matches(dayName)) return Set.of(Case.Nom);
    if (probablyAcc.matches(dayName)) return Set.of(Case.V);

    FeatureRestriction<Case> restriction = AgreementSet.calcStructureOrPrepositionCases(prep, dayName);
    return restriction == null ? null : restriction.allowed();
  }

  /**
   * "г", "г." or any form of «год».
   */
  private final static NodePattern yearWord = NodePattern.or(N.form("г\\.?"), N.lemma("год"));
  private final NodePattern longMonth = N.lemma(String.join("|", monthNames));
  private final NodePattern genLongMonth = Case.R.posPattern.and(longMonth);
  /**
   * First three letters of each month name.
   */
  private final NodePattern shortMonth = N.form(StreamEx.of(monthNames)
                                                  .map(s -> s.substring(0, 3)).joining("|"));
  private final NodePattern dayOfMonth = N.form("\\d\\d?");
  /**
   * One- or two-digit day directly before a genitive long month or a short month, with an optional
   * year within two neighbours.
   */
  private final NodePattern spelledMonthDate = 
    dayOfMonth.markAs("Day").directlyBefore(or(genLongMonth, shortMonth).markAs("Month")).andOptionally(N.withNeighbor(2, year.markAs("Year")));
  private final NodePattern dayOfWeek =
    or(N.lemma(String.join("|", dayNames)), N.form(String.join("|", shortDayNames) + "|" + String.join("|", middleDayNames.keySet())));

  @Nullable
  private NodeMatch checkInvalidDayOfMonth(NodeMatch match, Month month, @Nullable String startDay, @Nullable String endDay, @Nullable String year) {
    // Without a year, the month's maximum length is used, so "29 февраля" passes while "30
    // февраля" is flagged with 29 days.
    int maxDays = year == null ? month.maxLength() : month.length(isLeapYear(year));
    if ((startDay != null && parseInt(startDay) > maxDays) || (endDay != null && parseInt(endDay) > maxDays)) {
      // Only February with a known year names that year in the message, since its length depends
      // on the year.
      if (month == FEBRUARY && year != null) {
        return match.withMessage("Февраль в " + year + " году содержит только " + maxDays + " дней");
      }
      return match.withMessage(StringTools.uppercaseFirstChar(renderMonth(month)) + " содержит только " + maxDays + " дней");
    }
    return null;
  }

  @Override
  protected boolean hasPastTenseAround(Node dayName) {
    // True when any node in the day name's hierarchy is a past-tense clause.
    return dayName.hierarchy().anyMatch(pastClause::matches);
  }
}
