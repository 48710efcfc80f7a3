/*
 * Combines problems from rule-based, spelling and MLEC checkers into one list, in four passes run
 * in a fixed order by aggregate. First, fixes of RULE and SPELL problems are reordered so that
 * fixes an MLEC problem agrees with come first. Next, among problems whose highlights overlap,
 * only the one with the highest priority is kept. Then nearby MLEC problems in the same sentence
 * are optionally fused into one, and last, a RULE problem that repeats the fix of the SPELL
 * problem just before it is dropped. Subclasses supply accessors and copy-with methods for their
 * problem type, and Default does this for the model Problem; all offsets refer to the text joined
 * from the sentence tokens.
 */
package ai.grazie.gec.util

import ai.grazie.gec.model.CorrectionServiceType
import ai.grazie.gec.model.problem.Category
import ai.grazie.gec.model.problem.Problem.KindInfo
import ai.grazie.gec.model.problem.ProblemFix
import ai.grazie.gec.model.problem.ProblemKindID
import ai.grazie.nlp.tokenizer.Tokenizer
import ai.grazie.text.TextRange

/**
 * A utility class for merging [Problem]s produced by different spell checkers and grammar checkers.
 */
abstract class ProblemAggregator<Problem> {
    protected abstract fun concedeToOtherGrammarCheckers(problem: Problem): Boolean

    /**
     * RULE (30) outranks SPELL (20), which outranks MLEC (10); a problem that concedes, or one
     * from any other service, gets 0 and loses every overlap against ranked problems.
     */
    protected open fun problemPriority(problem: Problem): Int =
        if (concedeToOtherGrammarCheckers(problem)) 0 else
            when (service(problem)) {
                CorrectionServiceType.RULE -> GRAZIE_RULE_PRIORITY
                CorrectionServiceType.SPELL -> SPELL_PRIORITY
                CorrectionServiceType.MLEC -> MLEC_PRIORITY
                else -> 0
            }

    protected abstract fun service(problem: Problem): CorrectionServiceType
    protected abstract fun kindInfo(problem: Problem): KindInfo
    protected abstract fun message(problem: Problem): String
    protected abstract fun isSpellingProblem(problem: Problem): Boolean

    /**
     * Several passes read element [0] or first() of this list, so every problem is expected to
     * have at least one highlighted range.
     */
    protected abstract fun highlightingRanges(problem: Problem): List<TextRange>
    protected abstract fun fixes(problem: Problem): List<ProblemFix>

    /**
     * Callers treat a null result as "no change": mergeIntersecting keeps the original problem,
     * and the MLEC merges report that no merge happened.
     */
    protected abstract fun withFixes(problem: Problem, fixes: List<ProblemFix>): Problem?
    protected abstract fun withHighlighting(problem: Problem, always: Array<TextRange>, onHover: Array<TextRange>): Problem?
    protected abstract fun withInfoAndMessage(problem: Problem, info: KindInfo, message: String): Problem?

    fun aggregate(problems: List<Problem>, sentences: List<Tokenizer.Token>, skipCloseMLECMerging: Boolean): List<Problem> {
        // Fix ranges are applied to this joined text, so they must be offsets into the
        // concatenation of all sentence tokens.
        val text = sentences.joinToString("") { it.token }
        // Fix reordering runs before the priority filter, so the reordered copies are the ones
        // that survive; adjacent-fix filtering sees problems that were already merged.
        return problems
            .let { mergeIntersecting(text, it) }
            .let { filterIntersectingByPriority(it) }
            .let { if (!skipCloseMLECMerging) mergeAdjacentMLECProblems(text, it, sentences) else it }
            .let { filterAdjacentProblems(text, it) }
    }

    /**
     * Greedy pass: problems are visited in descending priority, and each is kept only if none of
     * its ranges intersects a range of an already kept problem. For example, RULE [5,10) and MLEC
     * [8,12) leave only the RULE problem. The sort is stable, so among equal priorities the
     * earlier input wins.
     */
    private fun filterIntersectingByPriority(problems: List<Problem>): List<Problem> {
        val result = ArrayList<Problem>()
        problems
            .sortedByDescending { problemPriority(it) }
            .forEach { correction ->
                if (result.none { highlightingRanges(it).any { fst -> highlightingRanges(correction).any { snd -> fst.intersects(snd) } } }) {
                    result.add(correction)
                }
            }
        return result
    }

    /**
     * Each fix is applied to the whole text, so corrections are compared as complete corrected
     * texts; two fixes with different ranges but the same result count as equal.
     */
    private fun getProblemCorrections(text: String, problem: Problem) = fixes(problem).map { it.apply(text) }

    private fun mergeIntersecting(text: String, problems: List<Problem>): List<Problem> {
        // Both MLEC lists are computed once from the input and searched for every RULE or SPELL
        // problem.
        val mlecSpellingProblems = problems.filter { service(it) == CorrectionServiceType.MLEC && isSpellingProblem(it) }
        val mlecNotSpellingProblems = problems.filter { service(it) == CorrectionServiceType.MLEC && !isSpellingProblem(it) }

        val result = mutableListOf<Problem>()

        for (problem in problems) {
            when (service(problem)) {
                /**
                 * If a RULE Problem offers a correction that an MLEC Problem offers too,
                 * the RULE fixes matching the MLEC corrections are moved to the front.
                 */
                (CorrectionServiceType.RULE) -> {
                    // The RULE problem is matched to the first non-spelling MLEC problem that
                    // yields any identical corrected text, whatever the positions of their
                    // highlights.
                    val ruleCorrections = getProblemCorrections(text, problem)
                    mlecNotSpellingProblems.find {
                        val mlecCorrections = getProblemCorrections(text, it)
                        mlecCorrections.any { it in ruleCorrections }
                    }?.let { intersectedMLECProblem ->
                        val mlecCorrections = getProblemCorrections(text, intersectedMLECProblem)
                        val reorderedFixes = fixes(problem).toMutableList()
                        if (reorderedFixes.size > 1) {
                            // sortWith is stable, so matching fixes move to the front and keep
                            // their relative order, as do the rest: [A, B, C] with only B matching
                            // becomes [B, A, C].
                            reorderedFixes.sortWith(compareBy {
                                if (it.apply(text) in mlecCorrections) {
                                    -1
                                } else 0
                            })
                        }
                        withFixes(problem, reorderedFixes) ?: problem
                    } ?: problem
                }

                /**
                 * Try to merge intersecting SPELL and MLEC Problems */
                (CorrectionServiceType.SPELL) -> {
                    // A SPELL problem pairs only with an MLEC spelling problem whose highlight
                    // list is exactly equal, not merely overlapping.
                    mlecSpellingProblems.find { highlightingRanges(it) == highlightingRanges(problem) }
                        ?.let { intersectedMLECProblem ->
                            val updatedFixes = fixes(problem).toMutableList()
                            // Only the first MLEC fix is taken into the SPELL problem's list.
                            val intersectedMLECFix = fixes(intersectedMLECProblem).run {
                                firstOrNull()
                            }
                            // A new MLEC fix goes before the last fix; an already present one is moved to the front
                            intersectedMLECFix?.also { fix ->
                                val text = fix.changes.firstOrNull()?.text
                                // Fixes are matched only by the replacement text of their first
                                // change; ranges are not compared.
                                val positionToReplace = updatedFixes.indexOfFirst { it.changes.firstOrNull()?.text == text }
                                if (positionToReplace == -1) {
                                    // A new fix goes second-to-last when there are two or more:
                                    // [a, b, c] becomes [a, b, m, c], [a] becomes [a, m], and an
                                    // empty list becomes [m]. A match at index 2 is moved to index
                                    // 0, and a match already at 0 stays put.
                                    val index =
                                        if (updatedFixes.size > 1) updatedFixes.size - 1
                                        else updatedFixes.size
                                    updatedFixes.add(index, fix)
                                } else {
                                    if (positionToReplace > 0) {
                                        val updatedFix = updatedFixes.removeAt(positionToReplace)
                                        updatedFixes.add(0, updatedFix)
                                    }
                                }
                            }
                            withFixes(problem, updatedFixes) ?: problem
                        } ?: problem
                }

                else ->
                    problem
            }
                .also { result.add(it) }
        }

        return result
    }

    // if a problem directly follows another one and both offer the same fix, keep only the first one
    private fun filterAdjacentProblems(
        text: String,
        problems: List<Problem>,
    ): List<Problem> {
        // The list is sorted by the start of the first range, and each problem is compared with
        // its sorted predecessor, even if that predecessor was itself dropped.
        val sortedProblems = problems.sortedBy { highlightingRanges(it)[0].start }
        return sortedProblems.filterIndexed { i, problem ->
            i == 0 || !haveSameFix(text, sortedProblems[i - 1], problem)
        }
    }

    private fun haveSameFix(
        text: String,
        problem1: Problem,
        problem2: Problem
    ): Boolean {
        // Only a SPELL problem followed by a RULE problem can count as a duplicate; any other pair
        // of services is kept.
        if (!(service(problem1) == CorrectionServiceType.SPELL && service(problem2) == CorrectionServiceType.RULE)) {
            return false
        }
        val range1 = highlightingRanges(problem1).singleOrNull() ?: return false
        val range2 = highlightingRanges(problem2).first()
        // Exactly one character must separate the two highlights, for example a SPELL range [0,5)
        // and a RULE range starting at 6.
        if (range1.endExclusive != range2.start - 1) return false
        
        val fix1 = fixes(problem1).singleOrNull() ?: return false
        val changeFix1 = fix1.changes.singleOrNull() ?: return false
        // The spelling fix may only insert spaces, as in "helloworld" becoming "hello world";
        // corrected1 is then the last resulting word, "world".
        if (changeFix1.text.replace(" ", "") != changeFix1.range.substring(text)) return false
        val corrected1 = changeFix1.text.substring(changeFix1.text.lastIndexOf(' ') + 1)

        // A match is a RULE fix whose first change inserts that word plus a space at the position
        // just after the spelling change, repeating the split word.
        return fixes(problem2).any {
            val change2 = it.changes[0]
            change2.range.length == 0 && change2.text == "$corrected1 " && changeFix1.range.endExclusive + 1 == change2.range.start
        }
    }

    // neighbouring problems are merged unless a sentence boundary lies between them
    private fun mergeAdjacentMLECProblems(
        text: String,
        problems: List<Problem>,
        sentences: List<Tokenizer.Token>,
    ): List<Problem> {
        // Sorted by first range start so that result's last entry is always the nearest preceding
        // problem.
        val sorted = problems.sortedBy { highlightingRanges(it).first().start }
        val result = ArrayList<Problem>(sorted.size)
        for (next in sorted) {
            val prev = result.lastOrNull()
            if (prev == null) {
                result.add(next)
                continue
            }
            // A merge is blocked when some sentence end (the interval end plus one) lies in [prev
            // start + 1, next end). For example, a sentence ending at 20 gives 21, and prev
            // starting at 15 with next ending at 30 gives 16 <= 21 < 30, so no merge.
            val shouldMerge = sentences.none {
                val sentenceEnd = it.interval.endExclusive + 1
                highlightingRanges(prev).first().start + 1 <= sentenceEnd &&
                    sentenceEnd < highlightingRanges(next).first().endExclusive
            }
            val merged = if (shouldMerge) tryMergeCloseMLEC(text, prev, next) else null
            if (merged != null) {
                // The merged problem replaces prev, so a run of close MLEC problems can keep
                // folding into one problem.
                result[result.lastIndex] = merged
            } else {
                result.add(next)
            }
        }
        return result
    }

    private fun tryMergeCloseMLEC(text: String, prev: Problem, next: Problem): Problem? {
        // Only two MLEC problems with at most one fix each are merged; the first fix of each is
        // used.
        if (service(prev) != CorrectionServiceType.MLEC || service(next) != CorrectionServiceType.MLEC
            || fixes(prev).size > 1 || fixes(next).size > 1) return null

        val (info, msg, mergedChanges) = prev.getCommonMergeInfo(next)

        val (prevEnd, nextStart) = prev.getAdjacentInfo(next)

        // an overlapping region may only contain whitespace
        if (nextStart < prevEnd) {
            if (text.substring(nextStart, prevEnd).any { !it.isWhitespace() }) {
                return null
            }
        }

        if (nextStart > prevEnd) {
            // Positive gap: counted as runs of non-whitespace, so " a b c d " (4) merges and " a b
            // c d e " (5) does not.
            val c = tokenCountBetween(text.substring(prevEnd, nextStart))
            if (c > 4) {
                return null
            }
        }

        return mergeIntoSinglePart(text, prev, info, msg, mergedChanges)
    }

    /**
     * Merge two MLEC Problems, regardless of how close they are to each other
     */
    fun tryMergeRelatedMLEC(text: String?, prev: Problem, next: Problem): Problem? {
        val (info, msg, mergedChanges) = prev.getCommonMergeInfo(next)

        val (prevEnd, nextStart) = prev.getAdjacentInfo(next)

        return if (text != null && nextStart == prevEnd) {
            mergeIntoSinglePart(text, prev, info, msg, mergedChanges)
        } else {
            mergeIntoMultipleParts(text, prev, next, info, msg, mergedChanges)
        }
    }

    private data class MLECCommonMergeInfo(
        val info: KindInfo,
        val message: String,
        val mergedChanges: List<ProblemFix.Part.Change>,
        val prevEnd: Int,
    )

    private fun Problem.getCommonMergeInfo(next: Problem): MLECCommonMergeInfo {
        val prev = this

        val prevFix = fixes(prev).first()
        val nextFix = fixes(next).first()

        /**
         * prevEnd is the furthest end among prev's first-fix changes and serves as the clipping
         * point for next's changes.
         */
        val prevEnd = prevFix.changes.maxOf { it.range.endExclusive }

        val (info, msg) = run {
            val prevInfo = kindInfo(prev)
            val nextInfo = kindInfo(next)
            val prevMsg = message(prev)
            val nextMsg = message(next)

            // do we have the same info
            if (prevInfo == nextInfo && (prevMsg == nextMsg)) {
                prevInfo to prevMsg
            } else {
                // different infos. Try to categorize them in the same group
                val prevKindArr = prevInfo.id.id.split('.', limit = 3)
                val kindId = prevKindArr.take(2).joinToString(".").ifEmpty { "mlec.unknown" }
                val newKind = ProblemKindID(kindId + ".default")
                val newMessage = when (kindId) {
                    "mlec.uk" -> "Граматична помилка"
                    "mlec.de" -> "Falsche Grammatik"
                    else -> "Incorrect grammar"
                }
                // The category is kept if both problems share it, otherwise GRAMMAR.
                val newInfo = prevInfo.copy(
                    id = newKind,
                    category = if (prevInfo.category == nextInfo.category) prevInfo.category else Category.GRAMMAR,
                    message = newMessage,
                )
                newInfo to newMessage
            }
        }

        /**
         * A next change that starts before prevEnd is clipped to begin there while keeping its
         * text: with prevEnd 12, a change at [10,15) becomes [12,15).
         */
        val mergedChanges = prevFix.changes + nextFix.changes.map {
            if (it.range.start < prevEnd) it.copy(range = TextRange(prevEnd, it.range.endExclusive)) else it
        }

        return MLECCommonMergeInfo(info, msg, mergedChanges.sortedBy { it.range.start }, prevEnd)
    }

    /**
     * The result gives the gap as nextStart minus prevEnd: positive is a gap, zero means touching,
     * and negative means overlap.
     */
    private fun Problem.getAdjacentInfo(next: Problem): Pair<Int, Int> {
        val prev = this
        val nextFix = fixes(next).first()
        val prevEnd = fixes(prev).first().changes.maxOf { it.range.endExclusive }
        val nextStart = nextFix.changes.minOf { it.range.start }
        return prevEnd to nextStart
    }

    private fun mergeIntoSinglePart(
        text: String,
        prev: Problem,
        info: KindInfo,
        msg: String,
        mergedChanges: List<ProblemFix.Part.Change>,
    ): Problem? {
        // The single range runs from the first change's start to the end of the change that starts
        // last.
        val mergedAlways = TextRange(mergedChanges.first().range.start, mergedChanges.last().range.endExclusive)

        return withFixes(
            prev,
            listOf(
                ProblemFix(
                    arrayOf(
                        ProblemFix.Part.Change(
                            mergedAlways,
                            text.applyChangesInsideRange(mergedAlways, mergedChanges).replace(Regex(" {2,}"), " ")
                        )
                    )
                )
            )
        )
            ?.let { withHighlighting(it, arrayOf(mergedAlways), emptyArray()) }
            ?.let { withInfoAndMessage(it, info, msg) }
    }

    /***
     * If there are many changes, join them in one fix, separated by Skip or short Context parts
     */
    private fun mergeIntoMultipleParts(
        text: String?,
        prev: Problem,
        next: Problem,
        info: KindInfo,
        msg: String,
        mergedChanges: List<ProblemFix.Part.Change>,
    ): Problem? {
        // With several changes, a Context part holding the original text between neighbours is
        // inserted when the gap is at most 10 characters and text is known; otherwise a Skip part
        // is inserted. For example, changes [3,5) and [9,12) have a gap [5,9) of length 4, so it
        // becomes Context.
        val parts: Array<ProblemFix.Part> =
            if (mergedChanges.size > 1) (mergedChanges.indices).flatMap { i ->
                val change = mergedChanges[i]
                listOf(
                    change,
                ) + if (i < mergedChanges.size - 1) {
                    // if a pair of merged changes is too close, include the context
                    val nextChange = mergedChanges[i + 1]
                    val nonSkipRange = TextRange(change.range.endExclusive, nextChange.range.start)
                    if (text == null || nonSkipRange.length > 10) {
                        listOf(ProblemFix.Part.Skip())
                    } else {
                        listOf(ProblemFix.Part.Context(nonSkipRange.substring(text)))
                    }
                } else emptyList()
            }.toTypedArray()
            else
                mergedChanges.toTypedArray()

        // The highlight keeps both problems' separate ranges instead of one spanning range.
        val mergedAlways = highlightingRanges(prev) + highlightingRanges(next)
        return withFixes(prev, listOf(ProblemFix(parts)))
            ?.let { withHighlighting(it, mergedAlways.toTypedArray(), emptyArray()) }
            ?.let { withInfoAndMessage(it, info, msg) }
    }

    companion object {
        const val GRAZIE_RULE_PRIORITY = 30
        const val SPELL_PRIORITY = 20
        const val MLEC_PRIORITY = 10

        private val NON_WHITESPACE = Regex("\\S+")

        /**
         * Counts maximal runs of non-whitespace characters, that is, whitespace-separated tokens.
         */
        private fun tokenCountBetween(gapText: String) = NON_WHITESPACE.findAll(gapText).count()
    }

    /**
     * Changes outside the range are dropped and the rest are shifted to local offsets. They are
     * applied from the highest start downwards so that earlier offsets stay valid after
     * replacements change the length.
     */
    private fun String.applyChangesInsideRange(range: TextRange, parts: List<ProblemFix.Part.Change>): String {
        var text = this.substring(range.start, range.endExclusive)
        parts.asSequence().filter {
            it.range.start >= range.start && it.range.endExclusive <= range.endExclusive
        }.map {
            ProblemFix.Part.Change(it.range.shift(-range.start), it.text)
        }.sortedByDescending { it.range.start }.forEach { change ->
            text = text.replaceRange(change.range.start, change.range.endExclusive, change.text)
        }
        return text
    }

    /**
     * Binds the aggregator to the model Problem; each copy-with method builds its result with copy
     * and never returns null.
     */
    object Default : ProblemAggregator<ai.grazie.gec.model.problem.Problem>() {
        override fun concedeToOtherGrammarCheckers(problem: ai.grazie.gec.model.problem.Problem) =
            ai.grazie.gec.util.concedeToOtherGrammarCheckers(problem)

        override fun service(problem: ai.grazie.gec.model.problem.Problem) = problem.info.service

        override fun kindInfo(problem: ai.grazie.gec.model.problem.Problem) = problem.info

        override fun message(problem: ai.grazie.gec.model.problem.Problem) = problem.message

        override fun isSpellingProblem(problem: ai.grazie.gec.model.problem.Problem) =
            problem.info.category == Category.SPELLING

        /**
         * Only the always-shown ranges take part in overlap and adjacency checks, and onHover
         * ranges are ignored.
         */
        override fun highlightingRanges(problem: ai.grazie.gec.model.problem.Problem) =
            problem.highlighting.always.toList()

        override fun fixes(problem: ai.grazie.gec.model.problem.Problem) = problem.fixes.toList()

        override fun withFixes(problem: ai.grazie.gec.model.problem.Problem, fixes: List<ProblemFix>) =
            problem.copy(fixes = fixes.toTypedArray())

        override fun withHighlighting(
            problem: ai.grazie.gec.model.problem.Problem,
            always: Array<TextRange>,
            onHover: Array<TextRange>
        ) =
            problem.copy(highlighting = problem.highlighting.copy(always = always, onHover = onHover))

        override fun withInfoAndMessage(problem: ai.grazie.gec.model.problem.Problem, info: KindInfo, message: String) =
            problem.copy(info = info, message = message)
    }
}
