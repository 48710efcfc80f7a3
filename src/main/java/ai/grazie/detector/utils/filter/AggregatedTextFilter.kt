package ai.grazie.detector.utils.filter

/**
 * Applies [filters] one after another in their set order.
 */
class AggregatedTextFilter(private val filters: Set<TextFilter>) : TextFilter {
  /**
   * An empty set returns the text unchanged; each filter gets the previous one's output.
   */
  override fun filter(text: CharSequence): CharSequence = filters.fold(text) { acc, filter -> filter.filter(acc) }
}
