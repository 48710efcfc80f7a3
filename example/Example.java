/*
 * Chooses tree support and rules by language code, turns each "# text = " line of a CoNLL-U file
 * into a sentence, parses them and runs a rule set over the whole document. For each match it
 * prints the rule id, message, reported text and every fix, trimmed to the sentence holding the
 * match's first range.
 */
import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.Rule;
import ai.grazie.rules.RuleMatch;
import ai.grazie.rules.RuleSet;
import ai.grazie.rules.document.DocumentSentence;
import ai.grazie.rules.de.GermanRules;
import ai.grazie.rules.de.GermanTreeSupport;
import ai.grazie.rules.en.EnglishRules;
import ai.grazie.rules.en.EnglishTreeSupport;
import ai.grazie.rules.ru.RussianRules;
import ai.grazie.rules.ru.RussianTreeSupport;
import ai.grazie.rules.settings.TextStyle;
import ai.grazie.rules.tree.ConlluTreeParser;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.TreeSupport;
import ai.grazie.rules.uk.UkrainianRules;
import ai.grazie.rules.uk.UkrainianTreeSupport;
import ai.grazie.spell.utils.DictionaryResources;

import com.google.common.base.Suppliers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.languagetool.Languages;
import org.languagetool.language.English;

/**
 * Checks the sentences of a CoNLL-U file with one language's rules and prints each match:
 * {@code java -cp <classpath> example/Example.java en example/en.conllu}.
 */
public class Example {
  public static void main(String[] args) throws Exception {
    // The path in args[1] is read before args[0] is checked, so a missing path fails first.
    String conllu = Files.readString(Path.of(args[1]));
    Language language;
    TreeSupport support;
    List<Rule> rules;
    switch (args[0]) {
      case "en" -> {
        language = Language.ENGLISH;
        // Suppliers.memoize loads the Hunspell dictionary only on the first get and then reuses
        // it.
        support = new EnglishTreeSupport((English) Languages.getLanguageForShortCode("en-US"),
                                         Suppliers.memoize(() -> DictionaryResources.INSTANCE.getHunspellDict(Language.ENGLISH)));
        rules = EnglishRules.rules();
      }
      case "de" -> {
        language = Language.GERMAN;
        support = new GermanTreeSupport(Languages.getLanguageForShortCode("de-DE"),
                                        Suppliers.memoize(() -> DictionaryResources.INSTANCE.getHunspellDict(Language.GERMAN)));
        rules = GermanRules.rules();
      }
      case "ru" -> {
        language = Language.RUSSIAN;
        support = new RussianTreeSupport(Languages.getLanguageForShortCode("ru-RU"));
        rules = RussianRules.rules();
      }
      case "uk" -> {
        language = Language.UKRAINIAN;
        support = new UkrainianTreeSupport(Languages.getLanguageForShortCode("uk-UA"));
        rules = UkrainianRules.rules();
      }
      // An unknown code stops the run before any parsing.
      default -> throw new IllegalArgumentException("No rules for the language " + args[0]);
    }
    // Each sentence gets one trailing space, so "# text = Hi." yields "Hi. " and joined sentences
    // stay apart.
    List<DocumentSentence> sentences = conllu.lines().filter(l -> l.startsWith("# text = "))
      .map(l -> new DocumentSentence(l.substring("# text = ".length()) + " ", language)).toList();
    // The document is the sentences one after another; match ranges are offsets into it.
    String document = sentences.stream().map(s -> s.text).collect(Collectors.joining());
    var parsed = new ConlluTreeParser(support, conllu).parseDocument(sentences);
    for (RuleMatch match : new RuleSet(TextStyle.Unspecified, rules).checkDocument(parsed).matches()) {
      String matched = match.reportedRanges().stream().map(r -> r.substring(document)).collect(Collectors.joining(" … "));
      // This needs at least one reported range, since getFirst throws on an empty list.
      TextRange sentence = sentenceAround(sentences, match.reportedRanges().getFirst().start());
      String fixes = match.problemFixes().stream().map(fix -> {
        String fixed = fix.apply(document);
        return fixed.substring(sentence.start(), sentence.end() + fixed.length() - document.length()).strip();
      }).collect(Collectors.joining(" | "));
      System.out.println(match.rule().id() + ": " + match.message() + "\n  \"" + matched + "\" -> " + fixes);
    }
  }

  /**
   * Walks cumulative sentence lengths and returns the first sentence ending after offset. With
   * lengths 13 and 8, offset 13 skips the first and gives 13..21. An offset past the end gives an
   * empty range there.
   */
  private static TextRange sentenceAround(List<DocumentSentence> sentences, int offset) {
    int start = 0;
    for (DocumentSentence sentence : sentences) {
      if (offset < start + sentence.text.length()) return new TextRange(start, start + sentence.text.length());
      start += sentence.text.length();
    }
    return new TextRange(start, start);
  }
}
