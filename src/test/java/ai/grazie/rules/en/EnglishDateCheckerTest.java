/*
 * Tests the English date checker on a weekday that does not match its date. The date is parsed
 * from tree nodes, and "today" is forced to a fixed day while checkWeekday runs. The test then
 * compares the message and each correction change applied to the original text. apply turns one
 * TextChange into the edited string.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.TestTrees;
import ai.grazie.rules.common.DateChecker;
import ai.grazie.rules.common.DateChecker.ParsedDate;
import ai.grazie.rules.common.DateChecker.YearStrategy;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.TextChange;

import java.time.LocalDate;
import java.time.Month;
import java.util.List;

import one.util.streamex.StreamEx;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class EnglishDateCheckerTest {
  @Test
  void reportsWeekdayThatDoesNotFitDate() {
    String text = "It is on Tuesday, March 1, 2021.";
    List<Node> nodes = TestTrees.parse(TestTrees.english(), text, "It 4 nsubj", "is 4 cop", "on 4 case", "Tuesday 0 root", ", 6 punct",
                                       "March 4 appos", "1 6 nummod", ", 9 punct", "2021 6 nmod:tmod", ". 4 punct").nodes();
    // The arguments are the day node "1", the month node "March" and the year node "2021", plus a
    // function that maps the month node to March.
    ParsedDate date = ParsedDate.fromNodes(nodes.get(6), nodes.get(5), nodes.get(8), YearStrategy.absolute, n -> Month.MARCH);
    // In 2022 March 1 is a Tuesday, which makes changing the year a fix too.
    DateChecker.forceToday(LocalDate.of(2022, 6, 1), () -> {
      // The match must be anchored at the weekday node, which is the node being checked.
      NodeMatch match = EnglishDateChecker.INSTANCE.checkWeekday(nodes.get(3), NodeMatch.EMPTY.withAnchor(nodes.get(3)), date, YearStrategy.absolute);
      assertEquals("March 1, 2021 is not a Tuesday", match.message());
      // Three corrections are expected, in this order: change the weekday, change the day, change
      // the year.
      assertEquals(List.of("It is on Monday, March 1, 2021.", "It is on Tuesday, March 2, 2021.", "It is on Tuesday, March 1, 2022."),
                   StreamEx.of(match.calcCorrectionChanges()).map(c -> apply(text, c)).toList());
    });
  }

  private static String apply(String text, TextChange change) {
    StringBuilder result = new StringBuilder(text);
    // Replacements run from last to first. If the changes are in ascending order, length changes
    // then never shift the offsets of the ones still to apply.
    for (TextChange.Replacement r : StreamEx.ofReversed(change.changes())) {
      result.replace(r.range().start(), r.range().end(), r.replacement());
    }
    return result.toString();
  }
}
