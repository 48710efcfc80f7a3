/*
 * Finds comma errors in Russian multi-word conjunctions such as «перед тем как» by matching
 * dependency-tree patterns over word forms, where each table entry is a word sequence whose
 * elements are regex alternatives. The tables sort conjunctions by whether a comma may fall inside
 * them. pattern() combines five checks: a comma after the conjunction, a comma inside it, a
 * missing comma inside it, a missing comma before «чем», and a missing comma before «несмотря на
 * то что». The inside checks mark the conjunction's parts as ConjMain and ConjLast, and
 * clauseBound and splittingRequired then read those marks.
 */
package ai.grazie.rules.ru;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.ROOT;

class ComplexConjunctions {
  private static final String[] movableToRight = {"так|потому", "что"};
  public static final String[] nesmotryaNaToChto = {"несмотря", "на", "то", "что"};
  public static final String[] ransheChemCherez = {"раньше|ранее", "чем", "через|за" };
  /**
   * A time unit attached by obl or advcl to a comparative such as «раньше» or «дольше». Both the
   * «раньше чем через» exclusion in splittingRequired and the «чем» check use it to skip time
   * comparisons.
   */
  private static final NodePattern relativeMeasurement = SemanticRules.timeUnit.withHead(
    "obl|advcl",
    NodePattern.N.form("раньше|ранее|позже|позднее|больше|более|меньше|менее|длиннее|дольше|короче|быстрее|медленнее"));

  /**
   * A comma inside these is reported as excessive unless the word just before the conjunction
   * matches splittingRequired or is a CONJ. When that word does match, the missing comma is
   * reported instead.
   */
  private static final String[][] conditionallySplittable = {
    {"несмотря", "на", "то", "что"},
    {"ввиду|мало", "того", "что"},
    {"в", "случае", "если|когда"},
    {"на", "случай", "если|когда"},
    {"перед", "тем", "как"},
    {"подобно", "тому", "как"},
    {"при", "том", "что"},
    {"для|до|после|вместо", "того", "чтобы?|как"},
    {"с", "тем", "чтобы?|как"},
    movableToRight,
    {"прежде", "чем"},
    {"оттого", "что"},
    {"с", "тех", "пор", "как"},
    {"в", "то", "время", "как"},
    {"с", "того", "времени", "как"},
    {"с", "той", "поры", "как"},
    {"по", "мере", "того", "как"},
  };

  /**
   * These are never reported for an inner comma, because excessiveCommaInside does not use them.
   * They are reported only when the comma is missing after a word that needs the split.
   */
  private static final String[][] easilySplittable = {
    {"ради", "того", "чтобы?|как"},
    {"раньше|ранее", "чем"},
    {"затем", "чтобы?"},
    {"с", "той", "целью", "чтобы?"},
    {"до", "тех", "пор", "как|пока"},
    {"за", "то", "что"},
    {"благодаря", "тому", "что"},
    {"вследствие|насч[её]т", "того", "что"},
    {"из", "-", "за", "того", "что"},
    {"во", "имя", "того", "что"},
    {"за", "сч[её]т", "того", "что"},
    {"в", "силу|отношении", "того", "что"},
    {"на", "основании", "того", "что"},
    {"по", "поводу|причине", "того", "что"},
    {"по", "той", "причине", "что"},
    {"на", "том", "основании", "что"},
    {"независимо", "от", "того", "что"},
    {"под", "видом|предлогом", "того", "что"},
    {"под", "тем", "предлогом", "что"},
    {"в", "связи|сравнении", "с", "тем", "что"},
    {"при", "вс[её]м", "том", "что"},
    {"при", "условии", "что|если"},
    {"вплоть", "до", "того", "что"},
  };

  /**
   * These are checked only for a missing inner comma and for a comma after the whole conjunction.
   */
  private static final String[][] doubleComma = {
    {"исходя", "из", "того", "что"},
    {"за", "исключением", "того", "что"},
    {"невзирая", "на", "то", "что"},
    {"смотря|судя", "по", "тому", "что"},
    {"вопреки", "тому", "что"},
    {"кроме|помимо", "того", "что"},
  };

  /**
   * An inner comma is always a candidate for the excessive report, and a missing inner comma is
   * never checked.
   */
  private static final String[][] nonSplittable = {
    {"между|меж", "тем", "как"},
    {"тем", "более", "что"},
    {"тогда|словно|потому", "как"},
  };

  private static final String CONJ_MAIN = "ConjMain";
  private static final String CONJ_LAST = "ConjLast";
  /**
   * Matches a node whose clause (Clause1) is not the clause holding the ConjLast node (Clause2),
   * and which is not inside the ConjMain node's phrase. Both callers set those marks earlier in
   * the chain than splittingRequired.
   */
  private static final NodePattern clauseBound = N.inPhrase(RussianTreePatterns.clause.markAs("Clause1"))
    .andNot(N.inPhrase(N.alreadyMarkedAs("ConjMain")))
    .and(NodePattern.markedNodeMatches("ConjLast", N.inPhrase(RussianTreePatterns.clause.markAs("Clause2"))))
    .and(NodePattern.markedNodeMatches("Clause1", NodePattern.not(N.alreadyMarkedAs("Clause2"))));

  private static final NodePattern introductorySplitAfter = NodePattern.or(
    N.inPhrase(
      NodePattern.custom(n -> IntroductoryConstructions.analyze(n).stream().anyMatch(l -> l.obligatory))
    ).andNot(NodePattern.PUNCT),
    N.inFormSequence(1, new String[]{"должно", "быть"})
  );

  /**
   * Tested on the word just before the conjunction. Each alternative carries its own message. The
   * final exclusion skips a word standing right before «раньше чем через» when a relative time
   * measurement depends on it.
   */
  private static final NodePattern splittingRequired = NodePattern.or(
    N.form("не").message("Пропущена запятая в сложном союзе после отрицания?"),
    RussianTreePatterns.emphasis.message("Пропущена запятая в сложном союзе после усилительного слова?"),
    N.pos("ADV").directlyBeforeHead().message("Пропущена запятая в сложном союзе после наречия?"),
    N.pos("PARTICLE").noPos("CONJ").message("Пропущена запятая в сложном союзе после частицы?"),
    CommonPatterns.comma.directlyAfter(introductorySplitAfter).message("Пропущена запятая в сложном союзе после вводного слова?"),
    NodePattern.not(NodePattern.PUNCT).and(clauseBound)
      .andNot(CommonPatterns.firstWord.pos("CONJ"))
      .andNot(N.directlyBefore(NodePattern.or(N.inFormSequence(0, nesmotryaNaToChto), N.inFormSequence(0, movableToRight))))
      .message("Пропущена запятая в сложном союзе?")
  ).andNot(N.directlyBefore(N.inFormSequence(0, ransheChemCherez).withDependent("obl|advcl", relativeMeasurement)));

  static NodePattern pattern() {
    return NodePattern.or(excessiveCommaAfterConj(), excessiveCommaInside(), missingCommaInside(),
                          missingCommaBeforeChem(), missingCommaBeforeNesmotryaNaToChto());
  }

  /**
   * The pattern matches the last word of any conjunction. It excludes «так/потому что» unless a
   * comma or punctuation stands just before «так», and it excludes «так что» inside a question.
   */
  private static NodePattern excessiveCommaAfterConj() {
    return PunctuationRules.unmandatedComma
      .directlyAfter(
        NodePattern.or(
          allComplexConjunctions()
            .map(words -> N.inFormSequence(words.length - 1, words))
            .toArray(NodePattern[]::new)
        ).andNot(N.inFormSequence(1, movableToRight)
                  .withNeighbor(-2, NodePattern.not(CommonPatterns.comma).andNot(NodePattern.PUNCT)))
          .andNot(N.inFormSequence(1, new String[]{"так", "что"}).inPhrase(CommonPatterns.withQuestionMark)))
      .reportEverythingTouched()
      .message("Запятая после сложного союза не нужна")
      .correct(NodeCorrector.replace(""));
  }

  /**
   * The table order here is conditionallySplittable, easilySplittable, nonSplittable, then
   * doubleComma.
   */
  static StreamEx<String[]> allComplexConjunctions() {
    return StreamEx.of(conditionallySplittable).append(easilySplittable).append(nonSplittable).append(doubleComma);
  }

  /**
   * The matched node is the inner comma. For a conditional entry, withNeighbor(-words.length)
   * lands on the word before the conjunction. For «перед , тем , как», -3 from the comma at index
   * 2 gives index -1.
   */
  private static NodePattern excessiveCommaInside() {
    StreamEx<NodePattern> conditional = StreamEx.of(conditionallySplittable)
      .map(words -> withComma(words).directlyAfter(N.markAs(CONJ_MAIN))
             .directlyBefore(N.markAs(CONJ_LAST))
             .andNot(N.withNeighbor(-words.length, NodePattern.or(splittingRequired, N.pos("CONJ")))));
    StreamEx<NodePattern> unconditional = StreamEx.of(nonSplittable).map(words -> withComma(words));
    // The comma must follow a first part whose syntax shows it belongs to the conjunction. The
    // first part either attaches before its head via obl, mark or nmod, or is «тогда … как» under
    // the root, or is a fixed dependent of a cc/advmod/mark word, or is the root without
    // introductory parataxis. It must not come after an introductory comma or take part in a conj
    // relation.
    return NodePattern.or(Stream.concat(conditional, unconditional).toArray(NodePattern[]::new))
      .reportEverythingTouched()
      .directlyAfter(NodePattern.or(
        N.beforeHead().withHead("obl|mark|nmod",
                                NodePattern.not(N.withHeadRelation("ccomp"))
                                  .noDependents("parataxis", N.beforeHead())
                                  .noDependents("obl", N.withDependent("parataxis", N.beforeHead()))
                                  .trace("no intro-parataxis sibling before conj")
                        ).noDependents("parataxis", N.beforeHead()),
        N.form("тогда").withHead("advmod", ROOT).withNeighbor(2, N.form("как").withHead("mark", ROOT)),
        N.afterHead().withHead("fixed", N.beforeHead().withHeadRelation("cc|advmod|mark")),
        ROOT.noDependents("parataxis", NodePattern.custom(n -> !IntroductoryConstructions.analyze(n).isEmpty()))
      ).andNot(N.directlyAfter(CommonPatterns.comma.after(introductorySplitAfter))).noDependents("conj").noHeadRelation("conj"))
      .message("Лишняя запятая внутри сложного союза?")
      .correct(NodeCorrector.replace(""));
  }

  /**
   * Inserts "," before the last word. For example, {"перед","тем","как"} becomes
   * {"перед","тем",",","как"}, and index last=2 then points at the comma itself.
   */
  static NodePattern withComma(String[] words) {
    int last = words.length - 1;
    return N.inFormSequence(last, StreamEx.of(words).limit(last).append(",").append(words[last]).toArray(String[]::new));
  }

  /**
   * This pattern matches the penultimate word, and the comma is inserted after it. Offset
   * -words.length+1 from there reaches the word before the conjunction, so for three words it is
   * -2 from index 1. «так/потому что» is skipped when punctuation follows «что».
   */
  private static NodePattern missingCommaInside() {
    return NodePattern.or(
      StreamEx.of(conditionallySplittable).append(easilySplittable).append(doubleComma).map(words ->
    N.inFormSequence(words.length - 2, words)
      .markAs(CONJ_MAIN)
      .directlyBefore(N.markAs(CONJ_LAST))
      .reportEverythingTouched()
      .withNeighbor(-words.length + 1, splittingRequired)).toArray(NodePattern[]::new)
    ).andNot(N.inFormSequence(0, movableToRight).withNeighbor(2, NodePattern.PUNCT)).correct(NodeCorrector.insertAfter(","));
  }

  /**
   * «чем» must follow a comparative that is not negated by «не». Its mark head must have a case
   * dependent after «чем» and must not be a time measurement. The comma goes before «чем».
   */
  private static NodePattern missingCommaBeforeChem() {
    return N.form("чем").markAs("Chem").includeIntoReport()
      .andNot(N.withHead(relativeMeasurement).inFormSequence(1, ransheChemCherez))
      .directlyAfter(N.pos("ADJ:Comp").noDependents("advmod", N.form("не")))
      .withHead("mark", N.withDependent("case", N.after("Chem")).andNot(relativeMeasurement))
      .message("Пропущена запятая перед «чем»?")
      .correct(NodeCorrector.insertAfterPrevious(","));
  }

  /**
   * Reported when «несмотря» neither starts the sentence nor follows punctuation.
   */
  private static NodePattern missingCommaBeforeNesmotryaNaToChto() {
    return N.inFormSequence(0, nesmotryaNaToChto)
      .andNot(CommonPatterns.firstWord)
      .andNot(N.directlyAfter(NodePattern.PUNCT))
      .message("Перед союзом «несмотря на то что» ставится запятая")
      .correct(NodeCorrector.insertAfterPrevious(","));
  }
}
