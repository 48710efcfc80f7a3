package ai.grazie.rules.tree;

import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.NullMarked;

/**
 * A setting of a text style that rules may read, such as the language variant; its value is given
 * to each tree, and every read is recorded for the rule that made it.
 */
@NullMarked
public record Parameter(String id, String defaultValue) {
  public String getValue(Tree tree) {
    // The read is recorded before the value is looked up, so a read that falls back to the default
    // is recorded too.
    AccessedParameters accessed = AccessedParameters.current();
    if (accessed != null) accessed.accessed(this);
    String value = tree.parameterValue(id);
    return value == null ? defaultValue : value;
  }

  /** The node's tree has a value of this parameter matching the regex. */
  public NodePattern withValue(@Language("RegExp") String regex) {
    // Goes through getValue, so matching records the read; the regex must match the whole value.
    return NodePattern.custom(node -> getValue(node.tree()).matches(regex));
  }

  @Override
  public String toString() {
    return id;
  }
}
