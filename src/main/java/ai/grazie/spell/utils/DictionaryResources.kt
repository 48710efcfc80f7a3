/*
 * Loads Hunspell word lists, trigram lists and replacing-rule dictionaries from resources named by
 * a path prefix such as "/dictionary/<iso>". Swiss German has no files of its own: it reuses the
 * German files, with ß rewritten as ss in both the dictionary and the trigrams.
 */
package ai.grazie.spell.utils

import ai.grazie.nlp.langs.Language
import ai.grazie.nlp.langs.LanguageWithVariant
import ai.grazie.spell.dictionary.RuleDictionary
import ai.grazie.spell.dictionary.rule.ReplacingRuleDictionary
import ai.grazie.spell.lists.hunspell.HunspellWordList
import ai.grazie.utils.mpp.DataLoader
import ai.grazie.utils.mpp.Resources
import kotlin.jvm.JvmStatic

object DictionaryResources {
    @JvmStatic
    fun getHunspellDict(language: LanguageWithVariant): HunspellWordList {
        // Any German variant that starts with "CH" takes the Swiss path; a null variant counts as
        // empty, so it falls through to plain German.
        if (language.base === Language.GERMAN && (language.variant ?: "").startsWith("CH")) {
            return loadSwissGerman()
        }
        return getHunspellDict(language.base)
    }

    private fun loadSwissGerman(): HunspellWordList {
        val path = "/dictionary/de"
        val aff = Resources.text("$path.aff")
        val dic = transformSwissGermanDic(Resources.text("$path.dic"))
        val trigrams = transformSwissGermanTrigrams(Resources.text("$path.trigrams.txt").lines())
        return HunspellWordList.create(aff, dic, trigrams)
    }

    fun transformSwissGermanDic(dicText: String): String {
        // Drops the first line, which is the Hunspell entry count, maps ß to ss and removes any
        // duplicates this creates, so the new count written below matches the lines that remain.
        val list = dicText.lineSequence()
            .drop(1)
            .map { it.replace("ß", "ss") }
            .distinct().toList()
        return "${list.size}\n${list.joinToString("\n")}"
    }

    fun transformSwissGermanTrigrams(trigrams: List<String>): List<String> {
        return trigrams
            .flatMap { trigramsString ->
                trigramsString.replace("ß", "ss").let { trigramChars ->
                    if (trigramChars.length > 3) {
                        (0..trigramChars.length - 3).map { trigramChars.substring(it, it + 3) }
                    } else listOf(trigramChars)
                }

            }
            .distinct()
            .toList()
    }

    fun getHunspellDict(language: Language): HunspellWordList {
        return getHunspellDict("/dictionary/" + language.iso)
    }

    private fun getHunspellDict(dict: String): HunspellWordList {
        val affDict = Resources.text("$dict.aff")
        val dicDict = Resources.text("$dict.dic")
        val trigrams = Resources.text("$dict.trigrams.txt").lines()
        return HunspellWordList.create(affDict, dicDict, trigrams)
    }

    fun getTrigrams(language: Language): Set<String> {
        // Unlike getHunspellDict, this returns only the raw trigram lines as a set, for membership
        // checks.
        return Resources.text("/dictionary/" + language.iso + ".trigrams.txt").lines().toHashSet()
    }

    // Rules

    @Deprecated("Use a non-suspending version")
    suspend fun getReplacingRules(name: String, loader: DataLoader): RuleDictionary = getReplacingRules(name)

    fun getReplacingRules(name: String): RuleDictionary {
        // The ".dat" suffix is added here, so name must be given without it.
        return parseReplacingRules(Resources.text("$name.dat"))
    }

    fun parseReplacingRules(datRules: String): RuleDictionary {
        val rules: MutableSet<ReplacingRuleDictionary.Descriptor> = HashSet()
        // Each non-blank line has the form "incorrect->correct"
        for (line in datRules.lines().filter { !it.isBlank() }) {
            val (incorrect, correct) = line.splitByDelimiter("->")
            // Each side is split again with the default delimiter before the descriptor is built.
            rules.add(ReplacingRuleDictionary.Descriptor(incorrect.splitByDelimiter(), correct.splitByDelimiter()))
        }
        return ReplacingRuleDictionary(rules)
    }
}
