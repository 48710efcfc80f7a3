package ai.grazie.rules.util;

import ai.grazie.nlp.tokenizer.sentence.StandardSentenceTokenizer;
import ai.grazie.rules.tree.Tree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import one.util.streamex.StreamEx;

/**
 * Splits texts into sentences, so that the sentences of all texts can be parsed in one batch and
 * the trees then be given back per text.
 */
public class BatchSentenceTokenizer {
  private final LinkedHashMap<String, List<String>> textSentences = new LinkedHashMap<>();

  public BatchSentenceTokenizer(List<String> texts, StandardSentenceTokenizer tokenizer) {
    for (String text : texts) {
      // A text given twice is split once and keeps one entry.
      textSentences.computeIfAbsent(text, tokenizer::tokenize);
    }
  }

  public List<String> sentencesToParse() {
    // Sentences shared by texts are parsed once.
    return StreamEx.of(textSentences.values()).flatMap(List::stream).distinct().toList();
  }

  /**
   * Each text's trees in sentence order, each placed at its sentence's offset in the text.
   */
  public LinkedHashMap<String, List<Tree>> textTrees(LinkedHashMap<String, Tree> parsed) {
    LinkedHashMap<String, List<Tree>> result = new LinkedHashMap<>();
    textSentences.forEach((text, sentences) -> {
      List<Tree> trees = new ArrayList<>();
      int offset = 0;
      for (String sentence : sentences) {
        // Offsets are the sums of earlier sentence lengths, right only if the sentences join back
        // into the text: "A. " and "B." start at 0 and 3. Every sentence must be in parsed.
        trees.add(parsed.get(sentence).withStartOffset(offset));
        offset += sentence.length();
      }
      result.put(text, trees);
    });
    return result;
  }
}
