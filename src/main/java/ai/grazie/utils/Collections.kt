/*
 * Collects a sequence into an insertion-ordered set, dropping later duplicates.
 */
package ai.grazie.utils

fun <T> Sequence<T>.toLinkedSet(): LinkedHashSet<T> = toCollection(LinkedHashSet())
