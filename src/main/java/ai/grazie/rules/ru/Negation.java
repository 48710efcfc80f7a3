/*
 * Builds the Russian rules for the particles «не» and «ни» as NodePattern matchers over dependency
 * trees. neNi() flags «не» where an intensifying «ни» belongs, and «ни» where «не» or a fused
 * negative word belongs. neSeparation() flags «не» written apart from a word it should join, and
 * fused «не…» words that should be split. Both combine tree patterns with lambdas that ask the
 * tree's TreeSupport tagger whether a joined or stripped form is a known word before they attach a
 * corrector or message. The fields negated, whBy and twoWordsInQuotes are shared by both builders.
 */
package ai.grazie.rules.ru;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.tree.TreeSupport;

import java.util.Objects;

@SuppressWarnings({"StringConcatenationMissingWhitespace", "SpellCheckingInspection"})
class Negation {
  // Matches any node that has an "advmod" dependent whose form is exactly «не»; both builders use
  // it to exclude words that are already negated.
  static final NodePattern negated = NodePattern.N.withDependent("advmod", NodePattern.N.form("не"));

  static final String NO_SPACE_NE_MESSAGE = "Частица «не» без противопоставления или усиления обычно пишется слитно";

  // The ни-lambda in neNi picks either this message or NEGATION_NI_MESSAGE, depending on whether
  // the fused form is tagged as a word.
  static final String NEGATION_NE_MESSAGE = "Для отрицания без усиления используйте частицу «не»";

  static final String NEGATION_NI_MESSAGE = "Отрицательные местоимения пишутся слитно";

  static NodePattern neNi() {
    // The first alternative handles «не» not preceded by «совершенно» and gives three ways to
    // rewrite it to «ни»: before «причём», before «при чём»/«с чем»/«за что» attached to a
    // finite-verb obl, or as an advmod of a following clause with a qualifying wh-word. The second
    // alternative handles «ни» before an advmod head that is a noun, pronoun, adjective or adverb.
    return NodePattern.or(
      NodePattern.N.form("не").markAs("Ne").andNot(
        NodePattern.N.directlyAfter(NodePattern.N.form("совершенно"))
      ).andOr(
        NodePattern.N.directlyBefore(NodePattern.N.form("прич[её]м"))
          .and((prich, match) -> {
            // The anchor matched directlyBefore «прич[её]м», so a next node is expected;
            // requireNonNull throws instead of continuing with null.
            Node ni = Objects.requireNonNull(prich.nextNode());
            // The matched form is «причём» or «причем», six letters, so splitting after three is
            // in range: «причём» becomes «при чём», and «не причём» becomes «ни при чём».
            String formWithSpace = ni.form().substring(0, 3) + " " + ni.form().substring(3);
            // join applies both replacements as one correction, so the particle and the split word
            // change together.
            return match.withCorrector(
              NodeCorrector.replace(prich, "ни").join(NodeCorrector.replace(ni, formWithSpace))
            );
          }),
        NodePattern.N.directlyBefore(NodePattern.or(
          NodePattern.N.inFormSequence(0, "при", "ч[её]м"),
          NodePattern.or(NodePattern.N.inFormSequence(0, "с", "чем"),
            NodePattern.N.inFormSequence(0, "за", "что"))
            .withHead("case", NodePattern.N.withHead("obl", NodePattern.N.pos("VB:.*").noPos("VB:INF:.*")))
        ).andNot(NodePattern.N.withNeighbor(2, CommonPatterns.HYPHEN_NODE))
        ).correct(
          NodeCorrector.replace("ни")
        ),
        NodePattern.N.withHead(
          "advmod",
          RussianTreePatterns.clause.directlyAfter("Ne").andOr(
            NodePattern.N.withDependent(
                "advmod|mark",
                RussianTreePatterns.whWord.before("Ne")
                  .noForm("где|чтобы|когда|что|почему|как"))
              .andOr(NodePattern.ROOT.withDependent("conj"), NodePattern.N.withHead("advcl", NodePattern.ROOT))
              .noHeadRelation("acl|csubj.*")
              .andNot(NodePattern.N.pos("VB:INF.*").withDependent("nsubj.*", Case.Nom.posPattern))
              .noDependents("aux", NodePattern.N.form("бы"))
              .noDependents("punct", NodePattern.N.form("[?!]")),
            CommonPatterns.possiblyConj(
              NodePattern.N.withDependent(
                "advmod|mark", NodePattern.or(whBy, NodePattern.N.withDependent("advmod|mark", whBy)))
                .withHeadRelation("advcl"))
          )
        ).correct(NodeCorrector.replace("ни"))
      ).message("Для усиления используйте частицу «ни»"),
      NodePattern.N.form("ни").beforeHead().withHead(
        "advmod",
        NodePattern.N.pos("(NN|PNN|ADJ:MPR|ADV).*")
          .noPos("Num:.*").noForm("коим")
          .andNot(RussianTreePatterns.clause)
          .andNot(NodePattern.ROOT)
          .andNot(negated)
          .noDependents("nmod|obl", NodePattern.N.withDependent("case", NodePattern.N.form("без")))
          .andNot(
            NodePattern.N.withHead(
              "nsubj.*|i?obj|obl|nmod",
              NodePattern.or(NodePattern.N.form("нет"), negated,
                NodePattern.N.withHead("xcomp|csubj|nsubj", NodePattern.or(negated, NodePattern.N.pos("PRDC").form("не.+"))))))
          .andNot(NodePattern.N.withHead("nsubj", NodePattern.N.pos("NN.*")))
          .andNot(NodePattern.N.withHead("conj", NodePattern.N.withDependent("advmod", NodePattern.N.form("только"))))
      ).andNot(NodePattern.N.directlyBefore(twoWordsInQuotes))
        .andNot(NodePattern.N.directlyAfter(NodePattern.N.form("как")).directlyBefore(NodePattern.N.pos("ADV")))
        .andNot(NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("case").directlyBeforeHead().directlyBefore(NodePattern.N.pos("PNN:.*"))))
        .andNot(NodePattern.N.inSentenceWith(NodePattern.N.form("ни")))
        .and((ni, match) -> {
          // neighbor(1) is the token right after «ни», which is the word it would fuse with.
          Node adjective = ni.neighbor(1);
          // For «ни» followed by «какой», search becomes «никакой».
          String search = "ни" + adjective.lowForm();
          TreeSupport treeSupport = ni.tree().treeSupport();
          // If the tagger gives the fused string an adjective, adverb or pronoun tag, the two
          // nodes are merged into it. Otherwise «ни» is replaced by «не», so a «ни» that should be
          // plain negation is rewritten.
          return treeSupport.tagToken(search).hasPos("ADJ.*|ADV|PNN.*")
            ? match.withCorrector(NodeCorrector.replaceNodes(ni, adjective, search)).withMessage(NEGATION_NI_MESSAGE)
            : match.withCorrector(NodeCorrector.replace(ni, "не")).withMessage(NEGATION_NE_MESSAGE);
        })

    );
  }

  // Builds local sub-patterns first, then returns four alternatives: a separate «не» that should
  // join its head, a fused «не…» adjective or adverb that should split, a fused «не…» verb or
  // adverbial participle that should split, and «нехорошо и неплохо».
  static NodePattern neSeparation() {
    // These words force a separate «не». They are also checked against the previous node in the
    // adjective/adverb lambda to build its message.
    NodePattern reinforcement = NodePattern.N.form("отнюдь|далеко|ничуть|нисколько");
    NodePattern bolsheRazve = NodePattern.N.form("больше|но|разве");
    // A «не» directly after any of these words is not offered for joining, because the preceding
    // word may be reinforcing the negation.
    NodePattern maybeReinforcement = NodePattern.or(
      reinforcement,
      NodePattern.N.form("совсем|вовсе|вообще|давно|даже|уже|совершенно")
    );

    // Limits opposition to contrastive «а», excluding additive «а также».
    NodePattern opposingA = NodePattern.N.form("а").directlyBefore(NodePattern.N.noForm("также"));
    NodePattern withANo = NodePattern.N.withDependent("cc", RussianTreePatterns.aNo);
    // Covers the shape «не X, а Y»: the head has a conj introduced by contrastive «а», and that
    // conj has no subject or adverbial-clause dependents and is not a bare adverb.
    NodePattern opposedNeX_aY =
      NodePattern.N.withDependent("conj", NodePattern.N.withDependent("cc", opposingA)
        .andNot(NodePattern.N.pos("ADJ:Short.*").withDependent("advmod"))
        .andNot(NodePattern.N.pos("ADV").noPos("ADJ.*|P?NN.*"))
        .noDependents("nsubj.*|csubj.*|advcl"));
    NodePattern opposedNeX_noY = NodePattern.N.withDependent("conj", RussianTreePatterns.clause.and(withANo));
    // Covers «Y, а не X»: the node itself is a conj with contrastive «а» and is not a noun.
    NodePattern opposedY_aNe_X =
      NodePattern.N.withHeadRelation("conj").withDependent("cc", opposingA).andNot(NodePattern.N.pos(".*NN.*"));
    // Covers «Y, а неX» with a fused word right after «а», where the conj head is not itself
    // separately negated.
    NodePattern opposedY_aNeX =
      NodePattern.N.withHead("conj", NodePattern.N.noDependents("advmod", NodePattern.N.form("не")).noHeadRelation("csubj"))
        .directlyAfter(NodePattern.N.form("а"))
        .andNot(NodePattern.N.pos(".*NN.*"));

    NodePattern dashedPhrase = NodePattern.N.withPhraseStart(RussianTreePatterns.dashes);
    // Treats dash-introduced parataxis as an opposition too, whether the dashed phrase is the
    // dependent or the head.
    NodePattern dashedOpposition =
      NodePattern.or(dashedPhrase.withHeadRelation("parataxis"), NodePattern.N.withDependent("parataxis", dashedPhrase));

    NodePattern anyOpposition = NodePattern.or(opposedY_aNe_X, dashedOpposition, opposedNeX_aY, opposedNeX_noY, withANo.withHeadRelation("conj"));

    // A node counts as inside an opposition if its phrase matches one and is marked "Opposed". It
    // does not count if its head sits in a clause that is itself headed inside that marked phrase,
    // so nested clauses are excluded.
    NodePattern insideOpposed = NodePattern.N.inPhrase(anyOpposition.markAs("Opposed"))
      .andNot(NodePattern.N.withHead(NodePattern.N.inPhrase(RussianTreePatterns.clause.withHead(NodePattern.N.inPhrase(NodePattern.N.alreadyMarkedAs("Opposed"))))));

    NodePattern notGoodBad = NodePattern.N.form("нехорошо|неплохо");
    NodePattern goodBad = NodePattern.N.form("хорошо|плохо");
    // Matches «хорошо»/«плохо» coordinated with each other, as in «хорошо или плохо», where a
    // separate «не» is kept.
    NodePattern goodOrBad = NodePattern.or(
      goodBad.withHead("conj", goodBad),
      goodBad.withDependent("conj", goodBad)
    );
    NodePattern adjOrAdj = NodePattern.N.pos("ADJ:P.*").withHead("conj", negated.pos("ADJ:P.*"));
    // Matches the lemma «связанный» as the second word of «не … с IT/ИТ/айти», which keeps «не
    // связанные с IT» separate.
    NodePattern neSvyazSIT = NodePattern.N.lemma("связанный").inFormSequence(1, "не", ".*", "с", "IT|ИТ|ит|айти");
    // Negative pronouns and adverbs, or anything with a «ни» advmod, make «не» count as emphatic
    // and therefore separate.
    NodePattern niPhrase = NodePattern.or(
      NodePattern.N.lemma("ничто|никто|нигде|никуда|низачем|нисколько|никакой|никак"),
      NodePattern.N.withDependent("advmod", NodePattern.N.form("ни"))
    );
    // Dependents such as objects, obliques or adverbs turn an adjective or participle into a
    // phrase, which keeps «не» separate. possiblyConj extends the check across coordination.
    NodePattern withDependentWords = CommonPatterns.possiblyConj(
      NodePattern.or(
        NodePattern.N.withDependent("i?obj|obl.*|advmod", NodePattern.N.pos("P?NN.*|ADJ.*|ADV.*")),
        NodePattern.N.withDependent("obl.*|flat:foreign", NodePattern.N.noPos())
      ));
    // Degree adverbs such as «очень» or «в высшей степени» before «не» plus an adjective call for
    // the fused spelling.
    NodePattern degree = NodePattern.or(
      NodePattern.N.form("весьма|явно|очень|крайне|почти|абсолютно|чуть|чрезвычайно|исключительно|капельку|неизмеримо|довольно"),
      NodePattern.N.inFormSequence(2, "в", "высшей", "степени")
    );

    // Splits a fused word after its first two letters: «неважно» becomes «не важно».
    NodeCorrector.Relative splitNe = NodeCorrector.regexReplace("не(.*)", "не $1");

    // The adverbs are joined with "|" into one regex alternation for form(), so the concatenation
    // deliberately has no spaces.
    String oftenWithNe =
      "безразлично" +
      "|важно" +
      "|верно" +
      "|вероятно" +
      "|вкусно" +
      "|возможно" +
      "|грамотно" +
      "|гуманно" +
      "|давно" +
      "|далеко" +
      "|даром" +
      "|долго" +
      "|достаточно" +
      "|заметно" +
      "|значительно" +
      "|интересно" +
      "|искренно" +
      "|комфортно" +
      "|куда" +
      "|легко" +
      "|мало" +
      "|много" +
      "|надолго" +
      "|обычно" +
      "|откуда" +
      "|плохо" +
      "|понятно" +
      "|правильно" +
      "|привычно" +
      "|прилично" +
      "|приятно" +
      "|просто" +
      "|равнодушно" +
      "|редко" +
      "|серь[ёе]зно" +
      "|сколько" +
      "|сладко" +
      "|сложно" +
      "|слышно" +
      "|справедливо" +
      "|трудно" +
      "|удивительно" +
      "|удобно" +
      "|хорошо" +
      "|ясно";

    // Heads that a separate «не» should join. There are three branches: listed adverbs not used in
    // questions, contrasts or with negative dependents; adjectives or participles in object,
    // oblique, xcomp, acl or conj roles without dependents; and «весть» before a wh-word.
    NodePattern notSeparateNe = NodePattern
      .N.noForm("прочь|сильно|обязательно|равно")
      .andNot(twoWordsInQuotes)
      .andOr(
        NodePattern.N
          .pos("ADV").noPos("PT.*|PNN.*")
          .form(oftenWithNe)
          .noDependents(
            NodePattern.or(
              niPhrase,
              NodePattern.N.form("нет|ли")
            ))
          .andNot(
            NodePattern.N
              .withDependent("obj", NodePattern.N.pos(".*:R.*"))
              .noDependents("csubj", NodePattern.N.pos("VB:INF.*"))
          )
          .andNot(
            NodePattern.N
              .noDependents("punct")
              .withHead("conj", NodePattern.N.pos("PRDC").directlyAfter(NodePattern.N.form("не")))
          )
          .andNot(NodePattern.N.withHead("advmod", NodePattern.N.withHeadRelation("csubj")))
          .andNot(goodOrBad)
          .andNot(NodePattern.N.form("трудно|просто").withHeadRelation("advmod|obl"))
          .andNot(NodePattern.N.form("трудно").withDependent("mark", NodePattern.N.form("если")))
          .andNot(NodePattern.N.form("ясно").noDependents("csubj"))
          .andNot(NodePattern.N.withPhraseEnd(NodePattern.N.form("\\?")))
          .message(NO_SPACE_NE_MESSAGE)
        ,
        NodePattern.N
          .pos("ADJ.*|PT.*").noPos("PT_Short.*")
          .noPos("ADV")
          .noLemma("виноватый")
          .withHeadRelation("i?obj|obl|xcomp|acl|conj")
          .andNot(NodePattern.N.pos("ADJ:Short.*").lemma("нужный|согласный"))
          .andNot(withDependentWords)
          .andNot(adjOrAdj)
          .andNot(neSvyazSIT)
          .andNot(NodePattern.N.withPrevSiblingIncludingOtherSide(negated))
          .andNot(NodePattern.N.withDependent("advmod", NodePattern.N.form("не").withDependent("advmod", NodePattern.N.form("уже"))))
          .message(NO_SPACE_NE_MESSAGE),
        NodePattern.N.form("весть").directlyBefore(RussianTreePatterns.whWord)
          .message("Слово «невесть» пишется слитно")
      );

    // Lemmas whose «не» is part of the word, so the splitting alternative never fires on them.
    String alwaysNe = "необходимый|неведомый|недостаток|неоспоримый";

    // The second alternative splits fused «не…» adjectives and adverbs in three cases: participles
    // with dependents, opposition, or negative-pronoun dependents. The third splits fused verbs or
    // adverbial participles that the spellchecker rejects. The fourth splits both words of
    // «нехорошо и неплохо» at once through the "Second" mark.
    return NodePattern.or(
      NodePattern.N.form("не")
        .andOr(
          NodePattern.N
            .directlyBeforeHead().includeIntoReport()
            .withHead("advmod", NodePattern.N.includeIntoReport()),
          NodePattern.N.withDependent("fixed", NodePattern.N.directlyAfterHead()).reportEverythingTouched().withDependent("csubj")
        )
        .andOr(
          NodePattern.N.withHead(notSeparateNe)
            .andNot(NodePattern.N.directlyAfter(maybeReinforcement)),
          NodePattern.N.withDependent("fixed", notSeparateNe)
            .andNot(NodePattern.N.directlyAfter(maybeReinforcement)),
          NodePattern.N
            .withHead(
              NodePattern.N
                .pos("ADJ.*|PT:.*").andNot(withDependentWords)
                .and(CommonPatterns.possiblyConj(NodePattern.N.withHeadRelation("amod|root"))))
            .directlyAfter(degree)
            .message("Частица «не» пишется слитно после наречий меры и степени")
        )
        .andNot(NodePattern.or(
          NodePattern.N.withDependent("advmod", bolsheRazve),
          NodePattern.N.directlyAfter(bolsheRazve))
        )
        .andNot(NodePattern.N.withHead(insideOpposed))
        .andNot(NodePattern.N.withHead("advmod", goodOrBad))
        .and((ne, match) -> {
          // Joins «не» with the token right after it; for example, «не важно» gives «неважно».
          Node next = ne.neighbor(1);
          String search = "не" + next.lowForm();
          TreeSupport treeSupport = ne.tree().treeSupport();
          // Any POS tag for the fused string makes the correction, while returning null rejects
          // the match when the tagger does not recognise the fused form.
          return treeSupport.tagToken(search).hasPos(".*") ? match.withCorrector(NodeCorrector.replaceNodes(ne, next, search)) : null;
        }),
      NodePattern.N.form("не.{3,}").noPos("VB.*")
        .and(node -> tagWithoutNe(node).hasPos("(NN|ADJ|ADV|PT).*"))
        .noLemma(alwaysNe)
        .andNot(NodePattern.N.directlyAfter(NodePattern.N.form("довольно")))
        .andNot(NodePattern.N.inFormSequence(1, "по", "независящим", "от"))
        .andOr(
          NodePattern.N
            .pos("ADV|ADJ.*")
            .and((node, match) -> {
              Node prev = node.prevNode();
              // Strips «не» and tags the rest, so «незамеченный» is judged as a participle by the
              // tag of «замеченный».
              Tree.Token withoutNe = tagWithoutNe(node);
              boolean participle = withoutNe.hasPos("PT:.*");
              // Dependents require a separate «не» only for a DST-tagged form or a participle in
              // an acl relation, and not when an adverb comes right before.
              if ((withoutNe.hasPos("PT:.*:DST:.*") || participle && node.hasHeadRelation("acl"))
                && withDependentWords.matches(node) && !(prev != null && prev.hasPos("ADV"))) {
                return match.withMessage("Частица «не» при причастиях с зависимыми словами пишется раздельно");

              } else if (reinforcement.matches(prev) && !participle) {
                // The message names the actual reinforcing word; participles are excluded from
                // this branch.
                return match.withMessage("Частица «не» после усилительного «" + prev.lowForm() + "» пишется раздельно");
              }

              // Null means neither reason applies, so this alternative does not match.
              return null;
            }),
          NodePattern.or(
            opposedNeX_aY.noPos("NN.*").andNot(negated),
            opposedY_aNeX.andNot(negated),
            NodePattern.N.pos("ADV")
              .directlyBefore(CommonPatterns.comma.directlyBefore(NodePattern.N.form("а").directlyBefore(NodePattern.N.pos("ADV").withHeadRelation("conj"))))
          ).message("Частица «не» при противопоставлении пишется раздельно"),
          NodePattern.N.withDependent(".*", niPhrase).noHeadRelation("nsubj")
            .message("Частица «не» в присутствии усилительных слов пишется раздельно")
        ).correct(splitNe),
      NodePattern.N.form("не.{3,}").noPos()
        .noHeadRelation("flat:name")
        .and(n -> !n.tree().treeSupport().isAcceptedBySpellchecker(n.lowForm()) && tagWithoutNe(n).hasPos("(VB|DPT).*"))
        .message("Частица «не» c глаголами и деепричастиями пишется раздельно")
        .correct(splitNe),
      notGoodBad.withDependent("conj", notGoodBad.markAs("Second").withDependent("cc", NodePattern.N.form("и")))
        .message("Частица «не» отделяется во фразах вроде «не хорошо и не плохо»")
        .and((node, match) -> match.withCorrector(splitNe.eval(match.withAnchor(node)).join(splitNe.eval(match.withAnchor(match.getMarkedNode("Second"))))))
    );
  }

  // Matches a wh-word or «как» directly before «бы», as in «как бы», for the concessive clauses in
  // neNi.
  private static final NodePattern whBy = NodePattern.or(RussianTreePatterns.whWord, NodePattern.N.form("как"))
    .directlyBefore(NodePattern.N.form("бы"));

  // Matches the second word of exactly two words in quotes: an opening quote, a word, then this
  // node followed with no space by the closing quote.
  private static final NodePattern twoWordsInQuotes =
    NodePattern.N
      .noSpaceAfter().directlyBefore(RussianTreePatterns.quotes.closing())
      .withNeighbor(-2, RussianTreePatterns.quotes.opening().noSpaceAfter());

  // Tags the word form with its leading «не» stripped
  private static Tree.Token tagWithoutNe(Node node) {
    // Callers only pass forms matching «не.{3,}», so dropping two characters always leaves at
    // least three.
    return node.tree().treeSupport().tagToken(node.form().substring(2));
  }
}
