package ai.grazie.nlp.tokenizer.sentence;

import ai.grazie.nlp.langs.Language;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NullMarked;
import org.languagetool.Languages;
import org.languagetool.tokenizers.SentenceTokenizer;

/**
 * Splits text into sentences by LanguageTool's rules for the language.
 */
@NullMarked
public final class StandardSentenceTokenizer {
  private final SentenceTokenizer tokenizer;

  /**
   * Instances come only from defaultFor.
   */
  private StandardSentenceTokenizer(SentenceTokenizer tokenizer) {
    this.tokenizer = tokenizer;
  }

  public static StandardSentenceTokenizer defaultFor(Language language) {
    // LanguageTool allows one object per language, so it is looked up rather than created.
    String code = switch (language) {
      // The switch has no default, so a new Language constant won't compile until it is mapped
      // here.
      case ENGLISH -> "en-US";
      case GERMAN -> "de-DE";
      case RUSSIAN -> "ru-RU";
      case UKRAINIAN -> "uk-UA";
    };
    return new StandardSentenceTokenizer(Languages.getLanguageForShortCode(code).getSentenceTokenizer());
  }

  /**
   * The sentences with their trailing whitespace, so that together they give the text back.
   */
  public List<String> tokenize(String text) {
    List<String> result = new ArrayList<>();
    for (String sentence : tokenizer.tokenize(text)) {
      // LanguageTool may leave a space or line break at the start of the next sentence instead.
      int lead = 0;
      while (lead < sentence.length() && Character.isWhitespace(sentence.charAt(lead))) lead++;
      // Leading whitespace with no sentence before it stays put, so the first sentence may start
      // with whitespace.
      if (result.isEmpty() || lead == 0) {
        result.add(sentence);
      } else {
        // The whitespace goes to the end of the previous sentence: "A." and " B." become "A. " and
        // "B.".
        result.set(result.size() - 1, result.getLast() + sentence.substring(0, lead));
        // A piece that is all whitespace only lengthens the previous sentence.
        if (lead < sentence.length()) result.add(sentence.substring(lead));
      }
    }
    return result;
  }
}
