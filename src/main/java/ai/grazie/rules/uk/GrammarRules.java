/*
 * Builds the Ukrainian grammar rules as a list of PatternRule objects, each with an id, title,
 * description, optional reference, a supplier of its NodePattern and worked examples. The private
 * helpers compose dependency-tree matchers with the fluent N builder, add a message and attach
 * NodeCorrector edits that replace, insert or reinflect words. The government rule combines
 * several of these helpers in an or() with a general agreement check. The two date rules get their
 * patterns and examples from the shared UkrainianDateChecker instance. Each pattern is built
 * inside a lambda, so it is created anew each time its supplier is called.
 */
package ai.grazie.rules.uk;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.DateChecker;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

import java.util.List;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.repeatedWord;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.or;
import static ai.grazie.rules.uk.AgreementSet.nonMain;

/** Non-trivial grammar rules */
class GrammarRules {
  /**
   * Lemmas of nouns that a numeral may directly precede. fractionNumerator uses this list to leave
   * alone a numeral adjective that stands directly before one of these nouns.
   */
  private static final NodePattern smthWithNumber = N.lemma("клас|вагон|автобус|трамвай|тролейбус|будинок|кабінет|квартира|зуб");

  /**
   * Rules are returned in this fixed order. honorCrazyParses is applied only to the government and
   * unexpected-verb rules.
   */
  static List<Rule> rules() {
    return List.of(
        new Rule.PatternRule("Grammar.GOVERNMENT",
                        "Управління",
                        "Помилки вибору відмінка при прийменниках та інших частинах мови.",
                        "https://miyklas.com.ua/p/ukrainska-mova/11-klas/morfologichna-norma-379685/chislivnik-skladni-vipadki-uzgodzhennia-i-vidminiuvannia-chislivnika-379884/re-f2eda738-76a3-461f-8dbe-5e8569cb0358",
                        () -> or(nezvazhajuchiNe(), zgidnoZ(), vikU(), bil(), possiblyConj(N.withHeadRelation("root|parataxis(:discourse)?|flat:abs|appos|advcl|xcomp|nsubj(:pass)?|i?obj|obl|nmod|compound"))
                                .andNot(nonMain.trace("nonMain"))
                                .and((node, match) -> {
                                  // AgreementSet.create gives null when the node has no agreement
                                  // set. The custom condition then returns null, which means no
                                  // match. Otherwise the set's check of the current match decides
                                  // the result.
                                  AgreementSet set = AgreementSet.create(node);
                                  return set == null ? null : set.check(match);
                                })),

                        new Example("Пробач <b>мене</b>", "Пробач <b>мені</b>"),
                        new Example("У вікно дивляться вслід <b>дорогій людини</b>",
                                "У вікно дивляться вслід <b>дорогій людині</b>",
                                "У вікно дивляться вслід <b>дорогим людям</b>"),
                        new Example("Запуск відбувся на півтора <b>місяці</b> пізніше.",
                                "Запуск відбувся на півтора <b>місяця</b> пізніше."),
                        new Example("Можливі також <b>головна</b> біль та лихоманка.",
                                "Можливі також <b>головний</b> біль та лихоманка."))
                .honorCrazyParses(),

                new Rule.PatternRule("Grammar.WORD_REPETITION",
                        "Повторення слова",
                        "Два однакові слова поспіль швидше за все є помилкою.",
                        null,
                        () -> repeatedWord((n1, n2) -> true)
                          .andNot(capitalizedMiddle)
                          .andNot(N.directlyAfter(capitalizedMiddle))
                          .andNot(N.noSpaceAfter().directlyBefore(HYPHEN_NODE))
                          .message("Випадкове повторення «$_»?"),
                        new Example("Повторене <b>слово слово</b> є помилкою",
                                "Повторене <b>слово</b> є помилкою")),

              new Rule.PatternRule("Grammar.UNEXPECTED_VERB",
                    "Неправильне поєднання з дієсловами",
                    "Дієслово погано поєднується з деякими дотичними частинами мови в реченні.",
                    null,
                    () -> unexpectedVerb(),
                    new Example("Щоб <b>при приєднатися</b> до проєкту, потрібно надіслати резюме.",
                        "Щоб <b>приєднатися</b> до проєкту, потрібно надіслати резюме.")).honorCrazyParses(),

               new Rule.PatternRule("Grammar.INFINITIVE_EXPECTED",
                    "Помилкова форма дієслова",
                    "Потрібно вживати дієслово в неозначеній формі (інфінітив).",
                    null,
                    () -> infinitiveExpected(),
                    new Example("Тут не повинно <b>залишилася</b> жодної помилки.",
                        "Тут не повинно <b>залишитися</b> жодної помилки.",
                        "Тут не повинно <b>залишитись</b> жодної помилки.")),

              new Rule.PatternRule("Grammar.FRACTIONS",
                    "Іменник після дробу",
                    "Іменник після дробу має бути в родовому відмінку.",
                    "https://slovnyk.ua/pravopys.php?prav_par=107",
                    () -> or(genitivePercentAfterFraction(), fractionNumerator(), fractionDenominator()),
                    new Example("Дві <b>п'яті</b> (41,3%) якщо мають за що купувати їжу, то не мають коштів на одяг чи взуття.",
                        "Дві <b>п'яти\u0445</b> (41,3%) якщо мають за що купувати їжу, то не мають коштів на одяг чи взуття.")),

              new Rule.PatternRule("Grammar.NOT_BETTER_SHOULD_BE_NOT_THE_BEST",
                    "«Кращий» чи «найкращий» з «не»",
                    "Уживати слово «кращий» у значенні «найкращий» – помилка.",
                    "https://pustunchik.ua/ua/online-school/linguistics/luchshiy-i-nailuchshiy",
                    () -> betterWithNot(),
                    new Example("Далеко не <b>кращий</b> виступ на Євробаченні.",
                        "Далеко не <b>найкращий</b> виступ на Євробаченні.")),

              new Rule.PatternRule("Grammar.INVALID_DATE",
                    "Неможлива дата",
                    "День тижня не відповідає даті, такого дня в місяці немає або рік має п'ять цифр.",
                    null,
                    UkrainianDateChecker.INSTANCE::absolutePattern,
                    UkrainianDateChecker.INSTANCE.weekdayExample(DateChecker.YearStrategy.absolute)),

              new Rule.PatternRule("Grammar.DATE_RELATIVE_TO_TODAY",
                    "Дата щодо сьогоднішньої",
                    "Дата з майбутнього при дієслові минулого часу, торішній рік у січні або день тижня, що не відповідає даті цього року.",
                    null,
                    UkrainianDateChecker.INSTANCE::relativePattern,
                    UkrainianDateChecker.INSTANCE.weekdayExample(DateChecker.YearStrategy.current)));
  }

  /**
   * Matches the form «віка» tagged as a genitive noun and replaces it with «віку». It is skipped
   * when the word directly before it has a tag containing ":p:".
   */
  private static NodePattern vikU() {
    return N.formCaseSensitive("віка")
            .pos("noun.*rod.*")
            .andNot(N.directlyAfter(N.pos(".*:p:.*")))
            .message("Родовий відмінок - «віку»")
            .correct(NodeCorrector.replace("віку"));
  }

  /**
   * In the first branch, a feminine adjective attached by amod to the masculine inanimate noun
   * «біль» gets two inflections. One turns feminine accusative tags into masculine accusative with
   * the "rinanim" marker. The other swaps f for m in any tag. In the second branch, «болі» with no
   * case dependent and a non-plural adjective modifier becomes «болю».
   */
  private static NodePattern bil() {
    return or(
            N.pos("adj:f:.*")
                    .withHead("amod", N.lemma("біль").pos("noun:inanim:m:.*"))
                    .correct(NodeCorrector.inflect("adj:f:v_zna:(.*)", "adj:m:v_zna:rinanim:$1"))
                    .correct(NodeCorrector.inflect("adj:f:(.*)", "adj:m:$1")),

            N.form("болі")
                    .noDependents("case")
                    .withDependent("amod", N.pos("adj:[fm]:.*")
                            .noPos("adj:p.*"))
                    .correct(NodeCorrector.replace("болю")))
            .message("Слово «біль» відноситься до чоловічого роду");
  }

  /**
   * The verb must not also carry a noun or adverb reading. It must not be a capitalized word in
   * mid-sentence or a word glued directly before a hyphen. includeIntoReport adds it to the
   * highlighted span together with the preposition.
   */
  private static NodePattern unexpectedVerb() {
    NodePattern verb = N.pos("verb.*").noPos(".*(noun|adv).*")
            .andNot(capitalizedMiddle).includeIntoReport()
            .andNot(N.noSpaceAfter().directlyBefore(HYPHEN_NODE));

    // A preposition that sits directly before its head and directly before the verb is deleted.
    // For example, «при приєднатися» becomes «приєднатися». Discourse «о», «крім», «задля
    // годиться» and «на виніс» are exempt. When «на» directly follows a verb, an optional extra
    // correction turns it into «та».
    return
            N.directlyBeforeHead().withHeadRelation("obl:npmod|cc|case|discourse|advmod").pos("prep.*")
            .noPos(".*(noun|adv).*")
            .directlyBefore(verb)
            .andNot(N.form("о").withHeadRelation("discourse"))
            .noForm("крім")
            .andNot(N.inFormSequence(0, "задля", "годитьс\u044F"))
            .andNot(N.inFormSequence(0, "на", "виніс"))
            .message("Зайвий прийменник перед дієсловом")
            .andOptionally(N.form("на").directlyAfter(N.pos("verb.*")).correct(NodeCorrector.replace("та")))
            .includeIntoReport().correct(NodeCorrector.replace(""));
  }

  /**
   * In the first branch, a noun or adjective directly after «згідно» gets «з » inserted before it
   * and is inflected to the instrumental. In the second, «згідно» is two words back and a
   * preposition marked Prep is one back. That preposition is replaced with «з» and the word is
   * inflected. An instrumental word already after «з», «із» or «зі» is not flagged.
   */
  private static NodePattern zgidnoZ() {
    // Replaces whichever case code the greedy regex captures with oru and keeps the text around
    // it. For example, "noun:inanim:f:v_dav" becomes "noun:inanim:f:v_oru".
    NodeCorrector.Relative toOru = NodeCorrector.inflect("(.*)(dav|kly|mis|naz|oru|rod|zna)(.*)", "$1oru$3");
    return or(
            N.directlyAfter(N.form("згідно"))
                    .pos("(noun|adj).*")
                    .correct(toOru.join(NodeCorrector.insertBefore("з "))),

            N.pos("(noun|adj).*")
                    .noHeadRelation("compound")
                    .withNeighbor(-2, N.form("згідно"))
                    .withNeighbor(-1, N.pos("prep.*").markAs("Prep"))
                    .andNot(N.pos(".*oru.*")
                            .directlyAfter(N.form("і?з|зі")))
                    .correct(toOru.join(NodeCorrector.replace(NodePointer.marked("Prep"), "з"))))
            .message("Після «згідно» правильно вживати прийменник «з» та інструментальний відмінок");
  }

  /**
   * The governor is marked Gov, so "$Gov" in the message names it. The correction reinflects the
   * finite verb to an infinitive, as in «повинно залишилася» becoming «повинно залишитися».
   */
  private static NodePattern infinitiveExpected() {
    // A governor that already has an infinitive under cop, ccomp, xcomp or csubj is excluded.
    // «мати» is excluded when it is not tagged as a verb or when it has an object.
    NodePattern governorHead = N.lemma("варто|повинно|повинний|мусити|мати|могти|бажати|благати")
            .noDependents("cop|ccomp|xcomp|csubj", N.pos("verb:.*inf")) // already positive
            .andNot(N.lemma("мати").andOr(N.noPos("verb.*"), N.withDependent("obj")))
            .markAs("Gov");

    // The verb must be finite, must not be an infinitive, must have no cop or mark dependent, and
    // must come after the node marked Gov. It links to a governor in one of four ways: as the
    // csubj of «треба», as a clausal or oblique dependent of a governor, by having a governor as
    // subject or adverb modifier, or through a copula head.
    return N.pos("verb:.*(past|pres|futr|impr).*").noPos(".*inf.*")
            .noDependents("cop|mark")
            .andOr(
                    N.withHead("csubj", N.form("треба").markAs("Gov")),
                    N.withHead("ccomp|xcomp|csubj|obl", governorHead),
                    N.withDependent("nsubj|advmod", governorHead.noForm("мал[ао]?|мати")),
                    N.withHead("cop", or(
                            N.withHead("xcomp", governorHead),
                            governorHead.noDependents("xcomp", N.pos("verb.*"))
                                    .noForm("мало"))
                            .noDependents("cop|ccomp|xcomp|csubj", N.pos("verb:.*inf.*")))
                    ).after("Gov")
            .message("Після «$Gov» правильно вживати неозначену форму дієслова")
            .correct(NodeCorrector.inflect("verb:.*", "verb:.*inf"));
  }

  /**
   * The matched word is the «не» at index 1 after «зважаючи» or «незважаючи», and it is replaced
   * with «на». The match is skipped when «на» already comes two words after that «не».
   */
  private static NodePattern nezvazhajuchiNe() {
    return N.inFormSequence(1, "зважаючи|незважаючи", "не")
            .andNot(N.directlyBefore(N.directlyBefore(N.form("на"))))
            .message("Замінити на \"на\"?")
            .correct(NodeCorrector.replace("на"));
  }

  /**
   * Matches «відсотки» after two numeral-tagged words, such as a spoken fraction. The correction
   * rewrites the plural-nominative part of its tag toward the genitive.
   */
  private static NodePattern genitivePercentAfterFraction() {
    return N.form("відсотки")
            .withNeighbor(-1, N.pos("(.*:)?numr(:.*)?"))
            .withNeighbor(-2, N.pos("numr(:.*)?"))
            .correct(NodeCorrector.inflect("(.*)p:v_naz(.*)", "$1[mfn]?:v_rod$2"))
            .message("Неправильне закінчення слова після дробу");
  }

  /**
   * «два» becomes «дві» and «півтора» becomes «півтори» when directly before a plural genitive
   * numeral adjective, that is, a fraction denominator. The match is skipped when that adjective
   * directly precedes a noun from smthWithNumber.
   */
  private static NodePattern fractionNumerator() {
    return
            or(
              N.form("два").correct(NodeCorrector.replace("дві")).message("Замінити на «дві»?"),
              N.form("півтора").correct(NodeCorrector.replace("півтори")).message("Замінити на «півтори»?")
            ).directlyBefore(N.pos(".*adj:p:v_rod:numr.*").andNot(N.directlyBefore(smthWithNumber)));
  }

  /**
   * A nominative numeral-tagged word directly after «дві», «три» or «чотири» is reinflected from
   * plural nominative to plural genitive, as in «дві п'яті» becoming «дві п'ятих». The listed
   * lemmas are excluded.
   */
  private static NodePattern fractionDenominator() {
    return N.pos(".*naz:numr.*")
            .noLemma("одиниця|десяток|тисяча|мільйон|мільярд|перший")
            .directlyAfter(N.form("(дві|три|чотири)"))
            .correct(NodeCorrector.inflect("(.*)p:v_naz(.*)", "$1p:v_rod$2"))
            .message("Замінити на родовий відмінок?");
  }

  private static final String NE_BETTER_MSG = "Мається на увазі найвищий ступінь порівняння?";

  /**
   * Flags «кращий» preceded by «не», when the word before «не» is «чи», «далеко», «бути» or
   * «зараз», or is attached by punct. The correction turns the «кращ» stem into «найкращ». The
   * phrase «не кращий і не гірший» is exempt.
   */
  private static NodePattern betterWithNot() {
    return N.lemma("кращий").pos("adj:.*")
            .withNeighbor(-1, N.lemma("не"))
            .withNeighbor(-2, N.andOr(N.lemma("чи|далеко|бути|зараз"), N.withHeadRelation("punct")))
            .andNot(custom((node, match) -> {
              // Seeing «ніж» or «за» among the first three nodes of the forward stream marks a
              // real comparison. Returning the match here makes andNot reject the whole pattern.
              if (node.forward().limit(3).anyMatch(n -> n.hasLemma("ніж|за"))) {
                return match;
              }
              return null;
            }))
            .andNot(N.withNeighbor(1, N.lemma("і"))
              .withNeighbor(2, N.lemma("не"))
              .withNeighbor(3, N.lemma("гірший")))
            .message(NE_BETTER_MSG)
            .correct(NodeCorrector.regexReplace("кращ(.*)", "найкращ$1"));
  }
}
