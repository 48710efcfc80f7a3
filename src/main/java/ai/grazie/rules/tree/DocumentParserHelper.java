package ai.grazie.rules.tree;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.document.DocumentSentence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

/**
 * Groups a document's sentences by language for parsing, then gives each sentence its tree.
 */
class DocumentParserHelper {
  private final List<DocumentSentence> rawDoc;

  DocumentParserHelper(List<DocumentSentence> rawDoc) {
    this.rawDoc = rawDoc;
  }

  Map<Language, List<String>> sentencesToParse() {
    // LinkedHashMap keeps languages in order of first appearance; each text is listed as often as
    // it occurs.
    return StreamEx.of(rawDoc).groupingBy(s -> s.language, LinkedHashMap::new, Collectors.mapping(s -> s.text, Collectors.toList()));
  }

  /**
   * One parsed sentence per raw one, its tree placed at the sentence's document offset (the
   * document being the sentences' texts one after another); no tree where its language has none.
   */
  List<DocumentSentence.Parsed> withTrees(Map<Language, LinkedHashMap<String, Tree>> trees) {
    List<DocumentSentence.Parsed> result = new ArrayList<>();
    int offset = 0;
    for (DocumentSentence sentence : rawDoc) {
      // Trees are found by text, so identical sentences of one language get the same tree, each
      // placed at its own offset.
      Tree tree = trees.getOrDefault(sentence.language, new LinkedHashMap<>()).get(sentence.text);
      result.add(sentence.withTree(tree == null ? null : tree.withStartOffset(offset)));
      // The offset advances for every sentence, including one left without a tree.
      offset += sentence.text.length();
    }
    return result;
  }
}
