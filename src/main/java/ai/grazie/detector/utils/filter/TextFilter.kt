/*
 * Declares the text filter contract and a catalogue of ready-made filters. Most are regex-based
 * PatternTextFilter instances, with minority-alphabet and commit-prefix filters alongside them.
 * They are bundled into two insertion-ordered AggregatedTextFilter sets, default and reliable.
 */
package ai.grazie.detector.utils.filter

import ai.grazie.nlp.patterns.RegexPattern
import ai.grazie.nlp.patterns.standard.LikelyPatterns
import ai.grazie.utils.mpp.TextRegex

interface TextFilter {
  fun filter(text: CharSequence): CharSequence

  companion object {
    val URLText = PatternTextFilter(LikelyPatterns.IsURL, LikelyPatterns.IsEmail)
    val ChainedName = PatternTextFilter(LikelyPatterns.ChainedName)
    val Digit = PatternTextFilter(RegexPattern("[0-9]+".toRegex()))
    val Punctuation = PatternTextFilter(RegexPattern(TextRegex.punctuation))
    val MathSymbols = PatternTextFilter(RegexPattern("\\p{Sm}".toRegex()))
    val MultipleWhitespace = PatternTextFilter(RegexPattern("\\s+".toRegex()))
    /**
     * Letter groups that make up less than 20% of the non-whitespace characters are filtered.
     */
    val MinorityGroups = MinorityGroupsTextFilter(0.2)
    val ExcelText = PatternTextFilter(LikelyPatterns.IsExcelFormula)
    val CommitTextFilter = CommitPrefixTextFilter()
    /**
     * Matches four or more single ASCII letters separated by whitespace, such as "a b c d".
     */
    val SingleLetters = PatternTextFilter(RegexPattern("\\b[a-zA-Z](\\s+[a-zA-Z]){3,}\\b".toRegex()))
    /**
     * Matches words with an uppercase letter after the first character, such as "camelCase"; it is
     * private, so only reliable uses it.
     */
    private val MixedCaseWord = PatternTextFilter(object : RegexPattern("\\p{L}\\p{Ll}*\\p{Lu}\\p{L}*".toRegex()) {}.withWordBoundariesAround())
    /**
     * Matches words that start with a letter and contain a digit, in either case, such as "abc1".
     */
    private val DigitContainingWord = PatternTextFilter(
      RegexPattern("[a-z][a-z\\d]*\\d[a-z\\d]*".toRegex(RegexOption.IGNORE_CASE)).withWordBoundariesAround()
    )

    val default = AggregatedTextFilter(linkedSetOf(
      CommitTextFilter,
      URLText,
      ChainedName,
      ExcelText,
      DigitContainingWord,
      Digit,
      Punctuation,
      MathSymbols,
      SingleLetters,
      MultipleWhitespace,
      MinorityGroups
    ))

    /**
     * Same members in the same order as default, plus MixedCaseWord placed just before
     * MinorityGroups.
     */
    val reliable = AggregatedTextFilter(linkedSetOf(
      CommitTextFilter,
      URLText,
      ChainedName,
      ExcelText,
      DigitContainingWord,
      Digit,
      Punctuation,
      MathSymbols,
      SingleLetters,
      MultipleWhitespace,
      MixedCaseWord,
      MinorityGroups
    ))
  }
}
