package ai.grazie.rules.de;

import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;
import org.languagetool.tools.StringTools;

class SpellingRules {

    private static NodePattern englishWords() {
        return NodePattern.or(
                NodePattern.N.form("Risks?").and(typoRegexReplacement("Risk(s?)", "Risiko$1")),
                NodePattern.N.form("Garden").and(typoReplacement("Garten")),
                NodePattern.N.form("Gardens").and(typoReplacement("Gärten"))
        ).andNot(RecommendedSpelling.embeddedEnglishInGerman);
    }

    private static NodePattern spellOutNumbersEinhalb() {
        // Only 1 to 10 also get a spelled-out suggestion; up to 100 all get the decimal form, e.g.
        // "42einhalb" becomes "42,5".
        return
                NodePattern.N.form("([1-9]|[1-9][0-9]|100)einhalb")
                        .andOr(
                                NodePattern.N.form("([1-9]|10)einhalb")
                                        .message("Schreiben Sie die Zahl aus oder in Dezimalform")
                                        .and((node, match) -> {
                                            // The form matched "([1-9]|10)einhalb", so the prefix
                                            // is always 1 to 10; parseInt cannot fail and spellOut
                                            // never returns null here. Example: "3einhalb" becomes
                                            // "dreieinhalb".
                                            String number = node.form().substring(0, node.form().indexOf("einhalb"));
                                            String spelledNumber = Objects.requireNonNull(spellOut(Integer.parseInt(number)));
                                            return match.withCorrector(NodeCorrector.replace(node, spelledNumber + "einhalb"));
                                        }),
                                NodePattern.N.message("Wandeln Sie das ganze Wort in Dezimalzahl um"))
                        .correct(NodeCorrector.regexReplace("(.*)einhalb", "$1,5"));
    }

    private static NodePattern spellOutOrdinalKlaessler() {
        return NodePattern.N.inFormSequence(0, new String[]{"[1-9]|1[012]", "\\.", "Klässler[sn]?"})
                .withNeighbor(1, NodePattern.N.markAs("Punct")).reportRangeTo("Punct")
                .message("Schreiben Sie die Zahl aus")
                .and((node, match) -> {
                    // The sequence regex limits this token to 1 to 12, so the ordinal lookup is
                    // never null. The replacement spans through the "Klässler" token and drops the
                    // dot: "5. Klässler" becomes "Fünftklässler".
                    String spelledNumber = Objects.requireNonNull(spellOutOrdinalNumbers(Integer.parseInt(node.form())));
                    return match.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(2), StringTools.uppercaseFirstChar(spelledNumber) + node.neighbor(2).lowForm()));
                });
    }

    private static final String[] compoundPartNumbers0_12 = {
            "null", "ein", "zwei", "drei", "vier", "fünf",
            "sechs", "sieben", "acht", "neun", "zehn",
            "elf", "zwölf"
    };

    static @Nullable String spellOut(int number) {
        if (number < 13 && number >= 0) {
            return compoundPartNumbers0_12[number];
        }
        return null;
    }

    private static final String[] ordinalStems0_12 = {
            "nullt", "erst", "zweit", "dritt", "viert", "fünft",
            "sechst", "siebt", "acht", "neunt", "zehnt",
            "elft", "zwölft"
    };

    static @Nullable String spellOutOrdinalNumbers(int number) {
        // Accepts 1 to 12 only; 0 returns null even though the array has an entry for it.
        if (number < 13 && number > 0) {
            return ordinalStems0_12[number];
        }
        return null;
    }

}
