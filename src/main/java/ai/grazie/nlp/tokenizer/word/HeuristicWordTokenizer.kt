/*
 * Splits text lazily into word tokens with inclusive index ranges in one left-to-right scan that
 * tracks the open token's start and the previous character and category, yielding a token at each
 * boundary and flushing the last one after the loop.
 */
package ai.grazie.nlp.tokenizer.word

import ai.grazie.nlp.tokenizer.Tokenizer
import ai.grazie.nlp.tokenizer.Tokenizer.Token

/**
 * Attempts to split [text] into words.
 *
 * - A token ends where the character category changes between splitting characters
 * - Non-splitting characters are gathered in one group
 * - With [tokenizeByCamelCase], camelCase words are split into their parts
 * - Characters from different alphabets are put into separate tokens
 */
fun HeuristicWordTokenizer.tokenizeAsSequence(text: CharSequence): Sequence<Tokenizer.Token> = sequence {
    if (text.isEmpty()) return@sequence
    // When shouldNotBeTokenized holds, the whole text is one token over 0 to length - 1.
    if (shouldNotBeTokenized(text)) {
        yield(Token(text.toString(), 0..text.length - 1))
        return@sequence
    }

    val indexRange = text.indices
    var wordStart = -1
    // These starting values are compared only while wordStart is -1, so nothing is yielded before
    // the first character.
    var prevWeight = CharCategory.MATH_SYMBOL
    var prevChar = '_'
    for (i in indexRange) {
        val currentChar = text[i]
        val weight = currentChar.category
        val isNonSpacingPart = isNonSplittingPart(weight, currentChar)
        val wasNotNonSpacingPart = isNonSplittingPart(prevWeight, prevChar)

        if (isNonSpacingPart) {
            if (!wasNotNonSpacingPart && wordStart >= 0) {
                yield(Token(text.subSequence(wordStart, i).toString(), wordStart..(i - 1)))

                wordStart = i
            }
            else if (wordStart < 0) {
                wordStart = i
            }
            else {
                if (tokenizeByCamelCase && weight == CharCategory.UPPERCASE_LETTER &&
                    prevWeight == CharCategory.LOWERCASE_LETTER) {
                    // Lowercase then uppercase splits before the capital: "fooBar" gives "foo" and
                    // "Bar".
                    yield(Token(text.subSequence(wordStart, i).toString(), wordStart..(i - 1)))
                    wordStart = i
                }
                else if (tokenizeByCamelCase && i - wordStart > 1 && weight == CharCategory.LOWERCASE_LETTER &&
                    prevWeight == CharCategory.UPPERCASE_LETTER) {
                    // Uppercase then lowercase with two or more characters open ends the token one
                    // early: "HTMLParser" yields "HTML" (0..3) and reopens at "P".
                    yield(Token(text.subSequence(wordStart, i - 1).toString(), wordStart..(i - 2)))
                    wordStart = i - 1
                }
                else {
                    if (areFromDifferentAlphabets(prevChar, prevWeight, currentChar, weight)) {
                        yield(Token(text.subSequence(wordStart, i).toString(), wordStart..(i - 1)))
                        wordStart = i
                    }
                }
            }
        }
        else if (wordStart >= 0 && (wasNotNonSpacingPart || prevWeight != weight)) {
            yield(Token(text.subSequence(wordStart, i).toString(), wordStart..(i - 1)))
            wordStart = i
        }
        else if (wordStart < 0) {
            wordStart = i
        }

        prevWeight = weight
        prevChar = currentChar
    }

    if (wordStart >= 0) {
        // Flushes the token still open at the end, up to the last index.
        yield(Token(text.subSequence(wordStart, indexRange.last + 1).toString(), wordStart..indexRange.last))
    }
}
