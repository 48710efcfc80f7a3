package ai.grazie.rules.de;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;

import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.tree.NodePattern.N;

/**
 * How an adjective is declined, named as the last part of LanguageTool's adjective tags
 * ("ADJ:NOM:SIN:MAS:GRU:DEF"): strong without a determiner ("guter Wein"), mixed after "ein"-words
 * ("ein guter Wein"), weak after a definite determiner ("der gute Wein").
 */
enum AdjDeclination {
  /**
   * The names are the tag sections themselves, so renaming them breaks reading declinations from
   * tags.
   */
  SOL, IND, DEF;

  /** A preposition fused with a definite article: "im", "zum", "vom", "ans", ... */
  static final NodePattern anyFusedPreposition = N.form("am|ans|aufs|beim|durchs|fürs|hinterm|hinters|im|ins|übern|überm|übers|" +
                                                        "ums|unterm|unters|vom|vorm|vors|zum|zur").pos("PRP.*");

  /** The declination that the determiner of a noun phrase asks of its adjectives. */
  static AdjDeclination fromNPHead(Node head) {
    // "case" dependents are included so that a fused preposition ("im Haus") counts as a definite
    // determiner. The first dependent that decides wins.
    for (Node dep : head.findDependents("det(:poss)?|case")) {
      if (dep.hasPos("ART:DEF.*|PRO:DEM.*") || anyFusedPreposition.matches(dep)) return DEF;
      if (dep.hasPos("ART:IND.*|PRO:POS.*") || dep.hasLemma("kein")) return IND;
    }
    return SOL;
  }

  /** The ending of an adjective in this declination; unknown features count as the commonest ones. */
  String ending(@Nullable Case caze, AgreementSet.@Nullable Number number, AgreementSet.@Nullable Gender gender) {
    // An unknown case counts as nominative, an unknown number as singular, an unknown gender as
    // masculine.
    Case c = caze == null ? Case.NOM : caze;
    boolean plural = number == AgreementSet.Number.PLU;
    AgreementSet.Gender g = gender == null ? AgreementSet.Gender.MAS : gender;
    // Feminine and neuter accusative singular look like the nominative; masculine accusative ("den
    // guten Mann") takes "en".
    boolean nomOrAkkSingular = !plural && (c == Case.NOM || c == Case.AKK && g != AgreementSet.Gender.MAS);
    return switch (this) {
      // der gute Mann, die gute Frau, das gute Kind; den/dem/des guten …
      case DEF -> nomOrAkkSingular ? "e" : "en";
      // ein guter Mann, ein gutes Kind, eine gute Frau; einen/einem/eines guten …
      case IND -> !nomOrAkkSingular ? "en" : g == AgreementSet.Gender.FEM ? "e" : g == AgreementSet.Gender.NEU ? "es" : "er";
      // guter Wein, gute Milch, gutes Brot, gute Weine, …
      case SOL -> plural ? switch (c) { case DAT -> "en"; case GEN -> "er"; default -> "e"; } : switch (c) {
        case NOM -> g == AgreementSet.Gender.FEM ? "e" : g == AgreementSet.Gender.NEU ? "es" : "er";
        case AKK -> g == AgreementSet.Gender.FEM ? "e" : g == AgreementSet.Gender.NEU ? "es" : "en";
        // "guter Milch", "gutem Wein".
        case DAT -> g == AgreementSet.Gender.FEM ? "er" : "em";
        // "guter Milch", "guten Weines".
        case GEN -> g == AgreementSet.Gender.FEM ? "er" : "en";
      };
    };
  }
}
