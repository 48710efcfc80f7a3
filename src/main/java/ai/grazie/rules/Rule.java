package ai.grazie.rules;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.document.Metadata;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tree;

import com.google.common.base.Suppliers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jspecify.annotations.Nullable;

/**
 * A check of one language. Its id is short ("Style.TAUTOLOGY"); the language, given by the
 * language's list of rules, makes it global ("Grazie.RuleEngine.En.Style.TAUTOLOGY").
 */
public abstract class Rule {
  private final String id;
  private final String displayName;
  private final String description;
  private final @Nullable String url;
  private final List<Example> examples;
  private @Nullable Language language;

  /**
   * [examples] becomes an unmodifiable list; a null example throws.
   */
  protected Rule(String id, String displayName, String description, @Nullable String url, Example... examples) {
    this.id = id;
    this.displayName = displayName;
    this.description = description;
    this.url = url;
    this.examples = List.of(examples);
  }

  public String id() {
    return id;
  }

  public String globalId() {
    String iso = language().getIso();
    // The ISO code is capitalized: "en" with "Style.TAUTOLOGY" gives
    // "Grazie.RuleEngine.En.Style.TAUTOLOGY". This fails until a language is given.
    return "Grazie.RuleEngine." + iso.substring(0, 1).toUpperCase(Locale.ROOT) + iso.substring(1) + "." + id;
  }

  public String displayName() {
    return displayName;
  }

  public String description() {
    return description;
  }

  public @Nullable String url() {
    return url;
  }

  public List<Example> examples() {
    return examples;
  }

  public Language language() {
    // Throws a NullPointerException naming the rule until inLanguage has been called.
    return Objects.requireNonNull(language, () -> "No language given to " + id);
  }

  /** Puts the rule into its language; a language's list of rules does so for each. */
  public Rule inLanguage(Language language) {
    // Repeating the same language is allowed. Another language fails only with assertions on; with
    // them off, it replaces the old one.
    assert this.language == null || this.language == language : id + " is already in " + this.language;
    this.language = language;
    return this;
  }

  /** Whether the rule runs unless a text style turns it off. */
  public boolean isEnabledByDefault() {
    return true;
  }

  /** Whether the rule runs on trees made without a parser. */
  public boolean supportsFlatTrees() {
    return false;
  }

  public abstract @NotNull MatchingResult match(Tree tree);

  @Override
  public String toString() {
    return id;
  }

  /** A rule reporting every node its pattern matches. */
  public static class PatternRule extends Rule {
    private final Supplier<NodePattern> pattern;
    private boolean inFlatTrees;
    private boolean honorCrazyParses;
    private boolean enabledByDefault = true;
    private @Nullable StyleFlavor styleFlavor;
    private List<String> coveringLTRules = List.of();

    public PatternRule(String id, String displayName, String description, @Nullable String url,
                       Supplier<NodePattern> pattern, Example... examples) {
      super(id, displayName, description, url, examples);
      // The pattern is built on the first match and then reused.
      this.pattern = Suppliers.memoize(pattern::get);
    }

    public PatternRule enableInFlatTrees() {
      inFlatTrees = true;
      return this;
    }

    /** Drops the matches going through nodes that the language suspects of being misparsed. */
    public PatternRule honorCrazyParses() {
      honorCrazyParses = true;
      return this;
    }

    public PatternRule styleFlavor(StyleFlavor flavor) {
      styleFlavor = flavor;
      return this;
    }

    public @Nullable StyleFlavor styleFlavor() {
      return styleFlavor;
    }

    public PatternRule disableByDefault() {
      enabledByDefault = false;
      return this;
    }

    /** LanguageTool rules that check the same, so a client may leave them out. */
    public PatternRule coveringLTRules(String... ruleIds) {
      // Replaces any earlier list rather than adding to it.
      coveringLTRules = List.of(ruleIds);
      return this;
    }

    public List<String> coveringLTRules() {
      return coveringLTRules;
    }

    @Override
    public boolean isEnabledByDefault() {
      return enabledByDefault;
    }

    @Override
    public boolean supportsFlatTrees() {
      return inFlatTrees;
    }

    /** Matches with a message are reported; every match gives its metadata. Flat trees come only when enabled. */
    @Override
    public @NotNull MatchingResult match(Tree tree) {
      NodePattern pattern = this.pattern.get();
      List<RuleMatch> matches = new ArrayList<>();
      Metadata metadata = Metadata.EMPTY;
      for (Node node : tree.nodes()) {
        NodeMatch match = pattern.match(node);
        // Reads as match == null || (honorCrazyParses && isCrazy(match)); dropped matches give no
        // metadata either.
        if (match == null || honorCrazyParses && isCrazy(match)) continue;
        // Metadata is gathered from every kept match, including those without a message, which
        // report nothing.
        metadata = metadata.with(match.metadata());
        if (match.message() != null) {
          matches.add(new NodeRuleMatch(this, match));
        }
      }
      return new MatchingResult(matches, metadata);
    }

    private static boolean isCrazy(NodeMatch match) {
      Tree tree = match.anchor().tree();
      // One suspect touched node is enough to drop the whole match.
      return match.touchedNodes().stream().anyMatch(n -> tree.crazyParseNodes().getCrazyMessage(n) != null);
    }
  }
}
