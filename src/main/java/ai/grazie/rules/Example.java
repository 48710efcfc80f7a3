package ai.grazie.rules;

import java.util.List;

/**
 * A text a rule reports, with its corrected versions; {@code <b>} marks what changes and
 * {@code <i>} what else matters.
 */
public record Example(String text, List<String> corrections) {
  public Example(String text, String... corrections) {
    // List.of throws on null corrections; no corrections gives an empty unmodifiable list.
    this(text, List.of(corrections));
  }
}
