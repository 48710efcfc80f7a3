/*
 * Finds stretches of text that look like program code. findCodeFragments first folds recognized
 * expressions such as calls and dotted chains into runs of '$' through a view that keeps the
 * text's length, so later patterns see nested code as single identifiers. It then either reports
 * the whole input, when a count of symbols against words says code, or runs the codeLike patterns
 * and merges the ranges that touch. looksLikeCode builds on findCodeFragments and applies a
 * coverage threshold.
 */
package ai.grazie.rules.code;

import ai.grazie.nlp.patterns.AggregatedPattern;
import ai.grazie.nlp.patterns.Pattern;
import ai.grazie.nlp.patterns.RegexPattern;
import ai.grazie.nlp.patterns.standard.LikelyPatterns;
import ai.grazie.text.TextRange;

import java.util.BitSet;
import java.util.List;
import java.util.Locale;

import kotlin.text.MatchResult;
import kotlin.text.Regex;

import one.util.streamex.StreamEx;

import org.jspecify.annotations.NullMarked;

@NullMarked
public class CodeDetector {
  private static final String idTail = "[a-zA-Z0-9_$]{0,50}";
  /**
   * An identifier of up to 51 word characters, or a run of 1 to 100 '$' characters; the second
   * form is how an expression already folded by foldExpressions matches as a single identifier.
   */
  private static final String id = "(?:\\b[a-zA-Z_$]" + idTail + "\\b|\\${1,100})";
  private static final String quotedString = "(?:'[^'\\s]*+'|\"[^\"\\s]*+\")";
  /**
   * A dotted identifier chain, a number with any word suffix such as 10L, or a quoted string
   * without whitespace.
   */
  private static final String atomicExpr = "(" + id + "(\\." + id + ")*|\\b[0-9]+\\w*|" + quotedString + ")";
  private static final String anyOp = "[-+*/%]|[<>!]=?|&&?|\\|\\|?";
  /**
   * Atomic expressions joined by binary operators, with optional spaces and unary minus; the
   * trailing group is possessive, so operands once taken are never given back.
   */
  private static final String possiblyExpr = "(- ?)?" + atomicExpr + "( ?(" + anyOp + ") ?(-? )?" + atomicExpr + ")*+";

  private static final Pattern likelyExpr = new RegexPattern(possiblyExpr) {
    // minus and slash are not counted as spaced operators
    private final RegexPattern spaceOp = new RegexPattern(" (?:" + anyOp.replaceAll("[-/]", "") + ")");

    @Override
    public List<TextRange> find(CharSequence text) {
      // Keeps a match only if it has at least two operators preceded by a space, minus and slash
      // not counted: "a + b * c" is kept, while "a + b" and "a - b + c" each have one such
      // operator and are dropped.
      return super.find(text).stream()
        .filter(r -> spaceOp.find(text.subSequence(r.getStart(), r.getEndExclusive())).size() >= 2)
        .toList();
    }
  };

  private static final String primitiveType = "u?(byte|short|int((8|16|32|64)(_t)?)?|long)|float|double|char|boolean|void";

  /**
   * A parenthesized list of two or more comma-separated expressions with no call name before it.
   */
  private static final Pattern bareCallArgs = new RegexPattern("\\(" + possiblyExpr + ", ?(" + possiblyExpr + "(, ?)?){0,100}+\\)") {
    @Override
    public List<TextRange> find(CharSequence text) {
      return super.find(text);
    }
  }
    // "  (It) can be (one of the following: (Name, FirstName, LastName)"
    .exclude(new RegexPattern("\\([\\p{L}\\d,. '\"]*\\)"));

  /**
   * A bracketed range with a backticked start, such as [`a`..b).
   */
  private static final Pattern rangeWithBackticks = new RegexPattern("\\[`[^`]+`\\.\\.[^\\]]+\\)");
  private static final Pattern callWithString = new RegexPattern(id + "\\(f?['\"]");
  private static final Pattern incompleteCall = new RegexPattern(id + "(\\." + id + ")+\\(") {
    @Override
    public List<TextRange> find(CharSequence text) {
      return super.find(text);
    }
  };
  private static final Pattern javaVariable =
    new RegexPattern("([A-Z])([a-zA-Z0-9_$]{0,50}) ([a-z])(\\2) ?[;:,)=]") {
      @Override
      public List<TextRange> find(CharSequence text) {
        return super.find(text).stream()
          .filter(r -> {
            // Re-matches at the range start to get the groups, since find yields only ranges; the
            // filter keeps a pair only if the name is the type with its first letter lowercased,
            // so "Foo foo;" passes and "Foo boo;" does not.
            MatchResult result = getRegex().matchAt(text, r.getStart());
            return result != null && result.getGroupValues().get(1)
              .equals(result.getGroupValues().get(3).toUpperCase(Locale.ROOT));
          })
          .toList();
      }
    };

  private static RegexPattern cSharpGenericMethod() {
    String typeOrValueTuple = "(" + id + "|\\(" + id + "(, *" + id + "){1,100}\\))";
    String typeParameter = "(((in|out) +)?" + typeOrValueTuple + ")";
    String modifier = "(public|private|protected|internal|static|virtual|override|abstract|sealed|async|extern|unsafe|partial|readonly) +";
    // Matches a line with optional modifiers, a return type, a method name and a type parameter
    // list, followed by an opening parenthesis.
    return new RegexPattern("(^|\\n) *(" + modifier + "){0,20}" + id + " +" + id + "<" + typeParameter + "(, *" + typeParameter + "){0,100}>\\(") {
      @Override
      public List<TextRange> find(CharSequence text) {
        return super.find(text);
      }
    };
  }

  private static final Pattern idChain = new RegexPattern(id + "(\\." + id + "){2,100}") {
    @Override
    public List<TextRange> find(CharSequence text) {
      return super.find(text);
    }
  };

  private static final Pattern assignment =
    new RegexPattern("= ?['\"](.*['\"])?").expandBack(new Regex(" ?['\"]?\\w+[\"]?"));
  private static final Pattern pyFString = new RegexPattern("\\bf['\"]");
  private static final Pattern commonCharEscape = new RegexPattern("\\\\[ntbru]");
  private static final String atLineStart = "(^|\\n) *";
  /**
   * The value must end at end of text or at a symbol outside %,!?; whitespace and word characters,
   * so prose such as "Note: see below" does not match.
   */
  private static final Pattern keyColonValue = new RegexPattern(atLineStart + "[a-zA-Z0-9_$'\"-]+: *[a-zA-Z0-9_$'\"-]+[a-zA-Z]?($|[^%,!?;\\s\\w])") {
    @Override
    public List<TextRange> find(CharSequence text) {
      return super.find(text);
    }
  };
  private static final Pattern multilineYaml =
    new RegexPattern("\\b[a-zA-Z0-9_$'\"-]+:\\s*\\n\\s*[a-zA-Z0-9_$'\"-]+: *[a-zA-Z0-9_$'\"-]+[a-zA-Z]");

  private static final Pattern scalaTodo = new RegexPattern("= ?\\?\\?\\?");
  private static final Pattern bracePlaceholder = new RegexPattern("\\{\\w+:\\?\\}");
  private static final Pattern charList = new RegexPattern("['\"].['\"](, ['\"].['\"])+");
  private static final Pattern emptyParens = new RegexPattern(id + "\\(\\)( ?\\{|[=;])?") {
    @Override
    public List<TextRange> find(CharSequence text) {
      return super.find(text);
    }
  };
  private static final Pattern returnExpr = new RegexPattern("(^|\\n) *return " + possiblyExpr + ";?") {
    @Override
    public List<TextRange> find(CharSequence text) {
      return super.find(text);
    }
  };

  /**
   * Needs at least two modifiers, annotations or primitive type names before a capitalized type
   * and a name, as in "public static Foo bar".
   */
  private static final Pattern modifierList =
    new RegexPattern(atLineStart + "(" +
                     "(public|private|internal|final|static|open|abstract|virtual|override|sealed|unsafe|extern|partial|@" + id + "|" + primitiveType + ") ){2,20}" +
                     "[A-Z]\\w+ \\w+") {
      @Override
      public List<TextRange> find(CharSequence text) {
        return super.find(text);
      }
    };

  private static final Pattern callStringClose = new RegexPattern("['\"]\\)") {
    @Override
    public List<TextRange> find(CharSequence text) {
      return super.find(text);
    }
  }.afterReversed(new Regex("[^'\"]*['\"]f?\\([a-zA-Z_][a-zA-Z0-9_]*"));

  private static Pattern call() {
    String capitalizedDataType = "[A-Z][a-zA-Z_0-9]+";
    String optionalGenerics = "(<[^<>]+>)?";
    String typeName = "(" + capitalizedDataType + optionalGenerics + "|" + primitiveType + ") ";
    String parameter = typeName + id;
    String parameterChain = parameter + "(, " + parameter + "){1,100}";
    String argumentChain = possiblyExpr + "(, ?" + possiblyExpr + "){0,100}";
    String arguments = parameterChain + "|" + argumentChain;
    RegexPattern wordParenWord = new RegexPattern("\\w+\\(\\w+\\)");
    // Matches a call whose argument list is empty, a list of two or more typed parameters, or a
    // list of expressions; plain word(word) shapes are excluded.
    return new RegexPattern(id + "\\((" + arguments + ")?\\)") {
      @Override
      public List<TextRange> find(CharSequence text) {
        return super.find(text);
      }
    }.exclude(wordParenWord);
  }

  /**
   * Only the first group is wrapped by withWordBoundariesAround; the later patterns join the outer
   * aggregate as they are.
   */
  private static final Pattern codeLike =
    new AggregatedPattern(
      new AggregatedPattern(
        new RegexPattern("\\${5,}"),
        cSharpGenericMethod(),
        bareCallArgs,
        assignment,
        pyFString,
        keyColonValue,
        scalaTodo,
        javaVariable,
        charList,
        likelyExpr,
        emptyParens,
        returnExpr,
        modifierList,
        bracePlaceholder,
        LikelyPatterns.IsExcelFormula
      ).withWordBoundariesAround(),
      rangeWithBackticks,
      multilineYaml,
      commonCharEscape,
      incompleteCall,
      callWithString,
      callStringClose
    );

  public static boolean looksLikeCode(CharSequence input) {
    List<ai.grazie.rules.tree.TextRange> result = findCodeFragments(input);
    int resultLen = result.stream().mapToInt(ai.grazie.rules.tree.TextRange::length).sum();
    // more than 70% of the text looks like code
    return resultLen > input.length() * 7 / 10;
  }

  public static List<ai.grazie.rules.tree.TextRange> findCodeFragments(CharSequence input) {
    // Folding keeps the length, so every range found below is valid in the caller's own text.
    input = foldExpressions(input);
    if (looksLikeCodeHeuristically(input)) {
      return List.of(new ai.grazie.rules.tree.TextRange(0, input.length()));
    }

    List<ai.grazie.rules.tree.TextRange> result = StreamEx.of(codeLike.find(input))
      .map(r -> new ai.grazie.rules.tree.TextRange(r.getStart(), r.getEndExclusive()))
      .toList();
    // Sorting by start lets mergeConditionally join neighbouring ranges for which touches holds.
    return ai.grazie.rules.tree.TextRange.mergeConditionally(
      StreamEx.of(result).sortedByInt(ai.grazie.rules.tree.TextRange::start),
      ai.grazie.rules.tree.TextRange::touches);
  }

  // Repeatedly fold recognized expressions into '$' characters until nothing more matches
  private static CharSequence foldExpressions(CharSequence input) {
    // Reuses an existing folded view, so bits go into its shared BitSet at its offset.
    ExpressionFoldedSequence folded = input instanceof ExpressionFoldedSequence
      ? (ExpressionFoldedSequence)input
      : new ExpressionFoldedSequence(input, new BitSet(), 0);
    while (true) {
      // Each pass sees earlier folds as '$' runs, which id accepts, so nested code folds from the
      // inside out: in "f(g(1, 2), 3)" the first pass folds "g(1, 2)" into seven '$', and the next
      // pass matches the whole call.
      List<TextRange> ranges = foldableExpression.find(folded);
      if (ranges.isEmpty()) {
        return folded;
      }
      for (TextRange range : ranges) {
        // Adding offset turns positions in this view into positions in the shared BitSet.
        folded.exprIndices().set(range.getStart() + folded.offset, range.getEndExclusive() + folded.offset);
      }
    }
  }

  /**
   * A read-only view over the original text in which every position whose bit is set reads as '$'.
   * subSequence shares the same BitSet and shifts offset, so positions in a sub-view still map to
   * the same bits.
   */
  private record ExpressionFoldedSequence(CharSequence original, BitSet exprIndices, int offset) implements CharSequence {
    @Override
    public int length() {
      return original.length();
    }

    @Override
    public char charAt(int index) {
      return exprIndices.get(index + offset) ? '$' : original.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
      return new ExpressionFoldedSequence(original.subSequence(start, end), exprIndices, offset + start);
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder(length());
      for (int i = 0; i < length(); i++) {
        sb.append(charAt(i));
      }
      return sb.toString();
    }
  }

  /**
   * What foldExpressions collapses: calls, chains of three or more identifiers, object
   * expressions, a folded run in parentheses or after new or await, and a string joined to an
   * identifier with plus.
   */
  private static final Pattern foldableExpression = new AggregatedPattern(
    call(),
    new AggregatedPattern(
      idChain,
      new RegexPattern("object ?: ?" + atomicExpr + "( ?\\{)?"),
      new RegexPattern("\\(\\$+\\)|(new|await) \\$+"),
      new RegexPattern("\"[^\"]*\" \\+ " + id)
    ).withWordBoundariesAround()
  );

  private static boolean looksLikeCodeHeuristically(CharSequence input) {
    for (int i = 0; i < input.length(); i++) {
      if (input.charAt(i) > 127) {
        return false; // only plain ASCII input qualifies
      }
    }

    int codeChars = 0;
    int textTokens = 0;
    boolean inToken = false;
    char prev = 0;
    for (int i = 0; i < input.length(); i++) {
      char c = input.charAt(i);
      if (Character.isLetterOrDigit(c)) {
        if (!inToken) {
          inToken = true;
          textTokens++;
        }
      } else {
        inToken = false;
        // A run of '$' left by folding counts as one code character, not one per '$'.
        if ("{}[]<>=+-*/|&;,:\\@#^".indexOf(c) != -1 || c == '$' && prev != '$') {
          codeChars++;
        }
      }
      prev = c;
    }
    // Code wins when symbols outnumber words: "x={y};" has 2 words and 4 symbols and qualifies,
    // while "a = b;" has 2 of each and does not; a fully folded call reads as all '$', giving 0
    // words and 1 symbol.
    return codeChars > 0 && textTokens < codeChars;
  }
}
