package ai.grazie.rules.common;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

/**
 * A slot in a word's valence, such as a direct object or a clausal complement: the pattern tells
 * which dependents fill it, the presentable name how valence lists spell it.
 */
public class Argument {
  public final String presentable;
  private final NodePattern pattern;

  public Argument(String presentable, NodePattern pattern) {
    this.presentable = presentable;
    this.pattern = pattern;
  }

  /** A further restriction on the filler's words, beyond its relation and form. */
  public boolean matchesLexically(Node node) {
    // Always true here; matches needs both this and the pattern, so subclasses override it to
    // narrow the filler.
    return true;
  }

  boolean matches(Node node) {
    return pattern.matches(node) && matchesLexically(node);
  }

  /** The first dependent of the head that fills this slot. */
  public @Nullable Node findOn(Node head) {
    return StreamEx.of(head.allDependents()).findFirst(this::matches).orElse(null);
  }

  /** The plain arguments this one consists of: itself, or a composite's components. */
  public StreamEx<Argument> destructure() {
    return StreamEx.of(this);
  }

  /** One slot filled by any of several alternatives, such as the ways to say "where". */
  public static Composite unite(String presentable, List<Argument> components) {
    return new Composite(presentable, components);
  }

  @Override
  public boolean equals(Object o) {
    // Equality and hash go by the presentable name alone, so same-named arguments with different
    // patterns count as one; a Composite never equals a plain Argument, as the classes are
    // compared.
    return this == o || o != null && getClass() == o.getClass() && presentable.equals(((Argument)o).presentable);
  }

  @Override
  public int hashCode() {
    return presentable.hashCode();
  }

  public static class Composite extends Argument {
    public final List<Argument> components;

    private Composite(String presentable, List<Argument> components) {
      // Calls each component's matches, not just its pattern, so the components' lexical checks
      // apply too.
      super(presentable, NodePattern.custom(node -> components.stream().anyMatch(c -> c.matches(node))));
      this.components = components;
    }

    @Override
    public StreamEx<Argument> destructure() {
      // Nested composites flatten recursively into plain arguments.
      return StreamEx.of(components).flatMap(Argument::destructure);
    }
  }
}
