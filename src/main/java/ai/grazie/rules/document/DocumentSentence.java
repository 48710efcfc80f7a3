/*
 * Carries a unit of text with its language, exclusions, leading delimiters and suppressed ranges,
 * in three stages: plain, Parsed with an optional syntax tree, and Analyzed with rule metadata.
 * Each with-method builds a new object instead of changing the receiver. Parsed and Analyzed
 * override withIntro and withSuppressions so the tree and metadata survive those copies. fragments
 * splits a sentence list at every sentence with a non-empty intro, and inferStructure derives list
 * delimiters from paragraph boundaries and the first tree node.
 */
package ai.grazie.rules.document;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;
import ai.grazie.text.exclusions.Exclusion;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A piece of natural-language text representing its inherent best unit (comment codeLine, paragraph, ...) that can be analyzed separately by the rules.
 */
public class DocumentSentence {
    public final String text;
    public final Language language;
    public final List<Exclusion> exclusions;
    /** Markers that typically precede this unit as found in the source document (e.g. end paragraph or code end). */
    public final List<Delimiter> intro;
    /**
     * The only non-final field, so it can be reassigned after construction; consistency checks
     * compare report spans against it.
     */
    public Set<TextRange> suppressions;

    /**
     * Starts with no exclusions, no intro delimiters and no suppressions.
     */
    public DocumentSentence(String text, Language language) {
        this(text, language, List.of(), List.of(), Set.of());
    }

    protected DocumentSentence(String text, Language language, List<Exclusion> exclusions, List<Delimiter> intro, Set<TextRange> suppressions) {
        this.text = text;
        this.language = language;
        this.intro = intro;
        this.exclusions = exclusions;
        this.suppressions = suppressions;
    }

    public DocumentSentence withIntro(List<Delimiter> intro) {
        return new DocumentSentence(text, language, exclusions, intro, suppressions);
    }

    /**
     * Parsed and Analyzed do not override this copier, so its result is always a plain
     * DocumentSentence without tree or metadata.
     */
    public DocumentSentence withExclusions(List<Exclusion> exclusions) {
        return new DocumentSentence(text, language, exclusions, intro, suppressions);
    }

    public DocumentSentence withSuppressions(Set<TextRange> suppressions) {
        return new DocumentSentence(text, language, exclusions, intro, suppressions);
    }

    /**
     * If there are any explicit delimiters in the text (e.g. beginnings/ends of code blocks), splits the text into fragments, so that analysis of fragments won't interfere anyhow.
     */
    public static List<List<Analyzed>> fragments(List<Analyzed> sentences) {
        // For four sentences with intros [], [d], [], [e], the result is [[s0],[s1,s2],[s3]]. An
        // intro on the first sentence starts no empty fragment, and an empty input yields an empty
        // list.
        List<List<Analyzed>> fragments = new ArrayList<>();
        List<Analyzed> fragment = new ArrayList<>();
        for (Analyzed sentence : sentences) {
            if (!sentence.intro.isEmpty()) { // a delimiter starts a new fragment
                if (!fragment.isEmpty()) {
                    fragments.add(fragment);
                }
                fragment = new ArrayList<>();
            }
            fragment.add(sentence);
        }
        if (!fragment.isEmpty()) {
            fragments.add(fragment);
        }
        return fragments;
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * Moves to the Parsed stage and keeps every other field; a null tree is allowed.
     */
    public Parsed withTree(@Nullable Tree tree) {
        return new Parsed(text, language, exclusions, intro, suppressions, tree);
    }

    /**
     * Replaces every sentence's existing intro. Only a sentence after a paragraph boundary gets
     * delimiters: listStart opens a list, listItemBoundary separates later items, and listEnd
     * closes the list at the first paragraph that is not an item.
     */
    public static List<Analyzed> inferStructure(List<Analyzed> sentences) {
        List<Analyzed> result = new ArrayList<>();
        Analyzed prev = null;
        boolean inList = false;
        for (Analyzed sentence : sentences) {
            List<Delimiter> intro;
            // Sentences inside a paragraph get no intro and leave the list state unchanged. For
            // example, a paragraph, two items and a paragraph, each ending with a newline, get [],
            // [listStart], [listItemBoundary], [listEnd].
            if (!isParagraphBoundary(prev)) {
                intro = List.of();
            } else if (isListItemStart(sentence)) {
                intro = inList ? List.of(Delimiter.listItemBoundary) : List.of(Delimiter.listStart);
                inList = true;
            } else {
                intro = inList ? List.of(Delimiter.listEnd) : List.of();
                inList = false;
            }
            // prev holds the rewritten copy, whose text is unchanged, so the next boundary test
            // still sees the original text.
            result.add(prev = sentence.withIntro(intro));
        }
        return result;
    }

    /**
     * Requires a tree with at least one node; a sentence without one never counts as a list item.
     */
    private static boolean isListItemStart(Analyzed sentence) {
        return sentence.tree != null && !sentence.tree.nodes().isEmpty() && CommonPatterns.startsLikeListItem.matches(sentence.tree.nodes().getFirst());
    }

    private static boolean isParagraphBoundary(@Nullable Analyzed prev) {
        // The first sentence always starts a paragraph; after that, a boundary exists only where
        // the previous text ends with a newline.
        return prev == null || prev.text.endsWith("\n");
    }

    public static class Parsed extends DocumentSentence {
        public final @Nullable Tree tree;

        private Parsed(String text, Language language, List<Exclusion> exclusions, List<Delimiter> intro, Set<TextRange> suppressions, @Nullable Tree tree) {
            super(text, language, exclusions, intro, suppressions);
            this.tree = tree;
        }

        /**
         * Takes the text and language from the tree, with empty exclusions, intro and
         * suppressions.
         */
        public Parsed(@NotNull Tree tree) {
            this(
                    tree.text(),
                    tree.treeSupport().getGrazieLanguage(),
                    List.of(),
                    List.of(),
                    Set.of(),
                    tree
            );
        }

        /**
         * The only way to reach the Analyzed stage; text, tree and the other fields carry over
         * unchanged.
         */
        public Analyzed withMetadata(@NotNull Metadata metadata) {
            return new Analyzed(text, language, exclusions, intro, suppressions, tree, metadata);
        }

        @Override
        public Parsed withIntro(List<Delimiter> intro) {
            return new Parsed(text, language, exclusions, intro, suppressions, tree);
        }

        @Override
        public Parsed withSuppressions(Set<TextRange> suppressions) {
            return new Parsed(text, language, exclusions, intro, suppressions, tree);
        }

        /**
         * For callers that require a tree; throws NullPointerException when this sentence has
         * none.
         */
        public @NotNull Tree treeOrThrow() {
            return Objects.requireNonNull(tree);
        }
    }

    public static class Analyzed extends Parsed {
        public final Metadata metadata;

        private Analyzed(String text, Language language, List<Exclusion> exclusions, List<Delimiter> intro, Set<TextRange> suppressions, @Nullable Tree tree, Metadata metadata) {
            super(text, language, exclusions, intro, suppressions, tree);
            this.metadata = metadata;
        }

        @Override
        public Analyzed withIntro(List<Delimiter> intro) {
            return new Analyzed(text, language, exclusions, intro, suppressions, tree, metadata);
        }

        @Override
        public Analyzed withSuppressions(Set<TextRange> suppressions) {
            return new Analyzed(text, language, exclusions, intro, suppressions, tree, metadata);
        }
    }
}
