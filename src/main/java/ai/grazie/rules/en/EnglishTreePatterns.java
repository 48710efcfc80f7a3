package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.Quotes;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tree;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;

/** Patterns that English rules share. */
class EnglishTreePatterns {
  static final Quotes quotes = new Quotes("“” ‘’");

  /** "n't" split off its auxiliary. */
  static final NodePattern contractedNot = N.form("n['’`‘]t");
  static final NodePattern negation = or(N.form("not"), contractedNot);
  /** A predicate negated by "not", "n't" or "cannot". */
  static final NodePattern negated = or(N.withDependent("advmod", negation), N.withDependent("aux", N.form("cannot")));

  /** A verb with an infinitive "to". */
  static final NodePattern withToMark = N.withDependent("mark", N.form("to"));
  static final NodePattern withThatMark = N.withDependent("mark", N.form("that"));
  static final NodePattern withModal = N.withDependent("aux", N.pos("MD"));
  static final NodePattern withoutSubject = N.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl");

  /** A token of double quotes only. */
  static final NodePattern onlyQuotes = N.form("[\"“”]+");
  /** A token of apostrophes or single quotes only. */
  static final NodePattern onlyApos = N.form("['‘’`]+");
  /** A token with a double quote attached to other characters. */
  static final NodePattern withOnlyQuote = N.form("[^\"“”]*[\"“”][^\"“”]*").andNot(onlyQuotes);
  /** A token of quotation marks of any kind. */
  static final NodePattern quotations = N.form("[\"“”„«»'‘’`]+");
  static final NodePattern aposOrQuote = or(onlyQuotes, onlyApos);
  static final NodePattern beforeAposOrQuote = N.directlyBefore(aposOrQuote);
  static final NodePattern afterAposOrQuote = N.directlyAfter(aposOrQuote);
  static final NodePattern dashes = N.form("[–—]|-{1,3}");

  /** A contraction split off its word, such as "'s", "'re" or "'ll". */
  static final NodePattern startsWithApostrophe = N.form("['’`‘]\\p{L}+");
  static final NodePattern apostropheS = N.form("['’`‘]s");

  /** The head of a clause: it has a subject or an auxiliary, or is a verb that modifies no word. */
  static final NodePattern clause = or(
    N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl|cop|aux|aux:pass"),
    N.pos("VB.*|MD").noHeadRelation("amod|compound.*|det|case|cop|aux.*|nmod.*"));
  static final NodePattern verbalClause = N.pos("VB.*|MD").and(clause);

  /** Auxiliaries that take a bare verb: modals and "do". */
  static final NodePattern baseAux = or(N.pos("MD"), N.lemma("do|will|shall|can|may|might|must|could|would|should"))
    .noForm("doing|done");
  static final NodePattern byPP = N.withDependent("case", N.form("by"));
  static final NodePattern number = N.pos("CD");
  static final NodePattern singleYearCD = N.pos("CD").form("1\\d{3}|20\\d\\d");
  static final NodePattern anyPercent = N.form("%|percent|pct|percentage");
  static final NodePattern notOnly = N.form("not").directlyBefore(N.form("only"));
  static final NodePattern build = N.form("build");

  /** "word/word" or "word /word", where the word is likely one of alternatives, not a verb. */
  static final NodePattern wordSlashWord = or(N.noSpaceAfter().directlyBefore(N.form("/")), N.noSpaceBefore().directlyAfter(N.form("/")));
  /** A verb followed by "'s", as in "let's", whose "'s" is no form of "be". */
  static final NodePattern vbAposS = N.withDependent("cop|aux|aux:pass", apostropheS.directlyAfter(N.pos("VB")));
  /** The month or the name rather than the modal. */
  static final NodePattern mayName = N.formCaseSensitive("May|Will").noHeadRelation("aux|aux:pass|cop");
  /** "its" written for "it's". */
  static final NodePattern itsConfusion = N.withDependent(".*", N.form("its"));
  /** A base verb that may start an imperative sentence or clause. */
  static final NodePattern imperativePossible = N.potentialPos("VB").andOr(CommonPatterns.firstWord, N.directlyAfter(NodePattern.PUNCT));
  static final NodePattern rootAfterPlease = NodePattern.ROOT.directlyAfter(N.form("please|pls|plz"));
  /** A verb in a clause after "wish" or "insist" whose verb takes the base form. */
  static final NodePattern subjunctiveExpected = N.withHead("ccomp", N.lemma("wish|insist|demand|suggest|recommend|request|require|propose"));
  /** An xcomp whose head has another xcomp, as in "makes possible doing". */
  static final NodePattern possibleDoubleXComp = N.withHead("xcomp", CommonPatterns.severalDependents("xcomp"));
  /** An object or complement parsed as an adverbial clause: no marker links it to its head. */
  static final NodePattern argumentParsedAsAdvcl = N.withHeadRelation("advcl").afterHead().noDependents("mark").noPos("VBG");

  static final NodePattern someAnyEveryNoThing = N.form("(some|any|every|no)thing");
  static final NodePattern someAnyEveryNoAnimate = N.form("(some|any|every|no)(one|body)");
  /** Determiners of singular nouns only. */
  static final NodePattern sgRequiringDet = N.form("an?|each|every|another|either|neither|one");
  /** Short object pronouns go between a verb and its particle: "pick it up". */
  static final NodePattern pronounToPlaceBeforeParticle = N.form("it|him|her|them|me|us|you|this|that|these|those");

  /** Words that the tagger also reads as nouns but that mostly are something else. */
  static final NodePattern unlikelyToBeNoun = or(
    N.pos("PRP.*|DT|PDT|W.*|IN|CC|MD|EX|TO|RP|POS"),
    N.form("(some|any|every|no)(one|body|thing)|others?|well|due"));
  /** Words that the tagger also reads as verbs but that are rarely verbs. */
  static final NodePattern unlikelyToBeVerb = N.form("what|well|blame|like|due|still|kind|average|mean|near|back|next|even|fine|right|wrong|better|best");
  /** Verbs that the tagger doesn't know as nouns, although they are used so. */
  static final NodePattern verbsMissingNounPosTags = N.form("do|go|fix|install|setup|login|logout|signup|checkout|rollout|reply|build");
  /** Verb forms that the tagger doesn't know as adjectives, although they are used so after "be". */
  static final NodePattern verbsMissingAdjPosTags = N.form("broke|fit|upset|welcome|awake|alike|worth");

  /** A sentence of a few words, each written with a capital, such as a heading. */
  static final NodePattern inShortCapitalizedSentence = NodePattern.custom(node -> {
    Tree tree = node.tree();
    return tree.nodes().size() <= 8 && tree.treeSupport().hasAllCapitalizedStyle(tree);
  });

  /** Replaces the node by the word it's a typo of. */
  static NodePattern typoReplacement(String replacement) {
    return N.correct(NodeCorrector.replace(replacement)).message("Did you mean '" + replacement + "'?");
  }

  /** Replaces the verb by the same form of another verb, as in "demands" → "requires". */
  static NodeCorrector.Relative changeVerbLemma(String lemma) {
    return m -> {
      Node verb = m.anchor();
      return NodeCorrector.replaceNodes(verb, verb, () -> {
        Set<String> forms = new LinkedHashSet<>();
        for (Tree.Reading reading : verb.tokenReadings()) {
          if (reading.pos() != null && reading.hasPos("VB.*")) {
            forms.addAll(verb.tree().treeSupport().synthesize(verb.form(), lemma, reading.pos(), reading.pos()));
          }
        }
        return List.copyOf(forms);
      });
    };
  }

  /** The subject of the predicate, or its expletive when it has no other. */
  static @Nullable Node findSubject(Node predicate) {
    return StreamEx.of(predicate.findDependents("nsubj(:pass|:outer)?|csubj(:pass)?"))
      .append(predicate.findDependents("expl"))
      .findFirst().orElse(null);
  }

  static @Nullable Node findFirstCopAux(Node predicate) {
    return StreamEx.of(predicate.findDependents("cop|aux|aux:pass")).findFirst().orElse(null);
  }

  /** The "not" or "n't" of the predicate. */
  static @Nullable Node findNegation(Node predicate) {
    return StreamEx.of(predicate.findDependents("advmod")).findFirst(negation::matches).orElse(null);
  }
}
