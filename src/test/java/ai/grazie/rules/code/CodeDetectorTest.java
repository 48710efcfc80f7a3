/*
 * Checks the heuristic that tells code from prose, both for a whole string and for code fragments
 * inside a sentence. The fragments helper maps the found ranges back to text, so expectations read
 * as strings.
 */
package ai.grazie.rules.code;

import ai.grazie.rules.tree.TextRange;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CodeDetectorTest {
  private static List<String> fragments(String text) {
    return CodeDetector.findCodeFragments(text).stream().map(r -> text.substring(r.start(), r.end())).toList();
  }

  @Test
  void codeIsToldFromProse() {
    assertTrue(CodeDetector.looksLikeCode("list.add(item.getName(), 1);"));
    // "{};" counts as code on its own and, as checked below, forms one fragment 0..3 covering the
    // whole string.
    assertTrue(CodeDetector.looksLikeCode("{};"));
    assertFalse(CodeDetector.looksLikeCode("This is a plain sentence (with a remark)."));
    // Parentheses holding commas and capitalized words are not enough to count as code.
    assertEquals(List.of(), fragments("Choose the word(s) you like, e.g. (Name, FirstName, LastName)."));
    assertEquals(List.of(new TextRange(0, 3)), CodeDetector.findCodeFragments("{};"));
  }

  @Test
  void fragmentsInsideProse() {
    // the inner call is folded first, so the outer one matches around it
    assertEquals(List.of("foo(bar(x, y), 2)"), fragments("Then call foo(bar(x, y), 2) to start."));
    // An assignment keeps its quoted value inside the fragment.
    assertEquals(List.of("name = \"Bob\""), fragments("Write name = \"Bob\" in the file."));
    assertEquals(List.of("String string;"), fragments("Declare String string; first."));
    // In "print(f'hello')" the quoted text is left out, leaving two fragments around it.
    assertEquals(List.of("print(f'", "')"), fragments("Use print(f'hello') here."));
    // A quoted word inside parentheses in prose yields no fragment.
    assertEquals(List.of(), fragments("Mind the word (see 'odd') here."));
    // Two operators make the expression code, while "a + b" with one operator stays prose.
    assertEquals(List.of("a + b * c"), fragments("It computes a + b * c for you."));
    assertEquals(List.of(), fragments("It computes a + b for you."));
  }
}
