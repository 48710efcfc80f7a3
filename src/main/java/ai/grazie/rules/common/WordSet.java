package ai.grazie.rules.common;

import ai.grazie.rules.tree.NodePattern;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import one.util.streamex.StreamEx;

/** Words listed in a resource file, one a line; blank lines and lines starting with '#' are skipped. */
public final class WordSet {
  /** A node with one of the words as its lemma. */
  public final NodePattern lemmaPattern;
  /** A node with one of the words as its form. */
  public final NodePattern formPattern;

  private WordSet(List<String> words) {
    // The words become a regex alternation, so a word with regex metacharacters is read as regex.
    lemmaPattern = NodePattern.N.lemma(String.join("|", words));
    formPattern = NodePattern.N.form(String.join("|", words));
  }

  public static WordSet loadResource(String path) {
    return new WordSet(loadLines(path));
  }

  /** The trimmed lines of a resource under the classpath root. */
  public static List<String> loadLines(String path) {
    try (InputStream stream = Objects.requireNonNull(WordSet.class.getResourceAsStream("/" + path), path)) {
      // Splits on LF or CRLF. Lines are trimmed before the "#" test, so indented comments are
      // dropped too.
      return StreamEx.split(new String(stream.readAllBytes(), StandardCharsets.UTF_8), "\r?\n")
        .map(String::trim).remove(s -> s.isEmpty() || s.startsWith("#")).toList();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** Lines of whitespace-separated words: a key and its values. A key on several lines gets all their values. */
  public static Map<String, List<String>> multiValueMap(List<String> lines) {
    Map<String, List<String>> result = new LinkedHashMap<>();
    for (String line : lines) {
      // Lines must be trimmed: leading whitespace would make the key empty.
      String[] words = line.split("\\s+");
      // Keys stay in order of first appearance; repeated keys get their values appended in line
      // order. A key alone on a line gets no values.
      result.merge(words[0], List.of(words).subList(1, words.length), (a, b) -> StreamEx.of(a).append(b).toList());
    }
    return result;
  }
}
