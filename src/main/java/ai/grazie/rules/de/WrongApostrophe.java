/*
 * Defines one German pattern rule that flags apostrophes German spelling omits: after imperatives
 * and the subjunctive "sei", in genitives of names and nouns, in plurals, in merged prepositions,
 * before plain word endings, and in English-style possessives. rule() joins eight pattern builders
 * with or(). Each builder matches a dependency-tree node by its form, tag, neighbours and head
 * relations, then attaches a German message and usually a NodeCorrector. Lambdas read back nodes
 * marked in the pattern by name, so each mark name must match between a pattern and its lambda.
 * Returning null from a lambda drops the match; the shared inMultiWord check suppresses matches
 * inside known German phrases.
 */
package ai.grazie.rules.de;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.KnownPhrases;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

import java.util.List;

import org.languagetool.tools.StringTools;

import static ai.grazie.rules.common.CommonPatterns.lastChildPhrase;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipUp;
import static ai.grazie.rules.common.CommonPatterns.skipUp;
import static ai.grazie.rules.de.AgreementSet.Number.PLU;
import static ai.grazie.rules.de.AgreementSet.Number.SIN;
import static ai.grazie.rules.de.Articles.getDefArticleForm;
import static ai.grazie.rules.de.Case.GEN;
import static ai.grazie.rules.de.GermanTreePatterns.afterOpeningApos;
import static ai.grazie.rules.de.GermanTreePatterns.apos;
import static ai.grazie.rules.de.GermanTreePatterns.englishWord;
import static ai.grazie.rules.de.GermanTreePatterns.newspaper;
import static ai.grazie.rules.de.GermanTreePatterns.newspaperNeutral;
import static ai.grazie.rules.de.SemanticRules.dayOfWeek;
import static ai.grazie.rules.de.SemanticRules.familyMembers;
import static ai.grazie.rules.de.StyleRules.pickGender;
import static ai.grazie.rules.tree.NodeCorrector.insertAfter;
import static ai.grazie.rules.tree.NodeCorrector.insertBefore;
import static ai.grazie.rules.tree.NodeCorrector.removeNode;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;
import static org.languagetool.tools.StringTools.uppercaseFirstChar;

/**
 * German-specific rules detecting wrong apostrophes
 * */
class WrongApostrophe {
  /**
   * German user-facing messages attached through message(); each builder that has no constant here
   * writes its message inline.
   */
  private final static String NO_APOSTROPHE_IN_IMPERATIVE =
    "Bei Imperativbildung entfällt der Apostroph";
  private final static String NO_APOSTROPHE_WITH_PROPER_NAMES =
    "Verwenden Sie keinen Apostroph bei Eigennamen im Genitiv";
  private final static String NO_APOSTROPHE_IN_PLURAL_NOUNS =
    "Setzen Sie bei Pluralformen von Substantiven keinen Apostroph";
  private final static String NO_APOSTROPHE_IN_PREPOSITIONS =
    "Bei der Verschmelzung von Präpositionen wird kein Apostroph verwendet";

  /**
   * Registers the rule with its id, title, description and reference link. The combined pattern is
   * passed as a lambda rather than a built pattern. The examples mark the flagged token in bold,
   * and the first example lists two accepted corrections.
   */
  static Rule.PatternRule rule() {
    return new Rule.PatternRule("Grammar.WRONG_APOSTROPHE",
      "Unnötiger Apostroph",
      "Im Genitiv von Eigennamen, im Plural von Substantiven, im Imperativ und Konjunktiv I sowie bei Verschmelzung von Wörtern entfällt der Apostroph.",
      "https://www.scribbr.de/rechtschreibung/deppenapostroph/",
      () -> or(
        imperative(),
        withProperNames(),
        inPluralNoun(),
        withPrepositions(),
        konjunktiv1(),
        wordEnding(),
        genitive(),
        paraphraseGenitive()
      ),
      new Example("<b>Sag'</b> uns deine Meinung.", "<b>Sag</b> uns deine Meinung.", "<b>Sage</b> uns deine Meinung."),
      new Example("<b>Annette's</b> Schwester ist wieder da.", "<b>Annettes</b> Schwester ist wieder da."),
      new Example("Fortan ziehen sie und ihre Männer als Piraten <b>über's</b> Meer", "Fortan ziehen sie und ihre Männer als Piraten <b>übers</b> Meer"),
      new Example("Wir freuen uns auf die <b>Foto's</b>.", "Wir freuen uns auf die <b>Fotos</b>.")
    );
  }

  /**
   * Matches a space-less apostrophe directly after a singular imperative verb. Verbs that have a
   * subject are excluded, whether the subject hangs on the verb or on the head reached through
   * aux:pass. A copula or auxiliary whose clausal-complement head has a subject is also excluded,
   * as is an apostrophe that opens a quotation.
   */
  private static NodePattern imperative() {
    return apos.noSpaceBefore()
      .directlyAfter(N.withHeadRelation("root|ccomp|aux:pass|cop|conj")
        .pos("VER:IMP:SIN.*")
        .markAs("Verb")
        .andNot(skipUp("aux:pass", N.withDependent("nsubj.*", N.pos(".*"))))
        .andNot(N.withHead("cop|aux", N.withHeadRelation("[cx]comp").withDependent("nsubj")))
      )
      .andNot(afterOpeningApos)
      .message(NO_APOSTROPHE_IN_IMPERATIVE)
      .and(NodePattern.custom((apos, match) -> {
        // directlyAfter guarantees that the token just before the apostrophe is the marked verb.
        Node verb = apos.neighbor(-1);
        // For "sei" only one correction is offered: the verb's low form replaces both tokens.
        if (verb.hasForm("sei")) {
          return match.withCorrector(NodeCorrector.replaceNodes(verb, apos, verb.lowForm()));
        }
        // Two alternatives replace the verb and apostrophe: the low form, and that form plus "e".
        // For "Sag'" these are sag and sage.
        return match.withCorrector(NodeCorrector.replaceNodes(verb, apos, verb.lowForm(), verb.lowForm() + "e"));
      }));
  }

  /**
   * Matches "sei" plus apostrophe when "sei" is a copula or auxiliary whose head, possibly one
   * advmod step up, has a subject. The verb and apostrophe are replaced by "sei".
   */
  private static NodePattern konjunktiv1() {
    return apos.noSpaceBefore()
      .directlyAfter(N.form("sei").withHead("cop|aux.*", possiblySkipUp("advmod", N.withDependent("nsubj.*"))))
      .andNot(afterOpeningApos)
      .message("Verwenden Sie keinen Apostroph im Konjunktiv")
      .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "sei"));
  }

  /**
   * Flags a separate "'s" token, with any of four apostrophe characters, that follows a
   * family-member word or a named entity. A few listed brand-like forms are excluded. The name
   * must attach by nmod, nmod:poss or flat, possibly through a conjunction, to a noun or person
   * head. That head must have no locative dative preposition before it, must not be a location or
   * misc, must not be a shop-like lemma, and must not itself modify an English organization name.
   * Names that carry a genitive article and an adjective are skipped unless they are
   * organizations.
   */
  private static NodePattern withProperNames() {
    return N.form("['`´’]s")
      .noLabel("ORGANIZATION|LOCATION|GEO_POLITICAL_ENTITY")
      .directlyAfter(
        or(
          familyMembers.message("Verwenden Sie keinen Apostroph bei Verwandtschaftsnamen im Genitiv"),
          or(
            N.label("PERSON"),
            N.label("ORGANIZATION|GEO_POLITICAL_ENTITY|EVENT|LOCATION").noForm("McDonald|Moody|Levi|Domino")
          ).message(NO_APOSTROPHE_WITH_PROPER_NAMES)
        )
          .markAs("Noun")
          .andNot(N.withDependent("det", N.pos("ART.*GEN.*")).withDependent("amod").noLabel("ORGANIZATION"))
          .and(possiblyConj(
            N.withHead("nmod(:poss)?|flat",
              or(
                N.pos("SUB.*"),
                N.label("PERSON")
              )
                .markAs("Head")
                .noDependents("case", N.beforeHead().pos("PRP:LOK:DAT"))
                .noLabel("LOCATION|MISC")
                .andNot(N.lemma("(.*)(laden|geschäft|restaurant|café|ware|shop)"))
                .andNot(N.withHead("nmod(:poss)?", englishWord.andOr(
                  N.label("ORGANIZATION"),
                  N.withDependent(".*", englishWord.label("MISC"))
                )))
            )
          ))
      )
      .andNot(inMultiWord)
      .and((node, match) -> {
        // The name was marked when matching the token before the apostrophe.
        Node noun = match.getMarkedNode("Noun");

        // Keeps every character of the token except the last. For "'s" this means substring(0, 1),
        // so only the apostrophe remains and "Max's" becomes "Max'".
        NodeCorrector removeApostrophe = NodeCorrector.replace(node, node.form().substring(0, node.lowForm().length() - 1));
        // Merges the name and the token into name plus "s", so "Annette's" becomes "Annettes".
        NodeCorrector joinNameEs = NodeCorrector.replaceNodes(noun, node, noun.form() + "s");


        // names ending in x, s, z or ce only drop the "s"; all others get the "s" attached directly
        return noun.hasForm(".*(x|s|z|ce)") ? match.withCorrector(removeApostrophe) : match.withCorrector(joinNameEs);
      });
  }

  /**
   * Flags a noun that is not also a verb when it sits directly before a "'s" token and is not an
   * nmod dependent. For "AGB" only the apostrophe token is rewritten, to "s".
   */
  private static NodePattern inPluralNoun() {
    return N.pos("SUB.*").noPos("VER.*")
      .directlyBefore(N.form("['`´’]s").markAs("Apos"))
      .noHeadRelation("nmod.*")
      .message(NO_APOSTROPHE_IN_PLURAL_NOUNS)
      .andOr(
        N.form("AGB")
          .correct(NodeCorrector.replace(NodePointer.neighbor(1), "s")),
        N.noLabel("ORGANIZATION|MISC")
          .and((node, match) -> {
            // For other nouns outside organizations and misc, the noun and apostrophe are merged
            // into the noun plus "s". "Foto's" becomes "Fotos".
            Node apos = match.getMarkedNode("Apos");
            String word = node.form() + "s";
            // If the tagger finds no plural reading for the joined word, returning null drops the
            // match, so a non-plural form is not offered here.
            if (!node.tree().treeSupport().tagToken(word).hasPos(".*PLU.*")) {
              return null;
            }
            return match.withCorrector(NodeCorrector.replaceNodes(node, apos, word));
          })
      );
  }


  /**
   * Handles prepositions merged with an article through an apostrophe, either as one token or as
   * two. The one-token form is skipped when a determiner follows it.
   */
  private static NodePattern withPrepositions() {
    return N.withHeadRelation("case").andOr(
        N.form("(über|hinter|unter|vor)['`´’][snm]")
          .andNot(N.directlyBefore(N.withHeadRelation("det")))
          .and((node, match) -> {
            // Drops the apostrophe by keeping all but the last two characters and re-adding the
            // last one. "über's" has length 6, so "über" plus "s" gives "übers".
            String preposition = node.lowForm();
            int length = preposition.length();
            String replacement = preposition.substring(length - 1);
            String newNode = preposition.substring(0, length - 2);
            return match.withCorrector(NodeCorrector.replace(node, newNode + replacement));
          }),
        or(
          N.form("hinter|über|unter|vor").directlyBefore(N.form("['`´’][snm]")),
          N.form("auf|durch|in|um|für").directlyBefore(N.form("['`´’]s")),
          N.form("an").directlyBefore(N.form("['`´’][sm]")),
          N.form("bei").directlyBefore(N.form("['`´’]m"))
        ).and((node, match) -> {
          // In the two-token form, the apostrophe token loses its first character. "'m" becomes
          // "m" and the preposition token is left unchanged. Each preposition allows only the
          // suffix letters listed above.
          String mergedPreposition = node.neighbor(1).lowForm().substring(1);
          return match.withCorrector(NodeCorrector.replace(node.neighbor(1), mergedPreposition));
        })
      )
      .message(NO_APOSTROPHE_IN_PREPOSITIONS);
  }

  /**
   * Flags a word in one of the listed relations that sits directly before a "'s" token. The word
   * must have no determiner and must not follow a case-marked word. Words in the fixed list only
   * get the apostrophe token replaced by "s".
   */
  private static NodePattern wordEnding() {
    return N.withHeadRelation("advmod|nsubj(:pass)?|i?obj|obl|nmod|compound|conj|case|amod|dep")
      .directlyBefore(N.form("['`´’]s").markAs("Apos"))
      .noDependents("det")
      .andNot(N.directlyAfter(N.withHeadRelation("case")))
      .message("Trennen Sie eine normale Wortendung nicht mit Apostroph ab")
      .andOr(
        N.form("wochentag|andernort|.*wärt|hinterrück|unversehen")
          .correct(NodeCorrector.replace(NodePointer.neighbor(1), "s")),
        NodePattern.custom((node, match) -> {
          // Any other word is merged with "s" only when the tagger reads the result as an adverb,
          // a preposition or an indefinite pronoun; otherwise null drops the match.
          Node apos = match.getMarkedNode("Apos");
          String word = node.lowForm() + "s";
          if (!node.tree().treeSupport().tagToken(word).hasPos("ADV.*|PRP.*|PRO:IND.*")) {
            return null;
          }

          return match.withCorrector(NodeCorrector.replaceNodes(node, apos, word));
        })
      );
  }

  /**
   * Covers a post-head noun that carries a genitive determiner and modifies a non-English head by
   * nmod. It has two shapes: a bare apostrophe followed by a space after a noun with an appos
   * dependent, and a "'s" token.
   */
  private static NodePattern genitive() {
    return N.pos("SUB.*").noLabel("ORGANIZATION")
      .withDependent("det.*", N.pos(".*GEN.*"))
      .afterHead()
      .withHead("nmod", not(englishWord))
      .andOr(
        N.withDependent("appos")
          .directlyBefore(N.form("['`´’]").noSpaceBefore().spaceAfter().markAs("Apos"))
          .and((node, match) -> {
            Node apos = match.getMarkedNode("Apos");

            // Asks the synthesizer for genitive singular noun forms of the word, keyed by its low
            // form.
            List<String> nouns = node.tree().treeSupport().synthesize(node.lowForm(),
              node.lowForm(),
              "SUB.*",
              "SUB:GEN:SIN.*");

            // Without a genitive form there is nothing to offer, so the match is dropped.
            if (nouns.isEmpty()) {
              return null;
            }

            // The first synthesized form, with its first letter uppercased, replaces the noun, and
            // the apostrophe is replaced by an empty string.
            String newNoun = nouns.getFirst();
            return match.withCorrector(
              NodeCorrector.replace(node, StringTools.uppercaseFirstChar(newNoun))
                .join(NodeCorrector.replace(apos, ""))
            );
          }),
        N.directlyBefore(N.form("['`´’]s").markAs("Apos"))
          .and((node, match) -> {
            // The noun and "'s" are merged only when noun plus "s" has a genitive noun reading.
            Node apos = match.getMarkedNode("Apos");
            String word = node.form() + "s";
            if (!node.tree().treeSupport().tagToken(word).hasPos("SUB:GEN.*")) {
              return null;
            }

            return match.withCorrector(NodeCorrector.replaceNodes(node, apos, word));
          })
      )
      .message("Verwenden Sie keinen Apostroph bei Substantiven im Genitiv");
  }

  /**
   * Is true when a known German phrase covers the span from the token before the node to the token
   * after it. It is false at either edge of the tree, where there is no range to check.
   */
  private static final NodePattern inMultiWord = NodePattern.custom(node -> {
    if (node.nextNode() == null || node.prevNode() == null) {
      return false;
    }

    return KnownPhrases.forLanguage(Language.GERMAN)
      .isRangeCoveredByValidPhrase(
        node.tree().text(),
        node.neighbor(-1).startOffset(),
        node.neighbor(1).endOffset()
      );
  });


  /**
   * Matches a "'s" token used as an English-style possessive. It offers either a moved genitive or
   * a rephrasing built from the surrounding words.
   */
  private static NodePattern paraphraseGenitive() {
    return N.form("['`´’]s").markAs("Appos")
      .directlyAfter(or(
        N.withHead("nsubj(:pass)?|i?obj|obl|nmod|compound", N.markAs("PostApostropheNoun"))
          .markAs("NominalDependent")
          .withDependent("amod", N.markAs("Amod").directlyBeforeHead().directlyAfter(
            N.withHeadRelation("det").pos("ART.*GEN.*").and((articleGen, match) -> {
              // The first branch needs the nominal dependent's adjective to sit directly before
              // the head noun and directly after a genitive article.
              Node postApostropheNoun = match.getMarkedNode("PostApostropheNoun");
              Node appos = match.getMarkedNode("Appos");
              AgreementSet headSet = AgreementSet.create(postApostropheNoun);
              if (headSet == null) return null;
              // Number comes from the head's agreement restriction when one exists, otherwise from
              // a plural tag, defaulting to singular.
              AgreementSet.Number number = headSet.numberRestriction != null
                                           ? headSet.numberRestriction
                                           : postApostropheNoun.hasPos(".*PLU.*") ? PLU : SIN;
              // Every path in the loop body returns, so only the first allowed case is used. An
              // empty case set falls through to null.
              for (Case caze : headSet.possibleCases.allowed()) {
                String article = getDefArticleForm(postApostropheNoun,
                  caze,
                  number,
                  StyleRules.pickGender(postApostropheNoun));
                // With no article form, the match is kept without a correction.
                if (article == null) return match;
                // After a proper name or a word ending in "s", the "'s" token is removed.
                // Otherwise only its last character, "s", is kept.
                Node prev = appos.neighbor(-1);
                // after proper names or words ending in "s" the whole token goes; otherwise only its last character stays
                NodeCorrector removeGenitive =
                  prev.hasPos("EIG.*") || prev.form().endsWith("s")
                  ? removeNode(appos)
                  : NodeCorrector.replace(appos, appos.form().substring(appos.textRange().length() - 1));
                // Inserts the head noun and its article before the genitive article, then empties
                // the head noun's original position.
                return match.withCorrector(insertBefore(articleGen, article + " " + postApostropheNoun.form() + " ")
                  .join(NodeCorrector.replace(postApostropheNoun, "").join(removeGenitive)));
              }
              return null;
            })
          )).message("Bilden Sie den Genitiv durch Versetzen von „$NominalDependent“ oder formulieren Sie den Satz um"),
        N.pos(".*").noPos("EIG.*")
          .withHead("nmod", N
            .withHeadRelation("obl|nmod")
            .andOr(
              newspaper.andOptionally(N.withDependent("flat|appos",
                or(lastChildPhrase, N.directlyBefore(PUNCT)).markAs("NewspaperNameLastPart"))),
              N.pos(".*")
            ).markAs("PostApostropheNoun"))
          .directlyAfter(N.pos("(PRP|PRO).*DAT.*").beforeHead()).and((node, match) -> {
            // The second branch covers a word that modifies an obl or nmod head and follows a
            // dative preposition or pronoun. That head may be a newspaper name whose last part is
            // marked.
            Node postApostropheNoun = match.getMarkedNode("PostApostropheNoun");
            Node newspaperNameLastPart = match.findMarkedNode("NewspaperNameLastPart");
            Node appos = match.getMarkedNode("Appos");
            String message = "Bilden Sie den Genitiv durch Versetzen von „" + node.form() + "“ oder formulieren Sie den Satz um";
            // A plural non-newspaper head takes "in den"; a feminine head, or a newspaper that is
            // not neutral, takes "in der"; anything else takes "im".
            String prepositionWithArticle = postApostropheNoun.hasPos("SUB.*PLU.*") && !newspaper.matches(postApostropheNoun) ? "in den" :
                                            postApostropheNoun.hasPos(".*FEM") || newspaper.matches(postApostropheNoun) && !newspaperNeutral.matches(postApostropheNoun) ? "in der" :
                                            "im";
            Node prev = node.neighbor(-1);
            // Dienstag's Zeitung -> Dienstagszeitung / Zeitung vom Dienstag
            if (dayOfWeek.matches(node) && node.prevNode() != null && node.prevNode().hasForm("im")) {
              NodeCorrector insertPrepositionWithArticle = NodeCorrector.replace(prev, prepositionWithArticle);
              if (!postApostropheNoun.hasHeadRelation("appos|flat")) {
                // "Dienstag" plus "s" plus "zeitung" gives "Dienstagszeitung". It replaces the
                // span from the weekday to the head only if the result is tagged as a noun and the
                // head is not a newspaper.
                String compound = node.form() + "s" + postApostropheNoun.lowForm();
                if (node.tree().treeSupport().tagToken(compound).hasPos("SUB.*") && !newspaper.matches(postApostropheNoun)) {
                  return match
                    .withCorrector(NodeCorrector.replaceNodes(node, postApostropheNoun, compound).join(insertPrepositionWithArticle))
                    .withMessage(message);
                }
              }
              // Otherwise the weekday and apostrophe are deleted, and " vom Dienstag" is appended
              // after the head or after the newspaper name's last part.
              return match.withCorrector(NodeCorrector.replaceNodes(node, appos, "")
                .join(insertAfter(newspaperNameLastPart == null ? postApostropheNoun : newspaperNameLastPart, " vom " + node.form()))
                .join(insertPrepositionWithArticle))
                .withMessage(message);
            }
            // in Morgen's Sitzung -> heute Morgen in der Sitzung
            if (node.hasForm("Morgen|Abend|(Nach)?mittag") && node.prevNode() != null && node.prevNode().hasForm("in")) {
              // "in Morgen's Sitzung": the span from "in" to the apostrophe becomes "heute
              // Morgen", and " in der " is inserted after it.
              return match
                .withCorrector(
                  NodeCorrector.replaceNodes(node.prevNode(), appos, "heute " + node.form())
                    .join(insertAfter(appos, " " + prepositionWithArticle + " "))
                )
                .withMessage(message);
            }
            // von diesem Autor's Buch -> des Buches dieses Autors
            if (prev.hasLemma("dies") && node.neighbor(-2).hasLemma("von")) {
              // "von diesem Autor's Buch": the span from "von" to the apostrophe is deleted. "des"
              // and "Buches" replace "Buch", and " dieses Autors" follows it.
              AgreementSet headSet = AgreementSet.create(postApostropheNoun);
              if (headSet == null) return null;
              AgreementSet.Gender gender = StyleRules.pickGender(postApostropheNoun);
              AgreementSet.Number number = StyleRules.pickNumber(postApostropheNoun, headSet);
              String article = Articles.getDefArticleForm(postApostropheNoun, GEN, number, gender);
              if (article == null) return match.withMessage(message);
              List<String> postApostropheNounInGenitive = postApostropheNoun.tree().treeSupport().inflectNode(postApostropheNoun, "SUB.*", "SUB:GEN:" + number + ".*");
              List<String> diesInGen = prev.tree().treeSupport().inflectNode(prev, "PRO.*", "PRO:DEM:GEN:SIN:" + pickGender(node) + ".*");
              // Both genitive inflections must exist; otherwise the match falls through to the
              // message alone.
              if (!postApostropheNounInGenitive.isEmpty() && !diesInGen.isEmpty()) {
                return match
                  .withCorrector(NodeCorrector.replaceNodes(node.neighbor(-2), appos, "")
                    .join(insertBefore(postApostropheNoun, article + " "))
                      .join(NodeCorrector.replace(postApostropheNoun, uppercaseFirstChar(postApostropheNounInGenitive.getFirst())))
                        .join(insertAfter(postApostropheNoun, " " + diesInGen.getFirst() + " " + node.form() + "s"))
                  )
                  .withMessage(message);
              }

            }

            // Every other matched case is flagged with the rephrasing message and gets no
            // correction.
            return match.withMessage(message);
          })
      )).andNot(inMultiWord);
  }
}
