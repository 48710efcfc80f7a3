package ai.grazie.nlp.tokenizer.word;

import ai.grazie.nlp.langs.alphabet.Alphabet;
import ai.grazie.nlp.patterns.standard.LikelyPatterns;

import java.util.EnumSet;
import java.util.Set;

import kotlin.text.CharCategory;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Decides how tokenizeAsSequence (HeuristicWordTokenizer.kt) cuts a text into words.
 */
@NullMarked
public class HeuristicWordTokenizer {
  /**
   * Marks are word parts, so a letter with a combining accent stays one word; punctuation, spaces
   * and symbols split.
   */
  private static final Set<CharCategory> wordCategories = EnumSet.of(
    CharCategory.UPPERCASE_LETTER, CharCategory.LOWERCASE_LETTER, CharCategory.TITLECASE_LETTER,
    CharCategory.MODIFIER_LETTER, CharCategory.OTHER_LETTER, CharCategory.DECIMAL_DIGIT_NUMBER,
    CharCategory.NON_SPACING_MARK, CharCategory.COMBINING_SPACING_MARK, CharCategory.ENCLOSING_MARK);

  public final boolean tokenizeByCamelCase;

  public HeuristicWordTokenizer(boolean tokenizeByCamelCase) {
    this.tokenizeByCamelCase = tokenizeByCamelCase;
  }

  /**
   * A URL or an e-mail address is one token as a whole.
   */
  public boolean shouldNotBeTokenized(CharSequence text) {
    // Only a match covering the whole text counts, so text with a URL inside is still split.
    return LikelyPatterns.IsURL.matches(text) || LikelyPatterns.IsEmail.matches(text);
  }

  /**
   * Letters, digits and combining marks make words; so does a soft hyphen, which only marks where
   * a word may break.
   */
  public boolean isNonSplittingPart(CharCategory category, char c) {
    // The soft hyphen's category is FORMAT, which the set leaves out.
    return wordCategories.contains(category) || c == '\u00AD';
  }

  /**
   * True for two letters of different alphabet groups; a char of no group splits nothing.
   */
  public boolean areFromDifferentAlphabets(char prev, CharCategory prevCategory, char current, CharCategory category) {
    Alphabet.Group prevGroup = group(prev);
    Alphabet.Group group = group(current);
    // "a" then "б" (LATIN, CYRILLIC) gives true; a digit belongs to no group and never splits.
    return prevGroup != null && group != null && prevGroup != group;
  }

  /**
   * Null for chars in no group, such as digits or Greek letters.
   */
  private static Alphabet.@Nullable Group group(char c) {
    // LATIN and CYRILLIC share no letter, so the loop order doesn't change the result.
    for (Alphabet.Group group : Alphabet.Group.values()) {
      if (group.acceptableChar(c)) return group;
    }
    return null;
  }
}
