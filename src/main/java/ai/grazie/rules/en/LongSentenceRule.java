package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.DateChecker;
import ai.grazie.rules.tree.ActionSuggestion;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.ReportingKind;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;
import org.languagetool.tools.StringTools;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.closingParen;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.firstChildPhrase;
import static ai.grazie.rules.common.CommonPatterns.lastToken;
import static ai.grazie.rules.common.CommonPatterns.lastWord;
import static ai.grazie.rules.common.CommonPatterns.letterWord;
import static ai.grazie.rules.common.CommonPatterns.openingParen;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipUp;
import static ai.grazie.rules.common.CommonPatterns.punctForm;
import static ai.grazie.rules.common.CommonPatterns.skipUp;
import static ai.grazie.rules.common.CommonPatterns.withNumberLikeForm;
import static ai.grazie.rules.common.CommonPatterns.withPrevWord;
import static ai.grazie.rules.en.Commas.forExample;
import static ai.grazie.rules.en.EnglishTreePatterns.beforeAposOrQuote;
import static ai.grazie.rules.en.EnglishTreePatterns.clause;
import static ai.grazie.rules.en.EnglishTreePatterns.findSubject;
import static ai.grazie.rules.en.EnglishTreePatterns.notOnly;
import static ai.grazie.rules.en.EnglishTreePatterns.tHere;
import static ai.grazie.rules.en.PunctuationRules.commaLike;
import static ai.grazie.rules.en.VariantDifferences.punctBeforeQuotesVariant;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

class LongSentenceRule {
  private static final int LIMIT = 40;
  private static final NodePattern rootClause = ROOT.and(clause);
  /**
   * Conjunctions the parser may have attached to the wrong head; splitting at them would produce
   * broken sentences.
   */
  private static final NodePattern misattachedConj = or(
    // those who will come to London, and he will do his best to meet them.
    N.withDependent("nsubj.*", CommonPatterns.possiblySkipDown("det", N.form("that")))
      .withPrevSibling(N.withHeadRelation("ccomp")),

    N.withPrevSibling(N.afterHead().withHeadRelation("advcl").withDependent("mark").withDependent("nsubj(:pass|:outer)?|csubj(:pass)?"))
      .withDependent("cc", N.form("and")),

    // people who made ... and
    N.withPrevSibling(N.afterHead().withHeadRelation("acl:relcl"))
      .withDependent(".*", Questions.whPhrase)
  );

  /**
   * A `but` that takes a `However, ` intro when split, unless an adverb that already goes at the
   * front with a comma follows, or "however" is already there.
   */
  private static final NodePattern addHowever = N.form("but").withNextSibling(not(Commas.adverbsToFrontWithComma))
    .andNot(N.before(N.form("however")));
  private static final NodePattern contrastingCoordination = or(
    tHere.withHead(tHere),
    N.withDependent("cc", addHowever).after(notOnly)
  );

  /**
   * Conjuncts that share the head's auxiliary or copula and have no subject of their own, for
   * example the second half of "is tired and hungry", cannot stand alone.
   */
  private static final NodePattern partialAuxCoordination = N.withHead(N.withDependent("cop|aux|aux:pass")).noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl").noDependents("cop|aux|aux:pass");

  private static final NodePattern fullClauseIndicator = N.pos("VB[PDZ]").noPos("NN.*");
  private static final NodePattern academicCitation = DateChecker.year.and(CommonPatterns.afterSkipping(comma, CommonPatterns.capitalized));

  private static final NodePattern splittable = CommonPatterns.beforeSkipping(commaLike, not(PUNCT).markAs("NextWord"))
    .and(CommonPatterns.afterSkipping(commaLike, N.markAs("PrevWord")))
    .andOr(
      // 1. split `blah, and bleh ...` into two sentences
      N.inFormSequence(1, ",", "and|but").withHead("cc", EnglishTreePatterns.clause.markAs("Conj1")
        .withHead("conj|parataxis",
          skipUp("clausal_comp", rootClause).noDependents("conj|parataxis", N.before("Conj1").withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl"))
        ).andOptionally(N.withPrevSibling(N.withHeadRelation("conj").noDependents("cc.*").withPhraseStart(comma)
          /* bow to him and, more surreptitiously, telegraphed his intention ... */
          .andOr(
            N.withPrevSibling(N.withHeadRelation("conj")).markAs("InsertAnd"),
            N.markAs("CommaToAnd")))
        ).andNot(N.withDependent("mark", N.form("to")))
        .andNot(contrastingCoordination)
        .andNot(misattachedConj)
        .andNot(partialAuxCoordination)
      ).and((cc, match) -> {
        Node conjClause = Objects.requireNonNull(cc.head());
        var intros = addHowever.matches(cc) ? List.of("However, ") : List.of("");

        Node insertAnd = match.findMarkedNode("InsertAnd");
        Node commaToAnd = match.findMarkedNode("CommaToAnd");
        // InsertAnd adds an " and " after an earlier conjunct; CommaToAnd replaces that conjunct's
        // leading comma with " and". Without either mark no extra change is made.
        NodeCorrector moveCc = insertAnd != null ? NodeCorrector.insertAfter(insertAnd.phraseStart(), " and ") :
          commaToAnd != null ? NodeCorrector.replace(commaToAnd.phraseStart(), " and") : null;

        // If the second clause already has its own subject, it can stand alone as a sentence with
        // no pronoun added.
        if (conjClause.hasDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl")) {
          return splitSentence(match, intros, moveCc);
        }

        // the second clause has no subject: start it with a pronoun for the main clause's subject
        Node mainClause = Objects.requireNonNull(conjClause.head());
        Node mainSubject = findSubject(mainClause);
        String pronoun = mainSubject == null ? null : suggestSubjectPronoun(mainClause, mainSubject);
        // Without a usable pronoun for the main subject, the split would leave a subjectless
        // sentence, so nothing is offered.
        if (pronoun == null) return null;
        String capitalizedPronoun = StringTools.uppercaseFirstChar(pronoun);
        String decapitalizedPronoun = "I".equals(pronoun) ? "I" : pronoun.toLowerCase(Locale.ROOT);
        // With the `However, ` intro the pronoun follows it in lower case (except "I"); without an
        // intro the pronoun starts the sentence capitalized.
        return splitSentence(match, intros.stream().map(i -> i.isEmpty() ? capitalizedPronoun + " " : i + decapitalizedPronoun + " ").toList(), moveCc);
      }),
      // 2. add `this is` at the beginning of the second clause
      firstChildPhrase.withHead("mark", clause.afterHead()
        .withHead("advcl", possiblySkipUp("clausal_comp", rootClause))
      ).andOr(
        N.form("to").directlyAfter(comma)
          /* Go if you need to. Or stay. */
          .withHead(not(N.withNextSibling(N.withHeadRelation("conj|parataxis"))))
          .and((node, match) -> splitSentence(match, List.of("This is to "))),
        /* Do it. Because you can. */
        N.form("because").directlyAfter(N.noLemma("be").andNot(N.onlyPos("RB"))
            .noDependents("advmod", N.form("only")))
          .and((mark, match) -> splitSentence(match, List.of("", "This is because ")))
      ),
      // 3. start the second clause as a new sentence with `For`
      N.directlyBefore(
        forExample.and(firstChildPhrase).withHead(N.withHeadRelation("parataxis"))
      ).directlyAfter(comma).and((node, match) -> splitSentence(match, List.of("For "))),
      // 4. move a parenthesized clause at the end into its own sentence
      N.directlyAfter(openingParen
        .before(lastToken.form("[.!?]").directlyAfter(closingParen.markAs("Closing")))
        .andOr(
          firstChildPhrase.withHead("punct",
            or(
              /* We wish them the best; something else! */
              N.withHeadRelation("parataxis"),
              /* attached to the root */
              N.withHead("dep", ROOT)
                .andNot(CommonPatterns.capitalized.before(academicCitation)))),
          // or (a blah) blah-blah.
          N.inFlatTree().directlyBefore(N.noPos("CC"))
            .after(fullClauseIndicator)
            .before(fullClauseIndicator.markAs("ParenClause"))
            .andNot(N.after(or(openingParen, closingParen)))
            .andNot(N.before(or(N.form("who|which|that"), academicCitation).before("ParenClause")))
        )
      ).noMatchUntil("Closing", closingParen)
        .and((nextWord, match) -> {
          // Two tokens back from the first word inside the parentheses is the word before the
          // opening parenthesis.
          Node prevWord = nextWord.neighbor(-2);
          Node closingParen = match.getMarkedNode("Closing");
          Node endPunct = closingParen.neighbor(1);
          NodeCorrector splitStart =
            // "It was. (Which came later.) And more."
            //       ^--- Adding the dot
            NodeCorrector.rawReplace(prevWord.startOffset(), nextWord.endOffset(), prevWord.form() + ". (" + StringTools.uppercaseFirstChar(nextWord.form()));
          NodeCorrector splitEnd =
            // "It was. (Which came later.) And more."
            //                          ^--- Moving the dot back
            NodeCorrector.replaceNodes(closingParen, endPunct, endPunct.form() + closingParen.form());

          return match.withCorrector(splitStart.join(splitEnd)).withReportedRange(prevWord.startOffset(), nextWord.endOffset(), nextWord.tree());
        })
    );

  private static final int MIN_SPLIT_SENTENCE_SIZE = 5;
  private static final String MSG_TEMPLATE = "Long sentences (%s words here) are harder to read, according to the research; consider splitting";

  /**
   * An existing personal pronoun subject is reused as is. Named persons and subjects of ambiguous
   * number get no pronoun, so the split is not offered.
   */
  private static String suggestSubjectPronoun(Node mainClause, Node mainSubject) {
    if (mainSubject.hasPos("PRP")) return mainSubject.form();
    if (CommonPatterns.nerPerson.matches(mainSubject)) return null;
    Number number = SubjectVerbAgreement.subjectNumber(mainSubject, mainClause);
    return number == Number.ambiguous ? null : number == Number.plural ? "they" : "it";
  }


  // Since we check against the whole sentence trees and not their parts, we almost certainly missed
  // some of the existing punctuation marks which separated it into parts.
  // Such rare cases might include `....". What? What?"` or `. Citation needed`.
  // These patterns should ideally work only with full trees, but might work on tree fragments too
  private static final NodePattern innerSentenceLikeBoundary = N.form("[.;:]").andNot(lastWord);
  private static final NodePattern suppressRule = or(innerSentenceLikeBoundary, PunctuationRules.wordInternalSentenceBoundary);

  private static final NodePattern word = letterWord.andOr(
    // this avoids opening a lot of false positives with URLs and irc logs.
    // as a compromise, `a.b-c.d-e` won't be parsed as multiple words but `a.b-c 123` would still be
    not(N.noSpaceBefore().directlyAfter(or(HYPHEN_NODE, letterWord))),
    N.withNeighbor(-2, withNumberLikeForm)
  );

  static NodeMatch checkTree(Tree tree) {
    // broken/unstructured sentences might create no tree nodes
    if (tree.nodes().isEmpty() && tree.text().trim().length() > 80) {
      tree = tree.getFlatTree();
    }

    List<Node> nodes = tree.nodes();
    // Any inner sentence-like boundary or word-internal boundary means the tree probably joins
    // several sentences, so the whole check is skipped rather than counting them as one.
    if (nodes.size() < LIMIT || nodes.stream().anyMatch(suppressRule::matches)) return null;

    // we probably don't want to report badly extracted texts (e.g., in logs without tree nodes), which "might" have a lot of words
    List<Node> words = nodes.stream().filter(word::matches).toList();
    long newLineCount = tree.text().chars().filter(nl -> nl == '\n').count();
    // Integer division: with 41 words, 20 or more newlines suppress the report, treating the text
    // as a badly extracted block rather than prose.
    if (newLineCount >= words.size() / 2) return null;

    // a making-doubly-sure check: this might happen when text has crazy tokenization like `yada..yada.`
    if (words.size() < LIMIT) return null;

    String message = MSG_TEMPLATE.formatted(words.size());

    // Splitting is not offered when the sentence already has a comma splice; in that case only the
    // generic report below is returned.
    if (nodes.stream().noneMatch(PunctuationRules.commaSplicing::matches)) {
      // Splitting is tried only from the sixth word up to the sixth-from-last, so each half keeps
      // at least five words; with 42 words, i runs from 5 to 36.
      for (int i = MIN_SPLIT_SENTENCE_SIZE; i < words.size() - MIN_SPLIT_SENTENCE_SIZE; i++) {
        NodeMatch match = splittable.match(words.get(i));
        if (match != null) {
          return match.withMessage(message).withActions(ActionSuggestion.SHORTEN);
        }
      }
    }

    NodeMatch match = NodeMatch.EMPTY.withActions(ActionSuggestion.SHORTEN);
    Node lastNode = nodes.getLast();
    // A sentence that does not end in punctuation, or ends in a comma, semicolon or colon, is
    // marked as possibly unfinished so that kind of report can be suppressed separately.
    if (!punctForm.matches(lastNode) || lastNode.hasForm("[,;:]")) {
      match = match.withSuppressableKind(NodeMatch.SuppressableKind.UNFINISHED_SENTENCE);
    }
    String trimmed = tree.text().trim();
    return match
      .withReportedRange(CommonPatterns.withPrevWord(lastNode), tree)
      .withReportedRange(TextRange.fromLength(tree.text().indexOf(trimmed), trimmed.length()), tree, ReportingKind.Hover)
      .withAnchor(lastNode).withMessage(message);
  }

  static NodeMatch splitSentence(NodeMatch match, List<String> intros) {
    return splitSentence(match, intros, null);
  }

  private static NodeMatch splitSentence(NodeMatch match, List<String> intros, @Nullable NodeCorrector additional) {
    Node prevWord = match.getMarkedNode("PrevWord");
    Node nextWord = match.getMarkedNode("NextWord");
    String sentenceEnd = prevWord.form();
    if (beforeAposOrQuote.matches(prevWord)) {
      String quote = prevWord.neighbor(1).form();
      // The dot goes inside or outside the closing quote depending on the
      // punctuation-before-quotes variant, giving either `word."` or `word".`.
      sentenceEnd += (punctBeforeQuotesVariant.matches(prevWord) ? "." + quote : quote + ".");
    } else {
      sentenceEnd += ".";
    }


    TextRange range = new TextRange(prevWord.startOffset(), nextWord.endOffset());
    for (String intro : intros) {
      // An empty intro capitalizes the next word to start the new sentence; a non-empty intro
      // keeps its case because the intro itself starts the sentence.
      String replacement = sentenceEnd + " " + intro
                           + (intro.isEmpty() ? StringTools.uppercaseFirstChar(nextWord.form()) : nextWord.form());
      // Each intro adds its own corrector, so several intros become several alternative
      // suggestions, each joined with the same additional change.
      match = match.withCorrector(NodeCorrector.rawReplace(range, replacement).join(additional));
    }

    return match.withReportedRange(range, nextWord.tree()).withReportedRange(withPrevWord(prevWord), prevWord.tree());
  }
}
