package ai.grazie.gec.model

/**
 * The checker a problem comes from: rules, the spell checker, or the ML error corrector.
 */
enum class CorrectionServiceType {
    /**
     * Problem.KindInfo.service holds one of these values.
     */
    RULE,
    SPELL,
    MLEC
}
