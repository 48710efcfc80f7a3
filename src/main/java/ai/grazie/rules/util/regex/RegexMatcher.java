/*
 * Tests whether the whole text matches a pattern handed over by Regex; its package-private
 * constructor leaves creation to this package.
 */
package ai.grazie.rules.util.regex;

import java.util.regex.Pattern;

public final class RegexMatcher {
  private final Pattern pattern;

  RegexMatcher(Pattern pattern) {
    this.pattern = pattern;
  }

  /**
   * Whether the whole text matches.
   */
  public boolean matches(String text) {
    return pattern.matcher(text).matches();
  }
}
