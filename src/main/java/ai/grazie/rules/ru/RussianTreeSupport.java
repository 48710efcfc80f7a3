/*
 * Adapts the generic tree support to Russian. Trees are built by the base class and then passed
 * through a Russian disambiguator. The LanguageTool tagger is wrapped so that a word marked as
 * possibly missing ё also gets the readings of its ё spelling. Inflection and synthesis call the
 * base implementation first and then filter its suggestions: personal pronouns by whether a н-form
 * fits, and forms matching the patterns below unless the source form has that shape too.
 */
package ai.grazie.rules.ru;

import ai.grazie.ner.model.SentenceWithNERAnnotations;
import ai.grazie.rules.common.Quotes;
import ai.grazie.rules.tree.CrazyParseDetector;
import ai.grazie.rules.tree.LTTagger;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.Tagger;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.tree.TreeSupport;
import ai.grazie.spell.lists.WordListWithFrequency;
import ai.grazie.tree.model.SentenceWithTreeDependencies;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;
import org.jspecify.annotations.NullMarked;
import org.languagetool.AnalyzedTokenReadings;
import org.languagetool.Language;
import org.languagetool.tools.StringTools;

@NullMarked
public class RussianTreeSupport extends TreeSupport {
  /**
   * Each of these patterns drops a synthesized form only when the source form does not match the
   * same pattern. For example, lemma "решение" matches newNounForm, so "решенья" is removed unless
   * the form being inflected looks like "решенье".
   */
  private static final Pattern oldNounForm = Pattern.compile(".+[нтр]ь[яеюи][хм]?|.+[оё]ю|.+иею");
  private static final Pattern newNounForm = Pattern.compile(".+[нтр]ие|.*а|.+(ий|ия[мх]?|.+мья|ией|ию)");
  private static final Pattern oldAdjForm = Pattern.compile(".+[ое]ю");
  private static final Pattern oldPronounForm = Pattern.compile(".+оею");

  public RussianTreeSupport(Language language) {
    // The supplier yields null, so this support has no frequency word list.
    this(language, () -> null);
  }

  public RussianTreeSupport(Language language, Supplier<@Nullable WordListWithFrequency> hunspell) {
    super(language, hunspell);
    assert language.getShortCode().equals("ru");
  }

  @Override
  public List<String> getCloudParserOptions() {
    return List.of("ensure_proj", "use_v2_1_tokenizer");
  }

  @Override
  public Tree buildTree(SentenceWithTreeDependencies conllu, @Nullable SentenceWithNERAnnotations ner, @Nullable Runnable checkCancelled) {
    // The disambiguator works on the finished base tree, so the tree has to be built first.
    return new RussianTreeDisambiguator(super.buildTree(conllu, ner, checkCancelled)).disambiguateByTree();
  }

  @Override
  public CrazyParseDetector crazyParseDetector() {
    return RussianCrazyParseDetector.INSTANCE;
  }

  @Override
  public String quote(String text) {
    return "«" + text + "»";
  }

  @Override
  public boolean isTrulyLowerCase(Node node) {
    // A node counts as lower-case unless it has a POS tag for a name.
    return !node.hasPos("NN:Name:.*");
  }

  @Override
  protected Tagger createTagger() {
    return createTagger(language());
  }
  static LTTagger createTagger(Language language) {
    return new LTTagger(language) {
      @Override
      public List<Tree.Reading> toReadings(AnalyzedTokenReadings token) {
        List<Tree.Reading> normal = super.toReadings(token);
        // Only tokens carrying the MayMissingYO chunk tag get the extra ё readings.
        if (token.getChunkTags().stream().anyMatch(t -> t.getChunkTag().equals("MayMissingYO"))) {
          String form = token.getToken();
          // Only the first 'е' is replaced: "все" is retagged as "всё".
          int i = form.indexOf('е');
          if (i >= 0) {
            String withYo = form.substring(0, i) + 'ё' + form.substring(i + 1);
            try {
              List<AnalyzedTokenReadings> tagged = this.language.getTagger().tag(List.of(withYo));
              // If the tagger does not return exactly one token, only the ordinary readings are
              // kept.
              if (tagged.size() != 1) return normal;
              // The ё readings are appended, so the readings of the spelling as written stay
              // first.
              return StreamEx.of(normal).append(super.toReadings(tagged.getFirst())).toList();
            } catch (IOException e) {
              // toReadings cannot throw IOException, so it is rethrown unchecked.
              throw new RuntimeException(e);
            }
          }
        }

        return normal;
      }
    };
  }

  @Override
  public List<String> inflectNode(Node node, String posRegex, String posReplacement) {
    List<String> result = super.inflectNode(node, posRegex, posReplacement);
    if (node.hasLemma("он[оаи]?")) {
      return chooseImNim(node, result);
    }
    return result;
  }

  private static final Set<String> optionalNPronouns = Set.of("его", "ему", "ее", "её", "ей", "ею", "их", "им", "ими");

  /**
   * With a preposition ("case" dependent), bare forms such as "ему" are dropped and "нему" stays.
   * Without one, "нему" is dropped because "ему" is in the set, and "ему" stays.
   */
  static List<String> chooseImNim(Node node, List<String> pronounSuggestions) {
    if (node.hasDependent("case")) {
      return pronounSuggestions.stream().filter(s -> !optionalNPronouns.contains(s)).toList();
    }
    else {
      return pronounSuggestions.stream().filter(s -> !s.startsWith("н") || !optionalNPronouns.contains(s.substring(1))).toList();
    }
  }

  @Override
  public List<String> synthesize(String form, String lemma, String srcPos, String targetPos) {
    // The base result is changed in place by every removal below.
    List<String> result = super.synthesize(form, lemma, srcPos, targetPos);
    if (targetPos.contains("PL")) {
      result.remove("молодёжи");
      result.remove("молодежи");
      result.remove("голоды");
    }

    if (targetPos.contains("R")) {
      result.remove("ей");
      result.remove("ней");
    }

    result.remove("самоё");
    result.remove("нидерланд");

    // «любови» — форма только имени собственного, для строчного слова её не предлагаем
    if (!StringTools.startsWithUppercase(form)) {
      result.remove("любови");
    }

    if (targetPos.contains("ADJ:Short:PL")) {
      result.removeIf(s -> s.matches(".*нны"));
    }

    // This holds only when the form is entirely lower-case.
    if (form.toLowerCase(Locale.ROOT).equals(form)) {
      result.remove("друзь");
    }

    if (targetPos.startsWith("NN:") && newNounForm.matcher(lemma).matches() && !oldNounForm.matcher(form).matches()) {
      result.removeIf(s -> oldNounForm.matcher(s).matches());
    }
    // For example, "новою" is removed unless the source form also ends in -ою or -ею.
    if ((targetPos.startsWith("PT:") || targetPos.startsWith("ADJ:Posit")) && !oldAdjForm.matcher(form).matches()) {
      result.removeIf(s -> oldAdjForm.matcher(s).matches());
    }
    if (targetPos.startsWith("ADJ:MPR:") && !oldPronounForm.matcher(form).matches()) {
      result.removeIf(s -> oldPronounForm.matcher(s).matches());
    }
    return result;
  }

  @Override
  public Quotes getAllQuotes() {
    return RussianTreePatterns.quotes;
  }
}
