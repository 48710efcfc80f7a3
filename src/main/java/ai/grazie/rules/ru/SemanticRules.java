package ai.grazie.rules.ru;

import ai.grazie.rules.Rule;
import ai.grazie.rules.common.DateChecker;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;

/** Word classes by meaning, and the rules about what a text says rather than how. */
class SemanticRules {
  /** Units time is measured in. */
  static final NodePattern timeUnit =
    N.lemma("миллисекунда|секунда|минута|час|сутки|день|неделя|месяц|квартал|год|десятилетие|век|столетие|тысячелетие");
  /**
   * Units length is measured in, metric and older measures alike.
   */
  static final NodePattern lengthUnit =
    N.lemma("миллиметр|сантиметр|дециметр|метр|километр|дюйм|фут|ярд|миля|верста|аршин|сажень|вершок");
  /** A point in time, as in «в тот момент», «с того времени», «множество раз». */
  static final NodePattern moment = N.lemma("момент|миг|мгновение|раз|время|пора|случай");
  /** Nouns of a stretch of time, as in «в понедельник», «с детства». */
  static final NodePattern durableNoun = or(timeUnit, N.lemma(
    "утро|вечер|ночь|полдень|полночь|зима|весна|лето|осень|понедельник|вторник|среда|четверг|пятница|суббота|" +
    "воскресенье|выходные|период|эпоха|срок|жизнь|детство|юность|молодость|старость|каникулы|отпуск|семестр|сезон"));
  /** What can last, also when a plain word is stretched by «весь» or «целый», as in «всю дорогу». */
  static final NodePattern durable = or(durableNoun, N.withDependent("det|amod", N.lemma("весь|целый")));

  static List<Rule> rules() {
    // One shared checker serves both rules.
    RussianDateChecker dates = RussianDateChecker.INSTANCE;
    // The first rule judges a date on its own; the second compares it with the current date and
    // year, so the same text may be flagged differently at another time.
    return List.of(
      new Rule.PatternRule("Semantics.INVALID_DATE", "Невозможная дата",
                           "День недели не соответствует дате, в месяце нет такого числа, год пятизначный или дата начала не раньше даты конца.",
                           null, dates::absolutePattern, dates.weekdayExample(DateChecker.YearStrategy.absolute)).honorCrazyParses(),
      new Rule.PatternRule("Semantics.DATE_RELATIVE_TO_TODAY", "Дата относительно сегодняшней",
                           "Дата из будущего при глаголе прошедшего времени, прошлый год в дате с января по апрель, написанной в январе, или день недели, не соответствующий дате в этом году.",
                           null, dates::relativePattern, dates.weekdayExample(DateChecker.YearStrategy.current)).honorCrazyParses());
  }
}
