package ai.grazie.nlp.langs.alphabet

/**
 * The letters of a language, in lower case; upper-case letters belong to an alphabet through
 * their lower-case form.
 */
enum class Alphabet(private val letters: String) {
    ENGLISH("abcdefghijklmnopqrstuvwxyz"),
    GERMAN("abcdefghijklmnopqrstuvwxyzäöüß"),
    RUSSIAN("абвгдеёжзийклмнопрстуфхцчшщъыьэюя"),
    UKRAINIAN("абвгґдеєжзиіїйклмнопрстуфхцчшщьюя");

    /**
     * True when every char of [text] is a letter of this alphabet.
     */
    fun matchEntire(text: String): Boolean = text.all { it.lowercaseChar() in letters }

    /**
     * Alphabets sharing a script. A char belongs to a group when one of its alphabets has it.
     */
    enum class Group(private vararg val alphabets: Alphabet) {
        LATIN(ENGLISH, GERMAN),
        CYRILLIC(RUSSIAN, UKRAINIAN);

        /**
         * Lower-case forms are compared, so "Ä" is LATIN through GERMAN's "ä".
         */
        fun acceptableChar(ch: Char): Boolean = alphabets.any { ch.lowercaseChar() in it.letters }

        companion object {
            /**
             * Declaration order, so LATIN comes before CYRILLIC.
             */
            val all: List<Group> = entries
        }
    }
}
