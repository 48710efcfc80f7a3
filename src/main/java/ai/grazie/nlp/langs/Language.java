/*
 * Four supported languages, each holding its ISO code, with an alphabet looked up by the
 * constant's name.
 */
package ai.grazie.nlp.langs;

import ai.grazie.nlp.langs.alphabet.Alphabet;

import org.jspecify.annotations.NullMarked;

@NullMarked
public enum Language {
  ENGLISH("en"),
  GERMAN("de"),
  RUSSIAN("ru"),
  UKRAINIAN("uk");

  private final String iso;

  Language(String iso) {
    this.iso = iso;
  }

  /**
   * The lower-case ISO 639-1 code; dictionaries are named by it.
   */
  public String getIso() {
    return iso;
  }

  public Alphabet getAlphabet() {
    // Works only while Alphabet has a constant of the same name; otherwise valueOf throws
    // IllegalArgumentException.
    return Alphabet.valueOf(name());
  }
}
