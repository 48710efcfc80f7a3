package ai.grazie.gec.model.problem

import ai.grazie.gec.model.CorrectionServiceType
import ai.grazie.text.TextRange

/**
 * As a data class with array fields, equals and hashCode compare [fixes] and the highlighting
 * arrays by identity, not content.
 */
data class Problem(
    val info: KindInfo,
    val message: String,
    val highlighting: Highlighting,
    val fixes: Array<ProblemFix>,
) {
    /**
     * What kind of problem this is and which checker found it; [message] describes the kind.
     */
    data class KindInfo(
        val id: ProblemKindID,
        val category: Category,
        val service: CorrectionServiceType,
        val message: String,
    )

    /**
     * Ranges shown [always] and those shown only on hover.
     */
    data class Highlighting(val always: Array<TextRange>, val onHover: Array<TextRange>)
}
