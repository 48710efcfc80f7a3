/*
 * Detects when one document mixes several variants of an enum-valued style, and reports each
 * deviating node with fixes that make the whole document use one variant. The pattern from record
 * stores the anchor node's index and a style under this checker's metadata key, and merged
 * metadata concatenates these lists within a sentence. checkConsistency reads the lists from
 * analyzed sentences outside code-comment fragments. For each style present, it asks the
 * subclass's correctStyle to rewrite every node of another style. All resulting matches share one
 * list of document-wide fixes and one growing list of hover ranges.
 */
package ai.grazie.rules.document;

import ai.grazie.gec.model.problem.ProblemFix;
import ai.grazie.rules.Rule;
import ai.grazie.rules.RuleMatch;
import ai.grazie.rules.tree.ActionSuggestion;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TextChange;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import one.util.streamex.StreamEx;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;
import org.jetbrains.annotations.Nullable;

public abstract class ConsistencyChecker<T extends Enum<T>> {
    /**
     * Per-sentence list of recorded nodes; constructing it binds the given KeyId, so each KeyId
     * can back only one checker instance.
     */
    private final Metadata.Key<List<StyledNode<T>>> key;

    public ConsistencyChecker(Class<T> enumClass, Metadata.KeyId keyId) {
        // The serialized form is a count followed, for each entry, by the node index as a
        // variable-length int and the style ordinal as one byte.
        this.key = new Metadata.Key<>(keyId) {
            @Override
            protected void serialize(DataOutput out, List<StyledNode<T>> value) throws IOException {
                out.writeVInt(value.size());
                for (StyledNode<T> d : value) {
                    out.writeVInt(d.nodeIndex);
                    out.writeByte((byte) d.style.ordinal());
                }
            }

            @Override
            protected List<StyledNode<T>> deserialize(DataInput in) throws IOException {
                int size = in.readVInt();
                List<StyledNode<T>> result = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    // Styles are restored by ordinal, so reordering or inserting enum constants
                    // changes the meaning of metadata that is already stored.
                    result.add(new StyledNode<>(in.readVInt(), enumClass.getEnumConstants()[in.readByte()]));
                }
                return result;
            }

            @Override
            protected List<StyledNode<T>> mergeValues(List<StyledNode<T>> t1, List<StyledNode<T>> t2) {
                // Concatenates instead of throwing, so several record matches in one sentence
                // accumulate; [(3,A)] merged with [(7,B)] gives [(3,A),(7,B)].
                return StreamEx.of(t1).append(t2).toList();
            }
        };
    }

    /**
     * Returns the edit that turns the node into the given style, or null when none can be made, in
     * which case that node is not reported.
     */
    protected abstract @Nullable SingleFix correctStyle(T style, Node node);
    protected abstract String quickFixMessage(T style);

    /**
     * The pattern always succeeds and only records the match anchor's node index with the style,
     * for checkConsistency to read later.
     */
    public NodePattern record(T style) {
        return NodePattern.custom((node, match) -> match.withMetadata(key, List.of(new StyledNode<>(match.anchor().index, style))));
    }

    public List<RuleMatch> checkConsistency(List<DocumentSentence.Analyzed> sentences, Rule rule, String message) {
        // Sentences in fragments that begin at a code-comment delimiter are excluded from both
        // style collection and reporting.
        List<DocumentSentence.Analyzed> filtered = onlyConsistencyEnabledDomains(sentences);

        Set<T> allStyles = new HashSet<>();
        for (DocumentSentence.Analyzed sentence : filtered) {
            List<StyledNode<T>> meta = sentence.metadata.get(key);
            if (meta != null) {
                allStyles.addAll(meta.stream().map(x -> x.style).toList());
            }
        }

        // Zero or one distinct style means the document is consistent, so nothing is reported.
        if (allStyles.size() <= 1) return List.of();

        List<RuleMatch> result = new ArrayList<>();
        // Shared by every match created below and still filled after they exist, so each match
        // sees the ranges gathered over the whole run.
        List<TextRange> hoverReportedRanges = new ArrayList<>();

        // Receives one fix per style after that style's matches are built; the matches hold this
        // list itself, so each of them exposes every fix.
        List<ProblemFix> fixes = new ArrayList<>();
        // Enum order keeps the passes deterministic despite HashSet iteration. Each pass treats
        // one style as the target: with styles A and B, a node recorded as B is reported in the A
        // pass, and one recorded as A in the B pass.
        for (T style : allStyles.stream().sorted().toList()) {
            List<TextChange> changes = new ArrayList<>();
            for (DocumentSentence.Analyzed sentence : filtered) {
                List<StyledNode<T>> styledNodes = sentence.metadata.get(key);
                if (styledNodes == null) continue;

                for (StyledNode<T> styled : styledNodes) {
                    if (styled.style == style) {
                        continue;
                    }

                    // A sentence that carries recorded nodes must have a tree; requireNonNull
                    // throws otherwise.
                    Tree tree = Objects.requireNonNull(sentence.tree);

                    SingleFix change = correctStyle(style, tree.nodes().get(styled.nodeIndex));
                    // Suppressions are compared against the span of all reported ranges, shifted
                    // left by the tree's start offset. A suppressed or unfixable node yields
                    // neither a change nor a match.
                    if (change == null || sentence.suppressions.contains(TextRange.spanRanges(change.reportedRanges.stream()).shiftLeft(tree.startOffset()))) continue;
                    changes.add(change.change);

                    // One match per deviating node and target style, reporting the node's own
                    // ranges and actions while offering the document-wide fixes.
                    result.add(new RuleMatch(rule, message) {
                        @Override
                        public List<ProblemFix> problemFixes() {
                            return fixes;
                        }

                        @Override
                        public List<TextRange> reportedRanges() {
                            return change.reportedRanges;
                        }

                        @Override
                        public List<TextRange> hoverReportedRanges() {
                            // Sorted on each call because the shared list keeps growing after this
                            // match is built.
                            return StreamEx.of(hoverReportedRanges).sortedByInt(TextRange::start).toList();
                        }

                        @Override
                        public List<ActionSuggestion> actions() {
                            return change.actions();
                        }
                    });
                    hoverReportedRanges.addAll(change.reportedRanges);
                    hoverReportedRanges.addAll(change.hoverReportedRanges);
                }
            }
            // If some style cannot be reached by any change, the whole check reports nothing,
            // discarding matches from earlier passes too.
            if (changes.isEmpty()) return List.of();
            // Merges all replacements of this pass into a single fix that applies the style across
            // the document.
            fixes.add(new ProblemFix(
                    StreamEx.of(changes).flatCollection(TextChange::changes).map(TextChange.Replacement::toProblemChange).toArray(ProblemFix.Part[]::new),
                    null,
                    quickFixMessage(style)
            ));
        }

        return result;
    }

    /**
     * Groups sentences into delimiter fragments and drops each fragment whose first sentence's
     * intro contains the code-comment start. It then flattens the rest back into one list in
     * order.
     */
    public static List<DocumentSentence.Analyzed> onlyConsistencyEnabledDomains(List<DocumentSentence.Analyzed> sentences) {
        return StreamEx.of(DocumentSentence.fragments(sentences))
                .filter(fragment -> !fragment.getFirst().intro.contains(Delimiter.codeCommentStart))
                .toFlatList(Function.identity());
    }

    /**
     * Index into the sentence tree's node list, plus the style recorded for that node.
     */
    private record StyledNode<T extends Enum<T>>(int nodeIndex, T style) {}

    /**
     * One edit together with the ranges it reports; when assertions are enabled, the compact
     * constructor requires both range lists to be non-empty.
     */
    public record SingleFix(TextChange change, List<TextRange> reportedRanges, List<TextRange> hoverReportedRanges, List<ActionSuggestion> actions) {
        public SingleFix {
            assert !reportedRanges.isEmpty();
            assert !hoverReportedRanges.isEmpty();
        }

        /**
         * Uses the single range as both the reported and the hover range, with no actions.
         */
        public SingleFix(TextChange change, TextRange reportedRange) {
            this(change, List.of(reportedRange), List.of(reportedRange), List.of());
        }

        /**
         * Returns null for a null match, or when the correction yields anything other than exactly
         * one change, so a correctStyle implementation can return its result directly.
         */
        public static @Nullable SingleFix from(NodeMatch match) {
            if (match == null) return null;

            List<TextChange> changes = match.calcCorrectionChanges();
            return changes.size() != 1 ? null : new SingleFix(
                    changes.getFirst(),
                    match.reportedRanges(),
                    match.hoverReportedRanges(),
                    List.of()
            );
        }
    }
}
