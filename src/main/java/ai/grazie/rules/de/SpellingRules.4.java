package ai.grazie.rules.de;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.TreeSupport;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Class for rules based on the source tree that detect appropriate spelling corrections.
 *
 * Expected types of errors:
 * <ul>
 *   <li>Misshaped nouns, adjectives, etc</li>
 * </ul>
 */
class SpellingRules {
  // Partes orationis
  static final NodePattern noun = NodePattern.N.pos("SUB.*");

  /**
   * Nodes carrying a determiner or adjectival/nominal modifier, i.e. used like nouns. This
   * separates "Leib" from the adjective "lieb".
   */
  static final NodePattern withNominalDependents = NodePattern.N.withDependent("det.*|[an]mod");

  private static NodePattern adjectiveToAdverb() {
    // Matches only the bare "-ig" forms. "jetzig", "obig" and "jeweilig" get dedicated adverbs.
    // The general corrector strips "ig", e.g. "bisherig" → "bisher". "etwaig" and "sofortig" also
    // get an extra suggestion.
    return NodePattern.N
        .form("((bis|vor|seit)her|sofort|jetz|ob|jeweil|sonst|einst|etwa)ig")
        .message("Verwenden Sie ein Adverb, um Verben, Adjektive oder andere Adverbien näher zu bestimmen")
        .andOptionally(NodePattern.N.form("etwaig").correct(NodeCorrector.replace("eventuell")))
        .andOr(
            NodePattern.N.form("jetzig").correct(NodeCorrector.replace("jetzt")),
            NodePattern.N.form("obig").correct(NodeCorrector.replace("oben")),
            NodePattern.N.form("jeweilig").correct(NodeCorrector.replace("jeweils")),
            NodePattern.N.correct(NodeCorrector.regexReplace("(.*)ig", "$1"))
        )
        .andOptionally(NodePattern.N.form("sofortig").correct(NodeCorrector.replace("unmittelbar")));
  }

  // "w" written instead of "v"
  private static NodePattern vW() {
    // "wage" is corrected to "vage" only as an adverbial modifier of "erinnern" or as an
    // adjectival modifier. This leaves the verb "wagen" untouched.
    return NodePattern.N.form("wage")
        .andOr(
            NodePattern.N.withHead("advmod", NodePattern.N.lemma("erinnern")),
            NodePattern.N.withHeadRelation("amod")
        )
        .and(typoReplacement("vage"));
  }

  // "ei" and "ie" swapped
  private static NodePattern eiIe() {
    // Each alternative pairs a form with syntactic context so that the valid word is not flagged.
    // For example, "Wien" becomes "Wein" only after a vessel word, as the object of drinking or
    // pouring, or with a wine-describing adjective.
    return NodePattern.or(
        NodePattern.N.form("lieder")
            .andOr(
                NodePattern.N.withHeadRelation("advmod"),
                NodePattern.N.withHead(
                    "dep",
                    NodePattern.N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root")
                )
                    .noDependents()
            )
            .and(typoReplacement("leider")),

        NodePattern.N.form("Wien")
            .andOr(
                NodePattern.N.directlyAfter(
                    NodePattern.N.form("(halb)?(flasche|schoppen)|glas")
                ),
                NodePattern.N.withHead("obj", NodePattern.N.lemma("trinken|gießen")),
                NodePattern.N.withDependent("amod", NodePattern.N.lemma("wei(ß|ss)|rot|sü(ß|ss)|lieblich|trocken|herb|spritzig|süffig|schwer|(.*deutsch|(alt)?irisch|.*(alban|amhar|arab|aserbaidschan|bask|belarus|bengal|bulgar|chines|d(ä|ae)n|engl|estn|finn|franz(ö|oe)s|f(ä|ae)r(ö|oe)|galic|georg|griech|g(ä|ae)l|haitian|hebr(ä|ae)|holl(ä|ae)nd|indones|isl(ä|ae)nd|italien|japan|javan|jidd|katalan|kirgis|korean|kreol|kurd|lett|litau|luxembourg|malai|maltes|mazedon|mongol|niederl(ä|ae)nd|norweg|paschtun|pers|poln|portugies|rumän|russ|serb|singhales|slowak|slowen|span|tadschik|tamil|thail(ä|ae)nd|tschech|turkmen|t(ü|ue)rk|uigur|ukrain|ungar|vietnames|walis)isch)"))
            )
            .and(typoReplacement("Wein")),

        NodePattern.N.form("Vertreibe?")
            .withDependent("det(:poss)?")
            .and(typoRegexReplacement(".+eib(e[ns]?|s)?", "Vertrieb$1")),

        NodePattern.N.form("schient")
            .withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root")
            .withDependent("xcomp")
            .and(typoReplacement("scheint")),

        NodePattern.N.formSuffix("schrieben")
            .andNot(NodePattern.N.formSuffix("geschrieben"))
            .withDependent("mark", NodePattern.N.form("zu").directlyBeforeHead())
            .and(typoRegexReplacement("(.*)schrieben", "$1schreiben")),

        NodePattern.not(secondPlRoot)
            .form("schriebt")
            .and(typoReplacement("schreibt")),

        NodePattern.N.withDependent("case")
            .withHeadRelation("obl")
            .form("schrieben")
            .and(typoReplacement("Schreiben")),

        NodePattern.or(
            NodePattern.N.form("leibe[rmns]?")
                .andOr(
                    NodePattern.N.withHeadRelation("amod"),
                    NodePattern.N.withDependent("flat", NodePattern.N.pos("EIG.*"))
                ),
            NodePattern.N.form("leibe")
                .withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")
                .noDependents("case")
                .noDependents("det(:poss)?", NodePattern.N.pos(".*DAT.*"))
        ).and(typoRegexReplacement("([l])eibe(.*)", "$1iebe$2")),

        NodePattern.N.form("lieb")
            .andOr(
                withNominalDependents,
                NodePattern.N.withDependent("conj", NodePattern.N.pos("SUB:.*"))
            )
            .noDependents("cop")
            .and(typoReplacement("leib")),

        NodePattern.N.form("(bogen|elfmeter|penalty|sport|(eis)?stock|tor(e|wand))schei(ß|ss)ens?")
            .and(typoRegexReplacement("(.+)schei(ß|ss)en(s?)", "$1schie$2en$3")),

        NodePattern.N.form("scheiß(en?|t)")
            .andOr(
                NodePattern.N.withDependent(
                    "obl",
                    NodePattern.N.form("pilze").withDependent("case", NodePattern.N.form("wie"))
                ),
                NodePattern.N.withDependent("obj|nsubj", NodePattern.N.lemma("(eigen)?tor"))
            )
            .and(typoRegexReplacement("schei(.+)", "schie$1")),

        NodePattern.N.form("Schieße")
            .withDependent("cop")
            .noDependents("det(:poss)?")
            .and(typoReplacement("Scheiße")),

        NodePattern.N.form("dien(en?)?")
            .andOr(
                NodePattern.N.withHeadRelation("det.*|amod"),
                NodePattern.N.withHead(NodePattern.N.pos("SUB:.*")).directlyBeforeHead(),
                NodePattern.N.withHeadRelation("xcomp|dep")
                    .pos("VER.*")
                    .withDependent("obj", NodePattern.N.directlyAfterHead())
            )
            .and(typoRegexReplacement("die(.*)", "dei$1")),

        NodePattern.N
            .form(".*prie?se")
            .andOr(
                NodePattern.N.withDependent("amod", NodePattern.N.lemma("steigend|fallend|hoch|niedrig|moderat")),
                NodePattern.N.withHead("nsubj", NodePattern.N.lemma("steigend?|fallend?|hoch|niedrig|moderat"))
            )
            .and(typoRegexReplacement("(.*p)rie?se", "$1reise")),

        NodePattern.N.form("bleib")
            .withDependent("nsubj",
                NodePattern.N
                    .pos("(SUB|EIG).*")
                    .noForm("ich")
            )
            .and(typoReplacement("blieb"))
    );
  }

  /**
   * Matches "paar" before a time unit directly after a form of "ein". That article must have no
   * case dependent and must not follow a case-marking word. The pattern serves the "eine[mnsr]?" →
   * "ein" rule below, e.g. "einen paar Tage" → "ein paar Tage".
   */
  static final NodePattern paarIndeclinable = NodePattern.N.form("paar")
      .withHead(SemanticRules.timeUnit)
      .beforeHead()
      .directlyAfter(
          NodePattern.N
              .form("eine[mnsr]?")
              .noDependents("case")
              .andNot(NodePattern.N.directlyAfter(NodePattern.N.withHeadRelation("case")))
      );

  /**
   * Fixed expressions where a real word was written instead of the expected one. Each alternative
   * checks enough neighbouring tokens or dependencies to avoid flagging free use of that word.
   */
  private static NodePattern fixCollocations() {
    return NodePattern.or(
        NodePattern.N
            .form("nähesten")
            .withDependent("case",
                NodePattern.N.form("am|zum")
            )
            .and(typoReplacement("nächsten")),

        NodePattern.N.form("wehrt")
            .withDependent("advmod", NodePattern.N.inFormSequence(1, new String[]{"was", "lange"}).directlyBeforeHead())
            .and(typoReplacement("währt")),

        NodePattern.N.inFormSequence(0, new String[]{"strick", "durch", "die", "rechnung"})
            .and(typoReplacement("Strich")),

        NodePattern.or(
            NodePattern.N.form("ff").correct(NodeCorrector.replace("").join(NodeCorrector.insertAfter(" Effeff"))),
            NodePattern.N.inFormSequence(0, new String[]{"eff", "eff"})
                .correct(
                    NodeCorrector.replace("Effeff")
                        .join(NodeCorrector.replace(NodePointer.neighbor(1), ""))
                )
        )
            .message("Meinten Sie „Effeff“?")
            .withDependent("case", NodePattern.N.form("aus"))
            .withDependent("det", NodePattern.N.directlyBeforeHead()),

        NodePattern.N.form("verr?enn?t")
            .withDependent("nsubj", NodePattern.N.form("zeit"))
            .and(typoReplacement("verrinnt")),

        NodePattern.N.inFormSequence(1, new String[]{"kein", ".+er", "als"})
            .and(CommonPatterns.lowercasedHasPos("ADJ:PRD:KOM"))
            .and(typoRegexReplacement("(.+)$", "$1er")),

        NodePattern.N.form("berieten")
            .withDependent("obj", NodePattern.N.form("freude"))
            .and(typoReplacement("bereiten")),

        NodePattern.N.form("dieb")
            .noDependents()
            .withHead("obj",
                NodePattern.N.lemma("machen")
                    .withDependent("nsubj", NodePattern.N.form("gelegenheit"))
            )
            .and(typoReplacement("Diebe")),

        NodePattern.N.form("Herze?")
            .withOnlyDependents(NodePattern.N.withHeadRelation("case|det"))
            .withHead("obl", NodePattern.N.lemma("liegen"))
            .markAs("Herzen")
            .withDependent("case", NodePattern.N.form("a[nm]")
                .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.marked("Herzen"), "am Herzen")))
            .message("Meinten Sie den Ausdruck „am Herzen liegen“?"),

        NodePattern.N.inFormSequence(1, new String[]{"aufs", "Trapez"})
            .withHead("obl", NodePattern.N.lemma("bringen"))
            .and(typoReplacement("Tapet")),

        NodePattern.N.form("pferd")
            .noDependents("det(:poss)?")
            .withHead("obj", NodePattern.N.lemma("stehlen"))
            .and(typoReplacement("Pferde")),

        NodePattern.N.form("lernen")
            .withDependent("obj", NodePattern.N.inFormSequence(1, new String[]{"das", "Fürchten"}))
            .and(typoReplacement("lehren")),

        NodePattern.N.form("(an|hinter|über|unter|vor)s")
            .directlyBefore(NodePattern.N.formCaseSensitive("s?ich"))
            .and((node, match) -> {
              // Strips the final "s" that the form pattern guarantees. For "ans ich" this offers
              // "an sich" or "ans Ich", and both correctors replace the two tokens together.
              String form = node.form().substring(0, node.form().length() - 1);
              Node next = node.neighbor(1);
              return match.withCorrector(NodeCorrector.replaceNodes(node, next, form + " sich"))
                  .withCorrector(NodeCorrector.replaceNodes(node, next, node.form() + " Ich"))
                  .withMessage("Meinten Sie „" + form + " sich“ oder „" + node.form() + " Ich“?");
            }),

        NodePattern.N.form("den")
            .withHead("det", NodePattern.N
                .inFormSequence(2, new String[]{"auf", "den", "laufenden"})
                .withHead("obl", NodePattern.N.lemma("halten|bleiben")))
            .and(typoReplacement("dem")),

        NodePattern.N.lemma("(ökolog|ökonom)isch")
            .withHead("amod",
                NodePattern.N.lemma(
                    "abendmahl|andacht|.*gebet|.*gottesdienst|kirche|kirchentag|konzil|pilgerweg|taufe|theologie|trauerfeier|trauung|vesper"
                )
            )
            .and(typoRegexReplacement("(ökolog|ökonom)(.+)", "ökumen$2")),

        NodePattern.N.form("eine[mnsr]?")
            .directlyBefore(paarIndeclinable)
            .and(typoReplacement("ein")),

        NodePattern.N.form("landen")
            .withDependent("case", NodePattern.or(Case.accDatPreposition, Case.datPreposition))
            .withDependent("amod")
            .and(typoReplacement("Ländern")),

        NodePattern.N.form("lange|längere|kurze")
            .withDependent(
                "case",
                NodePattern.N.form("seit")
                    .directlyBeforeHead()
            )
            .and(typoRegexReplacement("(.+)", "$1m")),

        NodePattern.N
            .formCaseSensitive("ABC")
            .withDependent("det")
            .and((node, match) -> match.withCorrector(
                NodeCorrector.rawReplace(
                    node.startOffset(),
                    node.endOffset(),
                    "Abc"
                )
            ))
            .message("Die Bezeichnung „Abc“ für das Alphabet wird nicht in Großbuchstaben geschrieben")
    );
  }

  /**
   * For "jahrhunde…", a preceding genitive determiner and a number (optionally followed by a
   * separate "." token) select the genitive "Jahrhunderts". Without them the plain "Jahrhundert"
   * is suggested. The index passed to inFormSequence is the node's position within the sequence.
   */
  private static NodePattern fixMisshapedNoun() {
    return NodePattern.or(
        NodePattern.N.form("fachen")
            .withDependent("det",
                NodePattern.N.lemma("manch|viel|meist")
            )
            .and(typoReplacement("Fächern")),

        NodePattern.N
            .form(".+ungs")
            .withDependent("det(:poss)?", NodePattern.N.form("(d|[mds]ein|ihr)es").markAs("Det"))
            .andNot(NodePattern.N
                .noSpaceAfter()
                .directlyBefore(CommonPatterns.HYPHEN_LIKE_NODE))
            .and((node, match) -> {
              // Drops the linking "s" that the form pattern guarantees, so "Wohnungs" becomes
              // "Wohnung". The noun counts as feminine unless some tagger reading lacks "FEM". A
              // word with no readings at all therefore also passes, because anyMatch on an empty
              // stream is false.
              String noun = node.form().substring(0, node.form().length() - 1);
              return !node.tree().treeSupport()
                  .tagToken(noun).posReadings().stream().anyMatch(pos -> !pos.contains("FEM")) ?
                  match.withCorrector(NodeCorrector.replace(node, noun)
                      .join(NodeCorrector.regexReplace(match.getMarkedNode("Det"),
                          "(d|[mds]ein|ihr)es", "$1er")))
                      .withMessage("Das Substantiv „" + noun + "“ ist feminin") :
                  null;
            }),

        NodePattern.N
            .form("(hinweis|namens|verkehrs|verbots|warn)schilden?")
            .and(typoRegexReplacement("(.+schilde)(n?)", "$1r$2")),

        NodePattern.N
            .form("(abfang|abwehr|schutz)schildern?")
            .and(typoRegexReplacement("(.+schilde)r(n?)", "$1$2")),

        NodePattern.N.form("jahrhunde?s?")
            .andOr(
                NodePattern.N.inFormSequence(
                    3,
                    new String[]{
                        "(d|[mds]ein|ihr|unser|eue?r)es",
                        "\\d\\d?",
                        ".",
                        ".+"
                    }
                )
                    .and(typoReplacement("Jahrhunderts")),

                NodePattern.N.inFormSequence(
                    2,
                    new String[]{
                        "(d|[mds]ein|ihr|unser|eue?r)es",
                        "\\d\\d?",
                        ".+"
                    }
                )
                    .and(typoReplacement("Jahrhunderts")),

                typoReplacement("Jahrhundert")
            )
    );
  }

  private static NodePattern fixMisshapedPtcp() {
    // Targets an unknown word that acts as a verbal head with a haben/werden/sein auxiliary, where
    // swapping the "-en"/"-t" ending gives a predicative past participle, e.g. "gekaufen" →
    // "gekauft". The regex is greedy, so only the last "en" or "t" is swapped. The "ge" branch
    // rebuilds the participle through the synthesizer instead.
    return NodePattern.N
        .noPos()
        .andNot(CommonPatterns.lowercasedHasPos(".*"))
        .withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root")
        .withDependent("aux(:pass)?", NodePattern.N.lemma("haben|werden|sein"))
        .andOr(
            NodePattern.N.form(".+en")
                .and(matchNode -> matchNode.tree().treeSupport().tagToken(matchNode.form().replaceAll("(.+)en", "$1t"))
                    .hasPos(".*PA2:PRD.*"))
                .and(typoRegexReplacement("(.+)en", "$1t")),

            NodePattern.N.form(".+t")
                .and(matchNode -> matchNode.tree().treeSupport().tagToken(matchNode.form().replaceAll("(.+)t", "$1en"))
                    .hasPos(".*PA2:PRD.*"))
                .and(typoRegexReplacement("(.+)t", "$1en")),

            NodePattern.N.form("ge.+")
                .and((matchNode, match) -> {
                  TreeSupport ts = matchNode.tree().treeSupport();
                  String base = matchNode.form().substring(2);

                  String inf = base;
                  // For an untagged form like "gesingen" the base "singen" already reads as an
                  // infinitive. Otherwise a vowel-changed infinitive is attempted, and the match
                  // is abandoned if that fails.
                  if (!ts.tagToken(base).hasPos("VER.*INF.*")) {
                    inf = restoreInfinitive(base, ts);
                    if (inf == null) return null;
                  }

                  // Only the first synthesized participle is offered. An empty result means no
                  // suggestion.
                  List<String> newPtcp = ts.synthesize(base, inf, "VER.*", "VER.*PA2.*");
                  return newPtcp.isEmpty() ? null :
                      match.withCorrector(
                          NodeCorrector.replace(
                              matchNode,
                              newPtcp.getFirst()
                          )
                      )
                          .withMessage("Meinten Sie „" + newPtcp.getFirst() + "“?");
                })
        );
  }

  /**
   * Only forms of "erschaffte" are handled, and the correction is built from the ending rather
   * than looked up.
   */
  private static NodePattern fixMisshapedPret() {
    return NodePattern.N
        .form("erschaffte(s?t|n)?")
        .and((node, match) -> {
          // Maps the weak preterite endings onto "erschuf": "erschafftest" → "erschufst",
          // "erschafften" → "erschufen", "erschafftet" → "erschuft", and plain "erschaffte" →
          // "erschuf".
          String replacement = "erschuf"
              + (node.form().endsWith("test") ? "st" :
              node.form().endsWith("ten") ? "en" :
                  node.form().endsWith("tet") ? "t" : "");

          return match.withCorrector(NodeCorrector.replace(node, replacement))
              .withMessage("Die korrekte Form lautet „" + replacement + "“");
        });
  }

  /**
   * Returns null when no vowel-changed infinitive can be rebuilt. The caller then drops the match.
   */
  @Nullable
  private static String restoreInfinitive(String word, TreeSupport support) {
    // Removes the first "t" or "en" anywhere in the word, not only a suffix. For "brannt" the stem
    // is "brann", its first "a" becomes "e", and "brennen" is tried. The candidate is returned
    // only if the tagger reads it as an infinitive.
    String stem = word.replaceFirst("(t|en)", "");
    // The stem must differ from the word, meaning something was removed, and must contain an "a"
    // to swap. The stem "mark" is excluded, so "markt" yields null instead of trying "merken".
    if (!stem.equals(word) && stem.contains("a") && !stem.equals("mark")) {
      String inf = stem.replaceFirst("a", "e") + "en";
      return support.tagToken(inf).hasPos("VER.*INF.*") ? inf : null;
    }

    return null;
  }

  /**
   * "all" → "alle" only where it determines a noun subject or object that has no other determiner,
   * stands alone as subject or object, or follows an accusative preposition that is not fused. It
   * is skipped before an untagged English word.
   */
  private static NodePattern fixMisshapedDet() {
    return NodePattern.N
        .form("all").markAs("All")
        .andOr(
            NodePattern.N.withHead("det",
                NodePattern.N.pos("SUB.*")
                    .withHeadRelation("obj|nsubj(:pass)?")
                    .noDependents("det", NodePattern.not(NodePattern.N.alreadyMarkedAs("All")))
            ),
            NodePattern.N.withHeadRelation("nsubj|obj").noDependents(),
            NodePattern.N.withHeadRelation("obl")
                .withDependent(
                    "case",
                    Case.accPreposition.andNot(AdjDeclination.anyFusedPreposition)
                )
                .withOnlyDependents(NodePattern.N.withHeadRelation("case"))
        )
        .andNot(NodePattern.N.directlyBefore(GermanTreePatterns.englishWord.noPos()))
        .and(typoReplacement("alle"));
  }

  private static NodePattern fixMisshapedAdj() {

    // Requires spaces on both sides, no POS, no dependency label, and no hyphen directly attached
    // after it. The appended ending depends on the determiner and on the gender, number and
    // preposition of the head noun. For example, "ein" with a neuter-only head gets "-es", and
    // with a masculine-only head gets "-er".
    return CommonPatterns.letterWord.spaceBefore().spaceAfter().markAs("Adj")
        .noPos()
        .andNot(NodePattern.N.directlyBefore(CommonPatterns.HYPHEN_LIKE_NODE).noSpaceAfter())
        .noLabel(".*")
        .andNot(NodePattern.N.inFormSequence(0, new String[]{"best", "practices?|of"}))
        .and(node -> {
          TreeSupport support = node.tree().treeSupport();
          String form = node.lowForm();

          // The word must be rejected by the spellchecker while the same word plus "en" is
          // accepted, which suggests a missing inflection ending. The explicit forms bypass that
          // check.
          return !support.isAcceptedBySpellchecker(form) && support.isAcceptedBySpellchecker(form + "en") ||
              form.matches("Strassenverkehr|best");
        })
        .andOr(
            NodePattern.N.withHead("amod", NodePattern.N.markAs("Head")
                .withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root")
                .andOptionally(
                    NodePattern.N.withDependent("det(:poss)?", NodePattern.N.markAs("Det"))
                )
            )
                .andOr(
                    NodePattern.markedNodeMatches("Det", NodePattern.N.form("[mds]?ein"))
                        .andOr(
                            NodePattern.markedNodeMatches("Head", NodePattern.N.onlyPos(".*NEU.*"))
                                .and(typoRegexReplacement("(.+)", "$1es")),

                            NodePattern.markedNodeMatches("Head", NodePattern.N.onlyPos(".*MAS.*"))
                                .and(typoRegexReplacement("(.+)", "$1er"))
                        ),
                    NodePattern.markedNodeMatches("Head", NodePattern.N.withDependent("case"))
                        .and(NodePattern.markedNodeMatches("Det", NodePattern.N.noForm("das|dieses")))
                        .and(typoRegexReplacement("(.+)", "$1en")),
                    typoRegexReplacement("(.+)", "$1e")
                        .and(NodePattern.markedNodeMatches("Det", NodePattern.N)),
                    NodePattern.markedNodeMatches("Head", NodePattern.N.onlyPos(".*SIN:FEM.*")
                            .noDependents(NodePattern.N.alreadyMarkedAs("Det"))).
                        andOr(
                            NodePattern.markedNodeMatches("Head",
                                    NodePattern.N.withDependent("case", Case.datPreposition))
                                .and(typoRegexReplacement("(.+)", "$1er")),
                            NodePattern.markedNodeMatches("Head",
                                    NodePattern.N.withDependent("case", Case.accPreposition))
                                .and(typoRegexReplacement("(.+)", "$1e"))),
                    NodePattern.markedNodeMatches("Head", NodePattern.N.noDependents(NodePattern.N.alreadyMarkedAs("Det"))).
                        andOr(
                            NodePattern.markedNodeMatches("Head", NodePattern.N.onlyPos(".*SIN:(MAS|NEU).*").
                                withDependent("case", Case.datPreposition)).
                                and(typoRegexReplacement("(.+)", "$1em")),
                            NodePattern.markedNodeMatches("Head", NodePattern.N.onlyPos(".*SIN:MAS.*").
                                withDependent("case", Case.accPreposition)).
                                and(typoRegexReplacement("(.+)", "$1en"))
                        )
                ),
            NodePattern.N.withHeadRelation("nsubj|root").withDependent("det", NodePattern.N.form("das")).
                and(typoRegexReplacement("(.+)", "$1e")),
            NodePattern.N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root").
                withDependent("cop").withDependent("nsubj").
                withDependent("det", NodePattern.N.form("das|die|der")).noDependents("case").
                and(typoRegexReplacement("(.+)", "$1e"))
        );
  }
}
