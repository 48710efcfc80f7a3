package ai.grazie.spell.lists.hunspell

import ai.grazie.spell.lists.WordListWithFrequency
import org.apache.lucene.analysis.hunspell.Dictionary
import org.apache.lucene.analysis.hunspell.Hunspell
import org.apache.lucene.store.ByteBuffersDirectory

/**
 * A Hunspell dictionary (read by Lucene) with the letter trigrams of its language.
 */
class HunspellWordList private constructor(private val hunspell: Hunspell, private val trigrams: Set<String>) : WordListWithFrequency {
    override fun contains(word: String): Boolean = hunspell.spell(word)

    /**
     * Copies Hunspell's result into a new set, so callers may change it without touching
     * Hunspell's list. The LinkedHashSet keeps Hunspell's order and drops duplicates.
     */
    override fun suggest(word: String): LinkedHashSet<String> = LinkedHashSet(hunspell.suggest(word))

    companion object {
        /**
         * [aff] must name its encoding ("SET UTF-8"), as Lucene reads it from there.
         */
        @JvmStatic
        fun create(aff: String, dic: String, trigrams: List<String>): HunspellWordList {
            // Lucene's Dictionary takes a Directory for temporary files and a prefix for their
            // names. An in-memory directory writes nothing to disk. byteInputStream encodes both
            // strings as UTF-8, which is why [aff] must declare that encoding.
            val dictionary = Dictionary(ByteBuffersDirectory(), "hunspell", aff.byteInputStream(), dic.byteInputStream())
            // The trigrams go into a hash set for constant-time lookups, and duplicates collapse.
            return HunspellWordList(Hunspell(dictionary), trigrams.toHashSet())
        }
    }
}
