package ai.grazie.rules.uk;

import ai.grazie.rules.common.FeatureRestriction;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;

import java.util.Set;

import one.util.streamex.StreamEx;

import org.languagetool.rules.uk.CaseGovernmentHelper;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_NODE;
import static ai.grazie.rules.tree.NodePattern.N;

/**
 * Ukrainian cases, named as in LanguageTool's tags ("noun:inanim:m:v_rod"), in the order of the
 * grammar books, which messages follow.
 */
enum Case {
  /**
   * calcPrepositionCases keeps this declaration order in the cases it returns.
   */
  v_naz("називного"),
  v_rod("родового"),
  v_dav("давального"),
  v_zna("знахідного"),
  v_oru("орудного"),
  v_mis("місцевого"),
  v_kly("кличного");

  /** Nothing restricts the case. */
  static final FeatureRestriction<Case> allCases = new FeatureRestriction<>("", Set.of(values()));

  /** The "з" of "з-під", "з-за" and the like, which always take the genitive. */
  static final NodePattern genHyphenatedPrep = N.form("і?з").noSpaceAfter()
    .directlyBefore(HYPHEN_NODE.noSpaceAfter().directlyBefore(N.form("за|над|перед|поміж|понад|попід|посеред|проміж|під")));

  /** The name in the genitive, as in "вимагає родового відмінка". */
  final String presentableGen;
  /** A word with a reading in this case. */
  final NodePattern posPattern;

  Case(String presentableGen) {
    this.presentableGen = presentableGen;
    // The case must be a whole colon-separated part of the tag: "noun:inanim:m:v_rod" matches
    // v_rod, and the case may end the tag.
    posPattern = N.pos(".*:" + name() + "(:.*)?");
  }

  boolean isPresentOn(Node node) {
    return posPattern.matches(node);
  }

  /** The cases the preposition governs, from LanguageTool's government list; any case for a word it doesn't know. */
  static FeatureRestriction<Case> calcPrepositionCases(Node prep) {
    // The map is keyed by the lower-case form; a preposition missing from it restricts nothing.
    Set<String> governed = CaseGovernmentHelper.CASE_GOVERNMENT_MAP.get(prep.lowForm());
    if (governed == null) return allCases;
    // Names in the government set that are no case here are ignored.
    return FeatureRestriction.restricted(prep, StreamEx.of(values()).filter(c -> governed.contains(c.name())).toArray(Case[]::new));
  }
}
