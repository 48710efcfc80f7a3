package ai.grazie.nlp.phonetics;

/**
 * Encodes a word by how it sounds, so words that sound alike get equal or close codes.
 */
public interface PhoneticEncoder {
  /**
   * Codes are only comparable when they come from the same encoder.
   */
  String encode(String word);
}
