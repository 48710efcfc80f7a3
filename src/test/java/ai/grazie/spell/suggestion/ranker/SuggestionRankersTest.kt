/*
 * Checks spelling-suggestion rankers on the misspelling «fonetic» with three candidates. It tests
 * the edit-distance, phonetic, frequency and ASCII rankers alone and as a weighted mix. The
 * frequency data is a fixed map, so frequency order is phonetic, fanatic, frenetic. rank returns
 * the candidates best first, and score gives each candidate a number, which is checked directly
 * for the edit-distance rankers and the ASCII ranker.
 */
package ai.grazie.spell.suggestion.ranker

import ai.grazie.nlp.phonetics.metaphone.DoubleMetaphone
import ai.grazie.spell.lists.FrequencyMetadata
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SuggestionRankersTest {
    /**
     * The maximum is 100, and a word missing from the map counts as 0.
     */
    private val frequencies = object : FrequencyMetadata {
        private val counts = mapOf("phonetic" to 100, "frenetic" to 10, "fanatic" to 50)
        override fun getMaxFrequency() = 100
        override fun getFrequencyOrDefault(word: String) = counts[word] ?: 0
    }

    @Test
    fun `rankers order candidates for a misspelled word`() {
        // linkedSetOf keeps insertion order, which is frenetic, fanatic, phonetic.
        val suggestions = linkedSetOf("frenetic", "fanatic", "phonetic")
        // frenetic and phonetic both take two edits: the tie keeps their order
        assertEquals(listOf("frenetic", "phonetic", "fanatic"), LevenshteinSuggestionRanker().rank("fonetic", suggestions))
        // fanatic and phonetic both sound FNTK
        assertEquals(listOf("fanatic", "phonetic", "frenetic"), PhoneticSuggestionRanker(DoubleMetaphone()).rank("fonetic", suggestions))
        // Highest count first: 100, 50, 10.
        assertEquals(listOf("phonetic", "fanatic", "frenetic"), FrequencySuggestionRanker(frequencies).rank("fonetic", suggestions))

        // A weighted mix of six rankers whose weights add up to 1.1; the phonetic ranker has the
        // largest weight, 0.3.
        val ranker = LinearAggregatingSuggestionRanker(
            LevenshteinSuggestionRanker() to 0.2, DamerauLevenshteinSuggestionRanker() to 0.2,
            JaroWinklerSuggestionRanker() to 0.2, PhoneticSuggestionRanker(DoubleMetaphone()) to 0.3,
            FrequencySuggestionRanker(frequencies) to 0.1, AsciiRanker() to 0.1)
        assertEquals(listOf("phonetic", "fanatic", "frenetic"), ranker.rank("fonetic", suggestions))
    }

    @Test
    fun `damerau counts a transposition as one edit`() {
        val suggestions = linkedSetOf("the")
        // Levenshtein counts «teh» to «the» as two edits and Damerau as one; the scores fit one
        // minus the distance over the word length of 3.
        assertEquals(1.0 / 3, LevenshteinSuggestionRanker().score("teh", suggestions).getValue("the"), 1e-9)
        assertEquals(2.0 / 3, DamerauLevenshteinSuggestionRanker().score("teh", suggestions).getValue("the"), 1e-9)
    }

    @Test
    fun `ascii ranker matches transliterations but not mere case changes`() {
        // Only «Grüße» scores 1, as writing ü and ß out gives «Gruesse». «gruesse» differs only in
        // case and «Grusse» lacks an e, so both score 0.
        val scores = AsciiRanker().score("Gruesse", linkedSetOf("Grüße", "gruesse", "Grusse"))
        assertEquals(mapOf("Grüße" to 1.0, "gruesse" to 0.0, "Grusse" to 0.0), scores)
        // Letter case is ignored here along with diacritics, so «café» equals «Cafe».
        assertTrue(AsciiRanker.equalsIgnoringDiacritics("café", "Cafe"))
    }
}
