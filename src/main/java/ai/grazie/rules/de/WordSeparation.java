package ai.grazie.rules.de;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;

/** Words written apart that German writes as one, or joins with a hyphen. */
class WordSeparation {
  /** An abbreviation in capitals, which joins a noun into a compound with a hyphen: "EU-Kommission". */
  static final NodePattern abbrAsPartOfCompound = N.formCaseSensitive("\\p{Lu}[\\p{Lu}\\d]+");

  /** A number, "zig" or "x" written apart from "fach": "zig fach", "10 fach". */
  static final NodePattern zigfach = N.form("\\d+|zig|x").spaceAfter().directlyBefore(N.form("fach(e[mnrs]?)?"));

  /** "Co" written apart from the English word it prefixes: "Co Working". */
  static final NodePattern coworking = N.formCaseSensitive("[Cc]o").spaceAfter()
    .directlyBefore(N.form("working|living|sharing|parenting|founder|pilot(in)?|autor(in)?|trainer(in)?"));

  /** A word with "bitte" on it: requests, where an infinitive or imperative is fine. */
  static final NodePattern withBitte = N.withDependent(".*", N.form("bitte"));

  /** A word used as a noun, with a determiner, a preposition or an adjective. */
  static final NodePattern withDependentsDetCaseAmod = N.withDependent("det(:poss)?|case|amod");

  /** Joins the word and the next one into one: "während dessen" gives "währenddessen". */
  static NodePattern joinWithNextNode() {
    // Yields null, so no match, for the sentence's last word. The next word goes in lower case:
    // "während" + "Dessen" gives "währenddessen".
    return N.and((node, match) -> {
      Node next = node.nextNode();
      return next == null ? null : match.withCorrector(NodeCorrector.replaceNodes(node, next, node.form() + next.lowForm()));
    });
  }

  /**
   * Three alternatives, each with its own message. The rule also runs on flat trees.
   */
  static Rule.PatternRule rule() {
    return new Rule.PatternRule("Spelling.WORD_SEPARATION",
      "Getrennt- und Zusammenschreibung",
      "Zusammensetzungen werden zusammen oder mit Bindestrich geschrieben.",
      null,
      () -> or(
        abbrAsPartOfCompound.spaceAfter().withHeadRelation("compound|flat|appos").directlyBeforeHead().withHead(N.pos("SUB.*"))
          .and((node, match) -> match.withCorrector(NodeCorrector.replaceNodes(node, node.nextNode(), node.form() + "-" + node.nextNode().form())))
          .message("Zusammensetzungen mit Abkürzungen werden mit Bindestrich geschrieben"),
        zigfach.and((node, match) -> {
          // Never null: zigfach matches only directly before a "fach" word.
          Node fach = node.nextNode();
          // "10-fach" and "10fach" are both right, "zigfach" is one word, "x-fach" takes the hyphen
          String[] joined = node.hasForm("\\d+") ? new String[]{node.form() + "-" + fach.form(), node.form() + fach.form()}
            : node.hasForm("x") ? new String[]{node.form() + "-" + fach.form()} : new String[]{node.form() + fach.form()};
          // For digits the hyphenated form is offered first: "10 fach" gives "10-fach", then
          // "10fach". "zig fach" gives only "zigfach", "x fach" only "x-fach".
          return match.withCorrector(NodeCorrector.replaceNodes(node, fach, joined));
        }).message("„fach“ wird mit der Zahl zusammengeschrieben"),
        coworking.and((node, match) -> {
          // Never null: coworking matches only directly before one of its words.
          Node word = node.nextNode();
          // Two suggestions: joined with the word in lower case, then hyphenated with the word's
          // case kept. "Co Working" gives "Coworking", then "Co-Working".
          return match.withCorrector(NodeCorrector.replaceNodes(node, word, node.form() + word.lowForm(), node.form() + "-" + word.form()));
        }).message("„Co“ wird mit dem folgenden Wort zusammengeschrieben")
      ),
      new Example("Die <b>EU Kommission</b> tagt heute.", "Die <b>EU-Kommission</b> tagt heute.")
    ).enableInFlatTrees();
  }
}
