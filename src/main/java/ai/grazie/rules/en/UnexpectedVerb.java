package ai.grazie.rules.en;

import ai.grazie.rules.common.WordSet;

import java.util.List;
import java.util.Map;

/** Verbs used where their nouns belong. */
class UnexpectedVerb {
  /** Verbs and their nouns: "decide" → "decision". */
  static final Map<String, List<String>> verbsToNouns = WordSet.multiValueMap(WordSet.loadLines("en/words/verbs_to_nouns.txt"));
}
