/*
 * Builds a pattern for words in which a punctuation symbol stands where the symbol map expects a
 * replacement string, and proposes the replaced word. A candidate is either a lone symbol token
 * glued to a word, or one token with a symbol between word characters. The custom step widens the
 * candidate to the surrounding word in the raw sentence text. It reports the word only when the
 * spellchecker accepts the replaced version, and the message is formatted with that corrected
 * word.
 */
package ai.grazie.rules.common;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tree;

import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.common.CommonPatterns.letterWord;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

public class PunctuationTypos {
  /**
   * Word characters, including umlauts and ß, optionally followed by more segments, each
   * introduced by '[', ';' or ','. It is applied from the start of the text that follows the
   * symbol.
   */
  private static final Pattern rightPartPattern = Pattern.compile("^[ÄÜÖäüöß\\w]{1,}([\\[;,][ÄÜÖäüöß\\w]{1,})*");
  private static final Pattern leftPartPattern = Pattern.compile("[\\[;,ÄÜÖäüöß\\w]*[ÄÜÖäüöß\\w]$");
  private static final Pattern leftPartContinuationPattern = Pattern.compile("[\\[;,ÄÜÖäüöß\\w]+");

  private static String escapeChars(String input) {
    // Escapes brackets, braces, parentheses, '?' and '*' so the symbols can sit inside the regex
    // character classes built below.
    return input.replaceAll("([\\[\\]{}()?*])", "\\\\$1");
  }

  public static NodePattern findCommonTypos(
    String message,
    Map<String, String> symbolReplacement,
    @Nullable String allowedBeforeSymbols
  ) {
    // All symbol keys joined into one string, used both as a character class body and as the char
    // set for indexOfAny.
    final String symbolString = escapeChars(String.join("", symbolReplacement.keySet()));

    NodePattern correctBeforeSymbols;
    if (allowedBeforeSymbols != null) {
      correctBeforeSymbols =
        N.noSpaceBefore()
          .directlyAfter(N.form(allowedBeforeSymbols))
          .andNot(N.form("\\[").spaceBefore());
    } else {
      correctBeforeSymbols = not(N);
    }


    return
      or(
        N.form("[" + symbolString + "]").andOr(
            N.noSpaceAfter()
              .directlyBefore(letterWord)
              .andNot(N.form("\\[").spaceBefore()),
            correctBeforeSymbols
          ),
        N.form("[ÄÜÖäüöß\\w]{1,}[" + symbolString + "][ÄÜÖäüöß\\w]{1,}")
      )
        .andNot(N.form("\\[").before(N.form("]")))
        .and(
          custom((typo, match) -> {
            String text = typo.tree().text();

            // a longer form contains the symbol between letters
            int startOffset = typo.form().length() > 1 ? typo.startOffset() + StringUtils.indexOfAny(typo.form(), symbolString.toCharArray()) : typo.startOffset();
            // Example: token "ab;c" at offset 10 gives start 10 + 2 = 12 and end 14, while a lone
            // ';' at offset 12 gives end 13.
            int endOffset = typo.form().length() > 1 ? typo.endOffset() : startOffset + 1;

            // Extends the end over the word characters after the span, so a symbol in mid-word
            // covers the rest of the word.
            var matcher = rightPartPattern.matcher(text.substring(endOffset));
            if (matcher.find()) {
              endOffset += matcher.end();
            }

            // For a multi-character token this resets the start to the token start; for a lone
            // symbol it extends left over directly adjoining tokens.
            startOffset = matchLeftPart(typo, startOffset);

            String token = startOffset != endOffset ? text.substring(startOffset, endOffset) : typo.form();
            // Too short, or dropping the first character already leaves a word the spellchecker
            // accepts, so no typo is reported.
            if (token.length() < 3 || typo.tree().treeSupport().isAcceptedBySpellchecker(token.substring(1))) {
              return null;
            }

            // Every occurrence of every symbol is replaced, not only the one that triggered the
            // match.
            for (Map.Entry<String, String> entry : symbolReplacement.entrySet()) {
              token = token.replace(entry.getKey(), entry.getValue());
            }

            // The correction is offered only when it produces a known spelling.
            if (!typo.tree().treeSupport().isAcceptedBySpellchecker(token)) {
              return null;
            }
            return match
              .withCorrector(NodeCorrector.rawReplace(startOffset, endOffset, token))
              .withMessage(String.format(message, token));
          })
        );
  }

  private static int matchLeftPart(Node typo, int startOffset) {
    if (typo.form().length() > 1) {
      return typo.startOffset();
    }
    // Walks backwards from the token before the symbol while each token is glued to its successor.
    // The token directly before the symbol must end in a word character; earlier tokens may mix
    // word and separator characters. reduce keeps the leftmost start, and with no such token the
    // given offset is kept.
    return typo.back().skip(1)
      .takeWhile(N.noSpaceAfter()::matches)
      .takeWhile(prev -> (prev.nextNode() == typo ? leftPartPattern : leftPartContinuationPattern).matcher(prev.form()).matches())
      .map(Tree.Token::startOffset)
      .reduce((__, start) -> start)
      .orElse(startOffset);
  }
}
