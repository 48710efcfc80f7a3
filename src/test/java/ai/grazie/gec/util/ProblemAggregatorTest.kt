/*
 * Checks how problems from the RULE, SPELL and MLEC services are combined. Intersecting problems
 * merge into one whose service and fixes follow priority. Nearby MLEC problems inside one sentence
 * become a single wider fix. A rule fix that repeats a word a spelling fix splits off is dropped.
 * Each case builds problems with a local helper and runs the default aggregator.
 */
package ai.grazie.gec.util

import ai.grazie.gec.model.CorrectionServiceType
import ai.grazie.gec.model.CorrectionServiceType.MLEC
import ai.grazie.gec.model.CorrectionServiceType.RULE
import ai.grazie.gec.model.CorrectionServiceType.SPELL
import ai.grazie.gec.model.problem.Category
import ai.grazie.gec.model.problem.Problem
import ai.grazie.gec.model.problem.ProblemFix
import ai.grazie.gec.model.problem.ProblemKindID
import ai.grazie.nlp.tokenizer.Tokenizer.Token
import ai.grazie.text.TextRange
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ProblemAggregatorTest {
    /**
     * Builds a problem that highlights range and has one single-change fix per fix text. fixRange
     * lets that change sit elsewhere than the highlight.
     */
    private fun problem(
        service: CorrectionServiceType, range: TextRange, vararg fixes: String,
        category: Category = Category.GRAMMAR, kind: String = "mlec.en.verb", fixRange: TextRange = range,
    ) = Problem(
        Problem.KindInfo(ProblemKindID(kind), category, service, kind), kind,
        Problem.Highlighting(arrayOf(range), emptyArray()),
        fixes.map { ProblemFix(arrayOf(ProblemFix.Part.Change(fixRange, it))) }.toTypedArray())

    /**
     * By default the whole text is one sentence token, so close MLEC problems can merge anywhere
     * in it.
     */
    private fun aggregate(text: String, vararg problems: Problem, sentences: List<Token> = listOf(Token(text, text.indices))) =
        ProblemAggregator.Default.aggregate(problems.toList(), sentences, skipCloseMLECMerging = false)

    /**
     * Each fix here holds exactly one change, so its text stands for the whole fix.
     */
    private fun Problem.fixTexts() = fixes.map { it.changes.single().text }

    @Test
    fun `merges intersecting problems and keeps the higher priority`() {
        val text = "I has a speling eror."
        val rule = problem(RULE, TextRange(2, 5), "had", "have")
        val spell = problem(SPELL, TextRange(8, 15), "spelling", "spieling", "sapling", category = Category.SPELLING)
        val style = problem(RULE, TextRange(16, 20), "mistake", category = Category.STYLE)
        val result = aggregate(text, rule, spell, style,
            problem(MLEC, TextRange(2, 5), "have"),
            problem(MLEC, TextRange(8, 15), "spellings", category = Category.SPELLING),
            problem(MLEC, TextRange(16, 20), "error", kind = "mlec.en.spelling"))

        // Each MLEC problem overlaps an earlier one and is absorbed at 2..5 and 8..15. At 16..20
        // the MLEC spelling-kind problem outranks the style rule.
        assertEquals(listOf(RULE, SPELL, MLEC), result.map { it.info.service })
        // Both fix lists merge, and "have", which both services suggest, moves ahead of "had".
        assertEquals(listOf("have", "had"), result[0].fixTexts())
        // The MLEC fix lands after the top two spelling fixes and before the rest.
        assertEquals(listOf("spelling", "spieling", "spellings", "sapling"), result[1].fixTexts())
        // The style rule's fix "mistake" is not kept.
        assertEquals(listOf("error"), result[2].fixTexts())
    }

    @Test
    fun `merges close MLEC problems within a sentence only`() {
        val text = "It go. He go."
        val first = problem(MLEC, TextRange(3, 5), "goes", kind = "mlec.en.verb")
        val second = problem(MLEC, TextRange(10, 12), "goes", kind = "mlec.en.agreement")

        val merged = aggregate(text, first, second).single()
        // The merged fix spans 3..12: "goes", then the untouched text ". He " from 5 to 10, then
        // "goes".
        assertEquals(listOf("goes. He goes"), merged.fixTexts())
        assertEquals(listOf(TextRange(3, 12)), merged.highlighting.always.toList())
        // The merged problem carries neither source kind but a default MLEC kind with a generic
        // grammar message.
        assertEquals(ProblemKindID("mlec.en.default"), merged.info.id)
        assertEquals("Incorrect grammar", merged.message)

        // A sentence boundary between offsets 6 and 7 puts the problems in different sentences, so
        // both stay.
        val sentences = listOf(Token("It go. ", 0..6), Token("He go.", 7..12))
        assertEquals(2, aggregate(text, first, second, sentences = sentences).size)
    }

    @Test
    fun `drops a rule fix repeating the word a spelling fix splits off`() {
        val text = "alot people"
        // The spelling fix turns "alot" into "a lot". The rule then inserts "lot " at 5, which
        // would repeat "lot", so only the spelling problem remains.
        val spell = problem(SPELL, TextRange(0, 4), "a lot", category = Category.SPELLING)
        val rule = problem(RULE, TextRange(5, 11), "lot ", fixRange = TextRange(5, 5))
        assertEquals(listOf(spell), aggregate(text, spell, rule))
    }
}
