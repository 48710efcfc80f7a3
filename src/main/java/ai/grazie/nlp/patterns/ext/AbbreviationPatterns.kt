package ai.grazie.nlp.patterns.ext

import ai.grazie.nlp.langs.Language
import ai.grazie.nlp.patterns.Pattern
import ai.grazie.nlp.patterns.RegexPattern

/**
 * Abbreviations written with their dots, such as "e.g." or "Dr.", whose dots end no sentence.
 */
object AbbreviationPatterns {
    private val english = abbreviations(
        "e.g.", "i.e.", "etc.", "et al.", "cf.", "vs.", "approx.", "incl.", "resp.", "viz.", "ca.",
        "Mr.", "Mrs.", "Ms.", "Dr.", "Prof.", "Sr.", "Jr.", "St.", "Inc.", "Ltd.", "Co.", "Corp.",
        "Jan.", "Feb.", "Mar.", "Apr.", "Jun.", "Jul.", "Aug.", "Sep.", "Sept.", "Oct.", "Nov.", "Dec.",
        "No.", "Vol.", "Fig.", "p.", "pp.", "ed.", "eds.", "U.S.", "U.K.", "a.m.", "p.m."
    )
    /**
     * Only English has abbreviations; every other language gets a pattern that finds nothing.
     */
    private val none = abbreviations()

    /** The abbreviations of the language, matched case-sensitively and as whole words. */
    @JvmStatic
    fun withPunctCaseSensitive(language: Language): Pattern = if (language == Language.ENGLISH) english else none

    private fun abbreviations(vararg words: String): Pattern =
        RegexPattern(Regex(words.joinToString("|") { Regex.escape(it) }.ifEmpty { "(?!)" })).withWordBoundariesAround()
}
