package ai.grazie.gec.util

import ai.grazie.gec.model.problem.Category
import ai.grazie.gec.model.problem.Problem

/**
 * Style hints give way to any grammar or spelling problem in the same place.
 */
fun concedeToOtherGrammarCheckers(problem: Problem): Boolean = problem.info.category == Category.STYLE
