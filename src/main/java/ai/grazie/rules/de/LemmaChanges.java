package ai.grazie.rules.de;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.Tree;

import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

/** Replacing a German word by the same form of another lemma. */
class LemmaChanges {
  /**
   * Replaces a verb by the same form of another verb. Verb tags end in the conjugation ("SFT" weak,
   * "NON" strong), which the new verb may not share, so it is left open: "legt" becomes "liegt".
   */
  static VerbLemmaChange changeOwnVerbLemma(String lemma) {
    // With a null fromLemma, every verb reading of the node is changed.
    return new VerbLemmaChange(lemma, null);
  }

  /** Replaces a noun by another of the same gender in the same case and number: "Alternative" becomes "Möglichkeit". */
  static NodeCorrector.Relative changeSameGenderNounLemma(String lemma) {
    // The group is the whole tag, so case, number and gender stay and only the lemma changes.
    return m -> change(m.anchor(), lemma, null, "(SUB:.*)", "$1");
  }

  /** The forms of the new lemma for the node's readings whose lemma matches fromLemma (any when null) and tag matches posRegex. */
  private static NodeCorrector change(Node node, String lemma, @Nullable String fromLemma, String posRegex, String posReplacement) {
    // Readings with no tag, or with a tag the regex does not match, give no forms. Identical forms
    // from several readings are merged.
    Pattern pattern = Pattern.compile(posRegex);
    return NodeCorrector.replaceNodes(node, node, () -> StreamEx.of(node.tokenReadings())
      .filter(r -> r.pos() != null && pattern.matcher(r.pos()).matches() && (fromLemma == null || fromLemma.equals(r.lemma())))
      .flatCollection(r -> node.tree().treeSupport().synthesize(node.form(), lemma, r.pos(),
                                                                pattern.matcher(r.pos()).replaceAll(posReplacement)))
      .distinct().toList());
  }

  record VerbLemmaChange(String lemma, @Nullable String fromLemma) implements NodeCorrector.Relative {
    @Override
    public NodeCorrector eval(NodeMatch match) {
      return corrector(match.anchor());
    }

    /**
     * The conjugation part is cut off, so "VER:3:SIN:PRÄ:SFT" turns into "VER:3:SIN:PRÄ(:.*)?".
     */
    NodeCorrector corrector(Node verb) {
      // "VER:3:SIN:PRÄ:SFT" asks for "VER:3:SIN:PRÄ:.*"; auxiliary tags have no conjugation part
      return change(verb, lemma, fromLemma, "(VER:(?:AUX:|MOD:)?(?:[123]:(?:SIN|PLU):(?:PRÄ|PRT|KJ[12])|IMP:(?:SIN|PLU)|INF|PA2|EIZ))(?::.*)?", "$1(:.*)?");
    }

    NodeCorrector.Relative corrector(NodePointer verb) {
      // The pointer is resolved against each match, so the verb may be a node other than the
      // anchor.
      return m -> corrector(verb.findNode(m));
    }

    /** Only the readings of the old lemma are changed, so "liegt" read as "legen" is left alone. */
    VerbLemmaChange from(String oldLemma) {
      return new VerbLemmaChange(lemma, oldLemma);
    }
  }
}
