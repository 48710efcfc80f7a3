/*
 * Builds a Ukrainian euphony pattern rule that flags the alternating forms і/й, у/в, з/із/зі and
 * the reflexive endings -ся/-сь when they clash with the sounds of neighbouring words, and offers
 * the other form as the correction. rule() joins four pattern builders with or() and drops any
 * match inside quotes. Each builder combines NodePattern checks on the word, its immediately
 * adjacent words and its dependency relations. Corrections that swap a single letter are allowed
 * only when hasPosWithXStart or hasPosWithXEnd confirms, through the tree's spellchecker and
 * tagger, that the swapped form is a real non-archaic word.
 */
package ai.grazie.rules.uk;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.ReportingKind;
import ai.grazie.rules.tree.TreeSupport;

import static ai.grazie.rules.tree.NodeCorrector.regexReplace;
import static ai.grazie.rules.tree.NodeCorrector.replace;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * Holds only static members. The letter-class strings below are spliced into regexes by string
 * concatenation, so each must stay a valid bracket expression or a parenthesised group.
 */
class Euphony {

  private static final String vowel = "[іуеаои]";
  /**
   * Package-private, unlike its neighbours. Writing it twice inside one regex, as
   * "[consonant][consonant]", means a two-consonant cluster.
   */
  final static String consonant = "[йцкнгґшщзхфвпрлджчсмтб]";
  final static String joted = "[їйєюя]";
  private static final String sibilantPlus = "[зсцчшщж]";
  /**
   * Word starts before which «у» is kept even after a vowel. u_vs_v checks them both as the rest
   * of a «у…» word and as the start of the word after a standalone «у».
   */
  private static final String afterU = "(в|ф|льв|зв|св|дв|тв|гв|хв)";
  /**
   * Lemmas that legitimately begin with «вв». They are exempt from the checks that would turn
   * their initial «в» into «у».
   */
  private static final String vvExceptions = "(вважати(ся)?|ввійти|вві|ввічлив.*|ввісьмох)";
  private static final String punctuation = "[,;:…()–—]";
  private static final String numbers = "[0-9].*";
  /**
   * Lemmas for which u_vs_v never proposes swapping the initial letter. z_iz_zi also leaves a
   * standalone «з» untouched before these words.
   */
  private static final String vWord = "(вплив|впливовий|вдача|вклад|вправа|вступ|вхід|входити|враження|вроки|вник.*|вчасн.*)";
  private static final String uWord = "(Удовиченко|удача|уклад|управа|уступ|ухід|умова|установа|участь|уходити|урок|уник.*)";

  /**
   * Abbreviations whose form does not start with one of the listed capital letters. u_vs_v treats
   * them like vowel-initial words when deciding «у» versus «в».
   */
  private static final NodePattern vowAbbr = N.pos(".*:abbr.*").noForm("[БВГҐДЄЖЗЇЙКПТХЦЧШЩЮЯЛМНРСФ].*");
  /**
   * Abbreviations starting with one of these six letters. They are excluded from the
   * consonant-start checks that would turn a preceding «в» into «у».
   */
  private static final NodePattern conVowAbbr = N.pos(".*:abbr.*").form("[ЛМНРСФ].*");

  /**
   * Matches when the immediately preceding word ends in a vowel letter. That neighbour is added to
   * the report as a hover highlight.
   */
  private static final NodePattern afterVow = N.directlyAfter(N.form(".*[іуеаои]").includeIntoReport(ReportingKind.Hover));
  private static final NodePattern beforeVow = N.directlyBefore(N.form("[іуеаои].*"));
  private static final NodePattern beforeCons = N.directlyBefore(N.form("[йцкнгґшщзхфвпрлджчсмтб].*").includeIntoReport(ReportingKind.Hover));
  /**
   * Matches when the next word starts with an iotated letter or «й». The whole neighbour is
   * included in the report.
   */
  private static final NodePattern beforeJWord = N.directlyBefore(N.form("[їйєюя].*").includeIntoReport());

  /**
   * A reflexive infinitive attached as ccomp or xcomp to a reflexive verb. compHead is the same
   * link seen from the head. sj_sja uses the pair to flag compound predicates whose two verbs end
   * differently.
   */
  private static final NodePattern compInf = N.pos("verb:rev.*inf").withHead("[cx]comp", N.pos("verb:rev.*"));
  private static final NodePattern compHead = N.pos("verb:rev.*").withDependent("[cx]comp", N.pos("verb:rev.*inf"));

  /**
   * A word attached by "cc" to a conjunct. The conjunct must not be an interjection, must not be
   * one of the forms д, і or т, and must not be a 1–2 character untagged token or an abbreviation.
   * i_vs_j treats such a word as a coordinating conjunction, where «та» is offered as an extra
   * correction.
   */
  private static final NodePattern cConj = N.withHead("cc",
    N.noPos("intj")
      .noForm("[діт]")
      .withHeadRelation("conj")
      .andNot(or(N.noPos().form(".{1,2}"), N.pos(".*abbr"))));

  private static final String SJASJ_MSG = "У складеному дієслівному присудку одне з дієслів має суфікс «-ся», а інше — «-сь»";
  private static final NodePattern afterVowOrJot = N.directlyAfter(N.form(".*[іуеаоиїєяю]"));
  private final static String IZ_ZI_MSG = "Для милозвучності краще вживати «із» або «зі», якщо буквосполучення наступного слова має початкові «з», «с», «ш», «шч» та інші свистячі та шиплячі звуки";
  private static final String J_MSG = "Для милозвучності краще вживати «й» між буквами на позначення голосних та між буквами, що передають голосний і приголосний";
  private final static String U_DV_MSG = "Для милозвучності краще вживати «у» перед наступними «в», «ф», «льв», «зв», «св», «дв», «тв», «гв», «хв» і подібне";
  private final static String CON_U_CON_MSG = "Для милозвучності краще вживати «у» між буквами, що позначають приголосні";

  /**
   * Returns the rule with its id, title, description, reference and pattern supplier. Each Example
   * pairs a flagged sentence with its accepted corrections; the «з сходом» example lists two.
   */
  static Rule.PatternRule rule() {
    return new Rule.PatternRule(
      "Style.EUPHONY", "Милозвучність",
      "Позиції вживання сполучників і часток І, Й, прийменників У та В та І, Й, У та В на початку слів.",
      "http://newpravopys.mova.info/pravopys.aspx?SectionID=2865",
      () -> or(u_vs_v(),
        i_vs_j(),
        z_iz_zi(),
        sj_sja()
      ).andNot(CommonPatterns.insideQuotes),
      new Example("<b>Вона іде</b>.", "<b>Вона йде</b>."),
      new Example("Він <b>жив в Львові</b>.", "Він <b>жив у Львові</b>."),
      new Example("Устав разом <b>з сходом</b> сонця.",
        "Устав разом <b>із сходом</b> сонця.",
        "Устав разом <b>зі сходом</b> сонця."),
      new Example("Він <b>намагавсь</b><i> зупинитись</i>.", "Він <b>намагався</b><i> зупинитись</i>.")
    );
  }

  /**
   * Three alternatives. First, after a vowel-final word, a standalone «і» becomes «й», or «та»
   * when it is a coordinating conjunction not followed by an «у…» word. The same context turns an
   * «і…» word into «й…», e.g. «Вона іде» becomes «Вона йде» once the spellchecker accepts «йде».
   * Second, a «й…» word becomes «і…» after a consonant (optionally with ь or ') or punctuation, or
   * at sentence start. This applies only when a lone «й» precedes a consonant, the word is «й»
   * plus a consonant, or a lone «й» precedes an iotated word. Third, a lone «й» after ї/й/є/ю/я
   * becomes «і», or «та» for conjunctions.
   */
  private static NodePattern i_vs_j() {
    return or(afterVow.andOr(N.form("і").
        andNot(CommonPatterns.lastWord).and(CommonPatterns.reportWithNext).
        andNot(beforeJWord).andNot(N.directlyBefore(N.form(punctuation))).andNot(CommonPatterns.capitalizedMiddle)
        .andNot(N.directlyAfter(N.markAs("First")).withHead("cc", N.noPos("intj").withHead("conj",N.alreadyMarkedAs("First").andOr(ROOT,N.withHead("amod",ROOT)).noPos("verb.*|.*:prop:.*"))))
        .correct(replace("й")).andOr(
          cConj.andNot(N.directlyBefore(N.form("у.*"))).correct(replace("та"))
          .message("Для милозвучності краще вживати «й» або «та» між буквами на позначення голосних та між буквами, що передають голосний і приголосний"),
          not(cConj.andNot(N.directlyBefore(N.form("у.*")))).message(J_MSG)),
        N.form("і.+")
          .andNot(CommonPatterns.capitalizedMiddle)
          .and(node -> hasPosWithXStart(node, "й"))
          .andNot(N.directlyAfter(N.form("і|та|у"))).andNot(N.directlyAfter(CommonPatterns.capitalizedMiddle))
          .correct(regexReplace("і(.*)", "й$1")).reportEverythingTouched().message(J_MSG)),
      N.form("й.*").noLemma("він|воно").andNot(CommonPatterns.capitalizedMiddle).includeIntoReport().and(node -> hasPosWithXStart(node, "і"))
        .andOr(
          or(N.directlyAfter(
            or(N.form(".*[йцкнгґшщзхфвпрлджчсмтб][ь']?")
                .and(CommonPatterns.reportWithPrevWord).message("Для милозвучності краще вживати «і» між буквами на позначення приголосних"),
              N.form(punctuation).message("Для милозвучності краще вживати «і» після паузи"))),
          CommonPatterns.firstWord.andNot(CommonPatterns.lastWord).andOptionally(
              // report only the "й" and the following space
              N.form("й").and((node, match) -> match.withReportedRange(node.startOffset(), node.startOffset() + 2, node.tree()))
            ).message("Для милозвучності краще вживати «і» на початку речення")
        ).andOr(beforeCons.form("й"), N.form("й[йцкнгґшщзхфвпрлджчсмтб].*")), N.form("й").and(beforeJWord).message("Для милозвучності краще вживати «і» перед словом, на початку якого стоять букви «й», «є», «ї», «ю», «я»")).correct(regexReplace("й(.*)", "і$1")),
      N.form("й").directlyAfter(N.form(".*[їйєюя]")).correct(replace("і")).reportEverythingTouched().andOr(
        not(cConj).message("Після букв й, я, ю, є, ї краще вживати сполучник «і»"),
        cConj.correct(replace("та")).message("Після букв й, я, ю, є, ї вживаємо єднальні сполучники «і» або «та»")
      )
    );
  }

  /**
   * The first branch turns «у» into «в» before a vowel or vowel-read abbreviation, at sentence
   * start before a vowel, or after a vowel before a consonant. The afterU starts, iotated letters,
   * two-consonant clusters and Roman numerals beginning with "XX" are excluded from that last
   * case. The second branch turns «в» into «у» between consonants, after punctuation other than
   * the sequence «р.», at sentence start, or before the afterU starts. For example, «жив в Львові»
   * gives «жив у Львові».
   */
  private static NodePattern u_vs_v() {
    return or(N.form("у.*").noLemma(uWord).andNot(CommonPatterns.capitalizedMiddle).and(node -> hasPosWithXStart(node, "в")).andOr(
      N.form("у").directlyBefore(or(N.form("[уеаоиі].*"), vowAbbr)).message("Для милозвучності краще вживати «в» перед буквою, що позначає голосний"),
      N.form("у[уеаоиі].*").andOr(
        CommonPatterns.firstWord.message("Для милозвучності краще вживати «в-» на початку речення перед буквою, що позначає голосний"),
        afterVow.message("Для милозвучності краще вживати «в-» між буквами на позначення голосних")),
      afterVow.andOr(
        beforeCons.form("у"),
        N.form("у[йцкнгґшщзхфвпрлджчсмтб].*")
      ).andNot(or(
        N.form("у(("+afterU+")|["+joted+"]|["+consonant+"]["+consonant+"]).*"),
          N.form("у").directlyBefore(
            or(
              N.form("(("+afterU+")|["+joted+"]|["+consonant+"]["+consonant+"]).*"),
              N.formCaseSensitive("XX[VI]*"))
          )
        )
      ).message("Для милозвучності краще вживати «в» після букви на позначення голосного перед приголосним (крім «в», «ф», «льв», «зв», «св», «дв», «тв», «гв», «хв»)")
    ).correct(regexReplace("у(.*)", "в$1")),
    N.form("в.*").
          noLemma(vWord).andNot(CommonPatterns.capitalizedMiddle).and(node -> hasPosWithXStart(node, "у")).
        andOr(
          or(
            N.form("в").directlyBefore(N.form("["+consonant+"].*").andNot(conVowAbbr)),
            N.form("в[ь']?["+consonant+"].*").noLemma(vvExceptions)).
            andOr(
                N.directlyAfter(
                or(
                  N.form(punctuation).andNot(N.inFormSequence(1, "р", ".")).message("Для милозвучності краще вживати «у» після паузи перед буквою на позначення приголосного"),
                  N.form(".*["+consonant+"][ь']?").noPos(".*:abbr.*")
                  .message("Для милозвучності краще вживати «у» між буквами, що позначають приголосні")
                )
                .and(CommonPatterns.reportWithPrevWord)
              ),
              CommonPatterns.firstWord.message("Для милозвучності краще вживати «у» на початку речення перед буквою на позначення приголосного")
            ),
        N.form("в").directlyBefore(
                or(
                  N.form("(в|ф|льв|зв|св|дв|тв|гв|хв).*").noLemma(vvExceptions).andNot(conVowAbbr),
                  N.formCaseSensitive("XX[VI]*"))
              ).message("Для милозвучності краще вживати «у» перед наступними «в», «ф», «льв», «зв», «св», «дв», «тв», «гв», «хв» і подібне"),
        N.form("в(в|ф|льв|зв|св|дв|тв|гв|хв).*").andOr(
          afterVowOrJot.noPos("(verb|adj|adv|prep).*"),
          not(afterVowOrJot)).message(U_DV_MSG)).correct(regexReplace("в(.*)", "у$1"))
      ).reportEverythingTouched();
  }

  /**
   * A lone «з» becomes «зі» before «льв…». Before a sibilant plus a consonant, both «із» and «зі»
   * are attached as corrections. It becomes «із» before other sibilant starts, or after a
   * sibilant-final word when the next word is not vowel-initial. A following «в…» word is skipped
   * unless it is a vWord or capitalised mid-sentence. Conversely, «із», «зі» or «зо» becomes «з»
   * before a vowel, at sentence start, or between a vowel and a consonant. Sibilant starts,
   * consonant clusters and digits are excluded.
   */
  private static NodePattern z_iz_zi() {
    return or(N.form("з").andNot(N.directlyBefore(N.form("в.*").noLemma(vWord).andNot(CommonPatterns.capitalizedMiddle))).
        andOr(
            N.directlyBefore(N.form("льв.*")).correct(regexReplace("з", "зі")).message("Для милозвучності краще вживати «зі» перед буквосполученням «льв»"),
            N.directlyBefore(N.form("["+sibilantPlus+"][ь']?["+consonant+"].*")).correct(regexReplace("з", "із")).correct(regexReplace("з", "зі"))
            .message(IZ_ZI_MSG),

            N.
            andOr(
                N.directlyBefore(or(N.form("["+sibilantPlus+"].*"), N.form("(("+"["+consonant+"]"+"[ь']?)+)?["+sibilantPlus+"].*").noPos(".*:abbr.*"))),
                N.andNot(beforeVow).
                  directlyAfter(or(
                    N.form(".*["+sibilantPlus+"]"),
                    N.form(".*["+sibilantPlus+"][ь']?("+"["+consonant+"]+)?[ь']?")
                ).and(CommonPatterns.reportWithPrevWord))
            ).correct(regexReplace("з", "із"))
            .message("Для милозвучності краще вживати «із» перед буквами, що позначають свистячі та шиплячі звуки та між буквосполученнями")
      ),
        N.form("із|зі|зо").andNot(N.directlyBefore(or(N.form("["+sibilantPlus+"].*"), N.form("["+consonant+"][ь']?["+consonant+"].*"),
            N.form("[0-9].*"))
        )).andOr(
          beforeVow.message("Для милозвучності краще вживати «з» перед буквою, що позначає голосний"),
          CommonPatterns.firstWord.andNot(CommonPatterns.lastWord)
            .message("Для милозвучності краще вживати «з» на початку речення перед буквою, що позначає приголосний (крім свистячих та шиплячих)"),
          N.directlyAfter(N.form(".*([уеаоиії]|[їєяю])")).and(beforeCons)
            .message("Для милозвучності краще вживати «з» між двома буквами, перша з яких позначає голосний, а друга — приголосний")
          ).correct(replace("з"))
      ).reportEverythingTouched();
  }

  private static NodePattern sj_sja() {
    // A reflexive verb directly before a word matched by any of the other three builders is not
    // flagged. Those builders are rebuilt here for that check. For example, in «намагавсь
    // зупинитись» the head verb has a reflexive infinitive complement and the spellchecker accepts
    // «намагався». So it matches compHead and is corrected to «намагався».
    return N.pos("verb:rev.*").andNot(N.directlyBefore(z_iz_zi())).andNot(N.directlyBefore(u_vs_v())).andNot(N.directlyBefore(i_vs_j())).
        andOr(
            N.form(".*ся").includeIntoReport().and(node -> hasPosWithXEnd(node, "ь")).
            andOr(
              beforeVow.andNot(compHead).andNot(compInf).message("Щоб уникнути збігу букв, що передають голосні, краще вживати «-сь»"),
              compInf.message(SJASJ_MSG)
          ).correct(regexReplace("(.*)ся", "$1сь")).reportEverythingTouched(ReportingKind.Hover),
          N.form(".*сь").noForm("колись").includeIntoReport().and(node -> hasPosWithXEnd(node, "я")).
            andOr(
              beforeCons.andNot(compInf).andNot(compHead)
                  .message("Щоб уникнути збігу букв, що позначають важкі для вимови приголосні звуки, краще вживати «-ся»"),
              compHead.message(SJASJ_MSG)
            ).correct(regexReplace("(.*)сь", "$1ся")).reportEverythingTouched(ReportingKind.Hover)
      );
  }

  // Whether the word with its first letter replaced is a known, non-archaic word
  private static boolean hasPosWithXStart(Node node, String letter) {
    // Replaces the first character of the lowercased form, e.g. «іде» with «й» gives «йде». A form
    // with no characters would make substring(1) throw.
    String replaced = letter + node.lowForm().substring(1);
    final TreeSupport support = node.tree().treeSupport();
    // A form the spellchecker rejects is never tagged, so the swap is refused outright.
    if (!support.isAcceptedBySpellchecker(replaced)) return false;
    // The negative lookahead accepts only a tag that has no ":arch" anywhere in it.
    return support.tagToken(replaced).hasPos("(?!.*:arch).*");
  }

  // Whether the word with its last letter replaced is a known, non-archaic word
  private static boolean hasPosWithXEnd(Node node, String letter) {
    // Takes its length from form() but its characters from lowForm(), so both must have the same
    // length. For example, «намагавсь» with «я» gives «намагався».
    String replaced = node.lowForm().substring(0, node.form().length() - 1) + letter;
    final TreeSupport support = node.tree().treeSupport();
    if (!support.isAcceptedBySpellchecker(replaced)) return false;
    return support.tagToken(replaced).hasPos("(?!.*:arch).*");
  }
}
