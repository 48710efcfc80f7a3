/*
 * Models the gender, number, person, case and animacy of a Russian word, reads them from the
 * colon-separated POS tags of a node's readings, and turns a unified feature set into
 * NodeCorrector suggestions that re-inflect another word to agree. fromPosTags and fromNPHead
 * build candidate lists from a node; fromNPHead serves noun-phrase heads and adds lexical
 * overrides and plural guesses. unify merges two forms, and inflect then dispatches on the
 * target's POS to a per-category method that builds a target tag regex from the stored features.
 * Instances are immutable, and the with* methods return modified copies.
 */
package ai.grazie.rules.ru;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.FeatureUtil;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.tree.TreeSupport;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The morphological features (gender, number, person, case, animacy) of a Russian word; {@link #unify} combines the features
 * of two different words, producing a new set of features which both words can agree on.
 */
class InflectedForm {
  /**
   * Quantity nouns; a noun with one of these lemmas, or with one as an nmod dependent, matches
   * isPossiblyPlural, so a plural form is also offered for agreement.
   */
  private static final NodePattern count = NodePattern.N.lemma(
    "ряд|большинство|меньшинство|часть|множество|половина|треть|четверть|десяток|тысяча|миллион|миллиард");
  /**
   * Nouns tagged masculine that additionalGender reports as possibly feminine, so inflectPastVerb
   * accepts both gender forms of a past verb with such a subject.
   */
  private static final NodePattern possiblyFeminine = NodePattern.N.lemma(
    ".*тель|.*олог|директор|депутат|сенатор|губернатор|канцлер|секретарь|пресс-секретарь|" +
      "корреспондент|политик|помощник|автор|министр|тренер|начальник|адвокат|врач|замдиректора|риелтор|хирург|" +
      "педиатр|молодец|критик");
  /**
   * The reverse of possiblyFeminine: additionalGender reports these lemmas as possibly masculine.
   */
  private static final NodePattern possiblyMasculine = NodePattern.N.lemma("звезда|ракетка");
  private static final NodePattern vmesteS = NodePattern.N.inFormSequence(0, new String[]{"вместе|наряду", "с"});
  /**
   * A noun joined to another by "с", either as an nmod with a "с" case marker or through "вместе
   * с"/"наряду с"; for such subjects inflectPastVerb does not force a plural verb.
   */
  private static final NodePattern xWithY = NodePattern.or(
    NodePattern.N.withDependent("nmod", NodePattern.N.withDependent("case", NodePattern.N.lemma("с"))),
    NodePattern.N.withDependent("advmod", vmesteS),
    NodePattern.N.withNextSibling(vmesteS)
  );

  /**
   * fromNPHead returns no forms for these capitalized name-like words (name tags other than lemma
   * маша, or forms ending in ин/ов), so no agreement is derived from them.
   */
  private static final NodePattern possibleFamilyName = CommonPatterns.capitalized.andOr(
    NodePattern.N.pos("NN:Name:.*").noLemma("маша"),
    NodePattern.N.formCaseSensitive("[А-ЯЁ].*(ин|ов)"));

  /**
   * First- and second-person forms carry no gender but may be masculine or feminine, never neuter;
   * possibleGenders uses this set so such a form fails to unify with a neuter one.
   */
  static final EnumSet<Gender> P12Genders = EnumSet.of(Gender.Masc, Gender.Fem);
  /**
   * A noun, marked "Noun", whose amod adjective stands before it and has its own conj dependent;
   * isPossiblyPlural includes it.
   */
  private static final NodePattern withConjAdj = NodePattern.N.markAs("Noun")
    .withDependent("amod", NodePattern.N.before("Noun").withDependent("conj"));
  /**
   * Forms of сам; some strings, such as "самого", also match samyj, and inflectLongAdj drops only
   * those matching this pattern but not samyj.
   */
  private static final Pattern sam = Pattern.compile("сам(|ого|ому|им|ом|а|ой|у|о|и|их|ими)");
  private static final Pattern samyj = Pattern.compile("сам(ый|ого|ому|ым|ом|ая|ой|ую|ое|ые|ых|ыми?)");
  /**
   * A form of самый attached by amod to a head with lemma тот; when it matches, suggestions that
   * are only forms of сам are dropped.
   */
  private static final NodePattern definitelySamyj = NodePattern.N.form(samyj.pattern()).withHead("amod", NodePattern.N.lemma("тот"));
  /**
   * fromNPHead treats these lemmas as masculine singular animate third person, whatever their tags
   * say.
   */
  private static final NodePattern masc = NodePattern.N.lemma("кто-то|кто-либо|кто-нибудь|никто");
  /**
   * These lemmas, when they have no fixed dependent, give a neuter singular inanimate third-person
   * form.
   */
  private static final NodePattern neut = NodePattern.N.lemma("много|немало|немного|мало|что|что-то|что-либо|что-нибудь|ничто|это")
    .noDependents("fixed");
  /**
   * кто yields both masculine singular and plural animate forms; the form "ком" is excluded and
   * handled through its tags.
   */
  private static final NodePattern who = NodePattern.N.lemma("кто").noForm("ком");
  /**
   * A noun tag ending in its gender with no number section; fromNPHead adds a plural copy, because
   * the constructor would otherwise default such a form to Sin.
   */
  private static final Pattern genderedNounWithoutNumber = Pattern.compile("NN:[^:]*:(Masc|Fem|Neut)");
  /**
   * Only past, present and future verbs, adjectives, participles and ordinals are read by
   * fromPosTags; other readings are ignored.
   */
  private static final Pattern supportedPosTags = Pattern.compile("VB:(Past|Real|Fut):.*|ADJ:.*|PT.*|Ord.*");
  /**
   * All-uppercase nouns; fromNPHead returns no forms for them.
   */
  private static final NodePattern isUpperCaseNoun = NodePattern.N.pos("NN:.*").formCaseSensitive("\\p{Lu}+");
  /**
   * "все" additionally gets neuter copies of its forms in fromNPHead.
   */
  private static final NodePattern all = NodePattern.N.lemma("все");

  enum Person { P1, P2, P3 }

  enum Number { Sin, PL }

  enum Gender { Masc, Neut, Fem }

  enum Animacy { Anim, Inanim }

  /**
   * Each feature may be null, meaning it is not specified; matchesCase, for example, accepts any
   * case when caze is null.
   */
  final Gender gender;
  final Number number;
  final Person person;
  final Case caze;
  final Animacy animacy;


  /**
   * The assert requires at least one feature. A known gender with no number implies Sin, so (Fem,
   * null, ...) is stored as Fem+Sin; an explicit PL is kept even when a gender is given.
   */
  InflectedForm(@Nullable Gender gender, @Nullable Number number, @Nullable Person person, @Nullable Case caze, @Nullable Animacy animacy) {
    assert gender != null || number != null || person != null || caze != null || animacy != null;
    this.gender = gender;
    this.number = number != null ? number : gender != null ? Number.Sin : null;
    this.person = person;
    this.caze = caze;
    this.animacy = animacy;
  }

  InflectedForm withGender(@NotNull Gender gender) {
    return new InflectedForm(gender, number, person, caze, animacy);
  }

  InflectedForm withNumber(@NotNull Number number) {
    return new InflectedForm(gender, number, person, caze, animacy);
  }

  InflectedForm withCase(@NotNull Case caze) {
    return new InflectedForm(gender, number, person, caze, animacy);
  }

  /**
   * Returns null instead of a form with only person and case removed when nothing else would
   * remain, since the constructor asserts at least one non-null feature.
   */
  @Nullable
  InflectedForm removeCasePerson() {
    if (gender == null && number == null && animacy == null) {
      return null;
    }
    return new InflectedForm(gender, number, null, null, animacy);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof InflectedForm)) return false;
    InflectedForm that = (InflectedForm)o;
    return gender == that.gender && number == that.number && person == that.person && caze == that.caze && animacy == that.animacy;
  }

  @Override
  public int hashCode() {
    return Objects.hash(gender, number, person, caze, animacy);
  }

  boolean matchesCase(Set<Case> possibleCases) {
    return caze == null || possibleCases.contains(caze);
  }

  /**
   * Splits the tag at ':' and looks for each enum's constant among the sections; Set.of rejects a
   * tag that repeats a section. Returns null when no feature is found, otherwise a form with Sin
   * implied by any gender.
   */
  private static InflectedForm fromPos(String pos) {
    Set<String> sections = Set.of(StringUtils.split(pos, ':'));
    Gender gender = FeatureUtil.findEnumConstant(sections, Gender.values());
    Number number = FeatureUtil.findEnumConstant(sections, Number.values());
    Person person = FeatureUtil.findEnumConstant(sections, Person.values());
    Case caze = FeatureUtil.findEnumConstant(sections, Case.values());
    Animacy animacy = FeatureUtil.findEnumConstant(sections, Animacy.values());
    return gender == null && number == null && person == null && caze == null && animacy == null ? null :
           new InflectedForm(gender, number, person, caze, animacy);
  }

  @Override
  public String toString() {
    // Joins the non-null features with "+" in the order gender, number, person, case, animacy, for
    // example "Fem+Sin".
    return StreamEx.<Object>of(gender).append(number).append(person).append(caze).append(animacy).filter(Objects::nonNull).joining("+");
  }

  /**
   * An explicit gender gives a one-element set; a gender-less P1 or P2 gives Masc or Fem; anything
   * else allows all three genders.
   */
  private EnumSet<Gender> possibleGenders() {
    if (gender != null) {
      return EnumSet.of(gender);
    }
    if (person == Person.P1 || person == Person.P2) {
      return P12Genders;
    }
    return EnumSet.allOf(Gender.class);
  }

  /**
   * Genders must share a value: a P1 form and a Neut form give an empty intersection and null,
   * while P1 with Fem passes. The remaining features are then checked pairwise before the merged
   * form is built.
   */
  @Nullable
  InflectedForm unify(InflectedForm another) {
    Sets.SetView<Gender> genders = Sets.intersection(possibleGenders(), another.possibleGenders());
    if (genders.isEmpty()) {
      return null;
    }
    if (!FeatureUtil.areCompatible(number, another.number)) {
      return null;
    }
    if (!FeatureUtil.areCompatible(person, another.person)) {
      return null;
    }
    if (!FeatureUtil.areCompatible(caze, another.caze)) {
      return null;
    }
    if (!FeatureUtil.areCompatible(animacy, another.animacy)) {
      return null;
    }

    return new InflectedForm(FeatureUtil.unifyValues(gender, another.gender),
                             FeatureUtil.unifyValues(number, another.number),
                             FeatureUtil.unifyValues(person, another.person),
                             FeatureUtil.unifyValues(caze, another.caze),
                             FeatureUtil.unifyValues(animacy, another.animacy));
  }

  /**
   * The checks run in a fixed order, so an ADJ-tagged participle that heads a clause skips the
   * adjective branch and reaches the participle branch. "это" is left alone when agreeing with a
   * verb or with itself, and "что" is not inflected as a pronoun. Returns null when no category
   * applies.
   */
  @Nullable
  NodeCorrector inflect(Node toInflect, Node main, Set<Case> possibleCases) {
    if (toInflect.hasForm("это") && (main.hasPos("VB") || main == toInflect)) {
      return null;
    }

    if (toInflect.hasPos("VB:Past:.*")) {
      return inflectPastVerb(main, toInflect);
    }

    if (toInflect.hasPos("VB:(Real|Fut):.*")) {
      return inflectNonPastVerb(toInflect);
    }

    // Adjective and participle branches require gender or number, because genderNumberRegexp
    // throws when both are null.
    if (toInflect.hasPos("ADJ:.*") && (gender != null || number != null) && !(toInflect.hasPos("PT.*") && RussianTreePatterns.clause.matches(toInflect))) {
      return inflectAdj(toInflect, possibleCases);
    }

    if (toInflect.hasPos("PT.*") && (gender != null || number != null)) {
      return inflectParticiple(toInflect, possibleCases);
    }

    if (toInflect.hasPos("NN:.*")) {
      return inflectNoun(toInflect, possibleCases);
    }

    if (toInflect.hasPos("PNN:.*") && !toInflect.hasForm("что")) {
      return inflectPronoun(toInflect, possibleCases);
    }

    if (toInflect.hasPos("Num.*")) {
      return inflectNum(toInflect, possibleCases);
    }

    return null;
  }

  /**
   * Cardinal NumC tags take only case. Other Num tags also need gender or number, e.g. Fem with
   * cases {Nom} gives "Num:Fem:(Nom)".
   */
  private NodeCorrector inflectNum(Node toInflect, Set<Case> possibleCases) {
    if (toInflect.hasPos("NumC:.*")) {
      return NodeCorrector.inflect(toInflect, "NumC:.*", "NumC:" + enumRegexp(possibleCases));
    }
    if (gender == null && number == null) {
      return null;
    }
    return NodeCorrector.inflect(toInflect, "Num:.*", "Num:" + genderNumberRegexp() + ":" + enumRegexp(possibleCases));
  }

  /**
   * Keeps the tense ($1) and the STR|DST section ($2) of the existing tag; a full participle also
   * gets case, a short one only gender or number, and the two correctors are tried through or.
   */
  private NodeCorrector inflectParticiple(Node toInflect, Set<Case> possibleCases) {
    NodeCorrector full =
      NodeCorrector.inflect(toInflect, "PT:(Real|Past):.*:.*:(STR|DST):.*:.*",
                            "PT:$1:.*:.*:$2:" + genderNumberRegexp() + ":" + enumRegexp(possibleCases));
    NodeCorrector inflectShort =
      NodeCorrector.inflect(toInflect, "PT_Short:(Real|Past):.*:.*:(STR|DST):.*",
                            "PT_Short:$1:.*:.*:$2:" + genderNumberRegexp());
    return full.or(inflectShort);
  }

  private NodeCorrector inflectAdj(Node adj, Set<Case> possibleCases) {
    if (adj.hasPos("ADJ:Short:.*")) {
      return NodeCorrector.inflect(adj, "ADJ:Short:.*", "ADJ:Short:" + genderNumberRegexp());
    }
    if (adj.hasPos("ADJ:(MPR|Posit):.*")) {
      // Long adjectives are inflected inside a supplier so that inflectLongAdj can filter the raw
      // suggestions before they are used.
      return NodeCorrector.replaceNodes(adj, adj, () -> inflectLongAdj(adj, possibleCases));
    }
    return null;
  }

  private List<String> inflectLongAdj(Node adj, Set<Case> possibleCases) {
    String caseRegexp = caseRegexp(possibleCases);
    // Accusative is detected by "V" appearing in the case regex, as in "(Nom|V)".
    boolean needAcc = caseRegexp.contains("V");
    boolean removeSam = definitelySamyj.matches(adj);
    TreeSupport support = adj.tree().treeSupport();
    List<String> suggestions = support.inflectNode(adj, "ADJ:(MPR|Posit):.*", "ADJ:$1:" + genderNumberRegexp() + ":" + caseRegexp);
    return StreamEx.of(suggestions).filter(s -> {
      // For an accusative target with known animacy, a suggestion whose retagged form implies the
      // other animacy is dropped, keeping only the form that matches the noun's animacy.
      if (needAcc && animacy != null && !FeatureUtil.areCompatible(animacy, guessAccAdjAnimacy(support, s))) {
        return false;
      }
      if (removeSam && sam.matcher(s).matches() && !samyj.matcher(s).matches()) {
        return false;
      }
      return true;
    }).toList();
  }

  /**
   * PL takes priority over gender because plural tags carry no gender: Fem+PL gives "PL", Masc+Sin
   * gives "Masc", and a gender-less Sin gives "Sin".
   */
  private String genderNumberRegexp() {
    return Objects.requireNonNull(number == Number.PL ? number : gender != null ? gender : number).toString();
  }

  /**
   * A case already fixed in this form overrides the caller's allowed cases.
   */
  private String caseRegexp(Set<Case> possibleCases) {
    if (caze != null) {
      return caze.toString();
    }
    return enumRegexp(possibleCases);
  }

  private NodeCorrector inflectNonPastVerb(Node verb) {
    // A missing person defaults to third person, as for nouns used as subjects.
    Person person = this.person != null ? this.person : Person.P3;
    return NodeCorrector.inflect(verb, "VB:(Real|Fut):.*", "VB:$1:.*:.*:" + number + ":" + person);
  }

  private NodeCorrector inflectPastVerb(Node subject, Node verb) {
    // A singular form cannot fix the verb when the subject has a conj or cc dependent, since the
    // coordinated subject may call for a plural.
    if (number == Number.Sin && subject.hasDependent("conj|cc")) {
      return null;
    }

    // With a "с"-phrase subject, plural is not forced and the gender branch below applies instead.
    if (number == Number.PL && !xWithY.matches(subject)) {
      return NodeCorrector.inflect(verb, "VB:Past:.*", "VB:Past:.*:.*:PL");
    }
    if (gender != null) {
      // EnumSet.of returns a new set, so adding the extra gender does not touch shared state; e.g.
      // a Masc subject with a possiblyFeminine lemma yields "(Masc|Fem)".
      Set<Gender> genders = EnumSet.of(gender);
      Gender additional = additionalGender(subject);
      if (additional != null) {
        genders.add(additional);
      }

      return NodeCorrector.inflect(verb, "VB:Past:.*", "VB:Past:.*:.*:" + enumRegexp(genders));
    }
    // Gender-less P1/P2: singular past verbs may be masculine or feminine; a plural reaching here,
    // as with a "с"-phrase subject, gives no suggestion.
    if (person == Person.P1 || person == Person.P2) {
      if (number == Number.PL) {
        return null;
      }
      return NodeCorrector.inflect(verb, "VB:Past:.*", "VB:Past:.*:.*:(Masc|Fem)");
    }
    return null;
  }

  private NodeCorrector inflectNoun(Node noun, Set<Case> possibleCases) {
    if (noun.hasPos("NN:Name:.*") && number == Number.PL) {
      return null;
    }
    // Also returns null when person is null, so only forms explicitly in the third person inflect
    // nouns.
    if (person != Person.P3) {
      return null;
    }

    String genders = gender != null ? gender.toString() : ".*";

    // A lowercase word that, tagged on its own, can be a family name is inflected only from its
    // Anim/Inanim readings, so it is treated as a common noun.
    if (!CommonPatterns.capitalized.matches(noun) && noun.tagIndependently().hasPos("NN:Fam:.*")) {
      return NodeCorrector.inflect(noun, "NN:(Anim|Inanim).*", "NN:.*:" + genders + ":" + number + ":" + caseRegexp(possibleCases));
    }
    return NodeCorrector.inflect(noun, "NN:.*", "NN:.*:" + genders + ":" + number + ":" + caseRegexp(possibleCases));
  }

  private NodeCorrector inflectPronoun(Node pronoun, Set<Case> possibleCases) {
    // A nominative pronoun depending on an infinitive without a preposition is moved to a case
    // starting with D; its head cannot be null because it is not the root.
    if (pronoun.hasPos("PNN:.*:Nom.*") && !pronoun.hasHeadRelation("root") &&
        Objects.requireNonNull(pronoun.head()).hasPos("VB:INF:.*") && !pronoun.hasDependent("case")) {
      return NodeCorrector.inflect(pronoun, "PNN:.*", "PNN:" + number + ":D.*");
    }
    // A nominative pronoun without a determiner is synthesized anew from the pronoun that
    // synthesizeNomPronoun picks, so its person and gender can change too, not just its case.
    if (pronoun.hasPos("PNN:.*:Nom.*") && !pronoun.hasDependent("det")) {
      List<String> suggestions = pronoun.tree().treeSupport()
        .synthesize("", synthesizeNomPronoun(), "PNN:(.*)", "PNN:" + number + ":" + caseRegexp(possibleCases) + ".*");
      return NodeCorrector.replace(pronoun, RussianTreeSupport.chooseImNim(pronoun, suggestions));
    }
    return NodeCorrector.inflect(pronoun, "PNN:.*", "PNN:" + number + ":" + caseRegexp(possibleCases) + ".*");
  }

  /**
   * A subject before its head with a singular conj dependent, and with no conj joined by "и" or
   * "да".
   */
  static final NodePattern isPossiblySingular =
    NodePattern.N.beforeHead().withHeadRelation("nsubj.*").withDependent("conj", NodePattern.N.pos(".*Sin.*"))
      .noDependents("conj", NodePattern.N.withDependent("cc", NodePattern.N.form("и|да")));
  static final NodePattern isPossiblyPlural = NodePattern.or(
    NodePattern.N.withDependent("conj"),
    NodePattern.N.withDependent("nmod", NodePattern.N.withDependent("conj").withDependent(".*", Case.Nom.posPattern)),
    withConjAdj,
    xWithY, count,
    NodePattern.N.withDependent("nmod", count),
    NodePattern.N.form("количество").withDependent("nmod", NodePattern.N.pos("NN:.*PL.*")),
    NodePattern.N.lemma("пара"),
    NodePattern.N.form("пол.+").and(n ->
                                      n.tree().treeSupport().tagToken(n.form().substring(3)).hasPos("NN.*"))
  );

  /**
   * A third-person form with no number and no gender falls through to "оно".
   */
  private String synthesizeNomPronoun() {
    if (person == Person.P1) {
      return number == Number.Sin ? "я" : "мы";
    }
    if (person == Person.P2) {
      return number == Number.Sin ? "ты" : "вы";
    }
    return number == Number.PL ? "они" : gender == Gender.Masc ? "он" : gender == Gender.Fem ? "она" : "оно";
  }

  /**
   * Builds an alternation such as "(Masc|Fem)"; an empty set gives "()", which matches only an
   * empty section.
   */
  private static <T extends Enum<T>> String enumRegexp(Set<T> set) {
    return "(" + StreamEx.of(set).joining("|") + ")";
  }

  static List<InflectedForm> fromPosTags(@NotNull Node node) {
    // A LinkedHashSet drops duplicate forms while keeping the reading order.
    Set<InflectedForm> result = new LinkedHashSet<>();
    for (String pos : node.posReadings()) {
      if (supportedPosTags.matcher(pos).matches()) {
        InflectedForm features = fromPos(pos);
        if (features != null) {
          if (pos.matches("ADJ:.*:V.*")) { // accusative adjective: guess animacy from its form
            Animacy animacy = guessAccAdjAnimacy(node.tree().treeSupport(), node.form());
            if (animacy != null) {
              // The guessed animacy replaces the tagged one, and person is dropped for the
              // accusative adjective.
              features = new InflectedForm(features.gender, features.number, null, features.caze, animacy);
            }
          } else if (pos.startsWith("PT_Short") && features.gender != null) {
            // A short participle with a gender is forced to singular, overriding any number in its
            // tag.
            features = features.withNumber(Number.Sin);
          }
          result.add(features);
          // A coordinated adjective or participle without its own subject may agree with a plural,
          // so a PL copy is added.
          if ((pos.startsWith("ADJ:") || pos.startsWith("PT")) && node.hasDependent("conj") && !node.hasDependent("[cn]subj.*")) {
            result.add(features.withNumber(Number.PL));
          }
          // R and P forms also yield R2 and P2 variants, so a target in those cases can agree too.
          if (features.caze == Case.R) {
            result.add(features.withCase(Case.R2));
          }
          if (features.caze == Case.P) {
            result.add(features.withCase(Case.P2));
          }
        }
      }
    }
    return new ArrayList<>(result);
  }

  @Nullable
  private static Animacy guessAccAdjAnimacy(TreeSupport support, String form) {
    // The bare form is retagged; the Nom check comes first, so a form that is both a Nom and an R
    // masculine or plural adjective counts as Inanim, an R-only match gives Anim, and anything
    // else gives null.
    Tree.Token tagged = support.tagToken(form);
    if (tagged.hasPos("ADJ:(Posit|MPR):(Masc|PL):Nom")) {
      return Animacy.Inanim;
    }
    if (tagged.hasPos("ADJ:(Posit|MPR):(Masc|PL):R")) {
      return Animacy.Anim;
    }
    return null;
  }

  /**
   * Name-like and all-caps heads give nothing, fixed lemma lists override tags, and otherwise
   * adjective, pronoun, noun and ordinal readings are read. "все" and possibly plural heads then
   * get extra neuter or plural copies.
   */
  static List<InflectedForm> fromNPHead(Node noun) {
    if (possibleFamilyName.matches(noun)) {
      return Collections.emptyList();
    }
    if (isUpperCaseNoun.matches(noun)) {
      return Collections.emptyList();
    }
    if (neut.matches(noun)) {
      return List.of(new InflectedForm(Gender.Neut, Number.Sin, Person.P3, null, Animacy.Inanim));
    }
    if (who.matches(noun)) {
      return List.of(new InflectedForm(Gender.Masc, Number.Sin, Person.P3, null, Animacy.Anim), new InflectedForm(null, Number.PL, Person.P3, null, Animacy.Anim));
    }
    if (masc.matches(noun)) {
      return List.of(new InflectedForm(Gender.Masc, Number.Sin, Person.P3, null, Animacy.Anim));
    }
    Set<InflectedForm> result = new LinkedHashSet<>();
    for (String pos : noun.posReadings()) {
      if (pos.startsWith("ADJ:") || pos.startsWith("PNN:") || pos.startsWith("NN:") || pos.startsWith("Ord:")) {
        InflectedForm form = fromPos(pos);
        if (form != null && !isGenericallyTaggedPronoun(pos, form)) {
          result.add(form);
          if (genderedNounWithoutNumber.matcher(pos).matches()) {
            result.add(form.withNumber(Number.PL));
          }
        }
      }
    }
    if (result.isEmpty()) {
      return Collections.emptyList();
    }
    if (all.matches(noun)) {
      // The copies are collected into a list first so that the set is not modified while its own
      // stream is running.
      result.addAll(StreamEx.of(result).map(r -> r.withGender(Gender.Neut)).toList());
    }
    if (isPossiblyPlural.matches(noun)) {
      result.addAll(StreamEx.of(result).map(f -> f.withNumber(Number.PL)).toList());
    }
    return new ArrayList<>(result);
  }

  /**
   * Pronoun readings in the singular third-person nominative without a gender are skipped, so such
   * a reading constrains nothing.
   */
  private static boolean isGenericallyTaggedPronoun(String pos, InflectedForm form) {
    return pos.startsWith("PNN:") && form.number == Number.Sin && form.gender == null && form.person == Person.P3 && form.caze == Case.Nom;
  }

  /**
   * Used by inflectPastVerb to allow a second gender; returns null for other nouns.
   */
  static Gender additionalGender(Node noun) {
    if (possiblyFeminine.matches(noun)) {
      return Gender.Fem;
    }
    if (possiblyMasculine.matches(noun)) {
      return Gender.Masc;
    }
    return null;
  }

  /**
   * Emits each form followed by its copy with the given number; a form that already has that
   * number appears twice, as equal objects.
   */
  static StreamEx<InflectedForm> addNumber(Collection<InflectedForm> forms, @NotNull Number number) {
    return StreamEx.of(forms).flatMap(f -> StreamEx.of(f, f.withNumber(number)));
  }
}
