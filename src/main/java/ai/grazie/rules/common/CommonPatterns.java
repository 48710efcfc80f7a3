package ai.grazie.rules.common;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;

/** Patterns that rules of every language share. */
public final class CommonPatterns {
  private CommonPatterns() {
  }

  public static final NodePattern colon = N.form(":");
  public static final NodePattern openingParen = N.form("\\(");
  /** A token with a letter in it. */
  public static final NodePattern letterWord = N.form(".*\\p{L}.*");

  public static final NodePattern firstToken = N.custom(node -> node.prevNode() == null);
  public static final NodePattern lastToken = N.custom(node -> node.nextNode() == null);
  /** The first word of the sentence: only punctuation, such as quotes, may come before it. */
  public static final NodePattern firstWord = letterWord.and(node -> node.back().skip(1).noneMatch(letterWord::matches));

  /** A list marker such as "-", "*" or "1." at the start of a list item. */
  public static final NodePattern startsLikeListItem = or(
    N.form("[-*•+–—]"),
    N.form("\\d{1,2}|\\p{L}").directlyBefore(N.form("[.)]"))
  );

  /** The node, or a conjunct that it is joined to by a chain of conj relations, matches. */
  public static NodePattern possiblyConj(NodePattern pattern) {
    return N.and((node, match) -> {
      for (Node each = node; each != null; each = each.hasHeadRelation("conj") ? each.head() : null) {
        NodeMatch result = pattern.match(each, match);
        if (result != null) return result;
      }
      return null;
    });
  }

  /** Whether the word has capitals after its first letter but isn't all capitals, as "iPhone" or "McDonald". */
  public static boolean isCustomCase(String word) {
    return word.length() > 1 &&
           word.substring(1).chars().anyMatch(Character::isUpperCase) &&
           word.chars().anyMatch(Character::isLowerCase);
  }
}
