package ai.grazie.rules.de;

import ai.grazie.rules.tree.Parameter;

/** Text style parameters that German rules read. */
class GermanParameters {
  /** The variety of German: "DE", "AT", "CH", or empty when not given; Swiss German writes "ss" for "ß". */
  static final Parameter VARIANT = new Parameter("De.variant", "");
}
