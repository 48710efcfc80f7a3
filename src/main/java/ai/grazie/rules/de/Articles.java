package ai.grazie.rules.de;

import ai.grazie.rules.common.WordSet;
import ai.grazie.rules.tree.Node;

import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

/** German articles and the nouns that usually go without one. */
class Articles {
  /** Nouns of feelings and states ("Freude", "Angst"), which often stand without an article. */
  static final WordSet abstractNouns = WordSet.loadResource("de/abstract_nouns.txt");

  /**
   * The definite article for the features, synthesized with the node's tree support; null when the
   * features don't give one form, as a singular of unknown gender.
   */
  static @Nullable String getDefArticleForm(Node node, Case caze, AgreementSet.Number number, AgreementSet.Gender gender) {
    // ALG puts a wildcard in the gender slot, so every gender's form is synthesized. The result is
    // still one form when those forms coincide.
    String genderTag = gender == AgreementSet.Gender.ALG ? "[A-Z]+" : gender.name();
    // The tag pattern is built from the enum names, so the names must spell the tag parts exactly:
    // Case.DAT with SIN gives "ART:DEF:DAT:SIN:...".
    List<String> forms = StreamEx.of(node.tree().treeSupport().synthesize("der", "der", "ART:DEF.*", "ART:DEF:" + caze + ":" + number + ":" + genderTag))
      .distinct().toList();
    // No form, or several distinct ones, gives null.
    return forms.size() == 1 ? forms.getFirst() : null;
  }
}
