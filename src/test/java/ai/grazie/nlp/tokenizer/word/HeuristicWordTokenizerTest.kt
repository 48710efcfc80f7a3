/*
 * Checks how the heuristic word tokenizer splits text and the inclusive ranges it gives each
 * token. It covers runs of letters, punctuation and spaces, camel-case splitting when enabled,
 * script changes, soft hyphens and URLs.
 */
package ai.grazie.nlp.tokenizer.word

import ai.grazie.nlp.tokenizer.Tokenizer.Token
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class HeuristicWordTokenizerTest {
    private fun tokens(text: String, camelCase: Boolean = false) =
        HeuristicWordTokenizer(camelCase).tokenizeAsSequence(text).toList()

    @Test
    fun `splits words, punctuation and spaces with their ranges`() {
        // Ranges are inclusive, so "Hello" covers 0..4. "!?" stays one token, while "(", "x" and
        // ")" are separate.
        assertEquals(
            listOf(Token("Hello", 0..4), Token(",", 5..5), Token(" ", 6..6), Token("wörld", 7..11), Token("!?", 12..13),
                         Token("  ", 14..15), Token("(", 16..16), Token("x", 17..17), Token(")", 18..18)),
            tokens("Hello, wörld!?  (x)"))
    }

    @Test
    fun `camel case splits only when asked`() {
        // An uppercase run followed by a capitalized word yields "HTML" and then "Text".
        assertEquals(listOf("parse", "HTML", "Text"), tokens("parseHTMLText", camelCase = true).map { it.token })
        assertEquals(listOf("parseHTMLText"), tokens("parseHTMLText").map { it.token })
    }

    @Test
    fun `alphabets part, soft hyphens and URLs keep words whole`() {
        // A switch from Cyrillic to Latin letters splits the word even without a space.
        assertEquals(listOf(Token("Москва", 0..5), Token("city", 6..9)), tokens("Москваcity"))
        assertEquals(listOf("Wort\u00ADtrennung"), tokens("Wort\u00ADtrennung").map { it.token })
        // The URL stays one token, comma included, covering 0..22.
        assertEquals(listOf(Token("https://example.com/a,b", 0..22)), tokens("https://example.com/a,b"))
    }
}
