package ai.grazie.rules.de;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.LTTagger;
import ai.grazie.rules.tree.NodePattern;

import com.google.common.base.Suppliers;

import java.util.function.Supplier;

import org.languagetool.Languages;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;

/** Patterns that German rules share. */
class GermanTreePatterns {
  /** An apostrophe token, of any of the kinds typed for it. */
  static final NodePattern apos = N.form("['`´’‘]");

  /** After an apostrophe used as an opening single quote, so the apostrophe here may close the quotation. */
  static final NodePattern afterOpeningApos = N.after(apos.noSpaceAfter().andOr(CommonPatterns.firstToken, N.spaceBefore()));

  /**
   * The three quotation patterns come from PunctuationRules.genericQuotes, so the quote kinds are
   * listed in one place only.
   */
  static final NodePattern anyQuotation = PunctuationRules.genericQuotes.any();
  static final NodePattern openingQuotation = PunctuationRules.genericQuotes.opening();
  static final NodePattern closingQuotation = PunctuationRules.genericQuotes.closing();

  /** A cardinal number from two to twelve spelled out; "eins" and "-zehn", "-zig" numbers have their own forms. */
  static final NodePattern cardinal = N.form("zwei|drei|vier|fünf|sechs|sieben|acht|neun|zehn|elf|zwölf");
  /**
   * Digits 1 to 12 with a period, or an ordinal stem up to "zwölft" with one of the endings "e",
   * "em", "en", "er", "es".
   */
  static final NodePattern ordinalToTwelve = or(
    N.form("([1-9]|1[0-2])\\."),
    N.form("(erst|zweit|dritt|viert|fünft|sechst|siebt|acht|neunt|zehnt|elft|zwölft)e[mnrs]?"));
  /**
   * 13 and up, including numbers of three or more digits. The ".+" needs letters before the
   * suffix, so "zehnte" itself falls to ordinalToTwelve.
   */
  static final NodePattern ordinalAfterTwelve = or(
    N.form("(1[3-9]|[2-9]\\d|\\d{3,})\\."),
    N.form(".+(zehnt|zigst|ßigst|hundertst|tausendst)e[mnrs]?"));

  /** The head of a clause: a predicate with a clause relation, or a conjunct with a verb or subject of its own. */
  static final NodePattern clause = or(
    N.withHeadRelation("root|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis"),
    N.withHeadRelation("conj").andOr(N.pos("VER.*"), N.withDependent("nsubj(:pass)?|cop|aux(:pass)?")));

  /** The first word of a clause part: at the start, or after a comma or a coordinating conjunction. */
  static final NodePattern firstInPhraseAfterCommasOrConj = or(
    CommonPatterns.firstToken,
    N.directlyAfter(or(CommonPatterns.comma, N.withHeadRelation("cc"))));

  /** A word standing first in its clause, before the finite verb, as a fronted "sei" in "sei es drum". */
  static final NodePattern firstPlaceClauseConstituent = or(
    CommonPatterns.firstToken,
    N.directlyAfter(or(CommonPatterns.comma, N.withHeadRelation("cc"), openingQuotation)));

  /** The word's head stands inside quotes. */
  static final NodePattern headInQuotes = N.withHead(CommonPatterns.insideQuotes);

  /** Interrogative words, and phrases they determine: "wer", "wo", "warum", "welches Buch". */
  private static final NodePattern whWord = N.form(
    "wer|wen|wem|wessen|was|wo|wohin|woher|wann|warum|weshalb|weswegen|wieso|wie|wieviel|welche[mnrs]?|" +
    "wo(bei|durch|für|gegen|mit|nach|rauf|raus|rüber|rum|von|vor|zu)");
  /**
   * This also covers the noun that an interrogative determines, as "Buch" in "welches Buch".
   */
  static final NodePattern whPhrase = or(whWord, N.withDependent("det", whWord));

  /** Newspapers and magazines; those named with "im" rather than "in der" are in newspaperNeutral. */
  static final NodePattern newspaperNeutral = N.lemma("Spiegel|Stern|Focus|Handelsblatt|Tagesspiegel|Kurier|Merkur|Express|Standard|Blick");
  /**
   * This includes newspaperNeutral, so every newspaper matches here, whatever preposition goes
   * with it.
   */
  static final NodePattern newspaper = or(
    newspaperNeutral,
    N.lemma(".*zeitung|.*zeitschrift|.*blatt|Magazin|Bild|Welt|Zeit|FAZ|taz|Süddeutsche|Frankfurter|Presse|Rundschau|Post|Abendpost"));

  /** A word written in letters of another alphabet than the Latin one. */
  static final NodePattern nonLatinLetterWord = N.form(".*[\\p{L}&&[^\\p{IsLatin}]].*");

  /**
   * The English tagger is memoized, so it is built once, on the first use of englishWord, and not
   * when the class loads.
   */
  private static final Supplier<LTTagger> englishTagger = Suppliers.memoize(() -> new LTTagger(Languages.getLanguageForShortCode("en-US")));

  /** A word that the English tagger knows, in English quotations, names and loanwords. */
  static final NodePattern englishWord = CommonPatterns.letterWord.and(node -> englishTagger.get().tagSingleToken(node.form()).hasPos(".*"));
}
