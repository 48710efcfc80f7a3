package ai.grazie.rules.tree;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** Gives words their readings and makes word forms. */
public interface Tagger {
  /** Tags a word out of any context; the token starts at 0. */
  Tree.Token tagSingleToken(String token);

  /** Tags the tokens of a sentence, whitespace included, so their offsets follow the text. */
  List<Tree.Token> tagTokens(List<String> tokens, @Nullable Runnable checkCancelled);

  /** The form that tagging and rules see for a token as written. */
  String normalizeToken(String form);

  /** The forms of the lemma that have a part of speech matching targetPos, a regex. */
  List<String> synthesize(String form, String lemma, String srcPos, String targetPos);
}
