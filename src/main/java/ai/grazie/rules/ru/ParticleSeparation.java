/*
 * Builds one composite NodePattern that flags Russian words whose joining is wrong. It catches a
 * hyphen that should be absent, a hyphen that is missing, a space that should be absent, or a
 * merged word that should be split, by matching over the dependency tree. pattern() ORs many
 * alternatives built from the static helper patterns and from private factory methods.
 * Alternatives mark nodes with markAs so that messages ($Name) and correctors can refer to them
 * later. Correctors come from addHyphen, concatWithPrev, replaceNodes or plain replace. Merges are
 * checked against the tree's tagger or spellchecker through treeSupport(). The two agreement
 * helpers and matches() back the lambda conditions.
 */
package ai.grazie.rules.ru;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.PhraseCommaChange;
import ai.grazie.rules.common.Valence;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.ReportingKind;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;

import java.util.List;
import java.util.Objects;

/**
 * Holds only static patterns and helpers, so it is never instantiated. The package-visible entry
 * point is pattern().
 */
class ParticleSeparation {
  /**
   * Interrogative pronouns.
   */
  static final NodePattern interrogativePronoun =
    NodePattern.N.lemma("\u043a\u0442\u043e|\u0447\u0442\u043e|\u043a\u0430\u043a\u043e\u0439|\u043a\u0430\u043a|\u0441\u043a\u043e\u043b\u044c\u043a\u043e|\u0447\u0435\u0439|\u0433\u0434\u0435|\u043a\u0443\u0434\u0430|\u043e\u0442\u043a\u0443\u0434\u0430|\u0437\u0430\u0447\u0435\u043c|\u043f\u043e\u0447\u0435\u043c\u0443|\u043e\u0442\u0447\u0435\u0433\u043e|\u043a\u043e\u0433\u0434\u0430");

  /**
   * Particle forms that the first alternative of pattern() reports when they are hyphenated to a
   * preceding word. They are also excluded from requiringHyphenTaki and from the word allowed
   * before ka.
   */
  private static final NodePattern noHyphenParticle =
    NodePattern.N.form("\u0431\u044b?|\u0436\u0435?|\u043b\u0438|\u043b\u044c|\u0432\u0435\u0434\u044c|\u0432\u043e\u0442|\u043c\u043e\u043b|\u0434\u0430\u0436\u0435|\u0434\u0435\u0441\u043a\u0430\u0442\u044c|\u0432\u043e\u043d|\u0431\u0443\u0434\u0442\u043e");

  /**
   * Words after which taki needs a hyphen: verb, adverb or particle tags, minus noHyphenParticle,
   * minus a cc dependent, and minus anything directly after a hyphen node. The lemma exclusion is
   * narrowed by noForm, so nodes with those lemmas whose form does match the form regex still
   * qualify. The same pattern drives both taki branches: as is it adds a hyphen, and negated it
   * removes one.
   */
  private static final NodePattern requiringHyphenTaki =
    NodePattern.N.pos("VB.*|ADV|PARTICLE").andNot(noHyphenParticle)
                            .andNot(NodePattern.N.lemma("\u0432\u0435\u0441\u044c|\u0447\u0442\u043e|\u0442\u043e").noForm("\u0432\u0441[\u0435\u0451]"))
                            .noHeadRelation("cc")
                            .andNot(NodePattern.N.directlyAfter(CommonPatterns.HYPHEN_NODE));
  /**
   * Any POS-tagged node except those matching capitalizedMiddle. It is used both as the word
   * before ka and as one of the allowed words after it.
   */
  private static final NodePattern russianWord = NodePattern.N.anyPos().andNot(CommonPatterns.capitalizedMiddle);


  /**
   * Matches any tag containing a ":TRANS:" segment. In the first alternative of pattern() it
   * identifies a head that takes an obj.
   */
  private static final NodePattern transitive =
    NodePattern.N.pos(".*:TRANS:.*");

  // Replaces the gap after the node with a hyphen
  private static final NodePattern addHyphen =
    NodePattern.custom((node, match) -> match.withCorrector(NodeCorrector.rawReplace(
      node.endOffset(), Objects.requireNonNull(node.nextNode()).startOffset(),"-"))
           ).and(CommonPatterns.reportWithNext);

  /**
   * Either a positive masculine adjective tag ending in D, or one of two fixed forms. It is used
   * by both hyphen-adding branches of the po alternative.
   */
  private static final NodePattern poDativeAdj =
    NodePattern.or(NodePattern.N.pos("ADJ:Posit:Masc:D"),
                   NodePattern.N.form("\u0434\u0440\u0443\u0433\u043e\u043c\u0443|\u0432\u0441\u044f\u043a\u043e\u043c\u0443"));


  // Joins the node with the previous one if the spellchecker accepts the result
  private static final NodePattern concatWithPrev = NodePattern.N.and((node, match) -> {
    // Every use attaches this after a pattern that guarantees a preceding node: a sequence with
    // index 1 or higher, or a directlyAfter/directlyBefore neighbour. On a first node,
    // requireNonNull would throw.
    Node prev = Objects.requireNonNull(node.prevNode());
    // The lowercased forms are glued with no separator, so forms "Ab" and "c" give "abc". The gap
    // or hyphen between them is dropped.
    String concat = prev.lowForm() + node.lowForm();
    // A null result makes this condition fail, so the enclosing alternative reports nothing at
    // all, not just nothing without a fix.
    if (!node.tree().treeSupport().isAcceptedBySpellchecker(concat)) {
      return null;
    }

    // The replacement spans from the start of prev to the end of node and uses the lowercased
    // concatenation.
    return match.withCorrector(NodeCorrector.replaceNodes(prev, node, concat));
  });

  /**
   * koe, ka and taki are package-visible, while tomuSemu stays private. All four match on the
   * exact form regex, not the lemma.
   */
  static final NodePattern koe = NodePattern.N.form("\u043a\u043e\u0435|\u043a\u043e\u0439");
  static final NodePattern ka = NodePattern.N.form("\u0442?\u043a\u0430|\u0442\u043a\u043e|\u0434\u0435");
  static final NodePattern taki = NodePattern.N.form("\u0442\u0430\u043a\u0438");
  private static final NodePattern tomuSemu = NodePattern.N.form("\u044d?\u0442\u043e\u043c\u0443|\u0441\u0435\u043c\u0443");

  /**
   * Each call builds a fresh OR of all alternatives. Alternatives that end with concatWithPrev or
   * a lambda may still fail after their structural conditions succeed.
   */
  static NodePattern pattern() {
    // Particle after "word-": the hyphen must be index 1 of a lowercase-letters-or-digits word
    // followed by "-", with no space after it. A particular reduplicated three-token sequence is
    // excluded. Through andOr, the hyphen is either directly after a specific word whose
    // transitive head has an obj after it, or it gets a corrector that turns it into a space.
    return NodePattern.or(
      // particles that are written without a hyphen
      noHyphenParticle.includeIntoReport()
        .andNot(NodePattern.N.inFormSequence(2, new String[]{"\u0432\u043e\u0442", "-", "\u0432\u043e\u0442"}))
        .directlyAfter(NodePattern.N.inFormSequence(1, new String[]{"[\u0430-\u044f\u04510-9]+", "-"})
                         .noSpaceAfter().reportEverythingTouched()
                         .andOr(NodePattern.N.directlyAfter(
                                  NodePattern.N.form("\u0447\u0442\u043e").markAs("\u0427\u0442\u043e")
                                    .withHead(transitive.withDependent("obj", NodePattern.N.after("\u0427\u0442\u043e")))),
                                NodePattern.N.correct(NodeCorrector.replace(" "))))
        .and((particle, match) -> {
          // The particle's predecessor is the hyphen and the hyphen's predecessor is the word. The
          // directlyAfter sequence guarantees both exist.
          Node hyphen = Objects.requireNonNull(particle.prevNode());
          Node prev = Objects.requireNonNull(hyphen.prevNode());
          // Uses the original-case forms, unlike concatWithPrev, so a capitalized word keeps its
          // capital in the suggestion.
          String concat = prev.form() + particle.form();
          // hasPos(".*") holds when the tagger gives the glued token any tag at all. Only then is
          // a merge corrector spanning word through particle added.
          if (prev.tree().treeSupport().tagToken(concat).hasPos(".*")) {
            match = match.withCorrector(NodeCorrector.replaceNodes(prev, particle, concat));
          }
          // The message is set whether or not the merge corrector was added, and it quotes the
          // particle in lower case.
          return match.withMessage("\u0427\u0430\u0441\u0442\u0438\u0446\u0430 \u00ab" + particle.lowForm()
                                   + "\u00bb \u043f\u0438\u0448\u0435\u0442\u0441\u044f \u0431\u0435\u0437 \u0434\u0435\u0444\u0438\u0441\u0430");
        }),

      NodePattern.N.form("\u0431\u044b")
        .directlyAfter(NodePattern.N.form("\u0447\u0442\u043e").withHeadRelation("mark"))
        .withHeadRelation("goeswith")
        .message("\u0415\u0441\u043b\u0438 \u0432\u044b \u043e\u043f\u0438\u0441\u044b\u0432\u0430\u0435\u0442\u0435 \u0446\u0435\u043b\u044c, \u0442\u043e \u00ab\u0447\u0442\u043e\u0431\u044b\u00bb \u043f\u0438\u0448\u0435\u0442\u0441\u044f \u0441\u043b\u0438\u0442\u043d\u043e")
        .and(concatWithPrev),

      RussianTreePatterns.toLiboNibud.includeIntoReport()
                       .directlyAfter(interrogativePronoun.includeIntoReport())
                       .noHeadRelation("obj|cc")
                       .andNot(NodePattern.N.withHeadRelation("det").beforeHead())
                       .andNot(NodePattern.N.form("\u0442\u043e").withHead("goeswith",
                                              NodePattern.N.withHead("nsubj",
                                                       NodePattern.N.withDependent("obj")))
                                     .directlyBefore(NodePattern.N.pos(".*:Neut:.*")))
                       .andOr(NodePattern.N.noDependents("acl.*"),
                              NodePattern.N.directlyAfter(NodePattern.N.form("\u0447\u0442\u043e").withHeadRelation("nsubj.*|i?obj|obl")))
                       .and((remainder, match) -> {
                         // The node directly before remainder is the interrogative pronoun, so
                         // prevEnd is where the pronoun ends.
                         int prevEnd = Objects.requireNonNull(remainder.prevNode()).endOffset();
                         String form = remainder.form();
                         // This applies only for two of the particle forms, and only when the
                         // exact same form (case-sensitive equals) appears again later. skip(1)
                         // drops remainder itself from the forward stream.
                         if (remainder.hasForm("\u0442\u043e|\u043b\u0438\u0431\u043e") &&
                             remainder.forward().skip(1).anyMatch(n -> n.form().equals(form))) {
                           // Offsets are raw, so with the pronoun ending at 10 and remainder
                           // starting at 11, character range 10–11 becomes ": ".
                           match = match.withCorrector(NodeCorrector.rawReplace(prevEnd, remainder.startOffset(), ": "));
                         }
                         // The match is returned either way. The addHyphen condition that follows
                         // then also attaches its hyphen corrector to the pronoun.
                         return match;
                       })
                       .and(NodePattern.N.directlyAfter(addHyphen))
                       .message("\u0427\u0430\u0441\u0442\u0438\u0446\u0430 \u00ab$_\u00bb \u0432 \u043d\u0435\u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0451\u043d\u043d\u044b\u0445 \u043c\u0435\u0441\u0442\u043e\u0438\u043c\u0435\u043d\u0438\u044f\u0445 \u043f\u0438\u0448\u0435\u0442\u0441\u044f \u0447\u0435\u0440\u0435\u0437 \u0434\u0435\u0444\u0438\u0441"),

      koe.includeIntoReport().andOr(
        NodePattern.N.directlyBefore(interrogativePronoun.includeIntoReport())
          .and(addHyphen).message("\u0427\u0430\u0441\u0442\u0438\u0446\u0430 \u00ab$_\u00bb \u0432 \u043d\u0435\u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0451\u043d\u043d\u044b\u0445 \u043c\u0435\u0441\u0442\u043e\u0438\u043c\u0435\u043d\u0438\u044f\u0445 \u043f\u0438\u0448\u0435\u0442\u0441\u044f \u0447\u0435\u0440\u0435\u0437 \u0434\u0435\u0444\u0438\u0441"),
        NodePattern.N.inFormSequence(0, new String[]{".*", "-", ".*", "-", ".*"})
          .and((node, match) -> {
            // inFormSequence(0, ...) with five slots guarantees koe plus four following nodes:
            // koe, hyphen, middle, hyphen, last.
            List<Node> nodes = node.forward().limit(5).toList();
            // The middle token must be a preposition and the last an interrogative pronoun. Any
            // other five-token hyphen chain fails.
            if (nodes.get(2).hasPos("PREP") && interrogativePronoun.matches(nodes.get(4))) {
              // Reports all five nodes and turns both hyphens into spaces, so "A-B-C" becomes "A B
              // C".
              return match
                .withReportedNodes(nodes)
                .withCorrector(NodeCorrector.replace(nodes.get(1), " ")
                                 .join(NodeCorrector.replace(nodes.get(3), " ")))
                .withMessage("\u0427\u0430\u0441\u0442\u0438\u0446\u0430 \u00ab" + node.lowForm() + "\u00bb \u0441 \u043f\u0440\u0435\u0434\u043b\u043e\u0433\u043e\u043c \u043f\u0438\u0448\u0435\u0442\u0441\u044f \u0440\u0430\u0437\u0434\u0435\u043b\u044c\u043d\u043e");
            }
            return null;
          })
      ),

      NodePattern.N.inFormSequence(1, new String[]{"\u0442\u0430\u043a", "\u043a\u0430"})
        .correct(NodeCorrector.replace("\u043a\u0430\u043a"))
        .message("\u041e\u043f\u0435\u0447\u0430\u0442\u043a\u0430 \u0432 \u00ab\u0442\u0430\u043a \u043a\u0430\u043a\u00bb?"),

      ka.includeIntoReport()
        .directlyAfter(russianWord
                         .andNot(NodePattern.PUNCT).andNot(noHyphenParticle).includeIntoReport()
                         .and(addHyphen))
        .directlyBefore(NodePattern.or(russianWord, NodePattern.PUNCT.andNot(CommonPatterns.HYPHEN_NODE.noSpaceBefore())))
        .message("\u0427\u0430\u0441\u0442\u0438\u0446\u0430 \u00ab$_\u00bb \u043f\u0438\u0448\u0435\u0442\u0441\u044f \u0447\u0435\u0440\u0435\u0437 \u0434\u0435\u0444\u0438\u0441"),

      taki.includeIntoReport()
        .andOr(
          NodePattern.N.directlyAfter(requiringHyphenTaki.and(addHyphen))
            .message("\u0427\u0430\u0441\u0442\u0438\u0446\u0430 \u00ab\u0442\u0430\u043a\u0438\u00bb \u043f\u043e\u0441\u043b\u0435 \u0433\u043b\u0430\u0433\u043e\u043b\u043e\u0432, \u043d\u0430\u0440\u0435\u0447\u0438\u0439 \u0438\u043b\u0438 \u0447\u0430\u0441\u0442\u0438\u0446 \u043f\u0438\u0448\u0435\u0442\u0441\u044f \u0447\u0435\u0440\u0435\u0437 \u0434\u0435\u0444\u0438\u0441")
                 .and((node, match) -> {
                   // Reports from the end of the preceding word to the end of taki. If the word
                   // ends at 5 and taki spans 6–10, the range is 5–10 and covers the gap where the
                   // hyphen goes.
                   int prevEnd = Objects.requireNonNull(node.prevNode()).endOffset();
                   return match.withReportedRange(new TextRange(prevEnd, node.endOffset()), node.tree());
                 }),
          NodePattern.N.directlyAfter(
            NodePattern.N.form("-").includeIntoReport()
                  .directlyAfter(
                    NodePattern.not(requiringHyphenTaki).includeIntoReport())
                  .correct(NodeCorrector.replace(" ")))
            .message("\u0427\u0430\u0441\u0442\u0438\u0446\u0430 \u00ab\u0442\u0430\u043a\u0438\u00bb \u043d\u0435 \u043f\u043e\u0441\u043b\u0435 \u0433\u043b\u0430\u0433\u043e\u043b\u043e\u0432, \u043d\u0430\u0440\u0435\u0447\u0438\u0439 \u0438\u043b\u0438 \u0447\u0430\u0441\u0442\u0438\u0446 \u043f\u0438\u0448\u0435\u0442\u0441\u044f \u0440\u0430\u0437\u0434\u0435\u043b\u044c\u043d\u043e")
        ),

      takjeConfusion(),

      NodePattern.N.form("\u043f\u043e").includeIntoReport().andOr(
        NodePattern.or(
          NodePattern.N.directlyBefore(
            poDativeAdj
              .and(CommonPatterns.possiblySkipUp("obl", NodePattern.N.withHead(RussianTreePatterns.clause)))
              .noForm(".*[\u0446\u0441]\u043a\u043e\u043c\u0443")
              .includeIntoReport().markAs("Dative")
          ).withHead("case",
                     NodePattern.N.noDependents(NodePattern.N.afterHead())
                       .andOr(NodePattern.N.alreadyMarkedAs("Dative").noPos("NN.*").andNot(CommonPatterns.capitalizedMiddle),
                              NodePattern.N.pos("ADV").directlyAfter("Dative"))),
          NodePattern.N.withHeadRelation("advmod").directlyBefore(poDativeAdj.markAs("Dative")))
          .message("\u041d\u0430\u0440\u0435\u0447\u0438\u0435 \u00ab\u043f\u043e-$Dative\u00bb \u043f\u0438\u0448\u0435\u0442\u0441\u044f \u0447\u0435\u0440\u0435\u0437 \u0434\u0435\u0444\u0438\u0441").and(addHyphen),

        NodePattern.N.withNeighbor(1, NodePattern.N.form("-").includeIntoReport().correct(NodeCorrector.replace(" ")))
          .withNeighbor(2, NodePattern.N.pos("ADJ:.*:D").includeIntoReport().markAs("Dative"))
          .andOr(NodePattern.N.withHead("case",
                          NodePattern.N.markAs("Noun").onlyPos("NN.*")
                            .and(Case.D.posPattern)
                            .after("Dative")),
                 NodePattern.N.withNeighbor(3, NodePattern.N.markAs("Noun").onlyPos("NN.*").and(Case.D.posPattern)))
          .and((node, match) -> {
            // Candidate inflections come from the adjective's POS tags, while the noun's come
            // through fromNPHead.
            List<InflectedForm> adjForms = InflectedForm.fromPosTags(match.getMarkedNode("Dative"));
            List<InflectedForm> nounForms = InflectedForm.fromNPHead(match.getMarkedNode("Noun"));
            // The branch matches only when some Case.D reading of the adjective agrees with some
            // noun reading. Otherwise the hyphen-removal suggestion is dropped.
            return agreeByGenderInDative(adjForms, nounForms) ? match : null;
          })
          .message("\u0421\u043b\u043e\u0432\u043e\u0441\u043e\u0447\u0435\u0442\u0430\u043d\u0438\u0435 \u00ab\u043f\u043e $Dative $Noun\u00bb \u043f\u0438\u0448\u0435\u0442\u0441\u044f \u0440\u0430\u0437\u0434\u0435\u043b\u044c\u043d\u043e"),

        CommonPatterns.beforeSkipping(
          CommonPatterns.HYPHEN_NODE,
          tomuSemu
              .markAs("Tomu").noHeadRelation("det")
              .andNot(NodePattern.N.directlyBefore(CommonPatterns.comma))
              .andNot(NodePattern.N.withHead(NodePattern.N.lemma("\u0441\u0443\u0434\u0438\u0442\u044c")))
        ).message("\u0412\u044b \u0438\u043c\u0435\u043b\u0438 \u0432 \u0432\u0438\u0434\u0443 \u00ab\u043f\u043e$Tomu\u00bb?"
        ).and((po, match) -> {
          // The "Tomu" node is the word after po. beforeSkipping lets an optional hyphen sit
          // between them.
          Node tomu = match.getMarkedNode("Tomu");
          // Because replaceNodes spans po through the marked node, any hyphen or space between
          // them is removed. The marked word keeps its original case after the literal prefix.
          return match.withCorrector(NodeCorrector.replaceNodes(po, tomu, "\u043f\u043e" + tomu.form()));
        })
      ),

      NodePattern.N.inFormSequence(1, new String[]{"\u043f\u043e\u043b", "\u0433\u043e\u0434\u0430|\u0433\u043e\u0434\u0438\u043a\u0430"}).reportEverythingTouched()
            .message("\u0421\u043b\u043e\u0432\u043e \u00ab\u043f\u043e\u043b$_\u00bb \u043f\u0438\u0448\u0435\u0442\u0441\u044f \u0441\u043b\u0438\u0442\u043d\u043e").and(concatWithPrev),

      NodePattern.N.form("\u043f\u043e\u043b[\u043b\u0430\u0435\u0451\u0438\u043e\u0443\u044d\u044e\u044f].+").noPos().andNot(CommonPatterns.capitalizedMiddle).and((node, match) -> {
        // The form regex plus noPos means the tagger did not recognise the whole glued word, which
        // is why the remainder is tagged separately below.
        String low = node.lowForm();
        // The longer prefix followed by an adjective-tagged remainder is treated as correct and
        // yields no report.
        if (low.startsWith("\u043f\u043e\u043b\u0443") && node.tree().treeSupport().tagToken(low.substring("\u043f\u043e\u043b\u0443".length())).hasPos("ADJ.*")) {
          return null;
        }

        // Strips the shorter prefix by its literal length, so whole keeps the letter or vowel that
        // the form regex required right after the prefix.
        String whole = low.substring("\u043f\u043e\u043b".length());
        Tree.Token taggedWhole = node.tree().treeSupport().tagToken(whole);
        // A remainder tagged only as a name or surname is skipped. Any other known remainder gets
        // a hyphen inserted after the prefix, with a message chosen by the remainder's first
        // letter.
        if (taggedWhole.hasPos(".*")) {
          return taggedWhole.hasPos("NN:(Name|Fam).*") ? null :
                 match.withMessage(
                   "\u0427\u0430\u0441\u0442\u0438\u0446\u0430 \u00ab\u043f\u043e\u043b\u00bb \u0441\u043e \u0441\u043b\u043e\u0432\u0430\u043c\u0438 \u043d\u0430 " +
                   (whole.startsWith("\u043b") ? "\u00ab\u043b\u00bb" : "\u0433\u043b\u0430\u0441\u043d\u0443\u044e \u0431\u0443\u043a\u0432\u0443") +
                   " \u043f\u0438\u0448\u0435\u0442\u0441\u044f \u0447\u0435\u0440\u0435\u0437 \u0434\u0435\u0444\u0438\u0441").withCorrector(NodeCorrector.replace(node, "\u043f\u043e\u043b-" + whole));
        }
        // The remainder is unknown to the tagger, so the split cannot be checked and nothing is
        // reported.
        return null;
      }),

      NodePattern.N.inFormSequence(1, new String[]{"\u043d\u0438", "\u0436\u0435"}).reportEverythingTouched().message(
        "\u041f\u0440\u0438\u043b\u0430\u0433\u0430\u0442\u0435\u043b\u044c\u043d\u043e\u0435 \u00ab\u043d\u0438\u0436\u0435\u00bb \u043f\u0438\u0448\u0435\u0442\u0441\u044f \u0441\u043b\u0438\u0442\u043d\u043e").and(concatWithPrev),

      NodePattern.N.form("\u043d\u0438\u0436\u0435|\u0432\u044b\u0448\u0435").directlyBeforeHead().directlyBefore(
        NodePattern.N.pos("PT:.*").noHeadRelation("amod").markAs("PT").and(concatWithPrev)
      ).message("\u041f\u0440\u0438\u0447\u0430\u0441\u0442\u0438\u0435 \u00ab$_$PT\u00bb \u043f\u0438\u0448\u0435\u0442\u0441\u044f \u0441\u043b\u0438\u0442\u043d\u043e"),

      NodePattern.N.inFormSequence(1, new String[]{"\u043d\u0430", "\u0441\u0447[\u0435\u0451]\u0442"}).reportEverythingTouched()
        .directlyBefore(NodePattern.N.form("\u0442\u043e\u0433\u043e").withDependent("acl|advcl")
        ).message("\u041f\u0440\u0435\u0434\u043b\u043e\u0433 \u00ab\u043d\u0430\u0441\u0447\u0451\u0442\u00bb \u043f\u0438\u0448\u0435\u0442\u0441\u044f \u0441\u043b\u0438\u0442\u043d\u043e")
        .and(concatWithPrev),

      NodePattern.or(NodePattern.N.inFormSequence(1, new String[]{"\u043d\u0430", "\u043a\u0430\u043d\u0443\u043d\u0435|\u043f\u0440\u043e\u0442\u0438\u0432"}),
         NodePattern.N.inFormSequence(1, new String[]{"\u0441|\u043f\u043e", "\u0432\u0435\u0440\u0445|\u0432\u044b\u0448\u0435"}),
         NodePattern.N.inFormSequence(1, new String[]{"\u0441\u043e", "\u0433\u043b\u0430\u0441\u043d\u043e"}),
         NodePattern.N.inFormSequence(1, new String[]{"\u043f\u043e", "\u043c\u0438\u043c\u043e|\u0434\u043e"}),
         NodePattern.N.inFormSequence(1, new String[]{"\u0432", "\u0434\u043e\u043b\u044c|\u0433\u043b\u0443\u0431\u044c|\u0437\u0430\u043c\u0435\u043d"})
        ).andNot(CommonPatterns.capitalizedMiddle).reportEverythingTouched()
        .directlyAfter(NodePattern.N.markAs("Prep"))
        .message("\u0421\u043b\u043e\u0432\u043e \u00ab$Prep$_\u00bb \u043f\u0438\u0448\u0435\u0442\u0441\u044f \u0441\u043b\u0438\u0442\u043d\u043e").and(concatWithPrev),

      NodePattern.N.inFormSequence(1, new String[]{"\u0432", "\u0432\u0438\u0434\u0443"}).reportEverythingTouched()
        .withHead("fixed", NodePattern.N.withHead(NodePattern.N.pos(".*:R")))
        .message("\u041f\u0440\u0435\u0434\u043b\u043e\u0433 \u00ab\u0432\u0432\u0438\u0434\u0443\u00bb (\u0447\u0435\u0433\u043e-\u043b\u0438\u0431\u043e) \u043f\u0438\u0448\u0435\u0442\u0441\u044f \u0441\u043b\u0438\u0442\u043d\u043e").and(concatWithPrev),

      NodePattern.N.inFormSequence(1, new String[]{"\u0432", "\u043f\u0440\u0430\u0432\u0435"}).reportEverythingTouched()
        .markAs("\u041f\u0440\u0430\u0432\u0435")
        .directlyBefore(NodePattern.N.after("\u041f\u0440\u0430\u0432\u0435")
                          .inPhrase(NodePattern.or(RussianTreePatterns.infinitive,
                                       RussianTreePatterns.clause.withDependent("aux.*", RussianTreePatterns.infinitive))))
        .message("\u041d\u0430\u0440\u0435\u0447\u0438\u0435 \u00ab\u0432\u043f\u0440\u0430\u0432\u0435\u00bb (\u0447\u0442\u043e-\u043b\u0438\u0431\u043e \u0441\u0434\u0435\u043b\u0430\u0442\u044c) \u043f\u0438\u0448\u0435\u0442\u0441\u044f \u0441\u043b\u0438\u0442\u043d\u043e")
        .and(concatWithPrev),

      NodePattern.N.inFormSequence(1, new String[]{"\u0432", "\u043f\u043e\u0441\u043b\u0435\u0434\u0441\u0442\u0432\u0438[\u0435\u0438]"}).reportEverythingTouched()
        .message("\u041d\u0430\u0440\u0435\u0447\u0438\u0435 \u00ab\u0432\u043f\u043e\u0441\u043b\u0435\u0434\u0441\u0442\u0432\u0438\u0438\u00bb \u043f\u0438\u0448\u0435\u0442\u0441\u044f \u0441\u043b\u0438\u0442\u043d\u043e")
        .directlyAfter(NodePattern.N.markAs("Prep"))
        .correct(NodeCorrector.replaceNodes(NodePointer.marked("Prep"), NodePointer.anchor(), "\u0432\u043f\u043e\u0441\u043b\u0435\u0434\u0441\u0442\u0432\u0438\u0438")),

      NodePattern.N.form("\u0432\u0432\u0438\u0434\u0443").withHead("advmod", NodePattern.N.lemma("\u0438\u043c\u0435\u0442\u044c"))
        .message("\u0421\u043b\u043e\u0432\u043e\u0441\u043e\u0447\u0435\u0442\u0430\u043d\u0438\u0435 \u00ab\u0438\u043c\u0435\u0442\u044c \u0432 \u0432\u0438\u0434\u0443\u00bb \u043f\u0438\u0448\u0435\u0442\u0441\u044f \u0440\u0430\u0437\u0434\u0435\u043b\u044c\u043d\u043e")
        .correct(NodeCorrector.replace("\u0432 \u0432\u0438\u0434\u0443")),

      voVremya(),

      naUdachu(),

      naVstrechu(),

      napodobie(),

      vsledstvie(),

      NodePattern.or(NodePattern.N.inFormSequence(1, new String[]{"\u043d\u0430|\u0441|\u0432|\u043a|\u0434\u043e|\u043f\u043e", "\u0432\u0435\u0440\u0445\u0443"}),
         NodePattern.N.inFormSequence(1, new String[]{"\u0441|\u0432|\u043a|\u0434\u043e|\u043f\u043e", "\u043d\u0438\u0437\u0443"}),
         NodePattern.N.inFormSequence(1, new String[]{"\u0441", "\u0434\u0443\u0440\u0443"}),
         NodePattern.N.form("\u0440\u0430\u043d\u0435\u0435").markAs("\u0420\u0430\u043d\u0435\u0435").directlyAfter(NodePattern.N.form("\u0437\u0430").withHead("case", NodePattern.N.alreadyMarkedAs("\u0420\u0430\u043d\u0435\u0435"))),
         NodePattern.N.inFormSequence(1, new String[]{"\u043f\u043e", "\u0441\u0435\u0440\u0435\u0434\u0438\u043d\u0435"})
        ).reportEverythingTouched()
        .noDependents("nmod").directlyAfter(NodePattern.N.markAs("Prep"))
        .message("\u041d\u0430\u0440\u0435\u0447\u0438\u0435 \u00ab$Prep$_\u00bb \u043f\u0438\u0448\u0435\u0442\u0441\u044f \u0441\u043b\u0438\u0442\u043d\u043e")
        .and(concatWithPrev)
    );
  }

  /**
   * Needs a Case.D form in forms1 that agrees with any form in forms2. An empty list on either
   * side gives false.
   */
  private static boolean agreeByGenderInDative(List<InflectedForm> forms1, List<InflectedForm> forms2) {
    // Only the first list is filtered by case, so noun readings are tested against Case.D
    // adjective readings only.
    return forms1.stream().anyMatch(af ->
      af.caze == Case.D && forms2.stream().anyMatch(nf -> agreeByGender(af, nf)));
  }

  /**
   * unify returns null on conflicting features, which counts as disagreement.
   */
  private static boolean agreeByGender(InflectedForm f1, InflectedForm f2) {
    InflectedForm unified = f1.unify(f2);
    // A singular result whose gender is still null is rejected, so an adjective with unknown
    // gender agrees only through a plural reading.
    return unified != null && (unified.gender != null || unified.number == InflectedForm.Number.PL);
  }

  /**
   * Two-token sequence anchored on the second token. The obl head must have a valence without the
   * named argument key before the tokens are merged.
   */
  private static NodePattern naUdachu() {
    return NodePattern.N.inFormSequence(1, new String[]{"\u043d\u0430", "\u0443\u0434\u0430\u0447\u0443"}).reportEverythingTouched()
      .withHead("obl", RussianValences.withoutArg("\u043d\u0430\u0412"))
      .message("\u041d\u0430\u0440\u0435\u0447\u0438\u0435 \u00ab\u043d\u0430\u0443\u0434\u0430\u0447\u0443\u00bb \u043f\u0438\u0448\u0435\u0442\u0441\u044f \u0441\u043b\u0438\u0442\u043d\u043e").and(concatWithPrev);
  }

  /**
   * Two alternatives. The first joins the split pair when it acts as a fixed adverbial, after
   * several exclusions. The second splits the merged form when a Case.R-tagged word follows it.
   */
  private static NodePattern voVremya() {
    return NodePattern.or(
      NodePattern.N.inFormSequence(1, new String[]{"\u0432\u043e", "\u0432\u0440\u0435\u043c\u044f"}).reportEverythingTouched()
        .markAs("Vremya")
        .andOr(NodePattern.N.directlyAfterHead().withHead("fixed", NodePattern.N.withHead(NodePattern.N).noDependents(NodePattern.N.after("Vremya"))),
               NodePattern.N.withDependent("case", NodePattern.N.directlyBeforeHead()).noDependents(NodePattern.N.afterHead())
             )
          .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("\u043e\u043d\u043e").afterHead()))
          .andNot(NodePattern.N.directlyBefore(NodePattern.N.inPhrase(Case.R.posPattern.after("Vremya"))))
          .andNot(NodePattern.N.directlyAfter(NodePattern.N.withHead("case", NodePattern.N.after("Vremya"))))
          .andNot(NodePattern.N.directlyBefore(NodePattern.or(RussianTreePatterns.anyQuotation,
                                    RussianTreePatterns.foreignWord
          )))
          .message("\u041d\u0430\u0440\u0435\u0447\u0438\u0435 \u00ab\u0432\u043e\u0432\u0440\u0435\u043c\u044f\u00bb (\u0441\u0432\u043e\u0435\u0432\u0440\u0435\u043c\u0435\u043d\u043d\u043e) \u043f\u0438\u0448\u0435\u0442\u0441\u044f \u0441\u043b\u0438\u0442\u043d\u043e")
          .and(concatWithPrev),
      NodePattern.N.form("\u0432\u043e\u0432\u0440\u0435\u043c\u044f").directlyBefore(Case.R.posPattern)
        .message("\u0412\u044b\u0440\u0430\u0436\u0435\u043d\u0438\u0435 \u00ab\u0432\u043e \u0432\u0440\u0435\u043c\u044f\u00bb (\u0447\u0435\u0433\u043e-\u043b\u0438\u0431\u043e) \u043f\u0438\u0448\u0435\u0442\u0441\u044f \u0440\u0430\u0437\u0434\u0435\u043b\u044c\u043d\u043e").correct(NodeCorrector.replace("\u0432\u043e \u0432\u0440\u0435\u043c\u044f")));
  }

  /**
   * Marks the anchor, then requires a phrase directly after it whose head is Case.R-tagged, has no
   * case dependent and hangs by det or nmod. That head is marked "Gen" so vsledstvie can test its
   * lemma.
   */
  private static final NodePattern beforeGenitive = NodePattern.N.markAs("Anchor")
    .directlyBefore(
      NodePattern.N.inPhrase(Case.R.posPattern
                 .noDependents("case").withHeadRelation("det|nmod")
                 .after("Anchor")
                 .markAs("Gen")));

  /**
   * The final character of the form is open; andOr then picks the valence key from the full form.
   * Each variant requires its nmod or obl head to lack that argument. The fix merges the "Na" node
   * through the anchor.
   */
  private static NodePattern napodobie() {
    return NodePattern.N.form("\u043f\u043e\u0434\u043e\u0431\u0438.")
      .directlyAfter(
        NodePattern.N.form("\u043d\u0430").markAs("Na"))
      .and(beforeGenitive)
      .andOr(
        NodePattern.N.form("\u043f\u043e\u0434\u043e\u0431\u0438\u0435").withHead("nmod|obl", RussianValences.withoutArgAround("\u043d\u0430\u0412")),
        NodePattern.N.form("\u043f\u043e\u0434\u043e\u0431\u0438\u0438").withHead("nmod|obl", RussianValences.withoutArgAround("\u043d\u0430\u041f"))
      )
      .message("\u041f\u0440\u0435\u0434\u043b\u043e\u0433 \u00ab\u043d\u0430\u043f\u043e\u0434\u043e\u0431\u0438\u0435\u00bb \u043f\u0438\u0448\u0435\u0442\u0441\u044f \u0441\u043b\u0438\u0442\u043d\u043e")
      .correct(NodeCorrector.replaceNodes(NodePointer.marked("Na"), NodePointer.anchor(), "\u043d\u0430\u043f\u043e\u0434\u043e\u0431\u0438\u0435"));
  }

  /**
   * Same shape as napodobie, with the "V" mark. One variant also excludes three lemmas for the
   * "Gen" node.
   */
  private static NodePattern vsledstvie() {
    return NodePattern.N.form("\u0441\u043b\u0435\u0434\u0441\u0442\u0432\u0438.")
      .directlyAfter(NodePattern.N.form("\u0432").markAs("V"))
      .and(beforeGenitive)
      .andOr(
        NodePattern.N.form("\u0441\u043b\u0435\u0434\u0441\u0442\u0432\u0438\u0435").withHead("nmod|obl", RussianValences.withoutArgAround("\u0432\u0412")),
        NodePattern.N.form("\u0441\u043b\u0435\u0434\u0441\u0442\u0432\u0438\u0438").withHead("nmod|obl", RussianValences.withoutArgAround("\u0432\u041f"))
          .andNot(NodePattern.markedNodeMatches("Gen", NodePattern.N.lemma("\u0442\u0435\u043e\u0440\u0435\u043c\u0430|\u0433\u0438\u043f\u043e\u0442\u0435\u0437\u0430|\u043b\u0435\u043c\u043c\u0430")))
      )
      .message("\u041f\u0440\u0435\u0434\u043b\u043e\u0433 \u00ab\u0432\u0441\u043b\u0435\u0434\u0441\u0442\u0432\u0438\u0435\u00bb \u043f\u0438\u0448\u0435\u0442\u0441\u044f \u0441\u043b\u0438\u0442\u043d\u043e")
      .correct(NodeCorrector.replaceNodes(NodePointer.marked("V"), NodePointer.anchor(), "\u0432\u0441\u043b\u0435\u0434\u0441\u0442\u0432\u0438\u0435"));
  }

  /**
   * The argument is either a Case.D-tagged word or the start of a fixed two-word sequence.
   */
  private static NodePattern naVstrechu() {
    NodePattern arg = NodePattern.or(
      Case.D.posPattern,
      NodePattern.N.inFormSequence(0, new String[]{"\u0434\u0440\u0443\u0433", "\u0434\u0440\u0443\u0433\u0443"}));

    // Matches when the anchor itself has such an iobj, or when its obl head has one. Only in the
    // head case is one lemma excluded.
    return NodePattern.N.inFormSequence(1, new String[]{"\u043d\u0430", "\u0432\u0441\u0442\u0440\u0435\u0447\u0443"}).reportEverythingTouched()
      .andOr(NodePattern.N.withDependent("iobj", arg),
             NodePattern.N.withHead("obl", NodePattern.N.withDependent("iobj", arg.noLemma("\u043e\u0434\u0438\u043d"))))
      .message("\u041f\u0440\u0435\u0434\u043b\u043e\u0433 \u00ab\u043d\u0430\u0432\u0441\u0442\u0440\u0435\u0447\u0443\u00bb \u043f\u0438\u0448\u0435\u0442\u0441\u044f \u0441\u043b\u0438\u0442\u043d\u043e")
      .and(concatWithPrev);
  }

  /**
   * ORs three checks for confusing a merged and a split spelling, each with its own message and
   * corrector.
   */
  private static NodePattern takjeConfusion() {

    // The closing .correct(...) applies after the whole andOr. The comma branch can therefore also
    // carry the comma-removal corrector built inside it.
    NodePattern takjeTogether = NodePattern.N.includeIntoReport().form("\u0442\u0430\u043a\u0436\u0435").markAs("Takje")
      .andOr(

        // "также" set off by commas like a parenthetical word
        CommonPatterns.phraseEndsWithComma.withNextSibling(
          NodePattern.N.withHeadRelation("obl")
            .withPhraseEnd(CommonPatterns.comma.markAs("Comma2"))
            .and((p, match) -> {
              // Comma removal is decided by PhraseCommaChange using unmandatedComma. A null change
              // means the commas cannot be removed, so the branch fails.
              PhraseCommaChange change =
                PhraseCommaChange.removeSurroundingCommas(p.phraseStart(), p.phraseEnd(),
                                                          PunctuationRules.unmandatedComma);
              return change == null ? null : match.withCorrector(change.correct());
            })
        ).reportRangeTo("Comma2", ReportingKind.Hover)
          .message("\u0421\u043b\u043e\u0432\u043e \u00ab\u0442\u0430\u043a\u0436\u0435\u00bb \u2014 \u043d\u0435 \u0432\u0432\u043e\u0434\u043d\u043e\u0435, \u0437\u0430\u043f\u044f\u0442\u044b\u043c\u0438 \u043d\u0435 \u0432\u044b\u0434\u0435\u043b\u044f\u0435\u0442\u0441\u044f"),

        NodePattern.or(
          NodePattern.N.directlyBefore(NodePattern.or(
            NodePattern.N.form("[.?!]"),
            NodePattern.N.form("\u043a\u0430\u043a").andNot(NodePattern.N.withHead("advmod", NodePattern.N.withHead("conj", NodePattern.N.withDependent("advmod", NodePattern.N.form("\u043a\u0430\u043a")))))
                    .andNot(NodePattern.N.directlyBefore(CommonPatterns.noSpaceHyphen)),
            NodePattern.N.inFormSequence(0, new String[]{",", "\u0442\u043e\u043b\u044c\u043a\u043e"})
          ))
            .andNot(NodePattern.N.directlyAfter(NodePattern.or(NodePattern.N.form("\u0430"), NodePattern.N.inFormSequence(1, new String[]{"\u043d\u043e", "\u0438"})))),

          NodePattern.N.withHead("advmod", NodePattern.or(
            NodePattern.N.withDependent("obl|advcl", NodePattern.N.withDependent("mark|case",
                                                   NodePattern.N.inFormSequence(1, new String[]{",", "\u043a\u0430\u043a"}).after("Takje"))),

            // the head takes a manner argument that "также" doesn't fill otherwise
            NodePattern.custom((node, match) -> {
              // Valences of the head node. An empty list makes anyMatch false and rejects the
              // branch.
              List<Valence> valences = RussianValences.get(node);
              Node takje = match.getMarkedNode("Takje");
              // Accepts when no valence has a distinguishing slot already filled by another word,
              // and at least one valence offers HOW.
              return
                valences.stream().noneMatch(as -> matches(node, takje, as, valences))
                && valences.stream().anyMatch(as -> as.arguments.contains(RussianValences.HOW))
                ? match : null;
            })
          ))
        ).message("\u0415\u0441\u043b\u0438 \u0432\u044b \u043e\u043f\u0438\u0441\u044b\u0432\u0430\u0435\u0442\u0435 \u00ab\u043a\u0430\u043a\u00bb, \u0442\u043e \u00ab\u0442\u0430\u043a \u0436\u0435\u00bb \u043f\u0438\u0448\u0435\u0442\u0441\u044f \u0440\u0430\u0437\u0434\u0435\u043b\u044c\u043d\u043e")
      )
      .correct(NodeCorrector.replace("\u0442\u0430\u043a \u0436\u0435"));


    // The anchor is the third token of a three-token sequence. concatWithPrev merges it with the
    // second token only when the spellchecker accepts the result.
    NodePattern takJeSeparate =
      NodePattern.N.inFormSequence(2, new String[]{"\u0430", "\u0442\u0430\u043a", "\u0436\u0435"}).message("\u0415\u0441\u043b\u0438 \u0438\u043c\u0435\u0435\u0442\u0441\u044f \u0432 \u0432\u0438\u0434\u0443 \u00ab\u0435\u0449\u0451\u00bb, \u0442\u043e \u00ab\u0442\u0430\u043a\u0436\u0435\u00bb \u043f\u0438\u0448\u0435\u0442\u0441\u044f \u0441\u043b\u0438\u0442\u043d\u043e")
        .and(concatWithPrev);

    // Four alternative contexts: after a case or discourse preposition, as a fixed or det
    // dependent of a preposition head, before a comma plus an nsubj word, or at the start of a
    // fixed four-token sequence.
    NodePattern toJeTogether = NodePattern.N.form("\u0442\u043e\u0436\u0435").andOr(
      NodePattern.N.directlyAfter(NodePattern.N.pos("PREP").withHeadRelation("case|discourse")),
      NodePattern.N.directlyAfterHead().withHead("fixed|det", NodePattern.N.pos("PREP")),
      NodePattern.N.directlyBefore(CommonPatterns.comma.directlyBefore(NodePattern.N.form("\u0447\u0442\u043e").withHeadRelation("nsubj.*"))),
      NodePattern.N.inFormSequence(0, new String[]{"\u0442\u043e\u0436\u0435", ",", "\u0447\u0442\u043e", "\u0438"})
        .andNot(NodePattern.N.withHead("advmod", NodePattern.N.withDependent(".*", RussianTreePatterns.clause)))
    ).message("\u0415\u0441\u043b\u0438 \u0438\u043c\u0435\u0435\u0442\u0441\u044f \u0432 \u0432\u0438\u0434\u0443 \u00ab\u0442\u0430\u043a\u043e\u0435 \u0436\u0435\u00bb, \u00ab\u0442\u043e \u0436\u0435\u00bb \u043f\u0438\u0448\u0435\u0442\u0441\u044f \u0440\u0430\u0437\u0434\u0435\u043b\u044c\u043d\u043e").correct(NodeCorrector.replace("\u0442\u043e \u0436\u0435"));

    // The first matching branch's message and corrector apply. Each branch carries its own.
    return NodePattern.or(takjeTogether, takJeSeparate, toJeTogether);
  }

  /**
   * Only arguments missing from at least one valence are checked. With valences {x,y} and {x},
   * only y is looked up on head, and the result is true if findOn returns a node other than arg.
   */
  private static boolean matches(Node head, Node arg, Valence structure, List<Valence> all) {
    return structure.arguments.stream().filter(a -> !all.stream().allMatch(as -> as.arguments.contains(a)))
             .map(a -> a.findOn(head)).anyMatch(existing -> existing != arg && existing != null);
  }
}
