/*
 * Finds date mistakes in Ukrainian sentences by matching patterns over a dependency tree. It
 * checks weekday names that disagree with the date after them, day numbers past the end of a
 * month, reversed day ranges, five-digit years, future dates under a past-tense verb, and dates
 * that may still carry last year's number. absolutePattern groups the checks that do not depend on
 * today, and relativePattern groups those that compare with now() or assume the current year.
 * Patterns tag nodes with markAs labels such as "Day", "Month", "Year", "Start" and "End", and the
 * lambdas read them back from the NodeMatch. extractFullDate is the shared parser: it tries "day
 * month [year]" first, then falls back to a dotted date.
 */
package ai.grazie.rules.uk;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.DateChecker;
import ai.grazie.rules.common.FeatureRestriction;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Month;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.languagetool.tools.StringTools;

@SuppressWarnings("SpellCheckingInspection")
class UkrainianDateChecker extends DateChecker {

  /**
   * Kept in Monday-to-Sunday order: findDayOfWeek turns index + 1 into a DayOfWeek, and
   * weekdayCorrector reads this list by ordinal, so reordering it would break both.
   */
  private static final List<String> shortDayNames = List.of("пн", "вт", "ср", "чт", "пт", "сб", "нд");
  /**
   * Maps these abbreviations straight to ISO day numbers (1 = Monday, 7 = Sunday); findDayOfWeek
   * checks them before shortDayNames.
   */
  private static final Map<String, Integer> middleDayNames = Map.of("пон", 1, "чет", 4, "суб", 6, "нед", 7);

  static final UkrainianDateChecker INSTANCE = new UkrainianDateChecker();

  /**
   * Cheap syntactic guesses used by casesToSuggest: nominative for a root or subject, genitive for
   * an oblique, and accusative when governed by у, в or по.
   */
  private static final NodePattern probablyNom = Case.v_naz.posPattern.withHeadRelation("root|nsubj.*");
  private static final NodePattern probablyGen = Case.v_rod.posPattern.withHeadRelation("obl");
  private static final NodePattern probablyAcc = Case.v_zna.posPattern.withDependent("case", NodePattern.N.form("[ув]|по"));

  private static final NodePattern yearWord = NodePattern.or(NodePattern.N.form("р\\.?"), NodePattern.N.lemma("рік"));

  private final NodePattern longMonth = NodePattern.N.lemma(String.join("|", monthNames));
  private final NodePattern genLongMonth = Case.v_rod.posPattern.and(longMonth);
  /**
   * Abbreviations are the first three characters of each month name, matched as exact forms.
   */
  private final NodePattern shortMonth = NodePattern.N.form(StreamEx.of(monthNames).map(s -> s.substring(0, 3)).joining("|"));
  /**
   * Accepts any one- or two-digit number; whether the day exists in its month is left to
   * checkInvalidDayOfMonth.
   */
  private final NodePattern dayOfMonth = NodePattern.N.form("\\d\\d?");
  /**
   * A day number followed directly by a genitive month name or an abbreviation, with an optional
   * year attached through withNeighbor(2, …); the Day, Month and Year marks feed extractFullDate
   * and invalidDate.
   */
  private final NodePattern spelledMonthDate =
    dayOfMonth
      .markAs("Day")
      .directlyBefore(NodePattern.or(genLongMonth, shortMonth).markAs("Month"))
      .andOptionally(NodePattern.N.withNeighbor(2, year.markAs("Year")));

  /**
   * Matches full day names by lemma, and both abbreviation sets by exact form.
   */
  private final NodePattern dayOfWeek =
    NodePattern.or(NodePattern.N.lemma(String.join("|", dayNames)),
      NodePattern.N.form(String.join("|", shortDayNames) + "|" + String.join("|", middleDayNames.keySet())));

  private static final NodePattern pastVerb = NodePattern.N.pos("verb:.*past:.*")
      .message("Дата з майбутнього не відповідає минулому часу дієслова «$_»");

  /**
   * A clause counts as past when it is a past-tense verb itself or has one as its copula.
   */
  private static final NodePattern pastClause = NodePattern.or(pastVerb, NodePattern.N.withDependent("cop", pastVerb));

  private UkrainianDateChecker() {
    // Canonical formats with and without a year; wrongWeekdayMessage formats the reported date
    // through canonicalDateFormat.
    super(Locale.forLanguageTag("uk"), "d MMMM uuuu", "d MMMM");
  }

  @Override
  protected String weekdayExampleSentence(String date, String day) {
    // Swaps ʼ for ' in the day name and closes the bold after the first number in the date, so
    // "пʼятниця" with "5 травня" gives "Сьогодні <b>п'ятниця, 5</b> травня.".
    return "Сьогодні <b>" +
           day.replace("ʼ", "'") +
           ", " +
           date.replaceFirst("(\\d+)", "$1</b>") +
           ".";
  }

  @Override
  protected String wrongWeekdayMessage(LocalDate date, DayOfWeek day, String sentenceText, YearStrategy strategy) {
    // The question prefix is added only when the year was assumed to be the current one, not when
    // it was written.
    String prefix = strategy == YearStrategy.current ? "Ви мали на увазі цей рік? " : "";
    return prefix + canonicalDateFormat.format(date) + " року не " + renderDay(locale, day);
  }

  NodePattern absolutePattern() {
    // These checks need no knowledge of today's date.
    return NodePattern.or(wrongWeekday(YearStrategy.absolute), invalidDate(), fiveDigitYear());
  }

  NodePattern relativePattern() {
    // Each of these checks compares with the current date or assumes the current year.
    return NodePattern.or(futureDatePastVerb(), dateFromLastYear(), wrongWeekday(YearStrategy.current));
  }


  /**
   * Only the spelled form's year node is added to the report. Dates after a weekday name are
   * skipped because wrongWeekday handles them. Dates governed by від, після, з, зі or із are
   * skipped as well, possibly through an nmod step.
   */
  private NodePattern dateFromLastYear() {
    return
      NodePattern.or(spelledMonthDate.and(NodePattern.markedNodeMatches("Year", NodePattern.N.includeIntoReport())), dashDate, dottedDateNode)
        .andNot(NodePattern.N.after(dayOfWeek))
        .andNot(CommonPatterns.possiblySkipUp("nmod", NodePattern.N.withDependent("case", NodePattern.N.form("від|після|з|зі|із"))))
        .and(
          (node, match) ->
            checkDateFromLastYear(node, match,
              extractFullDate(node, YearStrategy.absolute),
              "Ви мали на увазі %s-й рік, що настав?"));
  }

  private NodePattern futureDatePastVerb() {
    // A date governed by "на" is allowed to be in the future even under a past verb.
    NodePattern withFutureAllowingPrep = NodePattern.N.withDependent("case", NodePattern.N.form("на"));
    NodePattern allowFuture = NodePattern.or(withFutureAllowingPrep, NodePattern.N.withPrevSibling(CommonPatterns.possiblySkipDown("nmod", withFutureAllowingPrep)));
    // The first branch flags a full date that parses into the future. The second branch flags a
    // bare year, but only if it has a month before it or a year word after it. Both branches must
    // hang through amod, nmod, nummod or obl from a past clause, with nmod and obl links skipped
    // on the way up.
    return NodePattern.or(NodePattern.or(spelledMonthDate, dottedDateNode)
        .reportEverythingTouched()
        .andNot(allowFuture)
        .and((node) -> {
                    ParsedDate date = extractFullDate(node, YearStrategy.absolute);
                    return date != null && date.isInFuture();
        }),
      year
        .andOptionally(NodePattern.N.directlyAfter(longMonth.markAs("Month")))
        .andOptionally(NodePattern.N.directlyBefore(yearWord.markAs("YearWord")))
        .reportEverythingTouched()
        .and((node, match) -> {
          Node month = match.findMarkedNode("Month");
          Node yearWord = match.findMarkedNode("YearWord");
          // A number with neither a month nor a year word is not treated as a year.
          if (month == null && yearWord == null) return null;
          if (Stream.of(month, yearWord, node).anyMatch(allowFuture::matches)) return null;
          // Without a month the year is read as 1 January, so "2030 року" compares 1 Jan 2030 with
          // now(). A year equal to the current one therefore never counts as future.
          LocalDate date = validDate(Integer.parseInt(node.form()), month == null ? Month.JANUARY : findMonth(month), 1);
          return date != null && date.isAfter(now()) ? match : null;
        })
    ).withHead("amod|nmod|nummod|obl", CommonPatterns.skipUp("nmod", CommonPatterns.skipUp("obl", pastClause)));
  }

  /**
   * Matches a number placed directly before a year word it depends on; the superclass check
   * decides whether it has five digits.
   */
  private static NodePattern fiveDigitYear() {
    return
      NodePattern.N.withHead("amod|nmod|nummod", yearWord)
        .directlyBeforeHead()
        .and(fiveDigitYear("Ви мали на увазі чотиризначний рік?"));
  }

  private NodePattern wrongWeekday(YearStrategy strategy) {
    return dayOfWeek.and((weekday, match) -> {
      // One comma is allowed between the weekday and its date, as in "понеділок, 5 травня".
      Node next = weekday.nextNode();
      if (CommonPatterns.comma.matches(next)) {
        next = next.nextNode();
      }
      var date = next == null ? null : extractFullDate(next, strategy);
      return date == null ? null : checkWeekday(weekday, match, date, strategy);
    });
  }

  @Override
  protected boolean hasPastTenseAround(Node dayName) {
    // Looks for a past clause among the day name's ancestors, not only its direct head.
    return dayName.hierarchy().anyMatch(pastClause::matches);
  }

  /**
   * Returns null when neither the spelled form nor the dotted form parses from the start node.
   */
  private @Nullable ParsedDate extractFullDate(@NotNull Node start, YearStrategy strategy) {
    NodeMatch match = spelledMonthDate.match(start);
    if (match != null) {
      return ParsedDate.fromNodes(match.getMarkedNode("Day"), match.getMarkedNode("Month"), match.findMarkedNode("Year"), strategy, this::findMonth);
    }
    return ParsedDate.fromDMYDotDate(start, strategy);
  }

  private NodePattern invalidDate() {
    // The range start is a bare day number governed by з or із that has no month of its own; "і?з"
    // covers both spellings.
    NodePattern startDate = dayOfMonth.withDependent("case", NodePattern.N.form("і?з")).markAs("Start").noDependents(NodePattern.or(genLongMonth, shortMonth));
    // The first branch checks a single spelled date. The second branch checks ranges such as "з 30
    // до 31 лютого", where the month hangs on the end day (marked by до or по) and the start day
    // is its dependent or previous sibling.
    return NodePattern.or(spelledMonthDate.reportEverythingTouched().and((node, match) -> {
      Node year = match.findMarkedNode("Year");
      return checkInvalidDayOfMonth(match, findMonth(match.getMarkedNode("Month")), match.getMarkedNode("Day").form(), null, year == null ? null : year.form());
    }), genLongMonth.withHead(dayOfMonth.withDependent("case", NodePattern.N.form("до|по")).markAs("End")
      .andOr(NodePattern.N.withHead("amod|nmod|nummod", startDate), NodePattern.N.withPrevSibling(startDate)))
      .reportRangeTo("Start")
      .and((node, match) -> {
        String start = match.getMarkedNode("Start").form();
        String end = match.getMarkedNode("End").form();
        // An empty or reversed range such as "з 10 до 5 травня" is reported before any day-length
        // check.
        if (Integer.parseInt(start) >= Integer.parseInt(end)) {
          return match.withMessage("Дата початку має бути раніше дати кінця");
        }
        Node next = node.nextNode();
        // A year is used only when the token right after the month matches the year pattern;
        // otherwise the month's longest length applies.
        return checkInvalidDayOfMonth(match, findMonth(node), start, end, year.matches(next) ? next.form() : null);
      })
    );
  }

  @Override
  protected DayOfWeek findDayOfWeek(Node weekday) {
    // Lookup order: three-letter abbreviations, then two-letter ones, then lemma readings, then
    // findStarting on the lowercase form.
    Integer middle = middleDayNames.get(weekday.lowForm());
    if (middle != null) {
      return DayOfWeek.of(middle);
    }

    int short_ = shortDayNames.indexOf(weekday.lowForm());
    if (short_ >= 0) {
      return DayOfWeek.of(short_ + 1);
    }

    for (String lemma : weekday.lemmaReadings()) {
      int long_ = dayNames.indexOf(lemma);
      if (long_ >= 0) return DayOfWeek.of(long_ + 1);
    }
    return DayOfWeek.of(findStarting(weekday.lowForm(), dayNames) + 1);
  }

  private Month findMonth(Node month) {
    // The lemma readings are tried first; findStarting on the surface form is the fallback.
    List<String> lemmaReadings = month.lemmaReadings();
    for (String reading : lemmaReadings) {
      int index = monthNames.indexOf(reading);
      if (index >= 0) return Month.of(index + 1);
    }
    return Month.of(findStarting(month.form(), monthNames) + 1);
  }

  @Override
  protected String renderDay(Locale locale, DayOfWeek day) {
    return UkrainianTreeSupport.normalizeApostrophes(super.renderDay(locale, day));
  }

  @Override
  protected NodeCorrector weekdayCorrector(Node dayName, DayOfWeek expected) {
    // A short form of up to three characters gets the matching abbreviation. A longer one gets the
    // full name, inflected to the original's grammatical case.
    if (dayName.form().length() <= 3) {
      return NodeCorrector.replace(dayName, shortDayNames.get(expected.ordinal()));
    } else {
      return NodeCorrector.replace(dayName, inflectedFullName(dayName, expected));
    }
  }

  private List<String> inflectedFullName(Node dayName, DayOfWeek expected) {
    String base = renderDay(locale, expected);
    // Cases suggested by syntax are intersected with the cases the word already has. If syntax
    // gives no restriction (null), all present cases are kept.
    Set<Case> possible = casesToSuggest(dayName);
    List<Case> present = StreamEx.of(Case.values()).filter(c -> c.isPresentOn(dayName)).toList();
    List<Case> intersection = possible == null ? present : StreamEx.of(present).filter(possible::contains).toList();
    // The Ukrainian synthesizer produces the full day name as an inanimate noun in the selected
    // cases.
    return dayName.tree().treeSupport().synthesize(base, base, ".*", "noun:inanim:[fm]:("
                                                                     + StreamEx.of(intersection).map(Enum::toString).joining("|") + ")($|:.*)");
  }

  /**
   * The tests run in the order nominative, accusative, genitive, then an agreement-based estimate.
   * Null means no restriction could be derived.
   */
  private static @Nullable Set<Case> casesToSuggest(Node dayName) {
    if (probablyNom.matches(dayName)) return Set.of(Case.v_naz);
    if (probablyAcc.matches(dayName)) return Set.of(Case.v_zna);
    if (probablyGen.matches(dayName)) return Set.of(Case.v_rod);
    FeatureRestriction<Case> restriction = AgreementSet.calcPossibleCases(dayName);
    return restriction == null ? null : restriction.allowed();
  }

  private @Nullable NodeMatch checkInvalidDayOfMonth(NodeMatch match, Month month, @Nullable String startDay, @Nullable String endDay, @Nullable String year) {
    // Without a year, February allows 29 days (maxLength). With "2023", isLeapYear gives 28, so
    // "29 лютого 2023" is reported with the February message.
    int maxDays = (year == null ? month.maxLength() : month.length(isLeapYear(year)));
    if ((startDay != null && Integer.parseInt(startDay) > maxDays) || (endDay != null && Integer.parseInt(endDay) > maxDays)) {
      // Only February's length depends on the year, so only February mentions the year in its
      // message.
      if (month == Month.FEBRUARY && year != null) {
        return match.withMessage("Лютий у " + year + " році містить лише " + maxDays + " днів");
      } else {
        return match.withMessage(StringTools.uppercaseFirstChar(renderMonth(month)) + " містить лише " + maxDays + " днів");
      }
    }
    return null;
  }
}
