package ai.grazie.rules.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import one.util.streamex.StreamEx;

/**
 * Reads valences written as argument names joined by "+" ("В+оП"); a language names its own
 * arguments in {@link #arg}, and the arguments given to the constructor are taken by their names.
 */
public abstract class ValenceParser {
  private final Map<String, Argument> predefined;

  protected ValenceParser(Argument... predefined) {
    // Two predefined arguments with the same presentable name make StreamEx's toMap throw.
    this.predefined = StreamEx.of(predefined).toMap(a -> a.presentable, a -> a);
  }

  public abstract Argument arg(String arg);

  public Valence valence(String text) {
    // Names are trimmed and empty ones dropped, so "" or " + " gives a valence with no slots. A
    // predefined name is never passed to arg.
    return new Valence(StreamEx.split(text, '+').map(String::trim).remove(String::isEmpty)
                         .map(name -> predefined.containsKey(name) ? predefined.get(name) : arg(name)).toList());
  }

  /**
   * Reads a classpath resource with lines "lemma: valence; valence" ("#" starts a comment); an
   * empty valence is a word without arguments, and a lemma on several lines gets them all.
   */
  public Map<String, List<Valence>> fromResource(String path) {
    Map<String, List<Valence>> result = new HashMap<>();
    // The path is taken from the classpath root; a missing resource throws a NullPointerException
    // carrying the path.
    try (InputStream stream = Objects.requireNonNull(ValenceParser.class.getResourceAsStream("/" + path), path);
         BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
      for (String line : reader.lines().toList()) {
        // A "#" anywhere ends the line's content, so names can't contain it.
        line = line.replaceFirst("#.*", "").trim();
        if (line.isEmpty()) continue;
        // Every non-empty line must contain a colon; the lemma is what precedes it.
        int colon = line.indexOf(':');
        List<Valence> valences = result.computeIfAbsent(line.substring(0, colon).trim(), k -> new ArrayList<>());
        // The -1 limit keeps empty pieces, so "lemma:" and "lemma: В;" each add a valence with no
        // slots.
        for (String valence : line.substring(colon + 1).split(";", -1)) {
          valences.add(valence(valence));
        }
      }
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return result;
  }
}
