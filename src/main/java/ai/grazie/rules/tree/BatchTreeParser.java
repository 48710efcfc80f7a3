package ai.grazie.rules.tree;

import ai.grazie.nlp.langs.Language;
import ai.grazie.nlp.tokenizer.sentence.StandardSentenceTokenizer;
import ai.grazie.rules.document.DocumentSentence;
import ai.grazie.rules.util.BatchParser;
import ai.grazie.rules.util.BatchSentenceTokenizer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public interface BatchTreeParser extends BatchParser<Tree> {
  TreeSupport support();

  /** Source from which trees for a text were retrieved. */
  TreeSource getSource();

  @Nullable default BatchTreeParser getSecondaryParser() { return null; }

  /** Returns a copy of the original tree parser, but with the given secondary parser. */
  default BatchTreeParser withSecondary(@Nullable BatchTreeParser secondary) {
    // Only a Cloud parser may have a secondary, and that secondary must be Local.
    assert secondary == null || getSource() == TreeSource.Cloud && secondary.getSource() == TreeSource.Local;
    // Delegates everything to this parser except the secondary, which replaces whatever this
    // parser had.
    return new BatchTreeParser() {
      @Override public TreeSupport support() { return BatchTreeParser.this.support(); }

      @Override public TreeSource getSource() {
        return BatchTreeParser.this.getSource();
      }

      @Override public LinkedHashMap<String, Tree> parse(List<String> sentences) {
        return BatchTreeParser.this.parse(sentences);
      }

      @Override public @Nullable BatchTreeParser getSecondaryParser() { return secondary; }
    };
  }

  enum TreeSource {
    Cloud,
    Local,
    ForcedFlat,
  }

  /** Parses the single given text into trees with a default sentence tokenizer. */
  default List<Tree> parseTokenized(String text) {
    //noinspection RedundantCast,DataFlowIssue
    return (List<Tree>)parseTokenized(List.of(text)).get(text);
  }

  /** Parses the given texts into trees with a default sentence tokenizer. */
  default LinkedHashMap<String, List<Tree>> parseTokenized(List<String> texts) {
    // The tokenizer follows the parser's language, so texts in other languages are split by rules
    // meant for this one.
    return parseTokenized(texts, StandardSentenceTokenizer.defaultFor(support().getGrazieLanguage()));
  }

  /** Parses the given texts into trees with a given sentence tokenizer. */
  default LinkedHashMap<String, List<Tree>> parseTokenized(List<String> texts, StandardSentenceTokenizer tokenizer) {
    BatchSentenceTokenizer batcher = new BatchSentenceTokenizer(texts, tokenizer);
    // Sentences are parsed in one batch and then regrouped into per-text tree lists.
    return batcher.textTrees(parse(batcher.sentencesToParse()));
  }

  /** Parse the given sentences from the document */
  default List<DocumentSentence.Parsed> parseDocument(List<DocumentSentence> rawDoc) {
    Language language = support().getGrazieLanguage();
    DocumentParserHelper helper = new DocumentParserHelper(rawDoc);
    Map<Language, List<String>> toParse = helper.sentencesToParse();
    // Only sentences in this parser's language are parsed; an absent language gives an empty
    // batch, and the result is offered back under that language alone.
    LinkedHashMap<String, Tree> parsed = parse(toParse.getOrDefault(language, List.of()));
    return helper.withTrees(Map.of(language, parsed));
  }

  static BatchTreeParser flat(final TreeSupport support) {
    return new BatchTreeParser() {
      @Override public TreeSupport support() { return support; }
      @Override public TreeSource getSource() { return TreeSource.ForcedFlat; }
      // Builds flat trees without any real parsing; a repeated sentence keeps a single entry in
      // the map.
      @Override public LinkedHashMap<String, Tree> parse(List<String> sentences) {
        LinkedHashMap<String, Tree> map = new LinkedHashMap<>();
        for (String sentence : sentences) {
          map.put(sentence, Tree.createFlatTree(support, sentence, null));
        }
        return map;
      }
    };
  }
}
