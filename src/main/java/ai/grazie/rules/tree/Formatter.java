package ai.grazie.rules.tree;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.Quotes;
import ai.grazie.rules.tree.TextChange.Replacement;
import ai.grazie.rules.util.CharUtil;

import com.carrotsearch.hppc.predicates.CharPredicate;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;
import org.languagetool.tools.StringTools;

import static ai.grazie.rules.util.CharUtil.isAnyOf;
import static ai.grazie.rules.util.CharUtil.isInlineSpace;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static org.languagetool.tools.StringTools.isCapitalizedWord;
import static org.languagetool.tools.StringTools.lowercaseFirstChar;
import static org.languagetool.tools.StringTools.uppercaseFirstChar;

/**
 * A helper for turning unformatted changes suggested by rules into final modifications of text with fixed whitespace and capitalization.
 */
@ApiStatus.Internal
public class Formatter {
  /**
   * Attach to the preceding word with no space between, so deleting or inserting next to them must
   * not leave a space on that side.
   */
  private static final String LEFT_ATTACHING_PUNCT = ",:;.)]}>!?";
  /**
   * Attach to the following word, the mirror of LEFT_ATTACHING_PUNCT.
   */
  private static final String RIGHT_ATTACHING_PUNCT = "([{<";
  private static final Set<String> emptyBraces = Set.of("()", "[]", "{}", "<>");
  private static final Pattern mentions = Pattern.compile("@[\\p{L}\\d.]+(\\s+@[\\p{L}\\d.]+)*");
  private final Tree tree;
  private final TreeSupport support;
  private final String text;
  /**
   * Changes already formatted by formatChanges, in order; prevChangeEnd and guessCapitalization
   * read the last entries, so changes must be formatted strictly left to right.
   */
  private final List<Replacement> formatted = new ArrayList<>();
  
  Formatter(Tree tree) {
    this.tree = tree;
    this.support = tree.treeSupport();
    this.text = tree.text();
  }

  public static TextChange moveFragment(String fragment, NodeRange fragmentRange, TextRange to) {
    Formatter formatter = new Formatter(fragmentRange.start().tree());
    Replacement change = new Replacement(to, fragment);
    // The original fragment start is passed as movedFrom so the case of the moved text is judged
    // by where it used to stand.
    return new TextChange(formatter.formatChange(change, fragmentRange.start().startOffset(), formatter.text.length()));
  }

  TextChange formatChanges(List<TextRange> rangesToFormat, List<Replacement> unformatted) {
    Replacement prev = null;
    for (int i = 0; i < unformatted.size(); i++) {
      Replacement each = unformatted.get(i);
      TextRange range = each.range();
      // Only a change that does not overlap the previously accepted one is kept; an overlapping
      // one is dropped silently unless diagnoseIntersections is on.
      if (prev != null && prev.range().overlaps(range)) {
        if (TextChange.diagnoseIntersections) {
          throw new IllegalArgumentException("Intersecting changes: " + prev + " and " + each + "; text='" + text + "'");
        }
      } else {
        // Changes outside every range in rangesToFormat are kept exactly as given; a change is
        // formatted only if both its ends lie in one range.
        Replacement result = !rangesToFormat.stream().anyMatch(r -> r.containsInclusive(range.start()) && r.containsInclusive(range.end()))
          ? each
          : formatChange(each, null, nextChangeStart(unformatted, i));
        formatted.add(result);
        // prev is updated only for accepted changes, so overlap is always checked against the last
        // kept change.
        prev = each;
      }
    }
    return TextChange.mergeReplacements(tree.text(), StreamEx.of(formatted));
  }

  /**
   * Returns the start of the next change that inserts text or begins after this one ends; empty
   * deletions touching this change are skipped so whitespace growth may run through them.
   */
  private int nextChangeStart(List<Replacement> changes, int index) {
    int end = changes.get(index).range().end();
    for (index++; index < changes.size(); index++) {
      Replacement c = changes.get(index);
      if (!c.replacement().isEmpty() || c.range().start() > end) {
        return changes.get(index).range().start();
      }
    }
    return text.length();
  }

  private Replacement formatChange(Replacement change, @Nullable Integer movedFrom, int nextChangeStart) {
    // Spacing is fixed before case, because fixCase relies on the range and replacement that
    // fixSpace produces.
    return fixCase(fixSpace(change, nextChangeStart), movedFrom, nextChangeStart);
  }

  private int prevChangeEnd() {
    return formatted.isEmpty() ? 0 : formatted.getLast().range().end();
  }

  /**
   * Fixes the casing of the replacement within the text,
   * without doing the full post-fix formatting that is applied to rule-generated changes.
   * @param start the first word of the replacement range
   * @param end the last word of the replacement range
   * @param replacement the replacement text to format
   */
  public static String adjustReplacementCase(Node start, Node end, String replacement) {
    Tree tree = start.tree();
    Replacement change = new Replacement(new TextRange(start.startOffset(), end.endOffset()), replacement);
    return new Formatter(tree).fixCase(change, null, tree.text().length()).replacement();
  }

  private Replacement fixCase(Replacement change, @Nullable Integer movedFrom, int nextChangeStart) {
    // Text with no lower case letters at all is treated as all caps, and the replacement is upper
    // cased to match.
    if (text.chars().noneMatch(Character::isLowerCase)) {
      return change.withString(change.replacement().toUpperCase(Locale.ROOT));
    }

    Capitalization capitalization = guessCapitalization(change);
    if (capitalization == Capitalization.NeedUpper) {
      // guarantee the replacement starts with an upper case letter, but not forcefully replace any nice interior words like macOS
      if (!isCapitalizedWord(change.replacement()) &&
          !lowerCaseFirstWord.matcher(change.replacement()).lookingAt() &&
          !possiblyNeedsLowerCaseAfterAbbreviation(change.range())) {
        change = change.withString(uppercaseFirstChar(change.replacement()));
      }

      // Only for pure insertions: the old first letter is taken into the range and lowered, e.g.
      // inserting "Also " before "The" gives "Also the".
      if (change.range().length() == 0 &&
          isTrulyLowerCase(change.range().start()) &&
          !support.hasAllCapitalizedStyle(tree) &&
          !change.replacement().isBlank() &&
          !insertingQuoteAfterSentenceBoundary(change)) {
        // When inserting words at a sentence start, lowercase the former first word if it's generally "lower case",
        // unless it's the style where all sentence starts are capitalized
        change =
          change.growRange(0, 1).withString(change.replacement() + Character.toLowerCase(text.charAt(change.range().start())));
      } else if (change.replacement().isEmpty() && change.range().end() < nextChangeStart) {
        // when deleting at a sentence start, capitalize the character following the deletion
        change =
          change.growRange(0, 1).withString(change.replacement() + Character.toUpperCase(text.charAt(change.range().end())));
      }
    } else if (capitalization == Capitalization.PreferLower &&
               (movedFrom == null || mightNeedSentenceStartCapitalization(movedFrom) && isTrulyLowerCase(movedFrom)) &&
               !isCustomCaseFirstWord(change.replacement())
    ) {
      // inside a sentence, preserve the replaced text's case or put the moved replacement start to lower case
      String prevText = change.range().substring(text);
      // Inside a sentence, case is copied from the replaced text when the support allows it; a
      // moved fragment is otherwise lowered only if it came from a sentence start with a lower
      // case word.
      if (support.shouldPreserveCase(change, tree, prevText)) {
        change = change.withString(TreeSupport.preserveCase(prevText, change.replacement(), support.language()));
      } else if (movedFrom != null) {
        change = change.withString(lowercaseFirstChar(change.replacement()));
      }
    }
    return change;
  }

  private boolean insertingQuoteAfterSentenceBoundary(Replacement change) {
    String trimmed = change.replacement().trim();
    return trimmed.length() == 1 &&
           isAnyOf("'\"“”„«»‹›`‚‘’", trimmed.charAt(0)) &&
           possiblyEndsWithSentenceBoundary(text.substring(0, change.range().start()));
  }

  /**
   * True when the replacement follows a period yet may be mid sentence, e.g. a digit after
   * "approx." or an insertion before a word not normally lower case.
   */
  private boolean possiblyNeedsLowerCaseAfterAbbreviation(TextRange range) {
    int start = range.start();
    if (!text.substring(0, start).strip().endsWith(".")) {
      return false;
    }

    if (isDigitAt(start)) {
      return true;
    }

    if (range.length() == 0) {
      Node node = tree.findBestNodeAt(start);
      if (node != null) {
        return !support.isTrulyLowerCase(node);
      }
    }

    return false;
  }

  private boolean isDigitAt(int offset) {
    return offset < text.length() && Character.isDigit(text.charAt(offset));
  }

  private enum Capitalization {
    NeedUpper, // must unconditionally start with upper case letter
    PreferLower, // should start with a lower case letter if the text is in "lower case"
    Unknown
  }

  private Capitalization guessCapitalization(Replacement change) {
    // Search for any adjacent letters. If the replacement starts when the previous sentence has ended, capitalize the replacement.
    // But if it's inserting into an existing sentence, put it to lower case.
    int offset = change.range().start();
    // Walks back over formatted changes that only delete or insert whitespace, so case is judged
    // from before the text they remove.
    for (int nonEmptyChange = formatted.size() - 1; nonEmptyChange >= 0; nonEmptyChange--) {
      Replacement prev = formatted.get(nonEmptyChange);
      if (prev.replacement().isBlank()) {
        offset = prev.range().start();
      } else {
        break;
      }
    }
    while (offset < text.length() && !Character.isLetterOrDigit(text.charAt(offset))) offset++; // skip punctuation

    // Unknown stops the caller from changing case when no letter or digit follows.
    if (offset >= text.length()) {
      return Capitalization.Unknown; // the rest of the text consists of punctuation, not sure of the capitalization required
    }

    if (!mightNeedSentenceStartCapitalization(offset)) {
      return Capitalization.PreferLower;
    }

    if (Character.isUpperCase(text.charAt(offset))) {
      return Capitalization.NeedUpper;
    }

    if (!isDigitAt(offset)) {
      return Capitalization.Unknown;
    }

    // a digit after a colon is uncertain, otherwise it's upper
    if (text.substring(0, offset).trim().endsWith(":")) {
      return Capitalization.Unknown;
    }

    return Capitalization.NeedUpper;
  }
  
  private static boolean isCustomCaseFirstWord(String s) {
    String[] words = s.split("\\s+");
    return words.length > 0 && CommonPatterns.isCustomCase(words[0]);
  }

  private boolean mightNeedSentenceStartCapitalization(int offset) {
    String textBefore = text.substring(0, offset);
    if (TreeSupport.hasOnlyPunctuationBefore(textBefore, textBefore.length())) {
      return true;
    }

    // A sentence may also start after an opening quote before a lower case word, or after leading
    // mentions.
    return possiblyEndsWithSentenceBoundary(textBefore) ||
           allQuotes().canBeOpeningQuote(textBefore.substring(textBefore.length() - 1)) && isTrulyLowerCase(offset) ||
           mentions.matcher(textBefore.strip()).matches(); // mentions could be at sentence start
  }

  /**
   * @return whether the text ends with one of . ? ! : (when e.g. text is inserted before existing text start)
   */
  public static boolean possiblyEndsWithSentenceBoundary(CharSequence textBefore) {
    String stripped = textBefore.toString().stripTrailing();
    return !stripped.isEmpty() && isAnyOf(":.!?", stripped.charAt(stripped.length() - 1));
  }

  /**
   * A position with no node counts as lower case.
   */
  private boolean isTrulyLowerCase(int offset) {
    Node node = tree.findBestNodeAt(offset);
    return node == null || support.isTrulyLowerCase(node);
  }

  private Replacement fixSpace(Replacement change, int nextChangeStart) {
    return change.replacement().isEmpty() ? adjustEmptyReplacement(change, nextChangeStart) : ensureSingleSpaceAround(change, nextChangeStart);
  }

  private Replacement adjustEmptyReplacement(Replacement change, int nextChangeStart) {
    // Empty braces or a lone comma between words are handled first, so the space logic below works
    // on the widened range.
    change = removeLonePunctuation(change);

    // if the current replacement deletes a whole word, it should also delete one adjacent space to avoid double spaces
    // a left attaching punctuation like "," should follow immediately after the previous word, no space
    boolean atStart = change.range().start() == 0;
    int prevChangeEnd = prevChangeEnd();
    if (atStart || isInlineSpaceAt(change.range().start() - 1) || isRightAttachedPunctuation(change.range().start() - 1)) {
      int start = change.range().start();
      int end = change.range().end();
      // If a previous change ended just before the spaces, the spaces between are taken in;
      // otherwise spaces after the deletion are, but never past nextChangeStart or into the last
      // character.
      if (prevChangeEnd > 0 && prevChangeEnd < start && isInlineSpaceAt(start - 1)) {
        // extend the deletion back over the spaces following the previous change
        while (prevChangeEnd < start && isInlineSpaceAt(start - 1)) {
          start--;
        }
      } else {
        while (end < Math.min(text.length() - 1, nextChangeStart) &&
               (isInlineSpaceAt(end) || atStart && isLeftAttachedPunctuation(end))) {
          end++;
        }
      }
      change = change.growRange(start - change.range().start(), end - change.range().end());
    }

    // if the deletion is followed by a left attached punctuation like "," or reaches the text end, also delete its preceding whitespace
    if (change.range().end() < text.length() && isLeftAttachedPunctuation(change.range().end()) ||
        change.range().end() <= text.length() && text.substring(change.range().end()).isBlank()) {
      change = change.growRange(-countBackward(change.range().start(), CharUtil::isInlineSpace), 0);
    }

    return change;
  }

  private Replacement removeLonePunctuation(Replacement change) {
    TextRange range = change.range();
    if (range.start() > 0 && range.end() < text.length()) {
      char prev = text.charAt(range.start() - 1);
      char next = text.charAt(range.end());
      // A comma glued between two words becomes a space so the words do not merge.
      if (range.substring(text).equals(",") && Character.isLetterOrDigit(prev) && Character.isLetterOrDigit(next)) {
        return change.withString(" ");
      }

      // if our replacement leaves empty braces, also delete the braces
      if (emptyBraces.contains("" + prev + next)) {
        return change.growRange(-1, 1);
      }
    }
    return change;
  }

  private Replacement ensureSingleSpaceAround(Replacement change, int nextChangeStart) {
    String replacement = change.replacement();
    int start = change.range().start();

    // If an existing space before the replacement was already deleted by another change,
    // we mustn't delete spaces further, but we need to insert one unless the replacement is punctuation
    int wsBefore = Math.min(start - prevChangeEnd(), countBackward(start, CharUtil::isInlineSpace));

    // normally, the replacement should have a single space before if it's not punctuation, otherwise it should not have any spaces at all
    char repl0 = replacement.charAt(0);
    // Leading space or left attaching punctuation absorbs all spaces before; other text keeps
    // exactly one.
    int growBefore = isInlineSpace(repl0) || isAnyOf(LEFT_ATTACHING_PUNCT, repl0)
                     ? wsBefore
                     : max(0, wsBefore - 1);

    // Similarly for the space after the replacement
    int wsAfter = countForward(change.range().end(), CharUtil::isInlineSpace);

    // if the replacement ends with punctuation directly followed by a word, insert a space after it
    if (wsAfter == 0 && change.range().length() > 0 && change.range().end() < text.length() &&
        Character.isLetterOrDigit(text.charAt(change.range().end())) &&
        isAnyOf(LEFT_ATTACHING_PUNCT, replacement.charAt(replacement.length() - 1))) {
      replacement = replacement + " ";
      change = change.withString(replacement);
    }

    char replLast = replacement.charAt(replacement.length() - 1);
    int growAfter = isInlineSpace(replLast) ? wsAfter : max(0, wsAfter - 1);

    // The range grows forward no further than nextChangeStart so it never overlaps the next
    // change.
    return change.growRange(-growBefore, min(growAfter, nextChangeStart - change.range().end()));
  }

  private boolean isLeftAttachedPunctuation(int index) {
    // Punctuation after a space is not attached to the left word.
    if (index == 0 || isInlineSpaceAt(index - 1)) {
      return false;
    }

    char c = text.charAt(index);
    return isAnyOf(LEFT_ATTACHING_PUNCT, c) || allQuotes().canBeClosingQuote(String.valueOf(c)) &&
           (index == text.length() - 1 || isInlineSpaceAt(index + 1) || isPunctAt(index + 1));
  }

  private boolean isRightAttachedPunctuation(int index) {
    if (index >= text.length() - 1 || isInlineSpaceAt(index + 1)) {
      return false;
    }

    char c = text.charAt(index);
    return isAnyOf(RIGHT_ATTACHING_PUNCT, c) ||
           allQuotes().canBeOpeningQuote(String.valueOf(c)) && (index == 0 || isInlineSpaceAt(index - 1));
  }

  private Quotes allQuotes() {
    return support.getAllQuotes();
  }

  private int countForward(int pos, CharPredicate charCondition) {
    int count;
    // Stops one character before the text end, so the last character is never counted.
    for (count = 0; pos + count < text.length() - 1 && charCondition.apply(text.charAt(pos + count)); count++) {
    }
    return count;
  }

  private int countBackward(int pos, CharPredicate charCondition) {
    int count;
    for (count = 0; pos - 1 - count >= 0 && charCondition.apply(text.charAt(pos - 1 - count)); count++) {
    }
    return count;
  }

  private boolean isInlineSpaceAt(int index) {
    return isInlineSpace(text.charAt(index));
  }

  private boolean isPunctAt(int index) {
    return StringTools.isPunctuationMark(String.valueOf(text.charAt(index)));
  }

  /**
   * Words whose lower case first letter is kept when a sentence start would otherwise be
   * capitalized.
   */
  private static final Pattern lowerCaseFirstWord = Pattern.compile("iOS|iPad|macOS|iPadOS|tvOS|watchOS|audioOS");

}
