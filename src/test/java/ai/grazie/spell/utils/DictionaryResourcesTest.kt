/*
 * Checks DictionaryResources by loading the Austrian and Swiss German Hunspell dictionaries and
 * German trigrams, parsing replacing rules, and running the Swiss German transforms on dictionary
 * text and trigrams.
 */
package ai.grazie.spell.utils

import ai.grazie.nlp.langs.Language
import ai.grazie.nlp.langs.LanguageWithVariant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DictionaryResourcesTest {
    @Test
    fun `loads German and Swiss German word lists, trigrams and replacing rules`() {
        val german = DictionaryResources.getHunspellDict(LanguageWithVariant(Language.GERMAN, "AT"))
        assertTrue(german.contains("Straßen"))
        assertFalse(german.contains("Strassen"))

        val swiss = DictionaryResources.getHunspellDict(LanguageWithVariant(Language.GERMAN, "CH"))
        assertTrue(swiss.contains("Strassen"))
        assertFalse(swiss.contains("Straße"))

        assertTrue("aße" in DictionaryResources.getTrigrams(Language.GERMAN))

        // The blank line between the rules is expected to be skipped, and a pipe lists
        // alternatives, so "vase" yields both "phase" and "fase".
        val rules = DictionaryResources.parseReplacingRules("ss->ß\n\nf|v->ph|f\n")
        assertEquals(setOf("Straße"), rules.suggest("Strasse"))
        assertEquals(setOf("phase", "fase", "telephon", "telefon"), rules.suggest("vase") + rules.suggest("telefon"))
    }

    @Test
    fun `Swiss transform merges entries that become equal and splits long trigrams`() {
        // "Maße/N" becomes "Masse/N" and merges with the existing entry, so the count header drops
        // from 3 to 2.
        assertEquals("2\nMasse/N\nHaus", DictionaryResources.transformSwissGermanDic("3\nMaße/N\nMasse/N\nHaus"))
        // "aßb" becomes "assb" and splits into "ass" and "ssb", and the input's own "ass" appears
        // only once.
        assertEquals(listOf("ass", "ssb", "abc"), DictionaryResources.transformSwissGermanTrigrams(listOf("aßb", "abc", "ass")))
    }
}
