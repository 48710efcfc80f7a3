package ai.grazie.rules.en;

import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Parameter;

/** Text style parameters that English rules read. */
class EnglishParameters {
  /** The variety of English: "US", "GB", "CA", ..., or empty when not given. */
  static final Parameter VARIANT = new Parameter("En.variant", "");
  /** Whether to write "it's" or "it is": "always", "never", "consistently", or empty when not given. */
  static final Parameter CONTRACTION_USE = new Parameter("En.contractionUse", "");

  /** Suggestions may use full forms: the style doesn't ask for contractions always. */
  static final NodePattern suggestFullForms = CONTRACTION_USE.withValue("(?!always$).*");
  /** Suggestions may use contractions: the style doesn't forbid them. */
  static final NodePattern suggestContractedForms = CONTRACTION_USE.withValue("(?!never$).*");
}
