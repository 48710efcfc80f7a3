package ai.grazie.nlp.patterns

import ai.grazie.text.TextRange

/**
 * Finds what any of its patterns finds, in the order of the text.
 */
class AggregatedPattern(private vararg val patterns: Pattern) : Pattern {
    /**
     * A range found by several patterns appears once; different overlapping ranges all stay.
     */
    override fun find(text: CharSequence): List<TextRange> =
        patterns.flatMap { it.find(text) }.distinct().sortedWith(compareBy({ it.start }, { it.endExclusive }))
}
