/*
 * Reports each regex match, turning Kotlin's inclusive range end into an exclusive TextRange end.
 */
package ai.grazie.nlp.patterns

import ai.grazie.text.TextRange

open class RegexPattern(val regex: Regex) : Pattern {
    constructor(regex: String) : this(Regex(regex))

    override fun find(text: CharSequence): List<TextRange> =
        regex.findAll(text).map { TextRange(it.range.first, it.range.last + 1) }.toList()
}
