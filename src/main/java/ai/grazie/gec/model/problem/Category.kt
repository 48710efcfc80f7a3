/*
 * Problem kinds; only STYLE concedes to the other checkers.
 */
package ai.grazie.gec.model.problem

enum class Category {
    GRAMMAR,
    SPELLING,
    STYLE
}
