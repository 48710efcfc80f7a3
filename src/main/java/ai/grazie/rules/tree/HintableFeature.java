package ai.grazie.rules.tree;

/**
 * A feature of a node that a pattern may require, so nodes without it are passed over before the
 * pattern runs. Kinds: 1 the lower-case form, 2 a lower-case lemma, 4 the head relation, 8 a
 * dependent's relation.
 */
record HintableFeature(int kind, String value) {
  /**
   * Values of kinds 1 and 2 must already be lower-case to equal a node's features.
   */
  static HintableFeature create(int kind, String value) {
    return new HintableFeature(kind, value);
  }
}
