/*
 * Holds a regex string with its compiled Pattern, and can list the finite set of strings that a
 * simple regex matches. possibleValues runs a small recursive-descent parser over the source text.
 * alternation splits on '|', sequence multiplies the sets of successive atoms, and atom reads
 * groups, character classes, escapes and literals. All of these share one position that advances
 * as characters are consumed. Any construct the parser does not handle yields null, and that null
 * passes up to the caller.
 */
package ai.grazie.rules.util.regex;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

public final class Regex {
  /**
   * Unescaped metacharacters. Outside a class, any of these met as an atom makes the value set
   * unknown.
   */
  private static final String SPECIAL = ".*+?{}^$[]()|\\";
  private final String regex;
  private final Pattern pattern;

  private Regex(String regex) {
    this.regex = regex;
    this.pattern = Pattern.compile(regex);
  }

  /**
   * The constructor compiles at once, so an invalid regex fails here, before possibleValues can
   * run.
   */
  public static Regex parse(String regex) {
    return new Regex(regex);
  }

  public RegexMatcher caseSensitiveMatcher() {
    return new RegexMatcher(pattern);
  }

  /**
   * Every string the regex can match, when it is built only from literals, alternation, groups,
   * '?' and plain character classes; null for anything else, as then the set may be infinite or is
   * not worth working out.
   */
  public @Nullable Set<String> possibleValues() {
    ValueParser parser = new ValueParser();
    Set<String> result = parser.alternation();
    // The parse must consume the whole regex. For "a)", sequence stops at ')' with pos 1, which is
    // less than the length 2, so the result is null.
    return parser.pos == regex.length() ? result : null;
  }

  private final class ValueParser {
    int pos;

    @Nullable Set<String> alternation() {
      Set<String> result = sequence();
      while (result != null && pos < regex.length() && regex.charAt(pos) == '|') {
        pos++;
        Set<String> next = sequence();
        if (next == null) return null;
        result.addAll(next);
      }
      return result;
    }

    @Nullable Set<String> sequence() {
      // Starting from the set holding only "" lets an empty branch, as in "a|" or "()", yield
      // {""}. Each atom then extends every prefix.
      Set<String> result = new LinkedHashSet<>(Set.of(""));
      while (pos < regex.length() && regex.charAt(pos) != '|' && regex.charAt(pos) != ')') {
        Set<String> atom = atom();
        if (atom == null) return null;
        if (pos < regex.length() && regex.charAt(pos) == '?') {
          pos++;
          // A '?' adds the empty option. For "(a|b)c?", the result is {a, b} times {c, ""}, which
          // gives ac, a, bc, b in that order.
          atom.add("");
        }
        // A second quantifier (lazy '??', '*', '+', '{n}') makes the set unknown.
        if (pos < regex.length() && "?*+{".indexOf(regex.charAt(pos)) >= 0) return null;
        Set<String> product = new LinkedHashSet<>();
        for (String prefix : result) {
          for (String suffix : atom) {
            product.add(prefix + suffix);
          }
        }
        result = product;
      }
      return result;
    }

    @Nullable Set<String> atom() {
      char c = regex.charAt(pos++);
      if (c == '(') {
        if (regex.startsWith("?:", pos)) {
          pos += 2;
        } else if (regex.startsWith("?", pos)) {
          // Any other "(?" construct, such as a lookaround or inline flags, is not modelled.
          return null;
        }
        Set<String> inner = alternation();
        // A group without its closing ')' gives null. Otherwise pos++ skips that ')'.
        if (inner == null || pos >= regex.length()) return null;
        pos++;
        return inner;
      }
      if (c == '[') {
        return charClass();
      }
      if (c == '\\') {
        return escaped() instanceof Character e ? new LinkedHashSet<>(Set.of(String.valueOf(e))) : null;
      }
      // Unescaped '.', '*', '{', ']', '^' and the other SPECIAL characters give null. Every other
      // character stands for itself.
      return SPECIAL.indexOf(c) >= 0 ? null : new LinkedHashSet<>(Set.of(String.valueOf(c)));
    }

    @Nullable Set<String> charClass() {
      Set<String> result = new LinkedHashSet<>();
      while (pos < regex.length() && regex.charAt(pos) != ']') {
        char c = regex.charAt(pos++);
        if (c == '\\') {
          if (!(escaped() instanceof Character e)) return null;
          result.add(String.valueOf(e));
        } else if ("^-[&".indexOf(c) >= 0) {
          return null;
        } else {
          result.add(String.valueOf(c));
        }
      }
      // An empty class "[]" or a class that never closes gives null.
      if (result.isEmpty() || pos >= regex.length()) return null;
      pos++;
      return result;
    }

    /**
     * The literal after a backslash, or null for a letter or digit escape (\d, \w, \n, \1, ...).
     */
    @Nullable Character escaped() {
      if (pos >= regex.length()) return null;
      char c = regex.charAt(pos++);
      return Character.isLetterOrDigit(c) ? null : c;
    }
  }
}
