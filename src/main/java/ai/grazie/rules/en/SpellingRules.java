/*
 * Defines the English spelling rules and the node patterns behind them. rules() wraps five pattern
 * factories (typos, proper names, ordinal endings, diacritics, multi-word expressions) as rules
 * that also run on flat trees. Each factory builds NodePattern combinators over a parsed sentence:
 * form, part-of-speech, dependency and NER conditions narrow the matches, and `and` lambdas then
 * compute correctors and messages from the matched nodes. Static context patterns, the shared
 * MultiWordSpelling instance, and helpers such as fixWordCase, expectedSuffix and diacriticRegex
 * are reused across several factories.
 */
package ai.grazie.rules.en;

import ai.grazie.nlp.langs.Language;
import ai.grazie.nlp.similarity.Levenshtein;
import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.Diacritics;
import ai.grazie.rules.common.KnownPhrases;
import ai.grazie.rules.common.MultiWordSpelling;
import ai.grazie.rules.common.ProperNames;
import ai.grazie.rules.common.PunctuationTypos;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import one.util.streamex.IntStreamEx;
import one.util.streamex.StreamEx;

import org.languagetool.tools.MostlySingularMultiMap;
import org.languagetool.tools.StringTools;

/**
 * Holds no state beyond static, immutable patterns and constants, so each factory can be called
 * any number of times and return equivalent patterns.
 */
class SpellingRules {
    /**
     * Each rule pairs an identifier, title and description with a pattern factory and one
     * before/after example, where the bold span is what the rule reports; enableInFlatTrees lets
     * the rule fire on trees that have no dependency structure.
     */
    static List<Rule> rules() {
        return List.of(
          new Rule.PatternRule("Spelling.COMMON_TYPOS",
            "Common typos",
            "Letters mistyped as neighbouring keys or symbols, lost apostrophes in contractions, and mistyped short words like 'the' or 'or'.",
            null,
            SpellingRules::commonTypos,
            new Example("It <b>isn;t</b> ready.", "It <b>isn’t</b> ready.")
          ).enableInFlatTrees(),
          new Rule.PatternRule("Spelling.PROPER_NAMES",
            "Spelling of proper names",
            "Capitalization and typos in the names of products, companies, programming languages and file types.",
            null,
            SpellingRules::properNames,
            new Example("Open the <b>pdf</b> file.", "Open the <b>PDF</b> file.")
          ).enableInFlatTrees(),
          new Rule.PatternRule("Spelling.NUMBER_ENDING",
            "Ordinal number endings",
            "An ordinal number takes the ending of its last digits, written right after it: '1st', '2nd', '3rd', '4th'.",
            null,
            SpellingRules::numberEnding,
            new Example("It is on the <b>2th</b> floor.", "It is on the <b>2nd</b> floor.")
          ).enableInFlatTrees(),
          new Rule.PatternRule("Spelling.MISSING_DIACRITICS",
            "Diacritics in borrowed words and place names",
            "Some borrowed phrases and foreign place names keep their diacritics in English.",
            null,
            SpellingRules::missingDiacritic,
            new Example("We met in a <b>cafe</b>.", "We met in a <b>café</b>.")
          ).enableInFlatTrees(),
          new Rule.PatternRule("Spelling.MULTI_WORD",
            "Spelling of multi-word expressions",
            "Capitalization, spacing and typos in expressions of several words, colloquial contractions and honorifics.",
            null,
            SpellingRules::multiWord,
            new Example("He lives in the <b>united states</b>.", "He lives in the <b>United States</b>.")
          ).enableInFlatTrees()
        );
    }

    /**
     * Shared message for ensureCapitalized, which only reports when at least one word needs an
     * initial capital.
     */
    private static final String PROPER_NAMES_SHOULD_BE_CAPITALIZED = "Proper names should be capitalized";
    /**
     * The %s in this message and in LOAN_MSG is filled in by diacriticRegex with the matched
     * phrase's source.
     */
    private static final String GEO_MSG = "If it’s a city in %s, it’s usually written with diacritics";
    private static final String LOAN_MSG = "This %s-borrowed phrase usually has diacritics";
    /**
     * Written as a regex alternation so callers can extend it, for example with "|ORGANIZATION",
     * before matching NER labels.
     */
    static final String NER_GEO_LABELS = "GEO_POLITICAL_ENTITY|LOCATION";

    /**
     * The leading digit must be non-zero, so forms such as "0th" or "05th" never count as ordinals
     * here.
     */
    private static final String suffixableOrdinal = "[1-9]+\\d*";
    /**
     * Matches a number whose next node is exactly the suffix that expectedSuffix computes, with a
     * space between them; for "21 st" the expected suffix of 21 is "st", so it matches, while "21
     * nd" does not.
     */
    static final NodePattern numberWithSeparateSuffix =
      NodePattern.N.inFormSequence(0, suffixableOrdinal, "[a-z]{2}").spaceAfter().and(num -> expectedSuffix(num.form()).equals(num.neighbor(1).lowForm()));
    /**
     * A node glued directly after a dot, such as the second part of a dotted name; used to skip
     * words that belong to identifiers or file names.
     */
    private static final NodePattern flatDotName = NodePattern.N.noSpaceBefore().directlyAfter(CommonPatterns.dot);

    /**
     * One instance serves two rules: missingDiacritic uses its diacriticPattern and multiWord()
     * uses its nonDiacriticPattern, so the chained typo settings below apply to both.
     */
    private static final MultiWordSpelling multiWord = new MultiWordSpelling(KnownPhrases.forLanguage(Language.ENGLISH)) {
        // A one-node expansion is accepted only onto a node that is neither an 's-like token nor
        // "is", or onto the node after "macdonald" when that word has one of the listed head
        // relations.
        final NodePattern allowSingleNodeExpansion = NodePattern.or(
          NodePattern.not(EnglishTreePatterns.apostropheS).noForm("is"),
          NodePattern.N.directlyAfter(NodePattern.N.form("macdonald").withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound|root")));

        // Expanding by more than one node, or by a node that is not directly after the current
        // suggestion end, keeps the base class behaviour.
        @Override
        protected boolean allowExpansion(Node start, Node lastSuggestionEnd, Node expandedEnd) {
            // expanding a suggestion by just one more node is allowed only in specific contexts
            if (expandedEnd == lastSuggestionEnd.nextNode()) {
                // The identity check with nextNode() marks the case where exactly one node is
                // appended.
                return allowSingleNodeExpansion.matches(expandedEnd);
            }
            return super.allowExpansion(start, lastSuggestionEnd, expandedEnd);
        }
    }.popularTypo("e", "i").allowTypoFixes(NodePattern.N.form("untied|state|ice|traveler|forest|gray|get|fed|som"
                                              + "|unite|who|humans|barrack|regan|studios|macdonald|covid|devotion")
        , NodePattern.N.inFormSequence(1, 2, "whom?", "it", "ma?y")
        , EnglishTreePatterns.startsWithApostrophe.noSpaceBefore()
    );
    /**
     * Context showing a word names software: directly after verbs like install, download or use,
     * or directly before nouns like plugin, page or browser. Several name fixes and exclusions
     * reuse it.
     */
    private static final NodePattern softwareNameContext = NodePattern.or(NodePattern.N.directlyAfter(NodePattern.N.lemma("install|download|try|use|on|learn|study")),
                                                                          NodePattern.N.directlyBefore(NodePattern.N.lemma("skill|page|plugin|browser|doc|channel|program|bot|chat|password")));

    /**
     * A character class, used both on its own and embedded in larger regexes; the corrector at the
     * end of wrongApostrophe replaces one character from this class with a typographic apostrophe.
     */
    static final String aposTypos = "[´′`;<>4\"!@#$%^&*()+,]"; // ' mistyped as ; or 4 or a quote or a tick
    /**
     * Alternatives in this order: a key-neighbour punctuation typo such as ';' typed for 'l', a
     * mistyped determiner, a mistyped "or", a wrong litre abbreviation, a wrong apostrophe
     * character, and a missing contraction apostrophe.
     */
    static NodePattern commonTypos() {
        return NodePattern.or(
            PunctuationTypos.findCommonTypos("Did you mean '%s'?", Map.of("[", "p", ";", "l", ",", "m"), null),
            mistypedDet(),
            mistypedOr(),
            wrongAbbreviation(),
            wrongApostrophe(),
            missingContractionApostrophe());
    }

    /**
     * Handles an apostrophe typed as another character, either inside one token or as a separate
     * token glued to its neighbours, plus "isn t" with a space where the apostrophe belongs.
     */
    private static NodePattern wrongApostrophe() {
        // The trailing "n" is part of the group, so "wo" and "ca" cover "won't" and "can't".
        String negationContractions = "(is|are|were|was|had|has|have|did|does|do|could|must|should|would|need|wo|ca|sha)n";
        String contractedAux = "(ll|s|d|m|re|ve)"; // suffixes of "will", "us/is/has", "had/would", "am", "are", "have"
        // Negation forms come in three shapes: one token ("isn;t"), three glued tokens ("isn",
        // ";", "t"), or "n;t" glued to the preceding word. Auxiliary suffixes additionally need a
        // dependency role such as cop or aux, or a preceding pronoun, noun, lowercase word or
        // number, so that ordinary punctuation between words is not reported.
        NodePattern anotherPunct = NodePattern.or(
          NodePattern.N.form(negationContractions + aposTypos + "t"),
          NodePattern.N.inFormSequence(1, negationContractions, aposTypos, "t").noSpaceAround(),
          NodePattern.N.form("n" + aposTypos + "t").noSpaceBefore(), //such as "wo n't"
          NodePattern
            .or(NodePattern.N.form("[a-z]+" + aposTypos + contractedAux), NodePattern.N.form(aposTypos + contractedAux).noSpaceBefore()
              .directlyAfter(NodePattern.N.form(".*[a-zA-Z0-9]")) // the previous node ends with a letter or a digit
              .trace("split apostrophe typo"))
            .andOr(NodePattern.N.form(".s").withHeadRelation("cop|obj|case|advmod|obl"),
              NodePattern.N.withHeadRelation("cop|aux|aux:pass|case|root|nsubj|nmod")
                .noLabel(".*"))
            .noDependents("flat(:name)?")
            .andNot(
              CommonPatterns.firstToken.form(aposTypos + ".*")) // not a quote at the very start
          ,
          NodePattern.N.inFormSequence(1, "[a-z0-9]*", aposTypos, contractedAux).noSpaceAround()
            .andOr(
              NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("cop|aux|aux:pass")),
              NodePattern.N.directlyAfter(NodePattern.N.pos("PRP|WP")),
              NodePattern.N.directlyAfter(NodePattern.N.pos("NN.*")).noForm("[(,+*]"),
              NodePattern.N.directlyAfter(CommonPatterns.lowerCase).andNot(
                NodePattern.PUNCT).trace("after word run-on"),
              NodePattern.N.directlyAfter(NodePattern.N.pos("CD")).andNot(
                NodePattern.PUNCT).trace("decade apostrophe")) // 70 's
            .andNot(NodePattern.N.inFormSequence(2, "\"", ".*", "\"")) // a quoted word
        ).andNot( // `s won't be reported in code blocks
          NodePattern.N.form("`s?").after(NodePattern.N.form("`").markAs("PrevBackTick"))
            .and(NodePattern.markedNodeMatches("PrevBackTick", NodePattern.N.spaceBefore()))
            .trace("backtick-quoted code")).reportEverythingTouched().andNot(
          NodePattern.N.directlyAfter(NodePattern.PUNCT.noSpaceAfter())
        ).andNot(
          // words without a real apostrophe that the spellchecker accepts aren't typos
          NodePattern.N.noForm(".*['’`‘].*").and(n -> n.tree().treeSupport().isAcceptedBySpellchecker(n.form()))
        ).noForm("r&d")
         .andOptionally(
           NodePattern.N.noSpaceBefore().directlyAfter(NodePattern.N.includeIntoReport()))
        .correct(NodeCorrector.regexReplace("(.*)" + aposTypos + "(.*)", "$1’$2"));
        // "isn t" -> "isn’t"
        NodePattern space = NodePattern.N.inFormSequence(0, negationContractions, "t")
          .and((node, match) -> match
            .withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(1), node.form() + "’t")));
        // Because the first regex group in the corrector is greedy, only the last typo character
        // in a form is replaced: "isn;t" becomes "isn’t".
        return NodePattern.or(anotherPunct, space).message("Did you mean an apostrophe?");
    }
    /**
     * "15ltr" matches the first branch, and the greedy "(.*)l" keeps everything before the last
     * 'l', giving "15 l"; a separate "ltr" after a number becomes "l". The English variant decides
     * whether the message spells the unit 'liter' or 'litre'.
     */
    private static NodePattern wrongAbbreviation() {
        return NodePattern.or(
          // 15ltr -> 15 l
          NodePattern.N.form("~?\\d+([,.]\\d+)*ltr?").correct(NodeCorrector.regexReplace("(.*)l.*", "$1 l")),
          NodePattern.N.form("ltr?").directlyAfter(CommonPatterns.withNumberLikeForm).correct(NodeCorrector.replace("l"))
        ).reportEverythingTouched().andOr(
          EnglishParameters.VARIANT.withValue("|US").message("The abbreviation for 'liter' is 'l'"),
          NodePattern.N.message("The abbreviation for 'litre' is 'l'")
        );
    }
    /**
     * Restores contractions typed without an apostrophe or split by spaces. The ambiguous "id" and
     * "im" are changed only when the parse supports a pronoun-plus-verb reading.
     */
    private static NodePattern missingContractionApostrophe() {
        // Subject pronouns that may precede a contracted auxiliary; used as the first element of
        // the form sequences below.
        String persPronoun = "I|you|we|they|he|she|it";
        return NodePattern.or(
          // id -> I'd only if the parse supports it
          NodePattern.N.form("id").andOr(
            NodePattern.N.withHeadRelation("aux"), //"I id rather "
            CommonPatterns.firstWord.directlyBefore(NodePattern.N.pos("VBN")))
            .and(EnglishTreePatterns.typoReplacement("I’d")),
          NodePattern.N.form("im")
            .andOr(NodePattern.N.withHeadRelation("cop"), NodePattern.N.directlyBefore(NodePattern.or(NodePattern.N.pos("VBG|JJ|RB"), NodePattern.N.form("gonna"))))
            .and(EnglishTreePatterns.typoReplacement("I’m")),
          NodePattern.N.inFormSequence(1, persPronoun, "ve|s|d|m|re|ll") // verb forms, minus "was"
            .andNot(NodePattern.N.directlyBefore(CommonPatterns.noSpaceHyphen))
            .andNot(NodePattern.N.form("re").directlyBefore(NodePattern.N.potentialPos("NN.*")).trace("you re self"))
            .and((verb, match) -> {
                // The pattern sits on the verb part, so the subject is the node before it; the
                // correction replaces both nodes.
                Node subj = verb.neighbor(-1);
                String verbForm = verb.lowForm();
                // The subject keeps its original case, and only the verb part is lowercased: "We
                // ve" becomes "We’ve".
                String contraction = subj.form() + "’" + verbForm;
                match = match.withCorrector(NodeCorrector.replaceNodes(subj, verb, contraction))
                  .withMessage("Did you mean '" + contraction + "'?");
                if (verbForm.equals("s")) {
                    match = match.withCorrector(NodeCorrector.replaceNodes(subj, verb, subj.form() + " is"));
                } else if (verbForm.equals("m") || verbForm.equals("re")) {
                    match = match.withCorrector(NodeCorrector.replaceNodes(subj, verb, subj.form() + " a" + verbForm));
                }
                // Other suffixes ("ve", "d", "ll") keep only the contraction corrector.
                return match;
            }),
          NodePattern.or(
              // subj-verb pairs (apostrophe, verb)
              NodePattern.N.inFormSequence(1, persPronoun, "['’`‘][lvr]").directlyAfter(NodePattern.N.markAs("Subj")),
              // subj-apos-verb triple
              NodePattern.N.inFormSequence(2, persPronoun, "['’`‘]", "[lvr]").withNeighbor(-2, NodePattern.N.markAs("Subj"))
            ).noSpaceBefore()
            .and((verb, match) -> {
                // The Subj mark is set differently in the two branches: on the node before an
                // apostrophe-verb token, or two nodes back when apostrophe and letter are separate
                // tokens.
                Node subj = match.getMarkedNode("Subj");
                // Only l, v and r reach this point because of the "[lvr]" regex; anything that is
                // neither l nor v is therefore r. For example "we’l" becomes "we’ll" and "they’v"
                // becomes "they’ve".
                String fullSuffix = verb.lowForm().endsWith("l") ? "ll" : verb.lowForm().endsWith("v") ? "ve" : "re";
                String corrected = subj.form() + "’" + fullSuffix;
                return match.withCorrector(NodeCorrector.replaceNodes(subj, verb, corrected)).withMessage("Did you mean '" + corrected + "'?");
            })
        );
    }

    /**
     * Finds a short non-determiner word in determiner position before its head, either an
     * unlabelled modifier of a noun that lacks a determiner or a word attached as det without DT
     * tag. It is then replaced by the nearest determiner-like word at edit distance one.
     */
    private static NodePattern mistypedDet() {
        return
          NodePattern.N.beforeHead().andOr(
          NodePattern.N.noPos().withHead(
            "amod|case|compound",
            NodePattern.N.noDependents("det|nmod:poss").pos(".*")
          ),
          NodePattern.N.noPos("DT").noForm("none").withHead(
            "det",
            NodePattern.N.potentialPos("NN.*").andNot(CommonPatterns.severalDependents("det"))
          )
        ).andNot(
          // an the?!
          NodePattern.N.directlyAfter(NodePattern.N.withHeadRelation("det"))
        ).andNot( // ordinal suffixes like "1 st"
          NodePattern.N.form("(st|nd|rd|th)").directlyAfter(CommonPatterns.withNumberLikeForm)
        ).andNot(
          // to route offshore the Indonesian fisheries
          NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("amod|compound"))
        ).andNot(
          // "Long story short"
          NodePattern.N.withNextSibling(NodePattern.PUNCT)
        ).andNot(
          // Haryana is a state in
          CommonPatterns.capitalizedMiddle
        ).noDependents().and((node, match) -> {
            // Words that belong to a known valid phrase are left alone, even when the tree looks
            // like a mistyped determiner.
            if (KnownPhrases.forLanguage(Language.ENGLISH).isPartOfValidPhrase(node)) {
                return null;
            }
            // Candidates are tried in insertion order, so "the" wins over later words when several
            // are one edit away.
            List<String> determiners = new ArrayList<>();
            determiners.add("the");
            // "only" is a candidate only before a number: "onl 3 days" is 3 edits from "the" but 1
            // from "only".
            if (node.neighbor(1).hasHeadRelation("nummod")) {
                determiners.add("only"); // before a number
            }
            // The earlier withHead conditions guarantee a head; a plural head (NNS or NNPS)
            // selects "many", any other head selects "one".
            determiners.add(Objects.requireNonNull(node.head()).hasPos("NNP?S") ? "many" : "one");
            for (String det : determiners) {
                // Damerau distance counts a swap of adjacent letters as one edit, so "teh" and
                // "tge" both give "the".
                if (Levenshtein.WithDamerau.distance(node.lowForm(), det) == 1) { // only single-edit typos
                    return match.withCorrector(NodeCorrector.replace(node, det))
                      .withMessage("Did you mean '" + det + "'?");
                }
            }
            // No candidate within one edit means the word is left unreported.
            return null;
        });
    }

    /**
     * A coordinating word spelled "o" plus at most one letter other than r, like "o" or "oe",
     * becomes "or". "og" counts only after a proper noun, so metadata keys are not reported.
     * Between two numbers, "of", "to" and "on" are offered instead.
     */
    private static NodePattern mistypedOr() {
        return
          NodePattern.N.withHeadRelation("cc").form("o[^r]?").noDependents("fixed")
          .andNot(
            NodePattern.N.form("og") // og:description
             .andNot(NodePattern.N.directlyAfter(NodePattern.N.pos("NNP?.*")))
             .trace("OpenGraph")
          ).and(EnglishTreePatterns.typoReplacement("or"))
           .andOptionally(
             NodePattern.N.form(".").and(CommonPatterns.highlightWithTrailingSpace())
          ).andOptionally( // between numbers
             NodePattern.N.directlyBefore(NodePattern.N.pos("CD"))
               .directlyAfter(NodePattern.N.pos("CD")).correct(NodeCorrector.replace("of", "to", "on"))
          );
    }

    /**
     * Combines multi-token brand spellings with single-word case fixes; both branches skip words
     * attached by hyphen, slash or quote to a neighbour, and hashtags.
     */
    static NodePattern properNames() {
        // The dotted framework name appears either as one token or as a word glued after a dot; in
        // the second case the dot is marked DotStart, so both corrections can start at the same
        // pointer. It is not reported when the dot is glued to a preceding word.
        NodePattern dotNet = NodePattern.or(
          NodePattern.N.form("\\.net").markAs("DotStart"),
          NodePattern.N.form("net").and(flatDotName).directlyAfter(NodePattern.N.markAs("DotStart"))
            .andNot(NodePattern.N.withNeighbor(-2, CommonPatterns.letterWord.noSpaceAfter()))
        );
        // This local shadows the static multiWord field inside this method only. It covers a
        // browser name before a number, the dotted framework name with or without its following
        // word, listed product names, an account name split over one or two tokens, and a company
        // name before one of the listed company-related nouns.
        NodePattern multiWord = NodePattern.or(
          ensureCapitalized("Chrome|Chromium").directlyBefore(NodePattern.N.form("\\d+|browser")),
          NodePattern.or(
            dotNet.directlyBefore(NodePattern.N.form("framework"))
              .andNot(NodePattern.N.formCaseSensitive(".*NET").directlyBefore(NodePattern.N.formCaseSensitive("Framework")))
              .correct(NodeCorrector.replaceNodes(NodePointer.marked("DotStart"), NodePointer.neighbor(1), " .NET Framework")),
            dotNet.formCaseSensitive(".*Net")
              .correct(NodeCorrector.replaceNodes(NodePointer.marked("DotStart"), NodePointer.anchor(), " .NET"))
          ).message("Did you mean .NET Framework?"),
          CommonPatterns.googleProducts("Did you mean '%s'?"),
          NodePattern.N.form("apple").directlyBefore(NodePattern.or(
              NodePattern.N.form("id").markAs("D"),
              NodePattern.N.form("i").directlyBefore(NodePattern.N.form("d").markAs("D")))
            )
            .andNot(NodePattern.N.formCaseSensitive("Apple").directlyBefore(NodePattern.N.formCaseSensitive("ID")))
            .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.marked("D"), "Apple ID"))
            .message("Did you mean Apple ID?"),
          NodePattern.N.formCaseSensitive("apple").and(CommonPatterns.beforeSkipping(
            NodePattern.N.lemma("'s"),
            NodePattern.N.form("carplay|tv|products?|iphones?|ipads?|devices?|id|apps?|ceo|logo|revenues?" +
              "|headquarters?|offices?|cloud|(mac)?os|computers?|silicon|fans?|stores?" +
              "|hardware|developers?|stock|airpods|founders?|chargers?|launch(ed|es|ing)?" +
              "|users?|employees?|releas(es|ed|ing)|software|ecosystem|mobile|engineers?" +
              "|customers?|tablets?|platforms?|accounts?|laptops?|brands?|(smart)?phones?" +
              "|login|profits?|(web)?site|mails?|germany|cell|technology" +
              "|retail|app|system|mac|quicktime|safari|resellers?|repair|genius" +
              "|upgrades?|macbooks?|icloud|jobs?|keyboard|news|nasdaq|newsroom" +
              "|online|refurbished|support|updates?|usb|screen|thunderbolt" +
              "|lightning|dividends?|events?|emails?|education|siri|security"))
          ).correct(NodeCorrector.replace("Apple")).message("Did you mean the Apple corporation?"),
          NodePattern.N.form("macs?").noFormCaseSensitive("Macs?|MACs?").noLabel("PERSON").andNot(
            NodePattern.N.directlyBefore(NodePattern.or(
              NodePattern.N.form("salad|cosmetics?|lipsticks?|address(es)?|spoof(ing|ers?|s|ed)?|os|books?|(sub)?layers?|protocols?"),
              CommonPatterns.capitalized, NodePattern.N.inFormSequence(0, "and|&|n", "cheese"),
              CommonPatterns.HYPHEN_NODE.noSpaceBefore())
          )).andNot( // "big mac"
            CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("big"))
          ).correct(
            NodeCorrector.regexReplace("mac", "Mac")
          ).message("Did you mean Mac computer?")
        );
        // A determiner, preposition, or present/past form of "be"; a word right after it (or after
        // an adjective or verb form that follows it) is read as a noun.
        NodePattern caseDetOrCop = NodePattern.or(NodePattern.N.pos("DT|IN"), NodePattern.N.lemma("be").pos("VB[ZD]"));
        // Marks the pricing sense of the word "markdown", either from a pricing word anywhere in
        // the sentence or a directly following product-like noun, so that sense is not treated as
        // the formatting language.
        NodePattern markdownPricing = NodePattern.or(
          NodePattern.N.inSentenceWith(NodePattern.N.lemma("price|pricing|sale|apparel|furniture|inventory|strategy|tactic")), // the context is pricing in general
          NodePattern.N.directlyBefore(NodePattern.N.lemma("item|product|service|offer|offering"))
        ).trace("markdownPricing");
        // Single-word name fixes built with fixWordCase, each gated by a context showing the word
        // is used as a name: a subject or object relation, a following number,
        // softwareNameContext, or noun-like position. Also included are programming languages and
        // file types, and a verb form of a search brand that is lowercased instead of capitalized.
        NodePattern singleWord = NodePattern.or(
          fixWordCase("Grazie", "JetBrains Grazie").andOr(
            NodePattern.N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound"),
            NodePattern.N.directlyAfterHead().withHead("discourse", NodePattern.N.pos("V.*")), // "you know, grazie"
            softwareNameContext
          ).andNot(NodePattern.N.directlyAfter(NodePattern.N.form("\\[").noSpaceAfter())),
          fixWordCase("IT", "the IT (Information Technology)")
            .withDependent("det|nmod:poss", NodePattern.N.directlyBeforeHead())
            .andOptionally(NodePattern.N.directlyAfter(NodePattern.N.withHeadRelation("det").correct(NodeCorrector.replace("")))),
          fixWordCase("Windows", "Microsoft Windows").andOr(
            NodePattern.N.directlyBefore(EnglishTreePatterns.number), // "windows 10"
            NodePattern.ROOT.withDependent("case").withDependent("cop"),
            softwareNameContext
          ),
          fixWordCase("Opera", "the Opera browser")
            .andOr(NodePattern.N.directlyBefore(EnglishTreePatterns.number), softwareNameContext),
          languagesFileTypes(),
          ProperNames.fixFritzProducts.message("Fritz! products are spelled with an exclamation mark"),
          ProperNames.openAI.message("Did you mean the company OpenAI?"),
          ProperNames.linkedIn.message("Did you mean LinkedIn?"),
          NodePattern.N.formCaseSensitive("Googl(e[ds]?|ing)").pos("VB.*").and(CommonPatterns.possiblyConj(NodePattern.or(
              EnglishTreePatterns.withToMark,
              NodePattern.N.withDependent("aux.*|obj|obl"),
              NodePattern.N.directlyBefore(NodePattern.N.form("a|the"))
            ))
          ).andNot(CommonPatterns.firstWord) // a capitalized first word is fine
           .andNot(CommonPatterns.inAllCapitalizedSentence) // headings
           .message("The verb 'to google' should be in lower case")
           .and(CommonPatterns.toLowerCase),

          // used as a noun
          CommonPatterns.possiblyConj(NodePattern.or(
            NodePattern.N.withHeadRelation("i?obj|obl|nsubj.*|nmod").andNot(NodePattern.N.withHead("obj", CommonPatterns.severalDependents("obj")))
            , NodePattern.N.withHead("compound|amod", NodePattern.N.pos("NN.*").and(CommonPatterns.skipUp("compound", NodePattern.N.withDependent("det|case|nmod:poss"))))
            , NodePattern.ROOT.withDependent("det|case|nmod:poss")
            , NodePattern.N.directlyAfter(NodePattern.or(caseDetOrCop, NodePattern.N.onlyPos("JJ.*|VB[DNG]").directlyAfter(caseDetOrCop)))
            , softwareNameContext
            , NodePattern.N.withDependent("cop").noDependents("aux.*")
          )).andNot(NodePattern.N.potentialPos("VB").directlyAfter(NodePattern.N.form("to")))
            .andNot(NodePattern.N.directlyBefore(CommonPatterns.HYPHEN_NODE))
            .andNot(NodePattern.N.directlyAfter(CommonPatterns.HYPHEN_NODE))
            .andOr(
              fixWordCase("Google", "the Google search or company"),
              fixWordCase("React", "the React JS framework").andOr(
                softwareNameContext, NodePattern.not(NodePattern.N.pos("VB").noHeadRelation("compound|amod"))
              ),
              fixWordCase("Kindle", "Amazon Kindle"),
              fixWordCase("Excel", "Microsoft Excel"),
              fixWordCase("Snickers", "the Snickers chocolate bar"),
              fixWordCase("Twitter", "the social network").noPos("VB"), // "twitter" as a verb
              fixWordCase("Slack", "the Slack messenger").andOr(
                softwareNameContext,
                NodePattern.N.noDependents("det").andNot(NodePattern.N.after(NodePattern.N.pos("DT")))
              ),
              fixWordCase("Chevy", "Chevrolet") // colloquial abbr.
            ),
          fixWordCase("Skype", "the Skype videoconferencing tool"),
          fixWordCase("Gradle", "the Gradle build tool").andNot(flatDotName),
          fixWordCase("Markdown", "the formatting language").andNot(markdownPricing),
          fixWordCase("TV", "television")
        )
         .andNot(
           // not inside hyphenated, slashed or quoted words
           NodePattern.N.directlyAfter(NodePattern.or(
             EnglishTreePatterns.quotations, CommonPatterns.HYPHEN_NODE, CommonPatterns.anySlash).noSpaceAfter()
           ))
         .andNot(NodePattern.N.directlyBefore(NodePattern.or(
           EnglishTreePatterns.quotations, CommonPatterns.HYPHEN_NODE, CommonPatterns.anySlash).noSpaceBefore())
         )
         .andNot( // don't trigger on hashtags (#browser_brawl)
           CommonPatterns.hashtag
         );
        // Either branch may report; the hyphen, slash, quote and hashtag exclusions apply only to
        // the single-word branch.
        return NodePattern.or(multiWord, singleWord);
    }

    /**
     * Uppercases file-type names and fixes the case of programming-language names, but only when a
     * nearby noun such as "file", "script" or "library" shows that meaning.
     */
    private static NodePattern languagesFileTypes() {
        // Group 1 is the type and group 2 an optional plural s, so "pdfs" becomes "PDFs" and keeps
        // the lowercase plural.
        Pattern fileTypeRegex = Pattern.compile("(pdf|html|xml|css|gif|php|jsonl?|sql|xsl|yaml)(s?)", Pattern.CASE_INSENSITIVE);
        // Nouns that make a file-type reading likely; langHead adds nouns for code and languages
        // on top of them.
        NodePattern ftHead = NodePattern.N.lemma("file|source|inspection|analysis");
        NodePattern langHead = NodePattern.or(ftHead,
          NodePattern.N.lemma("language|program|code|script|codebase|library|framework|specification|ides?")
        );
        // The exact case in this set is the target spelling; matching is case-insensitive through
        // the joined regex, and correction picks the entry that equals the word ignoring case.
        Set<String> popularLangs = Set.of("ABAP", "ALGOL",
          "APL", "ActionScript", "Ada", "Agda",
          "Alice", "Apex", "Blockly",
          "C", "COBOL", "Chapel", "Clojure", "CoffeeScript", "Coq", "Crystal", "Curry",
          "D", "Dart", "Delphi", "Dylan",
          "Eiffel", "Elixir", "Elm", "Erlang",
          "F", "Fortran",
          "Go", "Groovy",
          "Haskell", "Haxe",
          "Idris", "Isabelle",
          "J", "Java", "JavaScript", "Julia",
          "K", "Kotlin",
          "LabVIEW", "Lean", "Lisp", "LiveScript", "Logo", "Lua",
          "MATLAB", "Maple", "Mathematica",
          "Nim",
          "OCaml", "Oberon",
          "PHP", "Pascal", "Perl", "PostScript", "PowerShell", "Prolog", "PureScript", "Python",
          "Q",
          "R", "Racket", "Reason", "Ruby", "Rust",
          "SQL", "Scala", "Scheme", "Simula", "Smalltalk", "Solidity", "Swift",
          "Tcl", "TeX", "TypeScript",
          "VHDL", "Verilog",
          "Wolfram", "Zig"
        );
        // Skipped in three cases: tokens glued on both sides, a word glued before a dot and a
        // following letter (like an identifier "Code.Level"), and a word glued after a dot.
        return NodePattern.or(
          // file types, generally uppercase
          NodePattern.N.form(fileTypeRegex.pattern()).noFormCaseSensitive("[A-Z]{3,4}[sS]?")
            .andOr(
            NodePattern.N.noForm("php"), // php only before a file-like noun
            NodePattern.N.withHead("amod|compound", ftHead),
            NodePattern.N.directlyBefore(ftHead) // JSON file, PDF Files
          ).and((node, match) -> {
              // Runs the regex again to get its groups; the AssertionError marks a node that the
              // earlier form check should already have ruled out.
              Matcher matcher = fileTypeRegex.matcher(node.form());
              if (!matcher.matches()) {
                  throw new AssertionError();
              }
              // Replaces the raw text range so only the type letters change, for example "json"
              // becomes "JSON".
              return match.withCorrector(
                NodeCorrector.rawReplace(node.textRange(), matcher.group(1).toUpperCase(Locale.ROOT) + matcher.group(2))
              );
          }).message("File types are usually capitalized"),

          NodePattern.N.form(StreamEx.of(popularLangs).joining("|"))
            .andOr(
              NodePattern.N.withHead("amod|compound", langHead), // "lua script"
              NodePattern.N.directlyBefore(langHead)
            )

            .and((node, match) -> {
                // An exact set hit means the case is already right, so the lambda returns null and
                // nothing is reported; "javascript" instead yields "JavaScript". Sorting keeps the
                // corrector order stable if several entries match.
                if (!popularLangs.contains(node.form())) { // not already correctly cased
                    return match.withCorrectors(
                        popularLangs.stream().filter(w -> w.equalsIgnoreCase(node.lowForm()))
                          .sorted().map(w -> NodeCorrector.rawReplace(node.textRange(), w)).toList()
                      )
                      .withMessage("Did you mean the programming language?");
                }
                return null;
            })
        ).andNot(
          NodePattern.N.noSpaceAround()
        ).andNot(
          // Code.Level
          NodePattern.N.noSpaceAfter().directlyBefore(CommonPatterns.dot.noSpaceAfter().directlyBefore(NodePattern.N.form("\\p{L}.*")))
        ).andNot(flatDotName);
    }

    /**
     * Matches the lowercase spelling of ideal, ignoring case, except the exact ideal and
     * all-capitals forms. For ideal "IT", "it" and "It" are reported, while "IT" is not.
     */
    private static NodePattern fixWordCase(String ideal, String whatWasMeant) {
        return NodePattern.N.form(ideal.toLowerCase(Locale.ROOT))
          .noFormCaseSensitive(ideal).andNot(CommonPatterns.upperCase)
          .correct(NodeCorrector.replace(ideal))
          .message("Did you mean " + whatWasMeant + "?");
    }

    /**
     * Each argument is a regex for one consecutive word; the words must appear in this order
     * starting at the anchor node.
     */
    private static NodePattern ensureCapitalized(String... patterns) {
        NodePattern alreadyCapitalized = NodePattern.N.formCaseSensitive(patterns[0]);
        for (int i = 1; i < patterns.length; i++) {
            alreadyCapitalized = alreadyCapitalized.and(NodePattern.N.withNeighbor(i, NodePattern.N.formCaseSensitive(patterns[i])));
        }
        // The lowercase regexes match the word sequence, and the lambda then checks the real
        // letter case of each word.
        return NodePattern.N.inFormSequence(0, StreamEx.of(patterns).map(w -> w.toLowerCase(Locale.ROOT)).toArray(String[]::new)).
          and((node, match) -> {
              // The target for each word is built from the text itself with its first letter
              // uppercased, so a regex alternative keeps whichever spelling was typed.
              List<String> ideal = IntStreamEx.range(0, patterns.length).mapToObj(
                j -> StringTools.uppercaseFirstChar(node.neighbor(j).form())
              ).toList();
              // Joins one replacement per word that differs, so words already capitalized are left
              // untouched.
              NodeCorrector corrector = null;
              for (int i = 0; i < patterns.length; i++) {
                  if (!node.neighbor(i).form().equals(ideal.get(i))) {
                      NodeCorrector replace = NodeCorrector.replace(node.neighbor(i), ideal.get(i));
                      corrector = corrector == null ? replace : corrector.join(replace);
                  }
              }
              // Every word already capitalized means no corrector and no report.
              if (corrector == null) {
                  return null;
              }
              return match.withCorrector(corrector)
                .withMessage(PROPER_NAMES_SHOULD_BE_CAPITALIZED);
          });
    }

    /**
     * Reports ordinals with the wrong ending written as one token ("2th") and ordinals whose
     * correct ending is written apart ("21 st").
     */
    static NodePattern numberEnding() {
        // inner capture group for replacing
        String regex = "([1-9]+\\d*)[a-z]{2}";
        // Group 1 holds the number, so the suffix starts at m.end(1).
        Pattern pattern = Pattern.compile(regex);
        // Exactly five digits plus two lowercase letters, which looks like a short hash rather
        // than an ordinal.
        String possibleCommitReference = "\\d{5}[a-z]{2}";
        // Only lowercase two-letter endings match; unit and other suffix forms such as "5km" or
        // "10am" are excluded, as are words attached to a location and words right after a number,
        // currency sign or glued hyphen.
        NodePattern wrongEnding = NodePattern.N.formCaseSensitive(regex)
          .noFormCaseSensitive(possibleCommitReference) // e.g. commit 18823ad
          .noFormCaseSensitive("\\d+(bn|[ap]m|yo|yr|((da|[QRYZEPTGMkhdcm\u03bcnf])?(s|m|g|A|K|mol|cd|rad|sr|Hz|N|Pa|J|W|V|F|Ω|S|Wb|T|lm|lx|Bq|Sv|kat|L|l|M)|MMBtu|lux|rad|grad|p[tc]|mp[gh]|[ndkmgt](b|hz)|ms|px|[kdcm]m|[kmhc]g|[md]l|b?hp|cc|lb|ft|hr|min|sec|[symw]|[rf]p[smhdy])|v[wh]|v(min|max)|r?em|ch|[sd]p|xx)") // units and other suffixes, like 5km or 10am
          .noForm("2fa")
          .andNot(NodePattern.N.withHead(NodePattern.N.label("LOCATION")))
          .andNot(NodePattern.N.directlyAfter( // after numbers, currency signs or hyphens
            NodePattern.or(CommonPatterns.withNumberLikeForm, NodePattern.N.form("[$£€¥₽]"), CommonPatterns.noSpaceHyphen))
          ).and((node, match) -> {
              // Returns null when the form does not match, so no report is made.
              Matcher m = pattern.matcher(node.form());
              if (!m.matches()) {
                  return null;
              }
              // For "2th", number is "2", replacement is "2nd", and the form differs, so "2nd" is
              // offered.
              String number = m.group(1);
              String replacement = number + expectedSuffix(number);
              // An ending that is already right needs no report.
              if (replacement.equalsIgnoreCase(node.form())) {
                  return null;
              }
              // Known phrases that happen to look like an ordinal with a wrong ending are left
              // alone.
              if (KnownPhrases.forLanguage(Language.ENGLISH).isPartOfValidPhrase(node)) {
                  return null;
              }
              match = match.withCorrector(NodeCorrector.replace(node, replacement));

              // If the two letters are tagged as a preposition or conjunction, withCorrector is
              // applied again with a space inserted: if "5or" tags "or" as CC, "5 or" is offered
              // besides "5th".
              String actualSuffix = node.form().substring(m.end(1));
              if (actualSuffix.length() == 2 && node.tree().treeSupport().tagToken(actualSuffix).hasPos("IN|CC")) {
                  match = match.withCorrector(NodeCorrector.replace(node, number + " " + actualSuffix));
              }
              return match;
          }).message("Incorrect ordinal number ending");
        // Reuses numberWithSeparateSuffix, so only the correct suffix written apart is reported; a
        // wrong suffix written apart does not match it.
        NodePattern separateEnding = numberWithSeparateSuffix
          .directlyBefore(CommonPatterns.forceConcatWithPrev)
          // "19 rd"
          .message("The ordinal suffix should go directly after the number");
        // Either the wrong one-token ending or the separated correct ending is reported.
        return NodePattern.or(wrongEnding, separateEnding);
    }

    /**
     * Only the last two characters are parsed, so very long digit strings cannot overflow an int:
     * "2023" parses "23" and gives "rd".
     */
    static String expectedSuffix(String number) {
        return expectedSuffix(Integer.parseInt(number.length() > 2 ? number.substring(number.length() - 2) : number));
    }
    /**
     * Numbers whose last two digits are 4 to 20 take "th" (11, 12, 13, 112); otherwise the last
     * digit decides. 1 gives "st", 22 gives "nd", 103 gives "rd", and 0 gives "th".
     */
    static String expectedSuffix(int number) {
        int lastTwoDigits = number % 100;
        if (lastTwoDigits > 3 && lastTwoDigits < 21) {
            return "th";
        }
        return switch (lastTwoDigits % 10) {
            case 1 -> "st";
            case 2 -> "nd";
            case 3 -> "rd";
            default -> "th";
        };
    }

    /**
     * Builds a pattern that reports a known phrase written without its diacritics, from its first
     * word through as many nodes as the phrase has words, and fills message with the phrase's
     * source.
     */
    private static NodePattern diacriticRegex(List<KnownPhrases.Phrase> phrases, String message) {
        // don't report a phrase that is only the beginning of a longer named entity
        NodePattern continuingNer = NodePattern.N.directlyBefore(NodePattern.N.label(NER_GEO_LABELS + "|ORGANIZATION"));
        // Phrases are grouped by diacritic-free lowercase first word, so one lookup per node finds
        // every phrase that could start there.
        MostlySingularMultiMap<String, KnownPhrases.Phrase> entries =
          new MostlySingularMultiMap<>(StreamEx.of(phrases).groupingBy(SpellingRules::diacriticKey));
        // Works per node: it looks up candidates by the node's stripped form, then checks the
        // following words against each candidate.
        return NodePattern.custom((node, match) -> {
            // A null list means no phrase starts with this word.
            List<KnownPhrases.Phrase> candidates = entries.getList(Diacritics.removeDiacritics(node.lowForm()));
            if (candidates == null) {
                return null;
            }
            // Candidates are tried in map order; the first phrase that fits and does not continue
            // into a longer named entity is reported.
            for (KnownPhrases.Phrase phrase : candidates) { // Curaçao, Curacao Island
                if (shouldCorrectDiacritics(phrase, node)) {
                    // The last node is the phrase's word count minus one nodes ahead, which
                    // matches how words() splits hyphens.
                    Node last = node.neighbor(words(phrase).length - 1);
                    // Skips the candidate if the node after the phrase starts a geo or
                    // organization entity; the next candidate can still match.
                    if (continuingNer.matches(last)) { // "Curaçao island", "SÃO TOME and Principe"
                        continue;
                    }
                    // The reported range covers the whole phrase, not just the anchor node.
                    return match
                      .withReportedRange(node.startOffset(), last.endOffset(), node.tree())
                      .withCorrector(NodeCorrector.replaceNodes(node, last, phrase.phrase()))
                      .withMessage(String.format(message, phrase.source()));
                }
            }
            return null;
        });
    }

    /**
     * Splits on spaces and on the empty positions before and after each hyphen, so "a-b c" gives
     * "a", "-", "b", "c", one element per tree node.
     */
    private static final Pattern WORD_SPLIT_PATTERN = Pattern.compile(" |(?=-)|(?<=-)");

    // splits on spaces, and hyphens become separate words
    private static String [] words(KnownPhrases.Phrase phrase) {
        // Recomputed on each call; callers use the result for counting and comparing words.
        return WORD_SPLIT_PATTERN.split(phrase.phrase());
    }

    /**
     * Only the first word is the key, so phrases that share a first word are stored in the same
     * list.
     */
    private static String diacriticKey(KnownPhrases.Phrase phrase) {
        return Diacritics.removeDiacritics(
          words(phrase)[0].toLowerCase(Locale.ROOT) // first word should suffice to distinguish
        );
    }

    /**
     * True only if the next nodes differ from the phrase but become equal once diacritics are
     * stripped. For phrase "café" and text "cafe", ["café"] differs from ["cafe"] while both strip
     * to ["cafe"], so it is true; text already spelled "café" gives false.
     */
    private static boolean shouldCorrectDiacritics(KnownPhrases.Phrase phrase, Node node) {
        String[] words = words(phrase);
        // Takes at most as many nodes as the phrase has words; if the text ends sooner, the lists
        // differ in size and the check fails.
        List<String> wordsInText = node.forward()
          .limit(words.length)
          .map(n -> n.lowForm().replace('\'', '’')) // normalize apostrophes
          .toList();
        // Only the text side gets apostrophe normalization; phrase words are just lowercased.
        List<String> wordsLow = StreamEx.of(words).map(s -> s.toLowerCase(Locale.ROOT)).toList();
        // Diacritic-free forms of the expected words, compared with the stripped text below.
        List<String> bareExpected = StreamEx.of(wordsLow).map(Diacritics::removeDiacritics).toList();

        // The first test stops reports for text already spelled correctly; the second requires
        // every word to agree apart from diacritics.
        return
          !wordsLow.equals(wordsInText) &&
          bareExpected.equals(wordsInText.stream().map(Diacritics::removeDiacritics).toList());
    }

    /**
     * Three sources of diacritic fixes: place names from the geo list, borrowed expressions from
     * the diacritics list, and multi-word phrases from the shared MultiWordSpelling.
     */
    static NodePattern missingDiacritic() {
        return NodePattern.or(
          geoDiacritics(),
          foreignDiacriticExpressions(),
          multiWord.diacriticPattern("This word usually has diacritics", "This phrase usually has diacritics")
        );
    }

    /**
     * Reports borrowed expressions without diacritics, but not when the word is part of a name
     * (capitalized neighbours, an NER label, an all-capitals form), nor where common forms like
     * "resume", "nee" or "creme fraiche" have a plain meaning.
     */
    private static NodePattern foreignDiacriticExpressions() {
        KnownPhrases knownPhrases = KnownPhrases.forLanguage(Language.ENGLISH);
        return diacriticRegex(knownPhrases.phrasesFromFile(knownPhrases.diacriticsPath()), LOAN_MSG)
          .andNot(NodePattern.or( // names, e.g. "Perfume by Chloé"
            CommonPatterns.capitalized.inFlatTree().andOr(
              NodePattern.N.directlyBefore(CommonPatterns.capitalized),
              CommonPatterns.afterSkipping(EnglishTreePatterns.apostropheS, CommonPatterns.capitalized),
              CommonPatterns.capitalizedMiddle),
            NodePattern.N.label("ORGANIZATION|LOCATION|PERSON|PRODUCT"),
            NodePattern.N.form("a").directlyBefore(NodePattern.or(NodePattern.N.label("ORGANIZATION|LOCATION|PRODUCT|MISC"), CommonPatterns.capitalized.inFlatTree())),
            CommonPatterns.upperCase,
            NodePattern.N.lemma("resume").andOr(
              Articles.nounWithoutDeterminer.andNot(CommonPatterns.lowerCase.directlyAfter(NodePattern.N.pos("DT|PRP\\$"))),
              NodePattern.N.noPos("NN"),
              EnglishTreePatterns.compound, NodePattern.N.directlyAfter(NodePattern.N.form("to"))
            ),
            NodePattern.N.form("eclair").and(softwareNameContext),
            NodePattern.N.form("nee").andNot(NodePattern.N.directlyBefore(NodePattern.N.label("PERSON"))),
            NodePattern.N.inFormSequence(0, "cr[èe]me", "fraiche"),
            NodePattern.N.inFormSequence(0, "caf[èe]", "latte|cremes?")
          ));
    }

    /**
     * Reports capitalized place names without diacritics when the word carries a geo NER label not
     * continuing an earlier entity, or is an unlabelled start of a run of untagged capitalized
     * words.
     */
    private static NodePattern geoDiacritics() {
        // Drops matches on unlabelled words whose corrections end inside the word itself, so a
        // lone untagged capitalized word does not count as a place; the correctors checked are the
        // ones added by diacriticRegex before it.
        NodePattern singleWordUnlabeled = NodePattern.custom((node, match) -> {
            // an unlabeled word whose corrections don't reach beyond it
            if (node.nerLabel() == null && match.correctors().stream().allMatch(c -> c.calcChangeRange().end() <= node.endOffset())) {
                return match;
            }
            return null;
        });
        // The node must be capitalized and must not be a numeric modifier or take a determiner;
        // "et al" dependents, the phrase "kingdom of god", "Que" in a sentence with "Canada" or
        // "Montreal", and two-to-four-letter capitalized abbreviations are also excluded.
        return CommonPatterns.capitalized.andOr(
          NodePattern.N.label(NER_GEO_LABELS).andNot(NodePattern.N.directlyAfter(NodePattern.N.label(NER_GEO_LABELS + "|ORGANIZATION"))),
          NodePattern.N.noLabel(".*").noPos().directlyBefore(CommonPatterns.capitalized.noPos())
            .andNot(NodePattern.N.directlyAfter(CommonPatterns.capitalized))

        ).noDependents(".*", NodePattern.N.inFormSequence(1, "[ea]t", "al")) // et al.
         .noHeadRelation("nummod|dep")
         .noDependents("det")
          // an entire kingdom of god
          .andNot(NodePattern.N.inFormSequence(2, "kingdom", "of", "god"))
          // French "Que"
          .andNot(NodePattern.N.form("Que").inSentenceWith(NodePattern.N.form("canada|montr[ée]al")))
          .and(diacriticRegex(KnownPhrases.forLanguage(Language.ENGLISH).phrasesFromFile(
            KnownPhrases.forLanguage(Language.ENGLISH).geoDiacriticsPath()), GEO_MSG))
          .andNot(singleWordUnlabeled)
          .andNot(NodePattern.N.formCaseSensitive("[A-Z]{2,4}")) // abbreviations
        ;
  }

    /**
     * Joins colloquial contractions, honorific case, and the non-diacritic suggestions of the
     * shared MultiWordSpelling, whose matches are filtered by many context exclusions where the
     * words form a normal phrase rather than the fixed expression.
     */
    static NodePattern multiWord() {
        return NodePattern.or(
          misspelledColloquial(),
          honorific(),
          multiWord.nonDiacriticPattern("Did you mean '%s'?", "The standard spelling is '%s'")
            .andNot(NodePattern.N.inFormSequence(0, "intellij", "ideal", "plugin"))
            .andNot(NodePattern.N.inFormSequence(0, "london", EnglishTreePatterns.apostropheS.getFormRegex(), "underground").withNeighbor(3, NodePattern.N.pos("NN.*")))

            .andNot(NodePattern.N.inFormSequence(0, "Google", "and"))
            .andNot(NodePattern.N.inFormSequence(0, "anda", "luc[ií]a"))
            .andNot(NodePattern.N.inFormSequence(0, "in", "the", "mean", "time").withNeighbor(3, NodePattern.N.noHeadRelation("obl")))
            .andNot(NodePattern.N.inFormSequence(0, "visual", "studios").directlyAfter(NodePattern.N.potentialPos("JJ.*|VBN")))
            .andNot(NodePattern.N.inFormSequence(0, "java", "script").withNeighbor(2, NodePattern.N.lemma("class")))
            .andNot(NodePattern.N.form("andalucia").noLabel("GEO_POLITICAL_ENTITY|LOCATION"))
            .noFormCaseSensitive("[Uu]s")
            .andNot(// "open office" used not as the product name
              NodePattern.N.inFormSequence(0, "open", "office")
                .andOr(
                  NodePattern.N.inFlatTree().after(NodePattern.N.pos("DT")),
                  NodePattern.N.withNeighbor(1, NodePattern.N.withDependent("det(:poss)?")), // "my open office"
                  NodePattern.N.withNeighbor(2, NodePattern.N.pos("NNS?").noLemma("program(me)?|software|tool|file|project|template|format|document|download|plugin|(present|install)ation|calc|draw|writer|online|portable|alternative|(spread)?sheet")))
            )
            .andNot(NodePattern.N.inFormSequence(0, ".*", "-", "Asian|American|European|African|Australian|Russian"))
            .noForm("macs|gota")
            .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("sea").andOr(
              NodePattern.N.directlyBefore(NodePattern.N.pos("NN.*")),
              NodePattern.N.withNeighbor(-2, NodePattern.N.pos("DT|RB").noForm("the"))
            )))
            .andNot(NodePattern.N.inFormSequence(0, "you", "track").andNot(
              CommonPatterns.capitalizedMiddle))
            .andNot(NodePattern.N.formCaseSensitive("Google").directlyBefore(EnglishTreePatterns.apostropheS))
        );
    }

    /**
     * Covers drag-and-drop variants, "gon'" and "wan'" with a dangling apostrophe, and one-token
     * misspellings of gonna, dunno, gotta, lemme, outta and wanna.
     */
    private static NodePattern misspelledColloquial() {
        return NodePattern.or(
          dragDrop(),
          NodePattern.N.form("gon|wan").noSpaceAfter().directlyBefore(NodePattern.N.form("['’`‘]"))
            .and((node, match) -> {
                // Replaces the word together with the following apostrophe node: "gon’" becomes
                // "gonna".
                String replacement = node.hasForm("gon") ? "gonna" : "wanna";
                return match
                  .withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(1), replacement))
                  .withMessage("Did you mean '" + replacement + "'?");
            }),
          NodePattern.N.form("goann?a|gona?").andNot(NodePattern.N.inFormSequence(0, "gon", "na")).and(EnglishTreePatterns.typoReplacement("gonna")),
          NodePattern.N.form("duno").and(EnglishTreePatterns.typoReplacement("dunno")),
          NodePattern.N.form("goatta").and(EnglishTreePatterns.typoReplacement("gotta")),
          NodePattern.N.form("leme").and(EnglishTreePatterns.typoReplacement("lemme")), // "leme know"
          NodePattern.N.form("ott?a").and(EnglishTreePatterns.typoReplacement("outta")),
          NodePattern.N.form("w[ao]na|wonna").and(EnglishTreePatterns.typoReplacement("wanna"))
        );
    }

    /**
     * Normalizes the separator spacing of drag-and-drop forms, keeping a hyphen if the text has
     * one and using a typographic apostrophe otherwise.
     */
    private static NodePattern dragDrop() {
        // Also matches "dropped" and "dropping", which keep their ending in the result.
        String dropForms = "drop(p(ed|ing))?";
        String sepForms = "[-'’`‘]"; // drag’n’drop, drag-n-drop
        return NodePattern.or(
          NodePattern.N.inFormSequence(0, "drag", sepForms, "n", dropForms).withNeighbor(3, NodePattern.N.markAs("Drop")),
          NodePattern.N.inFormSequence(0, "drag", "n", sepForms, dropForms).withNeighbor(3, NodePattern.N.markAs("Drop")),
          NodePattern.N.inFormSequence(0, "drag", sepForms, dropForms).withNeighbor(2, NodePattern.N.markAs("Drop")).markAs("And"),
          NodePattern.N.inFormSequence(0, "drag'n", dropForms).withNeighbor(1, NodePattern.N.markAs("Drop"))
        ).andNot(NodePattern.N.directlyAfter(CommonPatterns.noSpaceHyphen)).and((drag, match) -> {
            Node drop = match.getMarkedNode("Drop");
            // Looks at the raw text between the two nodes: "drag-n drop" contains a hyphen, so it
            // becomes "drag-n-drop", while "drag'n drop" becomes "drag’n’drop".
            String sep = drag.tree().text().substring(drag.startOffset(), drop.startOffset()).contains("-") ? "-" : "’";
            // Only the branch without an "n" token marks And, so "drag-drop" gives
            // "drag-and-drop".
            String and = match.findMarkedNode("And") != null ? "and" : "n";
            // Keeps the original case of the first four letters, so "Drag" stays capitalized.
            String target = drag.form().substring(0, "drag".length()) + sep + and + sep + drop.form();
            return match.withCorrector(NodeCorrector.replaceNodes(drag, drop, target))
              .withMessage("Did you mean '" + target + "'?");
        });
    }

    /**
     * Capitalizes a lowercase title abbreviation when the next word, possibly after a dot, is
     * capitalized but not all capitals, as in a title before a surname.
     */
    private static NodePattern honorific() { // mr smith
        return NodePattern.N.form("(mr|dr|lt|mr?s|mme|mlle|pres|prof|sen)").andNot(CommonPatterns.capitalized)
          .and(CommonPatterns.beforeSkipping(CommonPatterns.dot, CommonPatterns.capitalized.andNot(CommonPatterns.upperCase)))
          .and(CommonPatterns.capitalize)
          .message("The honorific should be capitalized");
    }
}
