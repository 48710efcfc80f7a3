package ai.grazie.rules.de;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.ProperNames;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TreeSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_LIKE_NODE;
import static ai.grazie.rules.common.CommonPatterns.googleProducts;
import static ai.grazie.rules.common.CommonPatterns.lowerCase;
import static ai.grazie.rules.common.CommonPatterns.lowercasedHasPos;
import static ai.grazie.rules.common.CommonPatterns.quotedWord;
import static ai.grazie.rules.common.CommonPatterns.skipConjUp;
import static ai.grazie.rules.common.CommonPatterns.skipForward;
import static ai.grazie.rules.common.CommonPatterns.slash;
import static ai.grazie.rules.common.ProperNames.fixFritzProducts;
import static ai.grazie.rules.common.ProperNames.openAI;
import static ai.grazie.rules.de.GermanParameters.VARIANT;
import static ai.grazie.rules.de.GermanTreePatterns.englishWord;
import static ai.grazie.rules.de.WordSeparation.abbrAsPartOfCompound;
import static ai.grazie.rules.tree.NodeCorrector.insertAfter;
import static ai.grazie.rules.tree.NodeCorrector.rawReplace;
import static ai.grazie.rules.tree.NodeCorrector.regexReplace;
import static ai.grazie.rules.tree.NodeCorrector.removeNode;
import static ai.grazie.rules.tree.NodeCorrector.replace;
import static ai.grazie.rules.tree.NodeCorrector.replaceNodes;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;
import static ai.grazie.rules.tree.NodePointer.anchor;
import static ai.grazie.rules.tree.NodePointer.neighbor;
import static org.languagetool.tools.StringTools.lowercaseFirstChar;
import static org.languagetool.tools.StringTools.uppercaseFirstChar;

class SpellingRules {

    /**
     * Matches reflexive pronouns with a fused "es", e.g. "mirs", "dirs", "euchs", "sichs".
     */
    static final NodePattern reflexiveProEndsWithEs = N.form("([md]ir|euch|sich)s");

    private static NodePattern eszettVsBeta() {
        NodePattern upperCaseWithBeta = N.formCaseSensitive("\\p{Lu}+β\\p{Lu}*");
        // noPos limits this to tokens the tagger could not tag, so known words containing β are
        // left alone.
        return N.form("[ÄÜÖäüöß\\w]+β[ÄÜÖäüößβ\\w]*").withSubstringHint("β").noPos().and((node, match) -> {
            String replacement = node.form().replaceAll("β", "ß");
            String message = "Der griechische Buchstabe „β“ anstelle von ";

            // The ß spelling is tried first. ss is the fallback only when ß is rejected. With
            // nothing accepted the word is not reported.
            if (!node.tree().treeSupport().isAcceptedBySpellchecker(replacement)) {
                replacement = node.form().replaceAll("β", "ss");
                message += "„ss“";
                if (!node.tree().treeSupport().isAcceptedBySpellchecker(replacement)) {
                    return null;
                }
            } else if (upperCaseWithBeta.matches(node)) {
                replacement = node.form().replaceAll("β", "SS");
                message += "„SS“";
                if (!node.tree().treeSupport().isAcceptedBySpellchecker(replacement)) {
                    return null;
                }
            } else {
                message += "„ß“";
            }

            return match.withCorrector(replace(node, replacement).batchCapable("eszettVsBeta"))
                    .enableAutoFix().withMessage(message);
        });
    }

    private static NodePattern latinBToEszett() {
        NodePattern upperCaseWithB = N.formCaseSensitive("\\p{Lu}+B\\p{Lu}*");
        return N.formCaseSensitive("[ÄÜÖäüöß\\w]+B[ÄÜÖäüöß\\w]*").withSubstringHint("B").and((node, match) -> {

            // Words the spellchecker already accepts are never changed, even if they contain a
            // capital B.
            if (node.tree().treeSupport().isAcceptedBySpellchecker(node.form())) {
                return null;
            }

            // Every B in the word is replaced, not just one, and the result must be accepted
            // before it is offered.
            String replacement = node.form().replaceAll("B", "ß");
            if (!node.tree().treeSupport().isAcceptedBySpellchecker(replacement)) {
                replacement = node.form().replaceAll("B", "ss");
                if (!node.tree().treeSupport().isAcceptedBySpellchecker(replacement)) {
                    return null;
                }
            } else if (upperCaseWithB.matches(node)) {
                replacement = node.form().replaceAll("B", "SS");
                if (!node.tree().treeSupport().isAcceptedBySpellchecker(replacement)) {
                    return null;
                }
            }

            return match.withCorrector(replace(node, replacement).batchCapable("latinBToEszett"))
                    .enableAutoFix().withMessage("Meinten Sie „" + replacement + "“?");
        });
    }

    private static NodePattern questionMarkInCompounds() {
        return N.form("\\?").noSpaceAround()
                .directlyAfter(or(N.pos("(SUB|ADJ).*"), englishWord, abbrAsPartOfCompound))
                .directlyBefore(CommonPatterns.letterWord).reportEverythingTouched()
                .andOr(
                        custom((node, match) -> {
                            // Reads "?" as a lost "ss" inside a compound ("Flu?pferd" gives
                            // "Flusspferd"). Only a spellchecker-accepted join is suggested, and
                            // it replaces all three nodes.
                            String compound = node.neighbor(-1).form() + "ss" + node.neighbor(1).form();
                            if (node.tree().treeSupport().isAcceptedBySpellchecker(compound)) {
                                return match.withCorrector(replaceNodes(node.neighbor(-1), node.neighbor(1),
                                        compound))
                                        .withMessage("Meinten Sie „" + compound + "“?");
                            }
                            return null;
                        }),
                        or(
                                N.directlyBefore(lowerCase),
                                N.directlyAfterHead().directlyAfter(
                                        or(
                                                N.withHead("compound", N.markAs("End")),
                                                N.withDependent("flat", N.markAs("End"))))
                                        .directlyBefore(N.alreadyMarkedAs("End"))).and(typoReplacement("-"))
                );
    }

    private static NodePattern properNames() {
        NodePattern famousScientists = or(
                or(
                        N.lemma("kantor").andOr(
                                N.directlyAfter(N.form("mathematikers?")),
                                N.directlyBefore(skipForward(PUNCT, N.lemma("medaille")))
                        ),
                        N.form("kantorsche[mnsr]?").directlyBefore(
                                N.lemma("antinomie|diagonal(verfahren|argument)|diskontinuum|.*funktion|menge(nlehre)?" +
                                        "|paradoxie")
                        )
                ).and(typoRegexReplacement("k(.+)", "C$1")),

                N.form("leibnitz").andOr(
                        N.directlyAfter(N.form("philosoph(en)?")),
                        N.directlyBefore(skipForward(PUNCT, N.lemma(".*keks")))
                ).and(typoReplacement("Leibniz")),
                N.form("leibnitzsche[mnsr]?").and(typoRegexReplacement("leibnitzsch(.+)", "Leibnizsch$1")),

                N.form("lentz").withHead("nmod", N.lemma("regel|gesetz")).and(typoReplacement("lentz", "Lenz")),

                N.form("lentz['`´’]?sche[mnsr]?").withHead("amod", N.lemma("regel|gesetz"))
                        .and(typoRegexReplacement("lent(.+)", "Len$1")),

                N.form("ru(sell|ssel)sche[mnsr]?")
                        .withHead("amod", N.form("antinomie|paradoxon|analyse|typ(hierachie|entheorie)|klasse"))
                        .and(typoRegexReplacement("russ?ell?(.+)", "Russell$1"))
        );

        NodePattern preposition = N.form("au[sf]|in|nach|für|mit|gegen(über)?|über|an|um|zwischen|seit|zu(gunsten)?|von")
                .markAs("Preposition");
        NodePattern toponyms = or(
                N.form("Ukraina.*").andOr(
                        N.form("Ukraina")
                                .andOr(
                                        N.withDependent("case", preposition)
                                                .noDependents("det:poss").noDependents("det"),
                                        N.directlyAfter(preposition)
                                )
                                .and((node, match) -> {
                                    Node prep = match.getMarkedNode("Preposition");
                                    // A preposition tagged dative and not accusative gets "der";
                                    // any other preposition, including one tagged both, gets
                                    // "die". The article is inserted right after the preposition.
                                    String article = prep.hasPos(".*DAT.*") && !prep.hasPos(".*AKK.*") ? " der" : " die";
                                    return match.withCorrector(
                                            replace(node, "Ukraine")
                                                    .join(insertAfter(prep, article)));
                                }).message("Die Standardschreibweise ist „Ukraine“"),
                        typoRegexReplacement("Ukraina(.*)", "Ukraine$1")
                ).andNot(
                        // Hier ist "Ukraina" nicht der Name des Landes, sondern wird nur genannt, um diese
                        // Bezeichnung selbst zu thematisieren.
                        N.inFormSequence(1, "Wort|Begriff|Name|Slava", "Ukraina")),
                N.form("Sue?d").withHead("compound",
                                        N.label("GEO_POLITICAL_ENTITY|LOCATION")
                                                .withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root")
                                                .markAs("Head"))
                                .directlyBefore(
                                        HYPHEN_LIKE_NODE.noSpaceAround().directlyBefore(
                                                N.alreadyMarkedAs("Head"))
                                )
                                .andOr(
                                        N.withNeighbor(2, N.pos("EIG.*COU").message("Meinten Sie „Süd-“?").correct(
                                                replaceNodes(neighbor(-2), anchor(), n -> List.of("Süd" + n.anchor().lowForm())))),
                                typoReplacement("Süd")),
                N.form("Mexicos?").label("GEO_POLITICAL_ENTITY").withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|appos")
                        .noDependents("flat(:name)?|appos|compound")
                        .and(typoRegexReplacement("Mexico(.*)", "Mexiko$1")),

                N.form("Bulgarias?").label("GEO_POLITICAL_ENTITY").withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")
                        .andNot(quotedWord)
                        // Mehrwortnamen wie "Bulgaria Air" ausschließen
                        .andNot(N.withDependent("flat|appos|compound", N.noPos()))
                        .andNot(N.withHead("nmod", englishWord.noPos()))
                        .and(typoRegexReplacement("Bulgaria(.*)", "Bulgarien$1")),

                N.inFormSequence(0, "mühlheim", "/", "ruhr").and(typoReplacement("Mülheim")),
                N.form("rothenburg").withDependent("appos", N.form("wümme")).and(typoReplacement("Rotenburg")),
                N.form("Lybi(ens?|sch(e[rnms]?)?|er([sn]|in(nen)?)?)")
                        .and(typoRegexReplacement("Lybi(.*)", "Liby$1")),

                N.form("Meissenern?")
                        .andNot(VARIANT.withValue("CH")).inCloudTree().noHeadRelation("amod")
                        .and(typoRegexReplacement("Meissener(.*)", "Meißener$1")),

                N.inFormSequence(0, "West|Ost", "Berlins?").and((node, match) -> {
                    // Two suggestions, joined ("Westberlin") first and hyphenated ("West-Berlin")
                    // second; the message names only the joined one.
                    String withHyphen = node.form() + "-" + node.neighbor(1).form();
                    String jointSpelling = node.form() + node.neighbor(1).lowForm();
                    return match.withCorrector(replaceNodes(node, node.neighbor(1), jointSpelling, withHyphen))
                            .withMessage("Meinten Sie „" + jointSpelling + "“?");
                }));

        // Replaces the surname with the full name and empties the given name before it. The
        // captured group keeps a genitive "s" ("macrons" gives "Emmanuel Macrons").
        NodePattern politicians = N.inFormSequence(1, "Manuel", "macrons?")
                .message("Meinten Sie „Emmanuel Macron“?")
                .correct(regexReplace("macron(.*)", "Emmanuel Macron$1")
                        .join(replace(neighbor(-1), "")));

        NodePattern artists = N.inFormSequence(1, "Sofia", "Lorens?")
                .message("Meinten Sie „Sophia Loren“?")
                .correct(regexReplace("Loren(.*)", "Sophia Loren$1")
                        .join(replace(neighbor(-1), "")));

        // The corrector sits on the surname node, so neighbor(-1) is the given name that gets
        // emptied.
        NodePattern otherPeople = N.form("ph?i(ll?ip|llipp?)").withDependent(
                "flat(:name)?",
                N.form("lah?m").directlyAfterHead()
                        .correct(regexReplace("lah?m(.*)", "Philipp Lahm$1")
                                .join(replace(neighbor(-1), "")))
        ).message("Meinten Sie „Philipp Lahm“?");

        NodePattern companies = or(
                N.inFormSequence(0, "J?unit[iy]", "Media")
                        .message("Meinten Sie „Unitymedia“?").correct(
                                replaceNodes(anchor(), neighbor(1), "Unitymedia")),
                papaJohns
        );

        NodePattern fritzbox = fixFritzProducts
                .message("Die Produkte der Marke FRITZ! werden mit einem Ausrufezeichen geschrieben");

        NodePattern openAi = or(
                openAI,
                N.formCaseSensitive("[Oo]pen[Aa]is").correct(replace("OpenAIs")),
                N.formCaseSensitive("Open").directlyBefore(N.form("AIs")).correct(
                        replaceNodes(anchor(), neighbor(1), "OpenAIs"))
        ).message("Meinen Sie das Unternehmen „OpenAI“?");

        NodePattern linkedIn = ProperNames.linkedIn.message("Meinen Sie „LinkedIn“?");

        NodePattern multiWord = or(famousScientists, toponyms, politicians, artists, otherPeople,
                companies, fritzbox, openAi, linkedIn);

        // unambiguous spelling errors
        NodePattern singleWord = or(
                N.form("Jüchen").and(typoReplacement("Jülich")),
                N.form("Feldherrenhalle").and(typoReplacement("Feldherrnhalle")),
                N.formCaseSensitive("mark[Dd]own|MarkDown").and(typoReplacement("Markdown")),
                N.formCaseSensitive("\\.Net").and(typoReplacement(" .NET")),
                skipConjUp(N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound"))
                        .andOr(
                                N.form("html|haml|xml|xsl|css|scss")
                                        .andNot(N.directlyAfter(slash))
                                        .andNot(N.directlyBefore(slash))
                                        .and(ensureUppercase()),
                                N.formCaseSensitive("[Gg]ifs?").and(typoRegexReplacement("gif(s)?", "GIF$1")),
                                N.form("jade|slim|sass|less|stylus")
                                        .withHead("conj", N.form("html|haml|xml|xsl|css|scss"))
                                        .and(ensureCapitalized())
                        ),

                // getrennt geschriebene Markennamen, z.B. "i-Pad" statt "iPad"
                N.form("i").directlyBefore(HYPHEN_LIKE_NODE.directlyBefore(N.form("p[oa]ds?")))
                        .and((node, match) -> {
                            // substring(1) drops the "p" of "pad"/"pod", which "iP" supplies again
                            // ("i-Pads" gives "iPads"). The form pattern guarantees at least three
                            // characters.
                            String replacement = "iP" + node.neighbor(2).lowForm().substring(1);
                            return match.withCorrector(replaceNodes(node, node.neighbor(2), replacement))
                                    .withMessage("Meinten Sie „" + replacement + "“?");
                        }),
                googleProducts("Meinten Sie „%s“?"),

                // Sprachbezeichnungen, die mit „-sprache“ zusammengeschrieben sind
                N.form(".+sch(e|en)?sprache")
                        .label("LANGUAGE")
                        .withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")
                        .andOptionally(
                                N.directlyBeforeHead().withHead("compound", N.pos("SUB.*").markAs("HeadOfCompound")))
                        .andOptionally(
                                N.withDependent("det", N.markAs("Article"))
                        )
                        .and((node, match) -> {
                            Node article = match.findMarkedNode("Article");
                            Node headOfCompound = match.findMarkedNode("HeadOfCompound");

                            // Text before "sprache", e.g. "Deutsch" from "Deutschsprache" or
                            // "Deutsche" from "Deutschesprache".
                            String firstPart = node.form().replaceAll("(.+)[Ss]prache", "$1");
                            // A stem ending in "sch" is already the language name. An inflected
                            // stem becomes a lowercase adjective plus "Sprache" ("deutsche
                            // Sprache").
                            String replacement = firstPart.endsWith("sch")
                                    ? firstPart : lowercaseFirstChar(firstPart) + " Sprache";
                            NodeCorrector toNounOrNounPhrase = rawReplace(node.textRange(), replacement);

                            // When a noun follows as compound head, the two are merged ("Deutsch"
                            // + "kurs" gives "Deutschkurs"). If the merged word is not tagged as a
                            // noun, nothing is reported.
                            if (headOfCompound != null) {
                                String possibleCompound = firstPart + headOfCompound.lowForm();
                                if (node.tree().treeSupport().tagToken(possibleCompound).hasPos("SUB.*")) {
                                    match = match.withCorrector(
                                            replaceNodes(node, headOfCompound, possibleCompound)
                                    );
                                } else {
                                    return null;
                                }
                            } else if (article != null && firstPart.endsWith("sch")) {
                                // beim Sprachnamen allein entfällt der Artikel
                                match = match.withCorrector(
                                        toNounOrNounPhrase.join(removeNode(article))
                                );
                            } else {
                                match = match.withCorrector(toNounOrNounPhrase);
                            }
                            return match.withMessage("Meinten Sie „" + replacement + "“?");
                        })
        );

        return or(multiWord, singleWord);
    }

    private static NodePattern contractionEs() {
        // Excludes clauses whose subject or expletive is already "das" or "es", where the appended
        // "s" cannot stand for a missing "es".
        NodePattern noNsubjDasOrEs = N.withDependent("nsubj|expl", N.form("(da|e)s"));
        return N.form(".+s").andOr(
                not(englishWord),
                N.form("(mag|weil|war|mach|sag)s")
        ).andOr(
                skipConjUp(N.withHeadRelation("ccomp|root|cop")
                        .withOptionalDependent("punct", N.form("\\?.*").markAs("QuestionMark")))
                        .noPos().andNot(lowercasedHasPos(".*"))
                        .andOr(
                                N.noDependents("nsubj"),
                                N.noDependents("obj",
                                        N.noForm("uns|euch")                   // helfen wir uns
                                ).noDependents("xcomp|ccomp")
                                        .andOptionally(N.withDependent("nsubj", N.pos("PRO:PER:NOM:SIN.*").markAs("Ich")))
                        )
                        .noDependents("cop").andNot(noNsubjDasOrEs)
                        .andNot(N.withHead("cop", noNsubjDasOrEs)),
                N.form("(wo(her|hin)?|warum|wer|wem|wenn?|wie)s").withHeadRelation("mark|advmod")
                        .markAs("WhWord"),
                N.form("weils").withHeadRelation("mark"),
                reflexiveProEndsWithEs.withHeadRelation("i?obj"),
                N.form("(kann|will|soll|darf)s")
                        .withHead("aux", N.noDependents("nsubj", N.pos("PRO:PER:NOM:SIN.*:2.*")))
        ).andNot(
                quotedWord
        ).noForm(".+ss")
                .andNot(
                N.form(".+tests").noDependents(".*", N.pos("PRO:REF.*"))
        ).noDependents("amod|det(:poss)?").and((node, match) -> {
            // Marked nodes are optional, so these may be null when their alternative did not
            // match.
            Node ich = match.findMarkedNode("Ich");
            Node questionMark = match.findMarkedNode("QuestionMark");
            TreeSupport support = node.tree().treeSupport();
            // Wortform ohne das angehängte „s“
            String word = node.lowForm().substring(0, node.form().length() - 1);

            // Wh-words such as "wies" skip this tag check, because their stripped form need not be
            // tagged as verb, adverb, conjunction or reflexive pronoun.
            if (match.findMarkedNode("WhWord") == null) {
                if (!support.tagToken(word).hasPos("(VER|ADV|KON|PRO:REF).*")) return null;
            }

            String possibleVerbFirstSg = word + "e";
            boolean gibInInterrogativeSentence = word.equals("gib") && questionMark != null;
            if (word.endsWith("et")
                    && support.tagToken(word).hasPos(".*KJ1.*")) {
                word = word.replaceFirst("(.+)et", "$1t");
            }
            // The full verb is picked in priority order. With a singular first-person nominative
            // subject, word + "e" is used when tagged first person singular ("habs" with "ich"
            // gives "habe"). "gib" in a question becomes "gibt", and any "wär" form takes the
            // added "e". Otherwise the stripped word is kept only if tagged as verb, adverb,
            // subordinating conjunction or pronoun.
            String verbForm = ich != null && support.tagToken(possibleVerbFirstSg).hasPos("VER:1:SIN.*")
                    ? possibleVerbFirstSg :
                    gibInInterrogativeSentence ? "gibt" :
                            word.contains("wär") ? possibleVerbFirstSg :
                                    node.tree().treeSupport().tagToken(word)
                                            .hasPos("(VER|ADV|KON:UNT|PRO|PER).*") ? word : null;

            // For a reflexive pronoun, "es" goes in front ("sichs" gives "es sich"). Otherwise it
            // follows the verb ("gehts" gives "geht es").
            String toFullForm = support.tagToken(word).hasPos("PRO:REF.*")
                    ? " es " + verbForm : verbForm + " es";
            // "gib" in a question contracts to "gibt’s", not "gib’s"; the apostrophe is
            // typographic.
            String toContractedForm = gibInInterrogativeSentence ? "gibt’s" : word + "’s";

            // Two suggestions in this order: the apostrophe contraction first, then the
            // spelled-out form.
            return match
                    .withCorrector(replace(node, toContractedForm))
                    .withCorrector(replace(node, toFullForm));
        }).message("Möchten Sie eine konventionelle Form der Standardsprache verwenden?");
    }

    /**
     * With several replacements the message lists them in order, e.g. "Meinten Sie „A“ oder „B“?",
     * with one corrector each.
     */
    static NodePattern typoReplacement(String... replacements) {
        return custom((node, match) -> {
            String message = "";
            List<NodeCorrector> correctors = new ArrayList<>();
            for (String replacement : replacements) {
                correctors.add(replace(node, replacement));
                message += message.isEmpty()
                        ? "Meinten Sie „" + replacement + "“"
                        : " oder „" + replacement + "“";
            }
            return match.withCorrectors(correctors).withMessage(message + "?");
        });
    }

    static NodePattern typoRegexReplacement(String regexp, String replacementRegexp) {
        // Compiled case-insensitively, once per rule, so "Gifs" and "gifs" both match "gif(s)?".
        // An uncapitalized input keeps the replacement's own casing.
        Pattern pattern = Pattern.compile(regexp, Pattern.CASE_INSENSITIVE);
        return custom((node, match) -> {
            String text = node.form();
            String replacement = pattern.matcher(text).replaceAll(replacementRegexp);

            // The result stays as is when it starts with two ASCII capitals ("GIFs"). Otherwise a
            // capitalized input gets a capitalized, otherwise lowercase result. Non-ASCII capitals
            // never count toward the two.
            boolean startsWithMultipleUppercase = replacement.matches("[A-Z]{2}.*");
            if (CommonPatterns.capitalized.matches(node) && !startsWithMultipleUppercase) {
                replacement = uppercaseFirstChar(replacement.toLowerCase(Locale.ROOT));
            }

            return match.withCorrector(replace(node, replacement))
                    .withMessage("Meinten Sie „" + replacement + "“?");
        });
    }
}
