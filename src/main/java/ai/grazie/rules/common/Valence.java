package ai.grazie.rules.common;

import ai.grazie.rules.tree.Node;

import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

/** One way a word takes arguments: the slots it opens, such as "В+оП" for "рассказать что о чём". */
public final class Valence {
  public final List<Argument> arguments;

  Valence(List<Argument> arguments) {
    this.arguments = arguments;
  }

  /** This valence with one more slot; a slot it already has stays single. */
  public Valence append(Argument argument) {
    // A slot the valence already has gives back this same valence, so no slot is ever listed
    // twice.
    return arguments.contains(argument) ? this : new Valence(StreamEx.of(arguments).append(argument).toList());
  }

  public Valence withoutArg(Argument argument) {
    // Every occurrence of the argument is dropped; an absent one gives an equal copy.
    return new Valence(StreamEx.of(arguments).without(argument).toList());
  }

  /** Whether a slot, or a component of a composite slot, has one of the presentable names. */
  public boolean hasAnyArgument(Set<String> names) {
    return StreamEx.of(arguments).anyMatch(a -> names.contains(a.presentable) ||
                                                a.destructure().anyMatch(c -> names.contains(c.presentable)));
  }

  /** Whether the node fills one of the slots. */
  public boolean recognizesArgument(Node node) {
    return StreamEx.of(arguments).anyMatch(a -> a.matches(node));
  }

  @Override
  public boolean equals(Object o) {
    // Slot order counts: "В+оП" and "оП+В" are different valences.
    return o instanceof Valence v && arguments.equals(v.arguments);
  }

  @Override
  public int hashCode() {
    return arguments.hashCode();
  }
}
