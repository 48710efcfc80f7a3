package ai.grazie.nlp.patterns.standard

import ai.grazie.nlp.patterns.RegexPattern

/**
 * Text that is likely no natural language: addresses, qualified names, formulas.
 */
object LikelyPatterns {
    @JvmField
    val IsURL = RegexPattern("\\b(?:(?:https?|ftp)://|www\\.)[^\\s<>\"]+".toRegex(RegexOption.IGNORE_CASE))

    @JvmField
    val IsEmail = RegexPattern("[\\w.%+-]+@[\\w-]+(?:\\.[\\w-]+)+".toRegex())

    /**
     * Two or more identifiers joined by dots without spaces, such as "java.util.List" or "file.txt".
     */
    @JvmField
    val ChainedName = RegexPattern("\\b[\\p{L}_$][\\p{L}\\d_$]*(?:\\.[\\p{L}_$][\\p{L}\\d_$]*)+\\b".toRegex())

    /**
     * A spreadsheet formula call such as "=SUM(A1:B2)".
     */
    @JvmField
    val IsExcelFormula = RegexPattern("=[A-Z][A-Z\\d.]*\\([^()]*\\)".toRegex())
}
