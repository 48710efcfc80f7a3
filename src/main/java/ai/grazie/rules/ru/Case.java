package ai.grazie.rules.ru;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.tree.NodePattern.N;

/**
 * Russian cases. toString() gives LanguageTool's tag segment ("NN:Inanim:Masc:Sin:2P"), which
 * tag regexes are built from; the second genitive and prepositional are tagged "2R" and "2P".
 */
enum Case {
  /**
   * Declaration order is the iteration order of every EnumSet of cases, so reordering changes the
   * order of arrays built from such sets.
   */
  Nom("Nom"), R("R"), R2("2R"), D("D"), V("V"), T("T"), P("P"), P2("2P");

  private final String tag;
  /** A word with a reading in this case. */
  final NodePattern posPattern;

  Case(String tag) {
    this.tag = tag;
    // The tag must be a whole colon-separated segment after the first one: "NN:Inanim:Masc:Sin:2P"
    // matches P2's ".*:2P($|:.*)" but not P's ".*:P($|:.*)".
    posPattern = N.pos(".*:" + tag + "($|:.*)");
  }

  /** The case a derived case is a variant of: R for R2, P for P2, itself otherwise. */
  Case baseCase() {
    return this == R2 ? R : this == P2 ? P : this;
  }

  boolean isPresentOn(Node node) {
    return posPattern.matches(node);
  }

  @Override
  public String toString() {
    return tag;
  }

  /**
   * Prepositions with the genitive also allow its second variant.
   */
  private static final Set<Case> gen = EnumSet.of(R, R2);

  /**
   * Keyed by the normalized lower-case form, so both spellings of «насчёт» are listed.
   * Map.ofEntries rejects a repeated key, so adding a preposition twice fails when the class
   * loads.
   */
  private static final Map<String, Set<Case>> prepositionCases = Map.ofEntries(
    Map.entry("без", gen), Map.entry("для", Set.of(R)), Map.entry("до", gen), Map.entry("из", gen),
    Map.entry("от", gen), Map.entry("у", Set.of(R)), Map.entry("после", Set.of(R)), Map.entry("около", Set.of(R)),
    Map.entry("вокруг", Set.of(R)), Map.entry("против", Set.of(R)), Map.entry("среди", Set.of(R)),
    Map.entry("кроме", Set.of(R)), Map.entry("ради", Set.of(R)), Map.entry("возле", Set.of(R)),
    Map.entry("мимо", Set.of(R)), Map.entry("вместо", Set.of(R)), Map.entry("вдоль", Set.of(R)),
    Map.entry("внутри", Set.of(R)), Map.entry("вследствие", Set.of(R)), Map.entry("насчёт", Set.of(R)),
    Map.entry("насчет", Set.of(R)), Map.entry("к", Set.of(D)), Map.entry("благодаря", Set.of(D)),
    Map.entry("согласно", Set.of(D)), Map.entry("вопреки", Set.of(D)), Map.entry("навстречу", Set.of(D)),
    Map.entry("про", Set.of(V)), Map.entry("через", Set.of(V)), Map.entry("сквозь", Set.of(V)),
    Map.entry("над", Set.of(T)), Map.entry("перед", Set.of(T)), Map.entry("при", Set.of(P)),
    Map.entry("за", EnumSet.of(V, T)), Map.entry("под", EnumSet.of(V, T)), Map.entry("между", EnumSet.of(T, R)),
    Map.entry("меж", EnumSet.of(T, R)), Map.entry("о", EnumSet.of(V, P)), Map.entry("по", EnumSet.of(D, V, P)),
    Map.entry("в", EnumSet.of(V, P, P2)), Map.entry("на", EnumSet.of(V, P, P2)),
    Map.entry("с", EnumSet.of(R, R2, V, T)));

  /** The cases the preposition governs; null for a word not known as a preposition. */
  static @Nullable Set<Case> getPrepositionCases(Node prep) {
    // A form missing from the map gives null, and callers fall back on other knowledge.
    return prepositionCases.get(RussianTreePatterns.normalizePreposition(prep.lowForm()));
  }
}
