package ai.grazie.rules.en;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.en.EnglishTreePatterns.findFirstCopAux;
import static ai.grazie.rules.en.EnglishTreePatterns.findNegation;
import static ai.grazie.rules.en.EnglishTreePatterns.findSubject;
import static ai.grazie.rules.en.EnglishTreePatterns.startsWithApostrophe;
import static ai.grazie.rules.tree.NodeCorrector.inflect;
import static ai.grazie.rules.tree.NodeCorrector.replaceNodes;

class TenseChanges {
  private static final NodePattern aposSMisparsedAsCop = EnglishTreePatterns.apostropheS.withHead(
    "cop|aux|aux:pass", NodePattern.N.pos("VBN").noPos("NN.*")
  );
  private static final NodePattern perfectHaveAux = NodePattern.or(
    NodePattern.N.pos("VB[ZDP]?").lemma("have").withHeadRelation("aux"),
    aposSMisparsedAsCop
  );
  private static final NodePattern withPossiblyMisparsedAux = NodePattern.N.withDependent(
    "advmod|nsubj", NegativePhrases.mistypedNot
  );

  @Nullable
  static Node findPerfectHave(Node predicate) {
    // auxiliary attached directly to the predicate
    return StreamEx.of(predicate.findDependents("cop|aux|aux:pass"))
      .findFirst(perfectHaveAux::matches)
      // auxiliary attached to another auxiliary of the predicate
      .or(() -> StreamEx.of(predicate.findDependents("cop|aux|aux:pass"))
        .flatMap(node -> StreamEx.of(node.findDependents("cop|aux|aux:pass")))
        .findFirst(perfectHaveAux::matches))
      .orElse(null);
  }

  @Nullable
  static NodeMatch nonPastToPast(Node predicate, NodeMatch match) {
    Node aux = findFirstCopAux(predicate);
    if (aux == null) {
      if (predicate.hasPos("VB[PZ]") && !predicate.hasPos("VBD")) {
        return predicate.hasLemma("be") ?
          match.withCorrector(beToPast(predicate, predicate)) :
          match.withCorrector(inflect(predicate, "VB.*", "VBD"));
      }
      return null;
    }

    if (aux.hasForm("may")) {
      return match.withCorrector(NodeCorrector.replace(aux, "might"));
    }

    if (aux.hasForm("can?")) {
      return match.withCorrector(NodeCorrector.replace(aux, "could"));
    }

    if (aux.hasLemma("will|might")) {
      var auxVerbs = predicate.findDependents("cop|aux|aux:pass");
      var next = auxVerbs.size() > 1 ? auxVerbs.get(1) : predicate;
      return TenseChanges.auxToFinite(match, findNegation(predicate), aux, next, true, false);
    }

    if (aux.hasPos("VB[ZP]")) {
      if (aux.hasLemma("have") && startsWithApostrophe.matches(aux)) {
        return match.withCorrector(NodeCorrector.replace(aux, aux.lowForm().charAt(0) + "d"));
      }

      if (aux.hasLemma("be")) {
        return match.withCorrector(beToPast(predicate, aux));
      }

      return match.withCorrector(inflect(aux, "VB[ZP]", "VBD"));
    }

    return null;
  }

  private static NodeCorrector beToPast(Node predicate, Node be) {
    String space = startsWithApostrophe.matches(be) ? " " : "";

    var wasWere = VerbInflectionNumber.from(predicate, findSubject(predicate))
                                      .past(true)
                                      .inflectBe();
    return NodeCorrector.replace(be, space + wasWere);
  }

  static NodeMatch perfectToSimple(Node predicate, NodeMatch match, Node have) {
    Node subj = predicate.findSingleDependent("[nc]subj(:pass)?");
    if (subj == null) {
      return null;
    }
    Node not = findNegation(predicate);
    if (predicate.hasPos("VBN") &&
        predicate.findDependents("aux.*").stream().noneMatch(n -> n.hasLemma("be") && !aposSMisparsedAsCop.matches(n))) {
      // Have
      //     /  \
      //   she   walked --> simple past
      return auxToFinite(match, not, have, predicate, true, false);
    }

    // Have
    //     / \
    //  she  been --> was/were
    Node been = predicate.findSingleDependent("cop|aux:pass");
    if (been != null && been.hasForm("been")) {
      String wasWere = VerbInflectionNumber.from(predicate, subj).past(true).inflectBe();
      if (not != null) {
        return match.withCorrector(NodeCorrector.replace(have, wasWere).join(NodeCorrector.removeNode(been)));
      }
      return match.withCorrector(NodeCorrector.removeNode(have).join(NodeCorrector.replace(been, wasWere)));
    }
    return null;
  }

  static NodeMatch simpleToPerfect(Node predicate, NodeMatch match) {
    Node subj = findSubject(predicate);
    if (subj == null) return null;

    // A mistyped "not" attached as an adverbial or subject dependent may hide a misparsed auxiliary,
    // so such clauses are skipped to avoid false positives.
    if (withPossiblyMisparsedAux.matches(predicate)) return null;

    String haveForm = VerbInflectionNumber.from(predicate, subj).past(false).inflectHave();
    var aux = predicate.findSingleDependent("cop|aux|aux:pass");
    var beClause = predicate.hasLemma("be") && !predicate.hasForm("been");
    Node anchor = findAuxInsertionAnchor(aux != null && !beClause ? aux : predicate, subj);
    boolean mayContract = ToggleContraction.afterSubjectOrExpletive.matches(anchor);
    Node not = findNegation(predicate);

    boolean suggestFull = EnglishParameters.suggestFullForms.matches(anchor);
    boolean suggestContracted = EnglishParameters.suggestContractedForms.matches(anchor);
    if (anchor.hasLemma("be") && !anchor.hasForm("been")) { // is drawing -> has been drawing
      String replacement;
      if (not != null && not == anchor.nextNode()) {
        replacement = haveForm + (not.hasForm("not") ? " " : "") + not.form() + " been";
        return match.withCorrector(replaceNodes(anchor, not, replacement));
      }

      if (suggestFull || !mayContract) {
        replacement = " " + haveForm + " been";
        return match.withCorrector(NodeCorrector.replace(anchor, replacement));
      }
      if (suggestContracted) {
        replacement = "\u2019" + haveForm.substring(2) + " been";
        var prev = anchor.neighbor(-1);
        return match.withCorrector(
          NodeCorrector.insertAfter(prev, replacement).join(
          NodeCorrector.removeNode(anchor)))
          .withReportedNodes(prev, anchor);
      }
    }

    // didn't like -> haven't liked
    if (anchor.hasLemma("do")) {
      match = match.withReportedNodes(anchor, predicate);
      NodeCorrector predicateToPastParticiple =
        anchor == predicate ? null : inflect(predicate, "VB", "VBN");
      String suffix = anchor == predicate ? " done" : "";
      String replacement;
      if (not != null && not == anchor.nextNode()) {
        replacement = haveForm + (not.hasForm("not") ? " " : "") + not.form() + suffix;
        return match.withCorrector(replaceNodes(anchor, not, replacement)
          .join(predicateToPastParticiple));
      }

      if (suggestFull || !mayContract) {
        return match.withCorrector(NodeCorrector.replace(anchor, haveForm + suffix)
          .join(predicateToPastParticiple));
      }
      if (suggestContracted) {
        replacement = "\u2019" + haveForm.substring(2) + suffix;
        var prev = anchor.neighbor(-1);
        return match.withCorrector(
          NodeCorrector.insertAfter(prev, replacement).join(
          NodeCorrector.removeNode(anchor)).join(
            predicateToPastParticiple))
          .withReportedNode(prev);
      }
    }

    boolean continuous = predicate.hasLemma("sit|stand|lie|lean|hunch|kneel|crouch|go|walk|drive|sleep|live|work|store|expand|run");
    List<String> vbnForms = predicate.tree().treeSupport().inflectNode(predicate, "VB.*", "VBN");
    var toVbn = NodeCorrector.replace(predicate, vbnForms);
    var beenVbg = continuous && anchor == predicate ?
      NodeCorrector.insertBefore(anchor, "been ").join(inflect(predicate, "VB.*", "VBG")) : null;

    if (suggestFull || !mayContract) {
      return match.withCorrectors(StreamEx.of(toVbn, beenVbg).nonNull()
        .map(g -> NodeCorrector.insertBefore(anchor, haveForm + " ").join(g))
        .toList());
    }
    else if (suggestContracted) {
      Node prev;
      String contractedForm;
      prev = anchor.neighbor(-1);
      contractedForm = "\u2019" + haveForm.substring(2);

      if (!vbnForms.isEmpty()) {
        if (ToggleContraction.decontractVerb(contractedForm, null, predicate.copyWithForm(vbnForms.getFirst())).size() != 1) {
          match = match.withCorrector(NodeCorrector.insertBefore(anchor, haveForm + " ").join(toVbn));
        } else {
          match = match.withCorrector(NodeCorrector.insertAfter(prev, contractedForm + " ").join(toVbn)).withReportedNode(prev);
        }
      }
      if (beenVbg != null) {
        match = match.withCorrector(NodeCorrector.insertAfter(prev, contractedForm + " ").join(beenVbg))
                     .withReportedNode(prev);
      }
      return match.withReportedNodes(anchor, predicate);
    }

    return null;
  }

  static NodeMatch simpleToProgressive(Node predicate, NodeMatch match) {
    Node subj = findSubject(predicate);
    if (subj == null) return null;

    boolean past = predicate.hasPos("VBD") && !predicate.hasDependent("cop|aux|aux:pass");
    String beForm = past ?
      VerbInflectionNumber.from(predicate, subj).past(true).inflectBe() :
      VerbInflectionNumber.from(predicate, subj).past(false).inflectBe();
    return match.withCorrector(
      NodeCorrector.insertBefore(predicate, beForm + " ")
        .join(inflect(predicate, "VB.*", "VBG")));
  }

  static NodeMatch auxToFinite(NodeMatch match, Node not, Node aux, Node next, boolean toPast, boolean includeConjClauses) {
    Node predicate = Objects.requireNonNull(aux.head());
    Node subject = findSubject(predicate);

    var inflectionNumber = VerbInflectionNumber.from(predicate, subject);
    var inflector = inflectionNumber.past(toPast);

    boolean notAfterAux = not != null && not == aux.nextNode();

    NodeCorrector verbsToFinite;
    if (next == predicate && (not != null || Questions.question.matches(predicate))) {
      if (notAfterAux && predicate.hasLemma("be")) {
        // will not be -> was not
        return match.withCorrector(NodeCorrector.replaceNodes(aux, not, "")
                    .join(NodeCorrector.replace(predicate, inflector.inflectBe() + (not.hasForm("not") ? " " : "") + not.form())));
      }
      else {
        // will not wait -> did not wait / will wait -> did wait
        return match.withCorrector(inflect(next, "VB.*", "VB").join(NodeCorrector.replace(aux, inflector.inflectDo())));
      }
    }
    boolean contractAm = !toPast && inflectionNumber == VerbInflectionNumber.I && subject != null && aux.prevNode() == subject && next.hasLemma("be");
    verbsToFinite = notAfterAux && contractAm ? null : inflector.inflectFinite(next);
    match = match.withReportedNodes(aux, next);

    if (includeConjClauses) {
      for (var conj : next.findDependents("conj")) {
        if (conj.hasDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl|cop|aux|aux:pass") || !conj.hasPos("VB.*")) break;

        var another = inflector.inflectFinite(conj);
        match = match.withReportedNode(conj);
        verbsToFinite = verbsToFinite == null ? another : verbsToFinite.join(another);
      }
    }

    if (notAfterAux) {
      if (contractAm) {
        // I will not be -> I’m not
        return match.withCorrector(replaceNodes(subject, not, "I\u2019m not")
          .join(NodeCorrector.replace(next, "")).join(verbsToFinite));
      }
      // the negation moves after the now finite verb
      return match.withCorrector(NodeCorrector.replaceNodes(aux, not, "").join(verbsToFinite)
        .join(NodeCorrector.insertAfter(next, (not.hasForm("not") ? " " : "") + not.form())));
    }

    // drop the auxiliary and make the following verb finite
    return match.withCorrector(NodeCorrector.removeNode(aux).join(verbsToFinite));
  }

  @Nullable
  static NodeMatch willToPresent(Node predicate, NodeMatch match) {
    var not = findNegation(predicate);
    var auxVerbs = predicate.findDependents("cop|aux|aux:pass");
    for (int i = 0; i < auxVerbs.size(); i++) {
      var aux = auxVerbs.get(i);
      if (aux.hasLemma("will")) {
        // the verb right after 'will' becomes finite: another auxiliary or the predicate itself
        var next = i+1 < auxVerbs.size() ? auxVerbs.get(i+1) : predicate;
        return auxToFinite(match, not, aux, next, false, true);
      }
    }
    return match;
  }

  @Nullable
  static NodeMatch presentToGoingTo(Node predicate, NodeMatch match) {
    Node subj = findSubject(predicate);

    if (subj == null) return null;

    String beForm = VerbInflectionNumber.from(predicate, subj).past(false).inflectBe();
    Node anchor = findAuxInsertionAnchor(predicate, subj);
    boolean mayContract = ToggleContraction.afterSubjectOrExpletive.matches(anchor);

    List<NodeCorrector> addGoingTo = new ArrayList<>();
    if (!mayContract || EnglishParameters.suggestFullForms.matches(subj)) {
      addGoingTo.add(NodeCorrector.insertBefore(anchor, beForm + " going to "));
      match = match.withReportedNode(anchor);
    }
    if (mayContract &&
        Set.of("am", "are", "is").contains(beForm) &&
        EnglishParameters.suggestContractedForms.matches(subj)) {
      var prev = anchor.neighbor(-1);
      addGoingTo.add(NodeCorrector.insertAfter(prev, "\u2019"+beForm.substring(1) + " going to"));
      match = match.withReportedNodes(prev, anchor);
    }
    match = match.withReportedNode(predicate);
    Node have = findPerfectHave(predicate);
    if (have != null) {
      return match.withCorrectors(addGoingTo.stream()
                                            .map(g -> g.join(NodeCorrector.removeNode(have)).join(inflect(predicate, "VBN", "VB")))
                                            .toList())
                  .withReportedNode(have);
    }
    else {
      return match.withCorrectors(addGoingTo.stream()
                                            .map(g -> g.join(inflect(predicate, "VB[ZP]", "VB")))
                                            .toList());
    }
  }

  @Nullable
  static NodeMatch toFuture(Node predicate, NodeMatch match) {
    Node subj = findSubject(predicate);
    if (subj == null) return null;

    var toBaseForm = predicate.hasPos("VB.+") ? inflect(predicate, "VB.*", "VB") : null;

    Node aux = findFirstCopAux(predicate);
    boolean replaceAux = aux != null && aux.hasLemma("do|have");

    // she doesn't go -> won't go
    if (replaceAux) {
      Node not = findNegation(predicate);
      if (not != null) {
        if (!not.hasForm("not")) return match.withCorrector(
          NodeCorrector.replace(aux, "wo").join(toBaseForm));

        if (EnglishParameters.suggestContractedForms.matches(subj)) {
          return match.withCorrector(NodeCorrector.replaceNodes(aux, not, "won\u2019t"));
        }
      }
    }

    Node anchor = replaceAux ? aux : findAuxInsertionAnchor(predicate, subj);
    boolean mayContract = ToggleContraction.afterSubjectOrExpletive.matches(anchor);

    if (!mayContract || EnglishParameters.suggestFullForms.matches(subj)) {
      match = match.withCorrector(
        (replaceAux ?
         NodeCorrector.replace(anchor, "will") :
         NodeCorrector.insertBefore(anchor, "will ")
        ).join(toBaseForm)
      );
    }

    if (mayContract && EnglishParameters.suggestContractedForms.matches(subj)) {
      var prev = anchor.neighbor(-1);
      match = match.withCorrector(
        (replaceAux ?
         NodeCorrector.replaceNodes(prev, aux, prev.form() + "\u2019ll") :
         NodeCorrector.insertAfter(prev, "\u2019ll ")
        ).join(toBaseForm)
      ).withReportedNodes(prev, replaceAux ? aux : null, toBaseForm != null ? predicate : null);
    }
    return match;
  }

  private static @NotNull Node findAuxInsertionAnchor(Node predicate, Node subj) {
    return StreamEx.of(predicate.findDependents("advmod"))
                   .findFirst(n -> n.isBefore(predicate) && n.isAfter(subj))
                   .orElse(predicate);
  }
}
