package ai.grazie.rules.util;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Parses sentences in one batch; the result is keyed by sentence text, so a repeated sentence has
 * one entry.
 */
public interface BatchParser<T> {
  /**
   * Keys keep the order of first appearance in the input.
   */
  LinkedHashMap<String, T> parse(List<String> sentences);
}
