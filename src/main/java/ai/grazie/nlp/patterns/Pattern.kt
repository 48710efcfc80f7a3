package ai.grazie.nlp.patterns

import ai.grazie.text.TextRange

/**
 * Something to look for in a text, such as a URL or a code fragment.
 */
interface Pattern {
    /**
     * Each range runs from start to endExclusive, in offsets of [text].
     */
    fun find(text: CharSequence): List<TextRange>

    /**
     * True when one match covers the whole [text].
     */
    fun matches(text: CharSequence): Boolean = find(text).any { it.start == 0 && it.endExclusive == text.length }

    /**
     * Keeps only the matches that neither start nor end inside a word.
     */
    fun withWordBoundariesAround(): Pattern {
        val inner = this
        return object : Pattern {
            /**
             * The end is checked like a start. "Dr." in "Dr.X" still ends at a boundary, because
             * '.' is no word char.
             */
            override fun find(text: CharSequence): List<TextRange> =
                inner.find(text).filter { isWordBoundaryBefore(text, it.start) && isWordBoundaryBefore(text, it.endExclusive) }
        }
    }

    /**
     * Drops the matches that lie within a match of [other].
     */
    fun exclude(other: Pattern): Pattern {
        val inner = this
        return object : Pattern {
            override fun find(text: CharSequence): List<TextRange> {
                val excluded = other.find(text)
                // A match equal to an excluded one is dropped too; partial overlaps stay.
                return inner.find(text).filter { r -> excluded.none { it.start <= r.start && r.endExclusive <= it.endExclusive } }
            }
        }
    }

    /**
     * Moves each match's start back over the text before it that [regex] matches read backwards,
     * as " eman" for "name " before "= 1".
     */
    fun expandBack(regex: Regex): Pattern {
        val inner = this
        return object : Pattern {
            override fun find(text: CharSequence): List<TextRange> = inner.find(text).map { r ->
                val before = regex.matchAt(StringBuilder(text.subSequence(0, r.start)).reverse(), 0)
                if (before == null) r else TextRange(r.start - before.value.length, r.endExclusive)
            }
        }
    }

    /**
     * Keeps the matches whose preceding text, read backwards from the match, starts with a match of [regex].
     */
    fun afterReversed(regex: Regex): Pattern {
        val inner = this
        return object : Pattern {
            override fun find(text: CharSequence): List<TextRange> = inner.find(text).filter {
                // The regex must match at index 0 of the reversed text, so it reads the chars
                // nearest the match first.
                regex.matchesAt(StringBuilder(text.subSequence(0, it.start)).reverse(), 0)
            }
        }
    }

    companion object {
        /**
         * True unless the chars on both sides of [index] are word chars, so a match starting with
         * punctuation such as "=SUM(A1)" still starts at a boundary.
         */
        @JvmStatic
        fun isWordBoundaryBefore(text: CharSequence, index: Int): Boolean =
            index <= 0 || index >= text.length || !(isWordChar(text[index - 1]) && isWordChar(text[index]))

        /**
         * Underscore counts, so "a_b" has no boundary inside.
         */
        private fun isWordChar(ch: Char) = ch.isLetterOrDigit() || ch == '_'
    }
}
