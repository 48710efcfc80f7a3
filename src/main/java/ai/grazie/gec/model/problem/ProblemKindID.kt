package ai.grazie.gec.model.problem

/**
 * A dot-separated kind id, such as "mlec.de.agreement".
 */
data class ProblemKindID(val id: String)
