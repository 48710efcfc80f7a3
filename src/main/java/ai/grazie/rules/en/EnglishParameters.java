package ai.grazie.rules.en;

import ai.grazie.rules.tree.Parameter;

/** Text style parameters that English rules read. */
class EnglishParameters {
  /** The variety of English: "US", "GB", "CA", ..., or empty when not given. */
  static final Parameter VARIANT = new Parameter("En.variant", "");
}
