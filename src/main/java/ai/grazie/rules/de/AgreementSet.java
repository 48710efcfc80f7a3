package ai.grazie.rules.de;

import ai.grazie.rules.common.FeatureRestriction;
import ai.grazie.rules.common.FeatureUtil;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * A noun phrase whose words agree in case, number and gender: its head with the determiners and
 * adjectives on it, each with the features its readings allow, and the cases its governor allows.
 */
class AgreementSet {
  /**
   * A determiner, adjective or numeral that only fits a plural noun: "mehrere", "zwei", and quantifiers
   * like "viele", which the tagger also reads as rare feminine singulars.
   */
  static final NodePattern detWithPlural = or(
    N.onlyPos("(ART|PRO|ADJ|PA[12]):.*PLU.*"),
    N.form("viele|wenige|einige|etliche|zahlreiche|beide|diverse"),
    N.pos("ZAL").noForm("eins?|1"));

  /**
   * The restriction for words with no governor or an unrecognised relation: every case is allowed.
   */
  private static final FeatureRestriction<Case> anyCase = FeatureRestriction.restricted("", Case.values());

  private final Node main;
  /** The head first, then its determiners and adjectives, each with the forms its readings allow. */
  private final Map<Node, List<InflectedForm>> node2Forms;
  final FeatureRestriction<Case> possibleCases;
  final @Nullable Number numberRestriction;

  private AgreementSet(Node main, Map<Node, List<InflectedForm>> node2Forms) {
    this.main = main;
    this.node2Forms = node2Forms;
    // Both are computed once from the tree at construction.
    possibleCases = calcPossibleCases(main);
    numberRestriction = calcNumberRestriction(main);
  }

  /** The noun phrase of a noun or pronoun, or null when the word has no such reading. */
  static @Nullable AgreementSet create(Node main) {
    return create(main, "(SUB|EIG|PRO):.*");
  }

  /** Like {@link #create}, but a head of any inflected part of speech will do, as misparsed trees give. */
  static @Nullable AgreementSet createRelaxed(Node main) {
    return create(main, "(SUB|EIG|PRO|ADJ|PA[12]|ART):.*");
  }

  private static @Nullable AgreementSet create(Node main, String headPos) {
    List<InflectedForm> onMain = InflectedForm.fromPosTags(main, headPos);
    if (onMain.isEmpty()) return null;
    // Without a determiner the adjectives are declined as the preposition or its absence asks.
    AdjDeclination declination = main.findDependents("det(:poss)?").isEmpty() ? AdjDeclination.fromNPHead(main) : null;
    Map<Node, List<InflectedForm>> forms = new LinkedHashMap<>();
    // The head carries the declination so that it unifies with the adjectives' declinations.
    forms.put(main, StreamEx.of(onMain).map(f -> f.withDeclination(declination)).toList());
    for (Node dep : main.findDependents("det(:poss)?|amod")) {
      // Words without inflected readings ("lila", numerals) agree with anything and are left out.
      List<InflectedForm> onDep = InflectedForm.fromPosTags(dep, "(ART|PRO|ADJ|PA[12]):.*");
      if (!onDep.isEmpty()) forms.put(dep, onDep);
    }
    return new AgreementSet(main, forms);
  }

  /** The readings that all words of the phrase share, also fitting the number a numeral asks. */
  private List<InflectedForm> unifiedForms() {
    // Starts from one form that is unrestricted except for the numeral's number, so "zwei" rules
    // out singular readings.
    List<InflectedForm> result = List.of(new InflectedForm(null, numberRestriction, null, null, null));
    for (List<InflectedForm> forms : node2Forms.values()) {
      List<InflectedForm> next = new ArrayList<>();
      for (InflectedForm a : result) {
        for (InflectedForm b : forms) {
          InflectedForm unified = a.unify(b);
          // Duplicates are dropped to keep the product small. Once a word has no fitting reading,
          // the result is empty and stays empty.
          if (unified != null && !next.contains(unified)) next.add(unified);
        }
      }
      result = next;
    }
    return result;
  }

  /** The words of the phrase have no reading in common. */
  boolean hasAgreementIssue() {
    return unifiedForms().isEmpty();
  }

  /** No reading of the phrase is in a case that its preposition or verb allows. */
  boolean hasGovernmentIssue() {
    List<InflectedForm> forms = unifiedForms();
    // When the words disagree, the head's own readings are judged instead.
    if (forms.isEmpty()) forms = node2Forms.get(main);
    // A reading without a case counts as allowed.
    return StreamEx.of(forms).noneMatch(f -> f.caze == null || possibleCases.allowed().contains(f.caze));
  }

  Set<Gender> calcPossibleGenders() {
    List<InflectedForm> forms = unifiedForms();
    if (forms.isEmpty()) forms = node2Forms.get(main);
    Set<Gender> result = EnumSet.noneOf(Gender.class);
    StreamEx.of(forms).map(InflectedForm::gender).nonNull().forEach(result::add);
    return result;
  }

  /** Readings of the phrase that agree, or those of its head when the words disagree. */
  List<InflectedForm> calcForms() {
    List<InflectedForm> forms = unifiedForms();
    return forms.isEmpty() ? node2Forms.get(main) : forms;
  }

  /**
   * Correctors putting each word of the phrase into the form; words that already fit it are left
   * alone, and so is the head unless includeMain.
   */
  Map<Node, NodeCorrector> imposeFeatures(InflectedForm form, boolean includeMain) {
    Map<Node, NodeCorrector> result = new LinkedHashMap<>();
    for (Map.Entry<Node, List<InflectedForm>> entry : node2Forms.entrySet()) {
      Node target = entry.getKey();
      // Skips the head unless includeMain, and any word already having a reading compatible with
      // the form.
      if (target == main && !includeMain || StreamEx.of(entry.getValue()).anyMatch(f -> f.unify(form) != null)) continue;
      NodeCorrector corrector = form.inflect(target);
      // One word that can't be inflected voids the whole correction: an empty map, never a partial
      // one.
      if (corrector == null) return Map.of();
      result.put(target, corrector);
    }
    return result;
  }

  /**
   * The cases that the word's governor allows: those of its preposition's tags, nominative for
   * subjects, accusative for objects, dative for indirect objects, genitive for a noun on a noun.
   */
  static FeatureRestriction<Case> calcPossibleCases(Node node) {
    for (Node prep : node.findDependents("case")) {
      Set<Case> cases = Case.prepositionCases(prep);
      // The first preposition with known cases decides, and the restriction is tied to the
      // preposition node.
      if (!cases.isEmpty()) return FeatureRestriction.restricted(prep, cases.toArray(Case[]::new));
    }
    Node head = node.head();
    if (head == null) return anyCase;
    // Any other relation leaves every case allowed.
    Case required = switch (node.headRelation()) {
      case "nsubj", "nsubj:pass" -> Case.NOM;
      case "obj" -> Case.AKK;
      case "iobj" -> Case.DAT;
      case "nmod", "nmod:poss" -> Case.GEN;
      default -> null;
    };
    return required == null ? anyCase : FeatureRestriction.restricted(head, required);
  }

  private static @Nullable Number calcNumberRestriction(Node node) {
    Node num = node.findSingleDependent("nummod");
    if (num == null) return null;
    // "1", "ein", "eins", "eine", "einem", "einen", "einer" and "eines" ask for singular; every
    // other numeral asks for plural.
    return num.hasForm("1|eins?|eine[mnrs]?") ? Number.SIN : Number.PLU;
  }

  /** Genders as LanguageTool tags them; ALG ("allgemein") fits every gender. */
  enum Gender { MAS, FEM, NEU, ALG }

  enum Number { SIN, PLU }

  enum Person { P1, P2, P3 }

  /** Features of one reading; null, and the gender ALG, fit any value. */
  record InflectedForm(@Nullable Gender gender, @Nullable Number number, @Nullable Case caze,
                       @Nullable AdjDeclination declination, @Nullable Person person) {
    InflectedForm {
      // ALG becomes null so that it unifies with any gender and compares equal to an unspecified
      // gender.
      if (gender == Gender.ALG) gender = null;
    }

    InflectedForm withDeclination(@Nullable AdjDeclination declination) {
      return new InflectedForm(gender, number, caze, declination, person);
    }

    @Nullable InflectedForm unify(InflectedForm other) {
      // All five features must be compatible for the readings to unify.
      if (!FeatureUtil.areCompatible(gender, other.gender) || !FeatureUtil.areCompatible(number, other.number) ||
          !FeatureUtil.areCompatible(caze, other.caze) || !FeatureUtil.areCompatible(declination, other.declination) ||
          !FeatureUtil.areCompatible(person, other.person)) {
        return null;
      }
      return new InflectedForm(FeatureUtil.unifyValues(gender, other.gender), FeatureUtil.unifyValues(number, other.number),
                               FeatureUtil.unifyValues(caze, other.caze), FeatureUtil.unifyValues(declination, other.declination),
                               FeatureUtil.unifyValues(person, other.person));
    }

    /** Forms of the node's readings whose tags match posRegex. */
    static List<InflectedForm> fromPosTags(Node node, String posRegex) {
      // The set drops readings that have identical features but keeps their order.
      Set<InflectedForm> result = new LinkedHashSet<>();
      for (String pos : node.posReadings()) {
        if (!pos.matches(posRegex)) continue;
        List<String> sections = Arrays.asList(pos.split(":"));
        AdjDeclination declination = FeatureUtil.findEnumConstant(sections, AdjDeclination.values());
        // Determiners show which declination they ask of adjectives.
        if (pos.matches("ART:DEF.*|PRO:DEM.*")) declination = AdjDeclination.DEF;
        else if (pos.matches("ART:IND.*|PRO:POS.*") || node.hasLemma("kein")) declination = AdjDeclination.IND;
        result.add(new InflectedForm(FeatureUtil.findEnumConstant(sections, Gender.values()),
                                     FeatureUtil.findEnumConstant(sections, Number.values()),
                                     FeatureUtil.findEnumConstant(sections, Case.values()),
                                     declination, pos.matches("(SUB|EIG):.*") ? Person.P3 : null));
      }
      return new ArrayList<>(result);
    }

    /** A corrector to this form by the word's part of speech, or null for words that don't inflect so. */
    @Nullable NodeCorrector inflect(Node target) {
      // Unknown features become "[A-Z]+", so the target tag may keep any value there.
      String c = caze == null ? "[A-Z]+" : caze.name();
      String n = number == null ? "[A-Z]+" : number.name();
      String g = gender == null ? "[A-Z]+" : gender.name();
      String d = declination == null ? "[A-Z]+" : declination.name();
      // Articles keep DEF or IND: dative singular feminine gives "ART:DEF:DAT:SIN:FEM".
      if (target.hasPos("ART:.*")) return NodeCorrector.inflect(target, "ART:(DEF|IND):.*", "ART:$1:" + c + ":" + n + ":" + g);
      // Pronouns keep their first section and everything after the gender.
      if (target.hasPos("PRO:.*")) return NodeCorrector.inflect(target, "PRO:([A-Z]+):[A-Z]+:[A-Z]+:[A-Z]+(.*)", "PRO:$1:" + c + ":" + n + ":" + g + "$2");
      if (target.hasPos("(ADJ|PA[12]):.*")) {
        // Adjectives keep their fifth section and the rest: "ADJ:NOM:SIN:MAS:GRU:DEF" to
        // accusative mixed becomes "ADJ:AKK:SIN:MAS:GRU:IND".
        return NodeCorrector.inflect(target, "(ADJ|PA[12]):[A-Z]+:[A-Z]+:[A-Z]+:([A-Z]+):[A-Z]+(.*)", "$1:" + c + ":" + n + ":" + g + ":$2:" + d + "$3");
      }
      // Nouns keep their own gender.
      if (target.hasPos("(SUB|EIG):.*")) return NodeCorrector.inflect(target, "(SUB|EIG):[A-Z]+:[A-Z]+:(.*)", "$1:" + c + ":" + n + ":$2");
      // Other parts of speech can't be put into the form.
      return null;
    }
  }
}
