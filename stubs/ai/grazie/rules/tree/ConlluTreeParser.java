// Stands in for the remote dependency parser service, which can't be had here: trees come from
// CoNLL-U text given up front instead of a parser's output.
package ai.grazie.rules.tree;

import ai.grazie.tree.model.SentenceWithTreeDependencies;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds trees from CoNLL-U blocks, each a "# text = ..." line and then a line per token, of whose
 * ten tab-separated columns ID, FORM, HEAD and DEPREL are read. Readings come from the support's own
 * tagging, never from the file.
 */
public final class ConlluTreeParser implements BatchTreeParser {
  private final TreeSupport support;
  /** Token lines' columns by the block's text, stripped of surrounding whitespace. */
  private final Map<String, List<String[]>> blocks = new HashMap<>();

  public ConlluTreeParser(TreeSupport support, String conllu) {
    this.support = support;
    String text = null;
    List<String[]> tokens = new ArrayList<>();
    // The limit keeps the trailing empty line, which ends the last block.
    for (String line : (conllu + "\n").split("\r?\n", -1)) {
      if (line.isBlank()) {
        if (text != null) blocks.put(text.strip(), tokens);
        text = null;
        tokens = new ArrayList<>();
      } else if (line.startsWith("# text = ")) {
        text = line.substring("# text = ".length());
      } else if (!line.startsWith("#")) {
        String[] columns = line.split("\t");
        // Multiword-token ranges (1-2) and empty nodes (1.1) are not tree nodes.
        if (columns[0].chars().allMatch(Character::isDigit)) tokens.add(columns);
      }
    }
  }

  @Override public TreeSupport support() { return support; }

  /**
   * Always reports Cloud, though trees come only from the CoNLL-U text given to the constructor.
   */
  @Override public TreeSource getSource() { return TreeSource.Cloud; }

  /**
   * Sentences are looked up with surrounding whitespace stripped, as sentence tokenizers keep it,
   * but each tree is built for the sentence exactly as asked.
   */
  @Override
  public LinkedHashMap<String, Tree> parse(List<String> sentences) {
    LinkedHashMap<String, Tree> result = new LinkedHashMap<>();
    for (String sentence : sentences) {
      List<String[]> block = blocks.get(sentence.strip());
      if (block == null) throw new IllegalArgumentException("No CoNLL-U block for the sentence: " + sentence);
      List<SentenceWithTreeDependencies.Token> tokens = new ArrayList<>();
      int offset = 0;
      for (String[] columns : block) {
        String form = columns[1];
        int start = sentence.indexOf(form, offset);
        if (start < 0) throw new IllegalArgumentException("No '" + form + "' after offset " + offset + " in: " + sentence);
        offset = start + form.length();
        // HEAD counts tokens from 1 with 0 for the root; the model counts from 0 with -1.
        tokens.add(new SentenceWithTreeDependencies.Token(form, start, Integer.parseInt(columns[6]) - 1, columns[7]));
      }
      result.put(sentence, support.buildTree(new SentenceWithTreeDependencies(sentence, tokens), null, null));
    }
    return result;
  }
}
