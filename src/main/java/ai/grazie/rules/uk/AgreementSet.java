/*
 * Finds Ukrainian noun phrases whose head or adjective-like dependents have no reading in the case
 * and number that the context demands, and proposes reinflections. create() rejects heads that
 * match nonMain, collects the head's readings and its accepted det/amod dependents, and the
 * constructor derives the allowed cases and an optional number restriction from the head alone.
 * check() tests every collected node against those restrictions; if any node has no fitting
 * reading, fixCaseAndNumber builds candidate case/gender/number forms and asks each node that does
 * not already fit a candidate for a corrector. node2Features is the state shared by all these
 * steps.
 */
package ai.grazie.rules.uk;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.FeatureRestriction;
import ai.grazie.rules.common.FeatureUtil;
import ai.grazie.rules.common.MessageUtil;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.tree.NodePattern.N;

class AgreementSet {

  /**
   * Animate noun whose obj head has a lemma matching (ви|про)бач[аи]ти; calcPossibleCases then
   * demands dative, with the head named as the reason.
   */
  private static final NodePattern needsDav = NodePattern.N.pos("noun:anim.*")
    .withHead("obj", NodePattern.N.lemma("(ви|про)бач[аи]ти"));

  /**
   * Contexts that demand genitive: the object of "немає" without an xcomp, dative-tagged words
   * after a head with lemma (на)?[ву]ч[аи]ти or its reflexive form, and a dative noun without a
   * case marker under "навчання". calcNumberRestriction also uses it for plural.
   */
  private static final NodePattern needsRod = NodePattern.or(
    // "руки немає"
    NodePattern.N.pos("(noun|adj):.*").withHead("obj", NodePattern.N.form("немає").noDependents("xcomp")),
    NodePattern.N.pos("(noun|adj):.*v_dav.*").noPos("noun.*v_zna.*")
            .withHead("i?obj|nmod|advmod", NodePattern.N.lemma("(на)?[ву]ч[аи]ти"))
            .afterHead(),
    NodePattern.N.pos("(noun|adj):.*v_dav.*")
            .withHead("i?obj|nmod|advmod", NodePattern.N.lemma("(на)?[ву]ч[аи]ти(ся|сь)"))
            .afterHead(),
    NodePattern.N.pos("noun:.*v_dav.*")
            .noDependents("case")
            .withHead("i?obj|nmod", NodePattern.N.lemma("навчання"))
  );

  /**
   * Lemmas that take the with234Ex path with two to four: genitive and singular instead of
   * nominative plural.
   */
  private static final String exc234 = "око|плече|плем'я|теля|.*[ая]нин";
  /**
   * Money lemmas are excluded from withFraction, so a fraction before them does not force
   * genitive.
   */
  private static final String money = "гривня|золотий|долар|євро|рубль|драм|фунт|юань";
  /**
   * A number with exactly three digits after its separator, such as "1,500", is excluded from
   * nFraction by this pattern.
   */
  private static final String falseFraction = "[0-9].*[,.]([0-9][0-9][0-9])";
  // range or conj or numr+nmod
  private static final NodePattern rangeOrConj = NodePattern.N
    .withDependent(
      "flat:range|conj|nmod",
      NodePattern.or(NodePattern.N.pos("numr.*|number"), NodePattern.N.withDependent("nummod"))
    );

  // дві або більше саджанців; більше двох зошитів; ніж два зошити
  private static final NodePattern iBilshe = NodePattern.N.withDependent("conj", NodePattern.N.form("більше"));

  /**
   * A nominative plural numeral directly before a genitive numeral adjective, such as "три
   * четвертих", is not counted as a plain count by n234 or n5Plus.
   */
  private static final NodePattern commonFraction = NodePattern.N
    .pos("numr:p:v_naz").directlyBefore(NodePattern.N.pos("adj:p:v_rod:numr"));  // три четвертих
  /**
   * Two, three and four, including "обидва/обидві", unless they are in a common fraction or joined
   * by conj to "більше".
   */
  private static final NodePattern n234 = NodePattern.N.form("(оби)?дв[аі]|три|чотири")
    .andNot(commonFraction).andNot(iBilshe);

  private static final NodePattern n5Plus = NodePattern.or(
    NodePattern.N.form("п'ять|шість|сім|вісім|дев'ять|сорок|(дев'яно)?сто|двісті|триста|чотириста|тисяч([аі])?|мільйон(и|ів)?|мільярд(и|ів)?"),
    NodePattern.N.form(".*дцять|.*десять?|.+сот|")
  ).andNot(commonFraction);

  /**
   * Fraction words and decimal number forms; "0,5" matches, but "1,500" is rejected by
   * falseFraction.
   */
  private static final NodePattern nFraction = NodePattern.N
    .form("половина|третина|чверть|півтор[аи]|-?[0-9].*[,.]([0-9].+|[012346789])|0[.,]5")
    .noForm(falseFraction)
    .andNot(iBilshe);

  /**
   * A head counted by two to four, with a lemma outside exc234; this yields nominative and plural.
   */
  private static final NodePattern with234 =
    withNummod(n234).noLemma(exc234);
  private static final NodePattern with234Ex = NodePattern.N
    .lemma(exc234)
    .and(withNummod(n234));

  /**
   * Heads counted by five or more; they take genitive and are plural.
   */
  private static final NodePattern withBilshe5 = withNummod(n5Plus);

  private static final NodePattern withFraction = withNummod(nFraction)
    .noLemma(money);

  /**
   * Any of these numeral contexts makes calcPossibleCases demand genitive.
   */
  private static final NodePattern withGenNummod =
    NodePattern.or(withBilshe5, with234Ex, withFraction);

  /**
   * Accepts the numeral as the nummod itself, unless it is part of a range, conj or nmod
   * construction, or as a numeral placed after a nummod word and linked to it by flat:range, conj
   * or nmod. Nummods with an nmod dependent other than "половиною" are rejected. The nummod is
   * marked "Num" so that callers can name it as the reason.
   */
  private static NodePattern withNummod(NodePattern nummod) {
    return N.withDependent("nummod.*", NodePattern.or(
      nummod.andNot(rangeOrConj),
      N.withDependent("flat:range|conj|nmod", nummod.afterHead())
    ).noDependents("nmod", NodePattern.N.noForm("половиною"))
    .markAs("Num"));
  }
  /**
   * A fraction-counted head with no plural genitive reading must be singular.
   */
  private static final NodePattern withFractionNoGen = withFraction.noPos(".*p:v_rod.*");

  // "чверть четвертий"
  static final NodePattern nonMain = NodePattern.or(
    N.withDependent("(det:)?num(mod|gov).*", NodePattern.N.noForm("багатьом")).andNot(with234).andNot(withGenNummod),
    N.pos(".*numr").withDependent("nummod.*", nFraction),
    CommonPatterns.capitalizedMiddle,
    N.withDependent(".*", N.directlyBefore(UkrainianTreePatterns.openingQuotations)),
    N.directlyAfter(UkrainianTreePatterns.openingQuotations),
    N.withDependent("case", N.form("[ву]").directlyBefore(N.pos("number").withHeadRelation("amod"))),
    N.withDependent("case", N.form("за")).andOr(
      N.withDependent("det|mark|discourse", N.form("що")),
      N.withHead("nsubj", N.form("що"))
    ),
    N.withDependent("case", N.inFormSequence(0, "[ву]", "тому", "числі")),
    N.pos("adv.*").noPos("adj.*"),
    N.noSpaceAfter().directlyBefore(CommonPatterns.HYPHEN_NODE),
    CommonPatterns.possiblySkipDown("amod", N.withDependent("punct|amod",
      CommonPatterns.dot.andNot(CommonPatterns.lastWord))),
    N.directlyAfter(CommonPatterns.HYPHEN_NODE.noSpaceAfter().directlyAfter(CommonPatterns.capitalizedMiddle.noSpaceAfter())),
    N.inFormSequence(1, "на", "біс|виплат"),
    N.inFormSequence(0, "свят(ая?|е)", "святих"),
    // "я подруга"
    N.form("я|нуль"),
    N.inFormSequence(1, "понад", "половина|третина|сотня"),
    N.pos(".*v_naz.*numr").directlyAfter(N.form("понад")),
    N.form("тис|руб").directlyBefore(CommonPatterns.dot),
    N.form("персоналу|складу"),
    N.lemma("десятка|сотня"),
    N.pos("numr:.*").withHeadRelation("nmod"),
    StyleRules.naManir
  );

  /**
   * A dependent is taken only if it sits directly before a word that is neither a nummod dependent
   * nor a hyphen. It must not be a postposed det/amod next to a comma. It also must not be a det
   * whose next sibling, or that sibling's next sibling, is five or more.
   */
  private static final NodePattern takeAdjective = N
    .directlyBefore(NodePattern.not(NodePattern.or(N.withHeadRelation("nummod.*"), CommonPatterns.HYPHEN_NODE)
    )).andNot(
      N.withHeadRelation("det|amod").afterHead().andOr(
        N.directlyAfter(CommonPatterns.comma),
        N.directlyBefore(CommonPatterns.comma)
      )
    ).andNot(N.withHeadRelation("det").withNextSibling(NodePattern.or(n5Plus, N.withNextSibling(n5Plus))));

  private final Node main;
  /**
   * Holds only dependents that have at least one supported reading; see initForms.
   */
  private final List<Node> adjectives = new ArrayList<>();

  /**
   * Insertion order puts main first and then the adjectives, so the touched nodes and correctors
   * follow the same order.
   */
  private final Map<Node, LinkedHashSet<InflectedForm>> node2Features = new LinkedHashMap<>();

  /**
   * Allowed cases, together with the reason node or text used in the message.
   */
  private final FeatureRestriction<Case> possibleCases;

  /**
   * Null means any number is accepted.
   */
  private final Number numberRestriction;

  /**
   * The head's readings are stored even when they are empty. Both restrictions depend only on
   * main, not on the adjectives.
   */
  private AgreementSet(Node main, List<InflectedForm> onMain, List<Node> adjectives) {
    this.main = main;
    node2Features.put(main, new LinkedHashSet<>(onMain));
    for (var adj : adjectives) {
      adj = initForms(adj);
      if (adj != null) {
        this.adjectives.add(adj);
      }
    }
    possibleCases = calcPossibleCases(main);
    numberRestriction = calcNumberRestriction(main);
  }

  /**
   * Registers the node's readings as a side effect and returns null when it has none, so the
   * caller drops it.
   */
  @Nullable
  private Node initForms(Node node) {
    List<InflectedForm> forms = InflectedForm.fromPosTags(node);
    if (forms.isEmpty()) {
      return null;
    }
    node2Features.put(node, new LinkedHashSet<>(forms));
    return node;
  }

  /**
   * Returns null for heads matched by nonMain or heads without noun, adj or numr readings. The
   * second filter is needed because flatMap adds det, amod and conj dependents of each adjective,
   * and these must pass takeAdjective too.
   */
  @Nullable
  static AgreementSet create(Node main) {
    if (nonMain.matches(main)) return null;
    List<InflectedForm> onMain = InflectedForm.fromNPHead(main);
    if (onMain.isEmpty()) {
      return null;
    }
    List<Node> adjectives = StreamEx.of(main.findDependents("det.*|amod"))
      .filter(takeAdjective::matches)
      .flatMap(n -> StreamEx.of(n).append(n.findDependents("det|amod|conj")))
      .filter(takeAdjective::matches)
      .toList();
    return new AgreementSet(main, onMain, adjectives);
  }

  /**
   * Returns null when every node keeps at least one reading. A reading without a case always
   * passes the case test. For example, if the head reads only v_naz while the allowed set is
   * {v_rod}, the fix runs.
   */
  @Nullable
  NodeMatch check(NodeMatch match) {
    if (StreamEx.of(adjectives).append(main)
      .anyMatch(
        node -> filterCaseAndNumber(node2Features.get(node)).isEmpty()
      )
    ) {
      // all forms have wrong case / number
      return fixCaseAndNumber(match);
    }
    return null;
  }

  /**
   * The message lists the allowed cases' genitive names, sorted and deduplicated and joined with
   * "чи". When a number is restricted, its genitive label is appended.
   */
  private NodeMatch fixCaseAndNumber(NodeMatch match) {
    match = suggestCasesAndNumbers(match, new ArrayList<>(this.possibleCases.allowed()));
    List<String> caseNames = StreamEx.of(possibleCases.allowed()).sorted()
      .map(c -> c.presentableGen).distinct().toList();
    return match
      .withTouchedNodes(node2Features.keySet())
      .withMessage("Слово " + possibleCases.reason() + " вимагає " + MessageUtil.coordinate(caseNames, " чи ", " чи ") + " відмінка"
                   + (numberRestriction != null ? " " + numberRestriction.presentableGen : ""));
  }

  /**
   * Each candidate form adds its own corrector and reported nodes to the match, in the order
   * produced by possibleInflections.
   */
  private NodeMatch suggestCasesAndNumbers(NodeMatch match, List<Case> possibleCases) {
    List<InflectedForm> toTry = possibleInflections(possibleCases);
    for(InflectedForm form: toTry) {
      Map<Node, NodeCorrector> correctors = imposeFeatures(form);
      match = match.withCorrector(NodeCorrector.joinAll(correctors.values())).withReportedNodes(correctors.keySet());
    }
    return match;
  }

  /**
   * Genders come only from the head's readings. If there are none, all three genders are tried,
   * plus null, which leaves the slot as a class. Numbers come from the restriction, or else from
   * every node's readings. For cases {v_rod}, genders [f] and numbers [s, p], this yields (v_rod,
   * f, s) and then (v_rod, null, p). If no number is known at all, no candidates are produced.
   */
  private List<InflectedForm> possibleInflections(Collection<Case> possibleCases) {
    LinkedHashSet<InflectedForm> onMain = node2Features.get(main);
    ArrayList<InflectedForm> availableFeatures = Lists.newArrayList(Iterables.concat(node2Features.values()));

    List<Gender> genders = possibleFeatures(onMain, f -> f.gender);
    if (genders.isEmpty()) {
      Collections.addAll(genders, Gender.values());
      genders.add(null);
    }

    List<Number> numbers = numberRestriction != null
      ? List.of(numberRestriction)
      : possibleFeatures(availableFeatures, f -> f.number);

    List<InflectedForm> result = new ArrayList<>();
    for (Case caze : possibleCases) {
      // singular forms go first
      if (numbers.contains(Number.s)) {
        for (Gender gender: genders) {
          result.add(new InflectedForm(caze, gender, Number.s));
        }
      }
      InflectedForm plural = new InflectedForm(caze, null, Number.p);
      if (numbers.contains(Number.p)) {
        result.add(plural);
      }
    }
    return result;
  }

  /**
   * Drops null values and keeps the values in first-seen order.
   */
  private static <T> List<T> possibleFeatures(Collection<InflectedForm> forms, Function<InflectedForm, T> extractor) {
    return StreamEx.of(forms).map(extractor).filter(Objects::nonNull).distinct().toList();
  }

  private Set<InflectedForm> filterCaseAndNumber(Collection<InflectedForm> forms) {
    return StreamEx.of(forms)
      .filter(f -> f.matchesCase(possibleCases.allowed()) && f.matchesNumber(numberRestriction))
      .toSet();
  }

  /**
   * The first matching rule wins. Verb-governed dative is checked first, then the nominative of
   * two to four, then genitive-governing contexts, then genitive numerals, then the hyphenated
   * genitive preposition. Last come the cases of a preceding preposition, or all cases. So "три
   * предмети" gets nominative even where needsRod would also match.
   */
  static FeatureRestriction<Case> calcPossibleCases(Node node) {
    Node head = node.head();
    // "позує обом"
    if (head != null && needsDav.matches(node)) {
      return FeatureRestriction.restricted(head, Case.v_dav);
    }
    // три предмети, марш на три букви, пізно до двох, присвячена за п'ять кімнат;
    NodeMatch match = with234.match(node, NodeMatch.EMPTY);
    if (match != null) {
       return FeatureRestriction.restricted(match.getMarkedNode("Num"), Case.v_naz);
    }
    if (head != null && needsRod.matches(node)) {
      return FeatureRestriction.restricted(head, Case.v_rod);
    }

    // більше чверті і менше половини, трьох, десяти кімнат
    match = withGenNummod.match(node, NodeMatch.EMPTY);
    if (match != null) {
      return FeatureRestriction.restricted(match.getMarkedNode("Num"), Case.v_rod);
    }
    Node prep = findPreposition(node);
    if (Case.genHyphenatedPrep.matches(prep)) {
      // The reason is the preposition joined with the word two positions later, skipping the
      // hyphen between them.
      String complexPrep = prep.lowForm() + "-" + prep.neighbor(2).lowForm();
      return FeatureRestriction.restricted(prep.tree().treeSupport().quote(complexPrep), Case.v_rod);
    }
    // A preposition attached after the word is ignored.
    return prep != null && prep.isBefore(node) ? Case.calcPrepositionCases(prep) : Case.allCases;
  }

  /**
   * The first match wins: plural for two to four and for five or more; singular for exception
   * lemmas with two to four and for fractions without a plural genitive reading; plural in
   * needsRod contexts with a plural dative reading; otherwise no restriction.
   */
  private static Number calcNumberRestriction(Node node) {
    if (with234.matches(node) || withBilshe5.matches(node)) {
      return Number.p;
    }
    // одному з дверей
    if (with234Ex.matches(node) || withFractionNoGen.matches(node)) {
      return Number.s;
    }
    if (needsRod.matches(node) && node.hasPos(".*p:v_dav.*")) {
      return Number.p;
    }
    return null;
  }

  /**
   * Returns the single "case" dependent, or null.
   */
  @Nullable
  static Node findPreposition(Node node) {
    return node.findSingleDependent("case");
  }

  /**
   * Nodes that already have a reading unifying with the form are left unchanged. If any other node
   * cannot be inflected, the result is empty, so a form never yields a partial correction.
   */
  private Map<Node, NodeCorrector> imposeFeatures(@NotNull InflectedForm form) {
    Map<Node, NodeCorrector> result = new LinkedHashMap<>();
    for (Map.Entry<Node, LinkedHashSet<InflectedForm>> entry : node2Features.entrySet()) {
      Node target = entry.getKey();
      if (entry.getValue().stream().anyMatch(f -> f.unify(form) != null)) continue;
      NodeCorrector correctors = form.inflect(target);
      if (correctors == null) {
        return Collections.emptyMap();
      }
      result.put(target, correctors);
    }
    return result;
  }

  @Override
  public String toString() {
    return "AgreementSet{" +
      "main=" + main +
      ", possibleCases=" + possibleCases +
      '}';
  }

  /**
   * A component is null when the tag carried no such feature.
   */
  record InflectedForm (Case caze, Gender gender, Number number) {
    /**
     * Only noun, adj and numr readings produce forms.
     */
    private static final Pattern supportedPosTags = Pattern.compile("noun.*|adj.*|numr.*");

    /**
     * Returns null as soon as one of case, gender or number is incompatible; otherwise returns the
     * component-wise unified values.
     */
    @Nullable
    InflectedForm unify(InflectedForm another) {
      if (!FeatureUtil.areCompatible(this.caze, another.caze)) return null;
      if (!FeatureUtil.areCompatible(this.gender, another.gender)) return null;
      if (!FeatureUtil.areCompatible(this.number, another.number)) return null;
      return new InflectedForm(
        FeatureUtil.unifyValues(this.caze, another.caze),
        FeatureUtil.unifyValues(this.gender, another.gender),
        FeatureUtil.unifyValues(this.number, another.number)
      );
    }

    boolean matchesCase(Set<Case> possibleCases) {
      return caze == null || possibleCases.contains(caze);
    }

    /**
     * Null restriction accepts any number, including a null number.
     */
    boolean matchesNumber(Number numberRestriction) {
      return numberRestriction == null || number == numberRestriction;
    }

    /**
     * The order matters: an adj attached as amod, a noun not attached as det, any adj, then a
     * numr. Returning null makes imposeFeatures discard the whole form.
     */
    @Nullable
    private NodeCorrector inflect(Node target) {
      assert caze != null;
      if (target.hasPos("adj.*") && target.hasHeadRelation("amod")) {
        return inflectNounLike(target, "adj");
      }
      if (target.hasPos("noun.*") && !target.hasHeadRelation("det")) {
        return inflectNounLike(target, "noun");
      }
      if (target.hasPos("adj.*")) {
        return inflectNounLike(target, "adj");
      }
      if (target.hasPos("numr.*")) {
        return inflectNounLike(target, "numr");
      }
      return null;
    }

    /**
     * Rewrites the tag: it keeps the part of speech and the middle sections, puts the gender (or
     * else the number, or else the class [mfnsp]) in the gender/number slot, sets the case, and
     * lets rinanim and predic appear. For (v_rod, f, s) on an adj, the replacement is
     * "adj$1:f:v_rod(:rinanim)?$4(:predic)?".
     */
    private NodeCorrector inflectNounLike(Node target, String pos) {
      String genderNumberRegexp = gender != null ? gender.toString() : 
                                  (number != null ? number.toString() : "[mfnsp]");
      return NodeCorrector.inflect(target, 
        pos + "(:.*)?(:[mfnsp]):(v_...)(.*)", 
        pos + "$1:" + genderNumberRegexp + ":" + caze + "(:rinanim)?$4(:predic)?");
    }

    static List<InflectedForm> fromPosTags(Node node) {
      return fromPosTags(node.tagIndependently().posReadings());
    }

    /**
     * Identical forms from different readings collapse into one, and the first-seen order is kept.
     */
    static List<InflectedForm> fromPosTags(List<String> posReadings) {
      Set<InflectedForm> result = new LinkedHashSet<>();
      for (String pos: posReadings) {
        if (!supportedPosTags.matcher(pos).matches()) continue;
        InflectedForm features = fromPos(pos);
        if (features != null) {
          result.add(features);
        }
      }
      return new ArrayList<>(result);
    }

    /**
     * Splits the tag on ':' and picks enum constants from its sections; a tag with no case, gender
     * or number gives null. A gender implies singular, so "adj:f:v_rod" gives (v_rod, f, s).
     */
    private static InflectedForm fromPos(String pos) {
      Set<String> sections = Set.of(StringUtils.split(pos, ':'));
      Case caze = FeatureUtil.findEnumConstant(sections, Case.values());
      Gender gender = FeatureUtil.findEnumConstant(sections, Gender.values());
      Number number = FeatureUtil.findEnumConstant(sections, Number.values());
      return caze == null && gender == null && number == null ? null :
             new InflectedForm(caze, gender, gender != null ? Number.s : number);  // gender is singular
    }

    static List<InflectedForm> fromNPHead(Node main) {
      return fromPosTags(main);
    }
  }

  private enum Gender { m, f, n }

  private enum Number {
    s("однини"),
    p("множини");

    /**
     * Genitive label of the number, appended to the message.
     */
    private final String presentableGen;

    Number(String presentableGen) {
      this.presentableGen = presentableGen;
    }
  }
}
