/*
 * Builds one English style rule that flags tautologies, meaning words that repeat an idea already
 * carried by a nearby word, using patterns over a dependency parse tree. rules() wraps an or of
 * four pattern groups: general phrasing, redundant adverbs, redundant noun modifiers, and
 * redundant noun heads. Each group is an or of sub-patterns that match a word together with its
 * head or dependents. Sub-patterns mark nodes under names such as MainWord, Compound or Adj, which
 * the messages ($_ is the anchor) and correctors then refer to. Correctors mostly remove the
 * redundant tokens, and some offer several alternative rewrites.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.StyleFlavor;
import ai.grazie.rules.common.ChangeLemma;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.DateChecker;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.ReportingKind;

import java.util.List;

/**
 * Holds only static patterns and helpers; rules() is the single entry point that assembles them.
 */
class Tautology {
  /**
   * Message for the clause that contains both 'also' and 'as well'; general() offers removing
   * either one.
   */
  private static final String ALSO_OR_AS_WELL = "Use either 'also' or 'as well'";
  /**
   * Spliced into most messages, giving text such as "The word 'complimentary' seems redundant with
   * 'bonuses'".
   */
  private static final String SEEMS_REDUNDANT_WITH = "seems redundant with";

  /**
   * Matches any node with a "mark" dependent whose form is "although", and highlights that word on
   * hover. general() uses it twice, as the conj head of a clause and as an advcl dependent that
   * must come before "But".
   */
  private static final NodePattern withAlthough = NodePattern
    .N
    .withDependent("mark", NodePattern
      .N
      .form("although")
      .includeIntoReport(ReportingKind.Hover));

  /**
   * Returns a single rule. The combined pattern is passed as a lambda, so it is constructed only
   * when the supplier is called. The examples pair a flagged sentence with its rewrites, and the
   * identifier list names the existing rules that this one covers.
   */
  static List<Rule.PatternRule> rules() {
    // In the first example the later two strings are the two rewrites of the first: drop 'also' or
    // drop 'as well'.
    return List.of(new Rule.PatternRule(
      "Style.TAUTOLOGY",
      "Avoid tautology",
      "Statements that repeat the same idea in different words can result in unnecessary and verbose repetition.",
      "https://www.yourdictionary.com/articles/examples-tautology-meaning",
      () -> NodePattern.or(general(), redundantAdverb(), redundantNominalModifier(), redundantNominalHead()),

      new Example(
        "We’ve <b>also</b> implemented code support on the server side <b>as well</b>.",
        "We’ve implemented code support on the server side <b>as well</b>.",
        "We’ve <b>also</b> implemented code support on the server side."
      ),
      new Example(
        "You get <b>complimentary</b> <i>bonuses</i>!",
        "You get <b>bonuses</b>!"
      )
    )
      .styleFlavor(StyleFlavor.Readability)
      .coveringLTRules(
        "ADEQUATE_ENOUGH",
        "ASK_THE_QUESTION",
        "AUTOBIOGRAPHY_OF_A_LIFE",
        "BASIC_FUNDAMENTALS",
        "BALD-HEADED",
        "TEMPORARY_BIVOUAC_BIVOUAC",
        "BIVOUAC_CAMP_BIVOUAC",
        "ADJECTIVE_IN_ATTRIBUTE",
        "BITTER_IN_TASTE",
        "BIOGRAPHY_OF_A_LIFE",
        "CD_DISC",
        "COMBINE_TOGETHER",
        "COMMUTE_BACK_AND_FORTH",
        "FREE_GIFT",
        "BLEND_TOGETHER",
        "RETURN_BACK",
        "REPEAT_AGAIN",
        "ORIGINALLY_BORN_IN",
        "PAST_EXPERIENCE_MEMORY",
        "DESCEND_DOWN",
        "FOREIGN_IMPORT",
        "THERAPEUTIC_TREATMENT",
        "HIV_VIRUS",
        "LCD_DISPLAY",
        "ATM_MACHINE",
        "PIN_NUMBER",
        "FORMER_ALUMNUS",
        "SWORN_AFFIDAVIT",
        "CLOSE_SCRUTINY",
        "OVER_EXAGGERATED",
        "GENERAL_XX"
      )
    );
  }

  /**
   * Each branch pairs a redundant adverb with the word whose meaning already contains it. For
   * "commute back and forth", the anchor is "back" at index 0 of the sequence, so
   * replaceNodes(anchor, neighbor(2)) deletes the three tokens "back and forth". For "until now",
   * the anchor is "until", and the pattern requires a sibling obl that is a date introduced by
   * "since"; removeNodes then drops "until now". For "postpone until later", the anchor is "later"
   * at index 1, so neighbor(-1) is "until" and both words go, but only when "later" has no obl
   * dependent after it.
   */
  private static NodePattern redundantAdverb() {
    // "adequate enough": only "enough" is replaced with nothing, and "adequate" is kept and
    // highlighted.
    return NodePattern.or(
      EnglishTreePatterns
        .adverbRel("adequate", NodePattern.N.form("enough").correct(NodeCorrector.replace("")))
        .includeIntoReport(ReportingKind.Hover)
        .message("The word 'adequate' is already enough"),
      NodePattern.N.inFormSequence(0, new String[]{"back", "and", "forth"})
        .withHead("advmod", NodePattern.N.lemma("commute").includeIntoReport(ReportingKind.Hover))
        .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(2), ""))
        .message("The word 'commute' already means 'back and forth"),
      EnglishTreePatterns.adverbRel(
        "personally|individually",
        NodePattern.N.lemma("think").includeIntoReport(ReportingKind.Hover)
      ).and((node, match) -> EnglishTreePatterns.removeWithSurroundingPunctuation(node, node, match))
        .message("The word '$_' " + SEEMS_REDUNDANT_WITH + " '$MainWord'"),
      NodePattern.or(
        NodePattern
          .N
          .lemma("exaggerate")
          .includeIntoReport(ReportingKind.Hover)
          .withDependent("mark|advmod", NodePattern
            .N
            .beforeHead()
            .form("over")
            .markAs("Over"))
          .correct(NodeCorrector.replaceNodes(NodePointer.marked("Over"), NodePointer.neighbor(-1), ""))
          .message("The word 'over' " + SEEMS_REDUNDANT_WITH + " '$_'"),
        NodePattern.N
          .lemma("overexaggerate")
          .correct(EnglishTreePatterns.changeVerbLemma("exaggerate"))
          .message("The prefix 'over-' seems redundant")
      ),
      NodePattern.N
        .inFormSequence(0, new String[]{"until", "now"})
        .withHead("case", NodePattern
          .N
          .withHead("obl", NodePattern
            .N
            .withDependent("obl", NodePattern
              .or(DateChecker.year, EnglishDateChecker.dayOfMonth, EnglishDateChecker.slashDateNode)
              .markAs("SinceAnchor")
              .withDependent("case", NodePattern
                .N
                .form("since")
                .includeIntoReport(ReportingKind.Hover)))))
        .noMatchUntil("SinceAnchor", EnglishTreePatterns.sentenceBoundary)
        .correct(NodeCorrector.removeNodes(NodePointer.anchor(), NodePointer.neighbor(1)))
        .message("The phrase 'until now' " + SEEMS_REDUNDANT_WITH + " 'since'"),
      NodePattern
        .N
        .lemma("postpone")
        .includeIntoReport(ReportingKind.Hover)
        .withDependent("obl", NodePattern
          .N
          .inFormSequence(1, new String[]{"until", "later"})
          .noDependents("obl", NodePattern.N.afterHead())
          .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "")))
        .message("The phrase 'until later' " + SEEMS_REDUNDANT_WITH + " 'postpone'"),
      NodePattern
        .N
        .lemma("return")
        .withDependent("advmod", CommonPatterns.possiblySkipDown(
          "advmod",
          NodePattern
            .N
            .form("back")
            .markAs("Back")
            .includeIntoReport(ReportingKind.Hover)
            .andNot(NodePattern.N.inFormSequence(0, new String[]{"back", "to", "front"}))
        ))
        .andOr(
          NodePattern
            .N
            .withDependent(
              "obj",
              NodePattern.or(
                NodePattern.N.pos("NNP"),
                NodePattern.N.form("me|us|you|him|her")
              )
            )
            .correct(EnglishTreePatterns.changeVerbLemma("bring"))
            .correct(EnglishTreePatterns.changeVerbLemma("take"))
            .message("The phrase 'return back' seems redundant; consider using some other verb"),
          NodePattern.N
            .includeIntoReport(ReportingKind.Hover)
            .correct(NodeCorrector.replace(NodePointer.marked("Back"), ""))
            .message("The phrase 'return back' seems redundant")
        ),
      NodePattern.or(
        EnglishTreePatterns.adverbRel(
          "together",
          NodePattern
            .N
            .lemma(
              "combine|merge|blend|assemble|attach|cooperate|collaborate|connect|gather|integrate|mix"))
          .afterHead(),
        EnglishTreePatterns.adverbRel("again", NodePattern.N.lemma("repeat|reconsider")),
        EnglishTreePatterns.adverbRel("back", CommonPatterns.skipUp(
          "advmod",
          NodePattern.N.lemma("reply|retreat|revert")
        )),
        EnglishTreePatterns.adverbRel(
          "down",
          NodePattern.or(
            CommonPatterns.skipUp("obl", NodePattern.N.lemma("descend")),
            NodePattern.N.lemma("dive")
          )
        ),
        EnglishTreePatterns.adverbRel(
          "originally|initially",
          NodePattern
            .N
            .form("born")
            .withDependent("obl", NodePattern
              .N
              .withDependent("case", NodePattern
                .N
                .form("in")))
        ),
        EnglishTreePatterns.adverbRel(
          "completely",
          NodePattern.N.lemma("fill|finish|annihilate|eliminate|surround")
        ).noDependents()
      )
        .withHead(NodePattern.N.includeIntoReport(ReportingKind.Hover))
        .correct(NodeCorrector.replace(""))
        .message("The word '$_' " + SEEMS_REDUNDANT_WITH + " '$MainWord'")
    );
  }

  /**
   * Shared matcher for the "adjective plus noun" tautologies. The adjective must have exactly the
   * given form, sit directly before its head, have no dependents of its own, and attach by amod or
   * compound. The head must satisfy the given pattern and is marked MainWord for the message.
   * Example: in "complimentary bonuses" the amod "complimentary" sits right before "bonuses", so
   * it matches. "very complimentary bonuses" does not match, because "very" is a dependent of the
   * adjective.
   */
  private static NodePattern adjectiveRel(String adj, NodePattern node) {
    return NodePattern
      .N
      .form(adj)
      .directlyBeforeHead()
      .noDependents()
      .withHead("amod|compound", node.markAs("MainWord"));
  }

  /**
   * Groups the noun-side tautologies. The large inner or is a table of adjective/noun pairs built
   * with adjectiveRel, and it shares several filters. The adjective must be followed by a space.
   * It is skipped when its noun hangs by conj under an adjective. It is also skipped when the
   * noun's clause has a subject that is the same word as MainWord. The fix removes the adjective
   * through Articles.removeAndFixArticle, so a preceding article can be adjusted to the new next
   * word. The remaining branches each carry their own correctors.
   */
  private static NodePattern redundantNominalModifier() {
    // The "general public" branch below offers four alternative rewrites: "broader public", plain
    // "public", "general audience" (neighbor(1) is "public"), and "community", which replaces both
    // words.
    return NodePattern.or(
      NodePattern.or(
        adjectiveRel("actual", NodePattern.N.lemma("fact|experience")),
        adjectiveRel("added", NodePattern.N.lemma("bonus")),
        adjectiveRel("advance", NodePattern.N.lemma("planning|reservation|warning|notice")),
        adjectiveRel("armed", NodePattern.N.lemma("gunman")),
        adjectiveRel(
          "basic",
          NodePattern.N.form("fundamentals|essentials")
        ).andNot(CommonPatterns.capitalized),
        adjectiveRel(
          "close",
          NodePattern.or(
            NodePattern.N.form("scrutiny"),
            NodePattern
              .N
              .form("proximity")
              .noDependents("case", NodePattern.N.form("(with)?in"))
          )
        ),
        adjectiveRel("definite", NodePattern.N.lemma("decision")),
        adjectiveRel("difficult", NodePattern.N.lemma("dilemma")),
        adjectiveRel("direct", NodePattern.N.lemma("confrontation")),
        adjectiveRel("end", NodePattern.N.lemma("result")),
        adjectiveRel("final", NodePattern.N.lemma("outcome|conclusion")),
        adjectiveRel("first", NodePattern.N.lemma("priority")),
        adjectiveRel("foreign", NodePattern.N.form("imports")),
        adjectiveRel("former", NodePattern.N.form("alumnus|alumna|alumni|alumnae|alums?")),
        adjectiveRel("free|complimentary", NodePattern.N.lemma("gift|present|giveaway|bonus")),
        adjectiveRel("frozen", NodePattern.N.lemma("ice")),
        adjectiveRel("future", NodePattern.N.lemma("plan|prospect")),
        adjectiveRel("general", NodePattern.N.lemma("consensus")),
        adjectiveRel("inadvertent", NodePattern.N.lemma("error")),
        adjectiveRel("joint", NodePattern.N.lemma("cooperation|collaboration")),
        adjectiveRel("major", NodePattern.N.form("breakthrough")),
        adjectiveRel("natural", NodePattern.N.lemma("instinct")),
        adjectiveRel("new", NodePattern.N.lemma("innovation")),
        adjectiveRel("past", NodePattern.or(NodePattern.N.lemma("memory|record"), NodePattern.N.form("history|experience"))),
        adjectiveRel("regular", NodePattern.N.lemma("routine")),
        adjectiveRel("rough", NodePattern.N.lemma("estimation|estimate")),
        adjectiveRel("sum", NodePattern.N.lemma("total")),
        adjectiveRel("sworn", NodePattern.N.lemma("affidavit")),
        adjectiveRel("therapeutic", NodePattern.N.lemma("treatment")),
        adjectiveRel("true", NodePattern.N.lemma("fact")),
        adjectiveRel("unexpected", NodePattern.N.lemma("surprise")),
        adjectiveRel("unintentional|unintended", NodePattern.N.form("mistake")),
        adjectiveRel("usual", NodePattern.N.form("custom"))
      )
        .spaceAfter()
        .withHead(NodePattern.N.includeIntoReport(ReportingKind.Hover))
        .andNot(NodePattern.N.withHead(NodePattern.N.withHead("conj", NodePattern.N.pos("JJ"))))
        .andNot(NodePattern.N.withHead(NodePattern.N.withDependent(
          "nsubj(:pass|:outer)?|csubj(:pass)?",
          NodePattern.N.sameWordAs("MainWord")
        )))
        .and((node, match) -> match.withCorrector(Articles.removeAndFixArticle(node)))
        .message("The word '$_' " + SEEMS_REDUNDANT_WITH + " '$MainWord'"),
      adjectiveRel("general", NodePattern.N.form("public"))
        .withHead(NodePattern.N.includeIntoReport(ReportingKind.Hover))
        .correct(NodeCorrector.replace("broader"))
        .correct(NodeCorrector.replace(""))
        .correct(NodeCorrector.replace(NodePointer.neighbor(1), "audience"))
        .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), "community"))
        .message("The word 'general' " + SEEMS_REDUNDANT_WITH + " 'public'"),
      NodePattern
        .N
        .form("bivouac")
        .includeIntoReport(ReportingKind.Hover)
        .andOr(
          CommonPatterns
            .skipUp("compound", NodePattern
              .N
              .withDependent("amod", NodePattern
                .N
                .form("temporary")
                .correct(NodeCorrector.replace(""))))
            .message("A bivouac is always temporary"),
          NodePattern
            .N
            .withHead("compound", NodePattern
              .N
              .form("camp")
              .correct(NodeCorrector.replace("")))
            .message("A bivouac is a camp by definition")
        ),
      NodePattern
        .N
        .form("price")
        .andOr(
          NodePattern
            .N
            .withHead(
              "nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound",
              NodePattern.N.pos("JJ.*").markAs("Adj")
            ),
          NodePattern
            .N
            .withDependent("amod", NodePattern.N.pos("JJ.*").markAs("Adj"))
        )
        .and(NodePattern.markedNodeMatches("Adj", NodePattern.or(
          NodePattern
            .N
            .lemma("cheap")
            .correct(ChangeLemma.to("low")),
          NodePattern
            .N
            .lemma("expensive")
            .andOr(
              NodePattern
                .N
                .withDependent("advmod", NodePattern.or(
                  NodePattern
                    .N
                    .form("more")
                    .correct(NodeCorrector.replace("").join(NodeCorrector.replace(NodePointer.marked("Adj"), "higher"))),
                  NodePattern
                    .N
                    .form("most")
                    .correct(NodeCorrector.replace("").join(NodeCorrector.replace(NodePointer.marked("Adj"), "highest")))
                )),
              StyleRules.replaceFixArticle(List.of("high"))
            )
        )))
        .message("The adjective '$Adj' is not used with 'price'"),
      NodePattern.N
        .inFormSequence(0, new String[]{"(auto)?biography", "of", "a|his|her|their|my|our|your", "life"})
        .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(1), NodePointer.neighbor(3), ""))
        .correct(NodeCorrector.replace("story"))
        .message("A biography is always about a life"),
      NodePattern.N
        .inFormSequence(0, new String[]{"consensus", "of", "opinion"})
        .includeIntoReport(ReportingKind.Hover)
        .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(1), NodePointer.neighbor(2), ""))
        .message("The phrase 'of opinion' seems redundant")
    );
  }

  /**
   * Matches a noun by lemma that has a compound dependent spelled exactly as given, case included,
   * and marks that dependent as Compound. So "PIN number" matches, while the lowercase "pin
   * number" does not.
   */
  private static NodePattern withCaseSensitiveCompound(String node, String compound) {
    return NodePattern
      .N
      .lemma(node)
      .withDependent("compound", NodePattern
        .N
        .formCaseSensitive(compound)
        .markAs("Compound"));
  }

  /**
   * Package-visible so that other rules in this package can reuse the abbreviation/noun pairs.
   * Each alternative pairs a head lemma with the abbreviations whose expansion already ends in
   * that word.
   */
  static final NodePattern withAbbreviatedCompound = NodePattern
    .or(
      withCaseSensitiveCompound("number", "PIN|VIN|ISBN|IBAN"),
      withCaseSensitiveCompound("disk", "CD|DVD"),
      withCaseSensitiveCompound("machine", "ATM"),
      withCaseSensitiveCompound("virus", "HIV"),
      withCaseSensitiveCompound("display", "LCD"),
      withCaseSensitiveCompound("memory", "RAM"),
      withCaseSensitiveCompound("code", "UPC"),
      withCaseSensitiveCompound("system", "CMS")
    );

  /**
   * Finds noun heads that repeat what the preceding word already says. "alternative choice" drops
   * "choice". For abbreviation compounds, the head must follow the abbreviation either directly or
   * through a hyphen with no spaces that is itself directly after the abbreviation. Only that
   * second route marks Hyphen. The report range is stretched back to the abbreviation, so both
   * words are underlined.
   */
  private static NodePattern redundantNominalHead() {
    // "alternative choice" reuses adjectiveRel with "choice" as the head, but here the corrector
    // sits on the head, so the noun is dropped and the adjective stays.
    return NodePattern.or(
      adjectiveRel("alternative", NodePattern.N.form("choice").correct(NodeCorrector.replace("")))
        .includeIntoReport(ReportingKind.Hover)
        .message("The word 'choice' seems redundant"),
      withAbbreviatedCompound
        .andOr(
          NodePattern.N.directlyAfter("Compound"),
          NodePattern.N.directlyAfter(CommonPatterns.noSpaceHyphen
                                        .markAs("Hyphen")
                                        .directlyAfter("Compound"))
        )
        .and(NodePattern.custom((node, match) -> {
          // Hyphen is marked only on the hyphenated route, so findMarkedNode can return null, and
          // the null check picks the start of the deleted range. Compound is always marked by
          // withCaseSensitiveCompound, so getMarkedNode is used for it.
          Node hyphen = match.findMarkedNode("Hyphen");
          // The compound node is the insertion point for the plural "s" below.
          Node compound = match.getMarkedNode("Compound");
          // Plurality moves from the removed head to the abbreviation. "ATM machines" is tagged
          // NNS, so "machines" is deleted and "s" is inserted after "ATM", giving "ATMs".
          // "PIN-number" starts the deletion at the hyphen, leaving "PIN".
          boolean plural = node.hasPos("NNS");
          // Drop the redundant head word (and hyphen); keep plurality on the abbreviation
          return match.withCorrector(NodeCorrector
                                       .replaceNodes(hyphen != null ? hyphen : node, node, "")
                                       .join(plural ? NodeCorrector.insertAfter(compound, "s") : null));
        }))
        .reportRangeTo("Compound")
        .message("The abbreviation '$Compound' already contains the word '$_'")
    );
  }

  /**
   * Miscellaneous tautologies not tied to one part of speech. "but" is removed when it is the cc
   * of a clause joined to an "although" clause, or when "although" heads an advcl placed before
   * it. In "%" combined with a percent word, each word carries its own corrector, so either one
   * can be dropped. For "as well" with "also" in the same clause, the inner corrector removes
   * "also" and the outer one removes "as" plus neighbor(1), "well". "bald-headed" keeps "bald" and
   * deletes the hyphen and "headed".
   */
  private static NodePattern general() {
    // In "big in size" and similar, the anchor is the noun at index 1, so neighbor(-1) is "in" and
    // the pair is removed. This happens only when nothing depends on the noun after it. In "ask
    // the question" the anchor is "question", marked Question. "ask" must have a ccomp, either
    // itself or through that same "question" object, before "the question" is deleted.
    // "individual", "separate" or "specific" as an amod directly after "each" or "every" is simply
    // removed.
    return NodePattern.or(
      NodePattern
        .N
        .form("but")
        .markAs("But")
        .withHead("cc", NodePattern.or(
          NodePattern.N.withHead("conj", withAlthough),
          NodePattern.N.withDependent("advcl", withAlthough.before("But"))
        ))
        .message("In a sentence with 'although', 'but' is unnecessary")
        .correct(NodeCorrector.replace("")),
      NodePattern
        .N
        .form("%")
        .withHead("compound", EnglishTreePatterns
          .anyPercent
          .noForm("%")
          .correct(NodeCorrector.replace("")))
        .message("Do not use both 'percent' and '%'")
        .correct(NodeCorrector.replace("")),
      NodePattern.N
        .inFormSequence(0, new String[]{"as", "well"})
        .reportEverythingTouched()
        .withHead(
          "advmod",
          EnglishTreePatterns.clause.withDependent("advmod", NodePattern
            .N
            .form("also")
            .markAs("Also")
            .correct(NodeCorrector.replace(""))
            .includeIntoReport())
        )
        .correct(NodeCorrector.replaceNodes(NodeMatch::anchor, NodePointer.neighbor(1), new String[]{""}))
        .message(ALSO_OR_AS_WELL),
      NodePattern.N
        .inFormSequence(0, new String[]{"bald", "-", "headed"})
        .reportEverythingTouched()
        .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(1), NodePointer.neighbor(2), ""))
        .message("The word 'bald' is always about a head"),

      NodePattern
        .N
        .lemma("big|brief|red|few|round|bitter")
        .includeIntoReport(ReportingKind.Hover)
        .withDependent("obl", NodePattern
          .N
          .inFormSequence(1, new String[]{"in", "size|duration|color|number|shape|taste"})
          .noDependents(NodePattern.N.afterHead())
          .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), ""))
          .message("Redundant quality specification?")),

      NodePattern
        .N
        .inFormSequence(1, new String[]{"the", "question"})
        .markAs("Question")
        .reportEverythingTouched()
        .withHead("obj", NodePattern
          .N
          .lemma("ask")
          .includeIntoReport(ReportingKind.Hover)
          .andOr(
            NodePattern
              .N
              .withDependent("ccomp"),
            NodePattern
              .N
              .withDependent("obj", NodePattern
                .N
                .alreadyMarkedAs("Question")
                .withDependent("ccomp"))
          ))
        .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), ""))
        .message("The word 'ask' is already enough"),
      NodePattern
        .N
        .form("individual|separate|specific")
        .withHeadRelation("amod")
        .directlyAfter(NodePattern.N.form("each|every").includeIntoReport(ReportingKind.Hover).markAs("Word"))
        .correct(NodeCorrector.replace(""))
        .message("The word '$_' " + SEEMS_REDUNDANT_WITH + " '$Word'")
    );
  }
}
