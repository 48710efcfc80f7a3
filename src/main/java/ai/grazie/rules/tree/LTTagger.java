/*
 * Adapts a LanguageTool language's tagger, disambiguator and synthesizer to the Tagger interface,
 * turning LanguageTool readings into Tree.Token and Tree.Reading values. tagTokens normalizes each
 * token, tags the list, and wraps it as a sentence with a leading SENT_START token and a SENT_END
 * mark. It then disambiguates the sentence and maps the result back onto the raw tokens and their
 * offsets in the text. Checked IOExceptions from LanguageTool are rethrown as RuntimeException.
 */
package ai.grazie.rules.tree;

import com.google.common.base.Strings;
import com.google.common.base.Suppliers;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;
import org.languagetool.AnalyzedSentence;
import org.languagetool.AnalyzedToken;
import org.languagetool.AnalyzedTokenReadings;
import org.languagetool.Language;
import org.languagetool.synthesis.Synthesizer;
import org.languagetool.tagging.disambiguation.Disambiguator;

@ApiStatus.Internal
public class LTTagger implements Tagger {
  public final Language language;
  public final Supplier<Disambiguator> disambiguator;

  public LTTagger(Language language) {
    this(language, language::getDisambiguator);
  }

  public LTTagger(Language language, Supplier<Disambiguator> disambiguator) {
    this.language = language;
    // Memoized, so the disambiguator is fetched on first use and reused by every later tagTokens
    // call.
    this.disambiguator = Suppliers.memoize(disambiguator::get);
  }

  @Override
  public Tree.Token tagSingleToken(String token) {
    try {
      String form = normalizeToken(token);
      List<AnalyzedTokenReadings> tagged = language.getTagger().tag(List.of(form));
      // When the tagger returns more or fewer than one result, the token gets no readings.
      List<Tree.Reading> readings = tagged.size() == 1 ? toReadings(tagged.getFirst()) : List.of();
      return new Tree.Token(0, form, token, readings);
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public List<Tree.Token> tagTokens(List<String> tokens, @Nullable Runnable checkCancelled) {
    try {
      List<AnalyzedTokenReadings> tagged = new ArrayList<>(this.language.getTagger().tag(StreamEx.of(tokens).map(this::normalizeToken).toList()));
      AnalyzedToken sentStart = new AnalyzedToken("", "SENT_START", null);
      // The added SENT_START token sits at index 0, so each real token moves to index i + 1, which
      // the read-back loop below depends on.
      tagged.addFirst(new AnalyzedTokenReadings(new AnalyzedToken[] {sentStart}, 0));
      for (int i = 1; i < tagged.size(); i++) {
        tagged.get(i).setWhitespaceBefore(tagged.get(i - 1).getToken());
      }
      int last = tagged.size() - 1;
      while (last >= 0 && tagged.get(last).isWhitespace()) last--;
      if (last > 0) {
        tagged.get(last).setSentEnd();
      }
      AnalyzedSentence disambiguated = this.disambiguator.get().disambiguate(
        new AnalyzedSentence(tagged.toArray(new AnalyzedTokenReadings[0])),
        checkCancelled == null ? null : () -> { checkCancelled.run(); return false; });
      // The tagger saw the normalized tokens; offsets and raw forms are those of the text.
      List<Tree.Token> result = new ArrayList<>();
      int start = 0;
      for (int i = 0; i < tokens.size(); i++) {
        AnalyzedTokenReadings token = disambiguated.getTokens()[i + 1];
        result.add(new Tree.Token(start, token.getToken(), tokens.get(i), toReadings(token)));
        // Offsets add up the raw token lengths, e.g. tokens "Hi", " ", "there" start at 0, 2 and
        // 3.
        start += tokens.get(i).length();
      }
      return result;
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public String normalizeToken(String form) {
    // Returns the form unchanged; both tagging methods call it on every token before LanguageTool
    // sees it, so an override changes what gets tagged.
    return form;
  }

  protected List<Tree.Reading> toReadings(AnalyzedTokenReadings token) {
    return StreamEx.of(token.getReadings())
      .map(t -> {
        // Null or empty POS tags and lemmas become null; readings tagged SENT_END and readings
        // with neither value are dropped, and distinct() then removes repeats.
        String pos = Strings.isNullOrEmpty(t.getPOSTag()) ? null : t.getPOSTag();
        if ("SENT_END".equals(pos)) {
          return null;
        } 
        String lemma = Strings.isNullOrEmpty(t.getLemma()) ? null : t.getLemma();
        return pos == null && lemma == null ? null : new Tree.Reading(pos, lemma);
      })
      .nonNull()
      .distinct()
      .toList();
  }

  @Override
  public List<String> synthesize(String form, String lemma, String srcPos, String targetPos) {
    try {
      // Throws NullPointerException when the language has no synthesizer.
      Synthesizer synthesizer = Objects.requireNonNull(this.language.getSynthesizer());
      // The true argument makes LanguageTool treat targetPos as a regular expression; the
      // resulting array is copied into a mutable list.
      return Lists.newArrayList(synthesizer.synthesize(
        new AnalyzedToken(form, srcPos, lemma), targetPos, true));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

}
