package ai.grazie.spell.utils

/**
 * The parts between [delimiter]s; "|" separates the variants on one side of a replacing rule.
 */
fun String.splitByDelimiter(delimiter: String = "|"): List<String> = split(delimiter)
