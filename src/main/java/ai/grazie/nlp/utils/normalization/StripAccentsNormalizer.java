package ai.grazie.nlp.utils.normalization;

import org.apache.commons.lang3.StringUtils;

public class StripAccentsNormalizer {
  /**
   * Removes accents and other diacritics: "café" becomes "cafe". Letters that are no letter with a
   * mark, such as "ß", stay.
   */
  public String normalize(String text) {
    // Null input gives null, as StringUtils.stripAccents returns it unchanged.
    return StringUtils.stripAccents(text);
  }
}
