package ai.grazie.rules.de;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import org.languagetool.tools.StringTools;

import static ai.grazie.rules.tree.NodePattern.N;

class SpellingRules {

  private static NodePattern restoreGreeting(Case caze) {
    return NodePattern.custom((node, match) -> {
      Node adj = match.getMarkedNode("Adj");
      String adjEnding = caze == Case.DAT ? "en" : "e";
      // Strips an inflection ending (e, em, en, er, es) and appends the ending for the case, e.g.
      // "herzlichem" becomes "herzlichen" for DAT and "herzliche" otherwise.
      String adjText = adj.form().replaceFirst("^(.+)(e[mnrs]?)$", "$1") + adjEnding;

      String value = GermanParameters.VARIANT.getValue(node.tree());
      // The DE or AT variant picks the ß spelling even when the text uses "ss". Only without a
      // matching variant does the written form decide, and any other noun is just capitalized.
      String nounText = value.equals("DE") || value.equals("AT") || node.hasForm("Grüß(es)?|Gruß(en?)?")
                        ? "Grüße"
                        : value.equals("CH") || node.hasForm("Grüss(es)?|Gruss(en?)?")
                          ? "Grüsse"
                          : StringTools.uppercaseFirstChar(node.form());
      // Dative plural takes a final "n", e.g. "Grüße" becomes "Grüßen".
      if (caze == Case.DAT && !nounText.endsWith("n")) {
        nounText += "n";
      }

      // Returning null reports no match when neither word would change.
      if (nounText.equals(node.form()) && adjText.equals(adj.form())) {
        return null;
      }

      NodeCorrector corrector = NodeCorrector.replace(node, nounText);
      String msgText = nounText;
      // The adjective is replaced only if the spellchecker accepts the rebuilt form. Otherwise
      // only the noun is corrected and named in the message.
      if (!adjText.equals(adj.form()) && node.tree().treeSupport().isAcceptedBySpellchecker(adjText)) {
        corrector = corrector.join(NodeCorrector.replace(adj, adjText));
        msgText = adjText + " " + msgText;
      }

      return match.withCorrector(corrector).withMessage("Meinten Sie „" + msgText + "“?");
    });
  }

  static final NodePattern zal = N.pos("ZAL");
  private static final NodePattern numbers = NodePattern.or(zal, GermanTreePatterns.ordinalToTwelve, GermanTreePatterns.ordinalAfterTwelve);
  private static final NodePattern isPrep = N.withHeadRelation("case");

  private static NodePattern adverbOnly() {
    NodePattern sofortigNounsLaw = NodePattern.or(
      N.lemma("Voll(zug|zieh(ung|barkeit)|streckung)|Freilassung"),
      N.form("Einklagung(en)?")
    );
    // Keeps the inflection ending, e.g. "sogleiche" becomes "sofortige".
    NodeCorrector.Relative toSofortig = NodeCorrector.regexReplace("sogleich(.+)", "sofortig$1");
    return NodePattern.or(
      N.form("sogleich.+(e[rnsm]?)?")
        .withHeadRelation("amod")
        .andOptionally(N.withHead(canBeSofortigNouns().andNot(N.withDependent("nmod", N.withDependent("case", N.form("wie"))))).correct(toSofortig))
        .andOr(N.withHead(sofortigNounsLaw).correct(toSofortig), N.correct(NodeCorrector.regexReplace("so(gleich.+)", "so $1")))
        .message("Das Adverb „sogleich“ kann sich nicht auf Sachen oder Personen beziehen"),
      N.form("bislang.+(e[rnsm]?)?")
        .withHeadRelation("amod")
        .message("Das Adverb „bislang“ kann sich nicht auf Sachen oder Personen beziehen")
        .correct(NodeCorrector.regexReplace("bislang(.+)", "bisherig$1")),
      N.form("neulich.+(e[rnsm]?)?")
        .withHeadRelation("amod")
        .andOr(
          // followed by another adjective: keep the adverb form "neulich"
          N.withNextSibling(N.withHeadRelation("amod"))
            .message("Das Adverb „neulich“ kann sich nicht auf Sachen oder Personen beziehen")
            .correct(NodeCorrector.replace("neulich")),
          NodePattern.or(
            N.form("neulichere[snmr]?")
              .correct(NodeCorrector.regexReplace("neulicher(.+)", "aktuell$1")),
            N.form("neulichste[snmr]?")
              .correct(NodeCorrector.regexReplace("neulichst(.+)", "aktuell$1")),
            N.correct(NodeCorrector.regexReplace("neulich(.+)", "aktuell$1"))
          ).message("Das Wort „neulich“ ist immer ein Adverb; ergänzen Sie ein Adjektiv (z.\u202fB. neulich stattgefunden) oder verwenden Sie direkt ein Adjektiv")
        )
    );
  }

  private static NodePattern adjectiveOnly() {
    // For example, "nochmalig" becomes "nochmals".
    return N.form("(noch|aber)malig").withHeadRelation("advmod")
      .message("Das Wort „$_“ kann sich nur auf Sachen beziehen")
      .correct(NodeCorrector.regexReplace("(.+)malig", "$1mals"));
  }
}
