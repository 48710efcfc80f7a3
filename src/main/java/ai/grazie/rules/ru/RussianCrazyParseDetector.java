/*
 * Builds one shared dependency-tree checker for Russian out of a long list of node patterns, each
 * labelled with a short message. Some patterns describe tree shapes that look misparsed, such as
 * several subjects on one head or a case marker attached to a clause. Others flag words whose
 * form, lemma or morphological tags look wrong for that word. Patterns are plain values composed
 * from CommonPatterns, RussianTreePatterns and NodePattern helpers. The only state is two static
 * final fields, built once when the class loads.
 */
package ai.grazie.rules.ru;

import ai.grazie.rules.tree.CrazyParseDetector;
import ai.grazie.rules.tree.NodePattern;

import static ai.grazie.nlp.langs.Language.RUSSIAN;
import static ai.grazie.rules.common.CommonPatterns.DASH_NODE;
import static ai.grazie.rules.common.CommonPatterns.afterSkipping;
import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.latin;
import static ai.grazie.rules.common.CommonPatterns.latinOrNumber;
import static ai.grazie.rules.common.CommonPatterns.letterWord;
import static ai.grazie.rules.common.CommonPatterns.severalDependents;
import static ai.grazie.rules.common.CommonPatterns.touchHierarchy;
import static ai.grazie.rules.ru.RussianTreePatterns.clause;
import static ai.grazie.rules.ru.RussianTreePatterns.foreignWord;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * Package-private holder with no instances in use; callers in the same package reach the detector
 * only through the static INSTANCE field.
 */
class RussianCrazyParseDetector {
  /**
   * Matches a node that has a "punct" dependent matching DASH_NODE. It is used twice below as an
   * exemption: an extra nsubj or ccomp dependent that carries a dash is not counted as a second
   * dependent of that type. It is declared before INSTANCE so that it is already set when
   * INSTANCE's initializer runs.
   */
  private static final NodePattern withDash = N.withDependent("punct", DASH_NODE);
  /**
   * Patterns share state only through named marks. markAs("X") records a node inside one pattern,
   * and before("X"), after, between, alreadyMarkedAs or markedNodeMatches later test against it.
   * For example, the advcl rule marks its nsubj dependent as "Subj" and then rejects matches that
   * have a mark or advmod dependent before that node. The "split compound word" rule marks the
   * letter words on either side of an unspaced dash as "First" and "Second". It fires only if
   * First comes after its own head and Second is the root. In the capitalized.andOr group, the
   * capitalized condition is shared by the three alternatives, and each alternative keeps its own
   * message. Regex arguments such as "nsubj(:pass)?|aux|cop" or "ADJ:Posit.*" are matched against
   * relation names, POS strings, forms or lemmas. To change a rule safely, keep its marks spelled
   * the same wherever they are set and read within that pattern.
   */
  static final CrazyParseDetector INSTANCE = new CrazyParseDetector(RUSSIAN,
    N.withHeadRelation("nsubj(:pass)?|aux|cop").withDependent("nsubj.*|case|mark", N.noForm("около").andNot(N.directlyBefore(latinOrNumber))).
                                                                                                                                   message("nsubj|case|mark on nsubj|aux|cop"),
    N.withHead("nsubj(:pass)?", N.withHeadRelation("amod|nmod")).message("nsubj.* on amod|nmod"),
    severalDependents("nsubj.*|csubj.*").
      noDependents("nsubj", or(N.form("то").directlyAfter(N.withHeadRelation("nsubj")), withDash)).
      noDependents("csubj", or(IntroductoryConstructions.youSee, PunctuationRules.xcompLike)).message("Several dependents of the same type"),
    //todo allow '—' as first dependent?
    severalDependents("ccomp").noDependents("ccomp", withDash).message("Several of ccomp"),
    N.PUNCT.and(letterWord).withHead(N).message("punct word"),
    N.withHeadRelation("aux|obl").withPrevSibling(N.withHeadRelation("ccomp")).message("aux|obl after ccomp"),

    N.withHeadRelation("advcl").withDependent("nsubj.*", N.markAs("Subj")).noDependents("cop").noDependents("mark|advmod", N.before("Subj")).
                                                                                                                                     message("misparsed advcl with nsubj"),

    foreignWord.markAs("Foreign").
                 and(afterSkipping(N.withHeadRelation("case"), N.inPhrase(N.withHeadRelation("a(dv)?cl|xcomp").before("Foreign").markAs("Clause")))).
                 andNot(N.inPhrase(N.alreadyMarkedAs("Clause"))).message("misattached foreign word"),
    N.withHead("flat:foreign", N).directlyAfter(N.withHeadRelation("cc")).message("cc foreign"),
    N.withHead("flat:foreign", N).form(".*[а-яё].*").noForm("ов|ы|ка").message("cyrillic foreign"),

    N.withHead("case|mark", N.withHeadRelation("acl").withNextSibling(N.pos("NN.*"))).message("misattached case"),

    N.pos("ADJ:Posit.*").withHead("fixed", N.withHeadRelation("advmod")).directlyBefore(N.pos("NN.*").noHeadRelation("fixed")).
                                                                                                                                 and(touchHierarchy).
                                                                                                                                 message("lone fixed adj on advmod"),
    N.withHead("advcl", N).onlyPos("NN.*").withDependent("mark", N.form("когда")).andNot(clause).message("non-clause advcl"),

    N.form("[--]").noSpaceAfter().directlyBefore(letterWord.markAs("Second")).directlyAfter(letterWord.markAs("First")).
                                                                                                                         and(markedNodeMatches("First", N.afterHead())).and(markedNodeMatches("Second", ROOT)).
                                                                                                                                                                                                                 message("split compound word"),

    N.withHeadRelation("acl").afterHead().withNextSibling(latin.noPos()).message("possibly misattached acl"),
    N.withHeadRelation("acl").noDependents().message("argument misparsed as acl"),
    N.withHead("cc", N.withHead("conj", N.markAs("HeadAfter"))).directlyAfter(N.withHead("conj", N.after("HeadAfter"))).
                                                                                                                          message("misparsed nested conj"),
    N.withHead("cc", N.withHead("amod", N.withHeadRelation("amod"))).message("и многое другое as amod"),
    N.withHead("conj|parataxis", N.markAs("Head")).directlyBefore(N.withHead("conj", N.alreadyMarkedAs("Head"))).message("adjacent conjs"),

    N.withHead("det", N.withHeadRelation("advmod")).message("det on advmod"),
    N.withHead("det", N.withDependent("conj", N.withDependent("nsubj")).noDependents("nsubj")).afterHead().withDependent("cc").afterHead().
                                                                                                                                     message("misplaced det"),
    N.directlyBeforeHead().withHead("case", N.withHead("det", N).noDependents(N.afterHead())).message("case on det"),
    N.withHeadRelation("det").withDependent("advcl").message("advcl on det"),
    N.lemma("такой").withHead("det", N.form("кто")).message("det on кто"),
    N.withHead("det", N.or(N.withDependent("obj"), N.potentialPos("VB:INF.*").withHeadRelation("xcomp"))).message("VP and det-NP confused"),

    N.afterHead().withHead("nsubj", N.pos("VB.*")).withPhraseStart(comma).message("Subjectless clause + NP clause"),

    N.withHead("obl", N.pos("ADJ.*|NN.*").markAs("Head").
                                           withDependent("nsubj", N.markAs("Subj")).
                                           noDependents("case")).
        withDependent("case", N.between("Subj", "Head")).message("mis-attached cop case"),

    N.afterHead().withHead("nsubj", latin.markAs("Pred")).anyMatchUntil("Pred", RussianTreePatterns.dashes).message("latin-pred dash subj"),

    N.lemma("быть").withHeadRelation("acl:relcl").afterHead().noDependents(N.afterHead()).withNextSibling(N.withHeadRelation("nmod")).
                                                                                                                                    message("possibly misattached nmod after relcl"),

    N.form("тел|наб").directlyBefore(N.form(".")).message("сокращения тел|наб"),
    N.form("поисковик|полдня").message("LT misses case"),
    N.lemma("баг|четыр.хлеток").message("LT misses fem gender"),
    N.form("электрика").noPos(".*:Fem:.*").message("LT misses fem lemma электрика"),
    N.form("на|в").withHead("case", N.form("теги?")).message("anim. «тег»"),
    N.withHeadRelation("nsubj.*").andNot(Case.Nom.posPattern).pos(".*:Inanim:.*:V").potentialPos(".*:Nom.*").message("LT !nom subj"),
    N.inFormSequence(0, "понятия", "не", "име.*").noHeadRelation("obj").message("понятия не имеющий"),
    N.form("бота|ботов").pos(".*Inanim.*").message("animate bots"),
    N.form("(брокер|клиент|компилятор|менеджер|сеттер|спецификатор|аннотатор|арт)ы?|мастер|обработчики?").noPos(".*Inanim.*").
                                                                                                                                   message("false animated"),
    N.form("личностей").noPos(".*Anim.*").message("noPos Anim"),
    N.lemma("смоленский").noLemma("смоленск").inFormSequence(1, "под", "Смоленском").message("под смоленском adj"),

    N.inFormSequence(0, "с", "помощью").
                                         withHead("case", Case.D.posPattern.andNot(Case.R.posPattern)).
                                                                                                          message("связан с помощью кому-то"),
    N.form("которой").andNot(Case.R.posPattern).message("non-R которой"),

    N.lemma("патио").pos(".*:Masc.*").message("masculine патио"),
    capitalized.andOr(N.lemma("ньютон").onlyPos(".*:Inanim.*").message("surname inanim"),
                      N.form("линке").onlyPos(".*:Inanim.*").message("surname inanim"),
                      N.lemma("посад").noPos(".*:Fem.*").message("place name non-fem")),
    N.form("квест").noLemma("квест").message("unknown квест"),
    N.form("тур(ках?|ки|ке|ку|кой|кою|ок|ками?)").noLemma("турка").message("unknown турка"),
    N.form("лид([аыеу]|о[мв]|а(ми?|х))?").noLemma("лид").message("unknown лид"),
    N.form("лажа").noPos(".*:Fem.*").message("лажа"),
    N.form("беспроводной").noPos(".*:Masc:V.*").message("беспроводной"),
    N.form("теги").noPos(".*:V.*").message("теги"),
    N.form("тулы").noLemma("тул").message("тулы"),
    N.form("бус").noLemma("бус").message("бус"),
    N.form("томском").noLemma("томск").message("томском"),
    N.lemma("актор").noPos(".*Anim.*").message("актор inanim"),
    N.form("подменю").noLemma("подменю").message("подменю"),
    N.form("подов").noLemma("под").message("подов"),
    N.form("провайдер").noPos(".*:V.*").message("провайдер"),
    N.form("маркет.{0,2}").noPos(".*:Masc.*").message("маркет"),
    N.lemma("темпе").noPos("NN:Inanim:Masc:Nom").message("темпе neut"),
    N.form("психи").noPotentialPos(".*:V.*").message("психи inanim"),
    N.form("диакритик.*").noLemma("диакритики?").message("диакритики unknown"),
    N.form("топик.*").noLemma("топик").message("топик unknown"),
    N.form("максимум").beforeHead().noDependents().withHeadRelation("nmod").message("максимум на 2 - 3 дня"),

    N.lemma("кис").noLemma("киса").and(capitalizedMiddle).message("strange Кис"),
    N.formCaseSensitive("Ник(а|и|е|у|ой|ою|ами?|ах)?").noPos("NN:Name:Fem.*").message("no lemma Ника"),
    N.form("экспонент([аые]|ами?|ах|ой)?").noLemma("экспонента").message("no lemma экспонента"),

    N.formCaseSensitive("Сети|Мари").noPos(".*Sin:Nom").message("name"));
}
