/*
 * Holds patterns that find misspelled brand names and attach corrections. Each pattern rewrites
 * either one token or a two-token sequence into the expected spelling. Where a corrector is given
 * two replacements, the second offers an all-caps form of the prefix.
 */
package ai.grazie.rules.common;

import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import org.languagetool.tools.StringTools;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;
import static ai.grazie.rules.tree.NodePointer.anchor;
import static ai.grazie.rules.tree.NodePointer.neighbor;

public class ProperNames {
  /**
   * Regex alternation of the accepted product suffixes. It is matched against the rest of a single
   * form when the suffix is glued to the prefix, or against the next token when it stands apart.
   */
  public static final String productsByFritz = "(Box(en)?|Fons?|Powerline|WLAN|DECT|Repeater|App)";
  public static final NodePattern fixFritzProducts = or(
    N.form("Fritz" + productsByFritz)
      .and((node, match) -> {
      // The first five characters are kept exactly as typed. Only the suffix after them is
      // re-cased.
      String fritz = node.form().substring(0, 5);
      String product = StringTools.uppercaseFirstChar(node.form().substring(fritz.length()));
      // Suffixes matching the two acronym patterns are forced to full uppercase, because
      // uppercaseFirstChar would only raise their first letter: a "wlan" suffix gives "WLAN"
      // rather than "Wlan".
      String wlanOrDect = node.hasForm(".+wlan") ? "WLAN" : node.hasForm(".+dect") ? "DECT" : product;

      return match.withCorrector(NodeCorrector.replace(node, "Fritz!" + wlanOrDect, "FRITZ!" + wlanOrDect));
    }),
    N.inFormSequence(0, "Fritz", productsByFritz)
      .and((node, match) -> {
        // In the split form the product comes from the following token, and both tokens are
        // replaced together by one joined spelling.
        String product = StringTools.uppercaseFirstChar(node.neighbor(1).form());

        return match.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(1), "Fritz!" + product, "FRITZ!" + product));
      })
  );

  public static final NodePattern openAI = or(
    N.formCaseSensitive("[Oo]pen[Aa]i")
      .correct(NodeCorrector.replace("OpenAI")),
    N.formCaseSensitive("Open").directlyBefore(N.form("AI"))
      .correct(NodeCorrector.replaceNodes(anchor(), neighbor(1), "OpenAI"))
  );

  public static final NodePattern linkedIn =
    N.formCaseSensitive("Linkedin")
      .correct(NodeCorrector.replace("LinkedIn"));
}
