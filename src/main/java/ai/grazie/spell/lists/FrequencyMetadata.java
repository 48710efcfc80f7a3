package ai.grazie.spell.lists;

/**
 * How often words occur in a word list.
 */
public interface FrequencyMetadata {
  /**
   * The highest frequency of any word in this list.
   */
  int getMaxFrequency();

  /**
   * The frequency of the word, or 0 for a word the list lacks.
   */
  int getFrequencyOrDefault(String word);
}
