package ai.grazie.nlp.phonetics.metaphone;

import ai.grazie.nlp.phonetics.PhoneticEncoder;

/**
 * The primary Double Metaphone code of an English word, as commons-codec computes it.
 */
public class DoubleMetaphone implements PhoneticEncoder {
  private final org.apache.commons.codec.language.DoubleMetaphone encoder = new org.apache.commons.codec.language.DoubleMetaphone();

  @Override
  public String encode(String word) {
    // Only the primary code is returned, cut to commons-codec's default length; the alternate code
    // is not used.
    return encoder.doubleMetaphone(word);
  }
}
