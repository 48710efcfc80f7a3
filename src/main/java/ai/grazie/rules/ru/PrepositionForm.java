/*
 * Finds Russian prepositions written in the wrong short or long form for the word that follows
 * (без/безо, в/во, из/изо, к/ко, над/надо, о/об/обо, от/ото, перед/передо, под/подо, с/со) and
 * attaches a message and corrections. pattern() joins every rule with or(). Most prepositions go
 * through x_xo, which makes two mirror rules from a set of words needing the long form and a set
 * where either form is fine. The о/об/обо and от/ото cases have their own builders.
 * replaceBecauseOfNext builds the message and corrections for a match, and nextWord supplies the
 * following word, skipping an opening quote.
 */
package ai.grazie.rules.ru;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import java.util.Objects;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * All members are static, and pattern() is the only non-private one.
 */
class PrepositionForm {

  /**
   * Accepts a token whose tag has a P or P2 field and no V field. o_ob_obo uses it so that «о» is
   * demanded only before words carrying such a tag.
   */
  private static final NodePattern prepCaseWithoutAcc = N.pos(".*:P2?($|:.*)").andNot(N.pos(".*:V($|:.*)"));
  /**
   * A single letter, ъ and ь included, used as the second letter of the next word; for example,
   * «вторник» matches "[вф]" + т + "орник", so «в вторник» becomes «во вторник».
   */
  private static final String consonant = "[бвгджзйклмнпрстфхцчшщъь]";
  /**
   * Lemmas reused by several prepositions, mostly with noForm(xoList): the dictionary form itself
   * («в лоб») does not force the long form, but other forms of the same lemma do.
   */
  private static final String xoList = "лев|лёд|лоб|ложь|мох|ров|рожь|рот";

  /**
   * The first rule flags «безо» before anything except forms of весь/всякий and replaces it with
   * «без»; a quote may stand between the two words.
   */
  static NodePattern pattern() {
    return or(
        N.form("безо").directlyBefore(
            PunctuationRules.possiblyStartQuoted(
                // "безо всего", "безо всяких"
                not(N.lemma("весь|всякий")))
        )
            .message("Предлог «безо» можно использовать только перед словами «всего», «всякого» и т.п.")
            .correct(NodeCorrector.replace("без")),

        x_xo("в",
          // 1. the word following "в" starts with a consonant, but isn't an abbreviation in all caps (ГУ, ВЦИОМ); there are lots of false alarms otherwise
          or(N.form("[вф]"+consonant+"\\p{L}+").andNot(CommonPatterns.upperCase),

             // 2. or this particular word following "в" needs "во"
             N.form("мне|что|сне|чреве|весь|дворянстве|мнении|плоти|с[кт]олько|сто|цвете|христе|щи|благо|зло|избежание|исполнение|славу|спасение|льне|льну"),

             // 3. or a special expression where "во" is always needed
             N.inFormSequence(0, new String[]{"глав[еу]","угла|стола"}),
             N.lemma("многое?|многие|весь|множеств.*"),

             // 4. or one of these nouns, but not in the form equal to the lemma ("в лоб", "в рот")
             N.lemma(xoList + "|двор|дворец|мгла|мрак|тьма")
                 .noForm(xoList)
             )
          ,
           // 5. words after which both forms are acceptable
           or(
             N.form("-|вт"),
             N.lemma("львов(ский)?"),
             N.form("имя"),
             // "во главе стола" needs "во", other uses of "главе" don't
             N.form("глав[еу]").andNot(
                 N.directlyBefore(N.form("стола|угла"))),
             N.inFormSequence(0, new String[]{"дни", "скорб.*|сомнени.*|тягост.*"})
          )
        ),
        x_xo("из",
             or(N.lemma(xoList),
                N.form("льна"),
                // "изо дня в день"
                N.inFormSequence(0, new String[]{"дня","в","день"}),
                N.inFormSequence(0, new String[]{"всех","сил"})),
             N.lemma("весь")
               // except "изо всех сил", where "изо" is required
               .andNot(N.inFormSequence(0, new String[]{"всех","сил"}))
        ),
        x_xo("к",
          or(N.form("всему?|всей|всяк.*|всяческ.*|вторнику|второ.*|дну|мне|мног(им|ому)|сну|льну"),
             N.lemma(xoList),
             // "не ко времени", "не ко двору"
             N.inFormSequence(2, new String[]{"не","ко?","времени|двору"})),

          or(N.lemma("двор|вклад(ка)?|власть|время|вход.*|вчерашний|день|львов|множество")
               .andNot(
                 N.inFormSequence(2, new String[]{"не","ко?","времени|двору"})),
             N.form("в[зст].*|шв(ам|у)").noForm("всему?|всей|всяк.*|всяческ.*|вторник.*|второ.*"),
             N.form("скольки").trace("colloquial скольки: both к and ко are acceptable")
            )
        ),
        x_xo("над",
             or(N.form("мно[йю]|льном"),
                N.lemma(xoList).noForm(xoList)),
             N.lemma("весь")
        ),
        o_ob_obo(),
        ot_oto(),
        x_xo("перед",
             or(N.form("мно[йю]|льном"),
                N.lemma(xoList).noForm(xoList)),
             N.lemma("весь")),
        x_xo("под",
             or(N.form("мно[йю]|что|льном"),
                N.lemma(xoList).noForm(xoList)),
             N.lemma("весь")),
        x_xo("с",
            or(N.form("[сзшж]"+consonant+".*").andNot(CommonPatterns.upperCase),
               N.form("щ.*"),
               N.form("вкусом|всяким|вшой|дна|мно[йю]|товарищи|льном"),
               N.lemma("лев|лёд|лоб|ложь|мох|ров|рожь|рот|вошь|весь|многие|многое?|второй|вся(чес)?кий|вторник"),
               // "со дня на день"
               N.inFormSequence(0, new String[]{"дня","на","день"})),
          or(N.lemma("вчера.*|двор|внимание|день|время|вход.*|множеств.*")
               .andNot(
                 N.inFormSequence(0, new String[]{"дня","на","день"})),

               N.form("в[зст].*").noForm("всяким").noLemma("весь|второй|вся(чес)?кий|вторник"),
               N.form("ср|сб|вкл.*"),
               // "с льготами", but not "со льдом"
               N.form("(л|р|ль)"+consonant+".*").noLemma("лев|лёд|лоб|ров|рот")
             ))
    );
  }

  /**
   * «от весь» is either-form except directly before «души». So «ото всей души» matches neither
   * set, and the second x_xo rule suggests «от».
   */
  private static NodePattern ot_oto() {
    // Matches «сна» right after «от» or «ото». It is both required and either-form, so it only
    // counts as required when its head is not воспрять/воспрянуть.
    var otoSna = N.inFormSequence(1, new String[]{"ото?","сна"});
    return x_xo("от",
    or(N.lemma(xoList)
             .noForm(xoList),
       N.inFormSequence(2, new String[]{"день","ото?","дня"}),
       N.form("льна"),
       otoSna),
    or(N.lemma("весь").andNot(N.directlyBefore(N.form("души"))),
       otoSna.withHead(N.noLemma("воспря(ну)?ть"))));
  }

  /**
   * Combines four rules. «о»/«об» before мне/что/всё/всю/все becomes «обо». «об» before
   * всём/всем/всей/всех becomes «обо», while «о» there is left alone. «о»/«обо» before a vowel
   * becomes «об», unless it attaches as discourse. «об»/«обо» before onlyO words becomes «о».
   */
  private static NodePattern o_ob_obo() {
    NodePattern onlyObo = N.form("мне|что|вс[еюё]");
    NodePattern oObo = N.form("вс[её]м|все[йх]");
    // The word must start with a consonant or with я/е/ё/ю and have at least two letters.
    // Capitalised forms starting with Л, М, Н, Р, С or Ф are excluded, as are words from the other
    // two sets. The word must also carry the case tag itself or be an amod dependent of a word
    // that has it.
    NodePattern onlyO = N.form("(" + consonant + "|[яеёю]).+")
        .andNot(CommonPatterns.upperCase.formCaseSensitive("[ЛМНРСФ].*"))
        .andNot(oObo).andNot(onlyObo)
        // "комментарии о покупках"
        // "речь о двоюродном брате"
        .and(or(prepCaseWithoutAcc, N.withHead("amod", prepCaseWithoutAcc)));

      return or(
        N.form("об?").directlyBefore(PunctuationRules.possiblyStartQuoted(onlyObo)).and(replaceBecauseOfNext("обо")),
        N.form("об").directlyBefore(PunctuationRules.possiblyStartQuoted(oObo)).and(replaceBecauseOfNext("обо")),
        // before a vowel
        N.form("о|обо").directlyBefore(PunctuationRules.possiblyStartQuoted(N.form("[аиоуыэ].+"))).noHeadRelation("discourse")
          .message("Перед гласными звуками используйте форму «об»")
          .correct(NodeCorrector.replace("об")),
        N.form("обо?").directlyBefore(PunctuationRules.possiblyStartQuoted(onlyO))
          .message("Перед согласными звуками используйте форму «о»")
          .correct(NodeCorrector.replace("о"))
      ).and(CommonPatterns.highlightWithTrailingSpace());
  }

  /**
   * x is the short form. Rule one flags x before an xoNeeded word; rule two flags x+"о" as a case
   * dependent before any word that is not xoNeeded. For example, «во доме» suggests «в».
   */
  private static NodePattern x_xo(String x, NodePattern xoNeeded, NodePattern bothPossible) {
    // Words in this set never trigger either rule: either-form words, all-caps words, Latin text
    // or numbers, and punctuation.
    NodePattern ignore = or(bothPossible, CommonPatterns.upperCase, CommonPatterns.latinOrNumber, PUNCT);

    return or(
      N.form(x)
        .directlyBefore(
          PunctuationRules.possiblyStartQuoted(
            xoNeeded
              .andNot(ignore)

              // quoted words are skipped unless they modify a noun
              .andNot(CommonPatterns.quotedWord.noHeadRelation("amod")))
        )
        .and(replaceBecauseOfNext(x + "о")),

      N.form(x + "о")
        .withHeadRelation("case")
        .directlyBefore(
          PunctuationRules.possiblyStartQuoted(
            not(xoNeeded)
              .andNot(ignore)
          )
        )
        .and(replaceBecauseOfNext(x))
    ).and(CommonPatterns.highlightWithTrailingSpace());
  }

  /**
   * The match is always directly before a word, so nextNode is assumed non-null; if it is null,
   * requireNonNull throws.
   */
  private static NodePattern replaceBecauseOfNext(String replacement) {
    return NodePattern.custom((prep, m) -> {
      var next = Objects.requireNonNull(prep.nextNode());
      var concat = prep.form() + next.form();
      // if the preposition glued to the next word is a known word, offer joining them too
      if (prep.tree().treeSupport().tagToken(concat).hasPos(".*")) {
        // m is reassigned so the joining corrector (for example «в» + «место» → «вместо», if the
        // tagger knows the joined string) stays on the match that then gets the message and the
        // plain replacement.
        m = m.withCorrector(NodeCorrector.replaceNodes(prep, next, concat));
      }
      return m.withMessage("Перед «" + nextWord(prep) + "» используйте форму «" + replacement + "»")
          .withCorrector(NodeCorrector.replace(prep, replacement));
    });
  }

  /**
   * Rules let an opening quote sit between the preposition and the word, so one quote is skipped
   * to name the real word in the message. A quote with no word after it throws.
   */
  private static String nextWord(Node node) {
    var next = Objects.requireNonNull(node.nextNode());
    if (RussianTreePatterns.openingQuotations.matches(next)) {
      // skip an opening quotation mark
      next = Objects.requireNonNull(next.nextNode());
    }
    return next.form();
  }

}
