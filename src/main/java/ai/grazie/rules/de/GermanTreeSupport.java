/*
 * Adapts the generic tree support to German. Trees are built by the superclass and then passed
 * through GermanTreeDisambiguator. Tokens are tagged by an LTTagger that folds combining diaeresis
 * marks into precomposed umlauts. Synthesized word forms go through a long chain of lemma- and
 * form-specific filters. For trees whose VARIANT parameter is "CH", inflectNode and
 * disambiguateWithParameters retry unknown words with "ss" spelled as "ß", and inflectNode turns
 * "ß" back into "ss" in what it returns.
 */
package ai.grazie.rules.de;

import ai.grazie.ner.model.SentenceWithNERAnnotations;
import ai.grazie.rules.common.Quotes;
import ai.grazie.rules.tree.CrazyParseDetector;
import ai.grazie.rules.tree.LTTagger;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tagger;
import ai.grazie.rules.tree.TextChange;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.tree.TreeSupport;
import ai.grazie.spell.lists.WordListWithFrequency;
import ai.grazie.tree.model.SentenceWithTreeDependencies;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;
import org.jspecify.annotations.NullMarked;
import org.languagetool.Language;

@NullMarked
public class GermanTreeSupport extends TreeSupport {
  /**
   * Matches a node with any POS except noun (SUB) or proper-name (EIG) tags; isTrulyLowerCase
   * relies on it.
   */
  private static final NodePattern lowerCase = NodePattern.N.anyPos().noPos("SUB.*|EIG.*");
  /**
   * Nouns, excluding tags matching ".*ADJ", so nominalized adjectives do not block case
   * preservation in shouldPreserveCase.
   */
  private static final NodePattern noun = NodePattern.N.pos("SUB.*").noPos(".*ADJ");

  public GermanTreeSupport(Language language) {
    // With no word list, the supplier yields null, which the parameter type permits.
    this(language, () -> null);
  }

  public GermanTreeSupport(Language language, Supplier<@Nullable WordListWithFrequency> hunspell) {
    super(language, hunspell);
    assert language.getShortCode().equals("de");
  }

  @Override
  public boolean needsNer() {
      return true;
  }

  @Override
  public Tree buildTree(SentenceWithTreeDependencies conllu, @Nullable SentenceWithNERAnnotations ner, @Nullable Runnable checkCancelled) {
    // The superclass builds the generic tree first, and the German disambiguation pass then runs
    // over that result.
    return new GermanTreeDisambiguator(super.buildTree(conllu, ner, checkCancelled)).disambiguateByTree();
  }

  @Override
  public boolean isTrulyLowerCase(Node node) {
    return lowerCase.matches(node);
  }

  @Override
  protected Tagger createTagger() {
    return createTagger(language());
  }

  static LTTagger createTagger(Language language) {
    return new LTTagger(language) {
      @Override
      public String normalizeToken(String token) {
        if (!token.contains("\u0308")) return token;
        return token.replaceAll("a\u0308", "ä")
          .replaceAll("A\u0308", "Ä")
          .replaceAll("o\u0308", "ö")
          .replaceAll("O\u0308", "Ö")
          .replaceAll("u\u0308", "ü")
          .replaceAll("U\u0308", "Ü");
      }
    };
  }

  @Override
  public List<String> synthesize(String form, String lemma, String srcPos, String targetPos) {
    // The list from the superclass is later changed in place by remove and removeIf, so it must be
    // modifiable. Several rules below return a fresh list instead, which discards every earlier
    // filter.
    List<String> result = super.synthesize(form, lemma, srcPos, targetPos);
    if (lemma.equals("Mensch") && !targetPos.matches(".*NOM:SIN.*")) return List.of("Menschen");
    if (form.matches("Android") && targetPos.matches(".*PLU:.*")) {
      return List.of("Android-Plattformen", "Androiden");
    }
    if (lemma.equals("Eindruck") && targetPos.matches(".*PLU.*")) {
      result.removeIf(s -> s.startsWith("Eindruck"));
    }
    // Multi-word lemmas yield no forms at all, even when the rules above already matched them.
    if (lemma.contains(" ")) {
      return List.of();
    }
    if ("dies".equals(lemma) && !"dies".equalsIgnoreCase(form)) {
      result.remove("dies");
    }
    if ("niemand".equals(lemma) && targetPos.matches(".*(GEN|DAT|AKK).*")) {
      result.remove("niemand");
    }
    if ("eigen".equals(lemma)) {
      result.removeIf(s -> s.contains("eign"));
    }
    if (lemma.contains("schliessen") || lemma.contains("schließen")) {
      result.removeIf(s -> s.contains("schloß")); // pre-reform spelling
    }
    if (lemma.endsWith("schluß")) return List.of();
    if (lemma.equals("wissen") || lemma.equals("wißen")) {
      result.removeIf(s -> s.contains("wißt") || s.contains("wußt"));
    }
    if (lemma.contains("fassen") || lemma.equals("faßen")) {
      result.removeIf(s -> s.contains("faßt"));
    }
    String lowLemma = lemma.toLowerCase(Locale.ROOT);
    if (lowLemma.endsWith("land")) {
      result.removeIf(s -> s.toLowerCase(Locale.ROOT).matches(".*landen?"));
    }
    if (lowLemma.endsWith("gang") && !lowLemma.matches("(street|jugend)gang") && targetPos.matches(".*PLU.*")) {
      result.removeIf(s -> s.toLowerCase(Locale.ROOT).matches(".+gangs"));
    }
    if (lowLemma.endsWith("thema")) {
      result.removeIf(s -> s.toLowerCase(Locale.ROOT).endsWith("themata"));
    }
    if (lowLemma.matches("(lese)?eck")) {
      return List.of();
    }
    String lowForm = form.toLowerCase(Locale.ROOT);
    // Personal pronouns are restricted to the same person. For example, the form "mir" keeps only
    // "ich", "mir" and "mich" among the candidates.
    if (lowForm.matches("ich|mi(r|ch)")) {
      result.removeIf(s -> !s.toLowerCase(Locale.ROOT).matches("ich|mi(r|ch)"));
    }
    if (lowForm.matches("du|di(r|ch)")) {
      result.removeIf(s -> !s.toLowerCase(Locale.ROOT).matches("du|di(r|ch)"));
      // Once lowercase "dir" is present, the capitalized "Dir" is dropped so the list does not
      // hold both.
      if (result.contains("dir")) {
        result.remove("Dir");
      }
    }
    if (lowForm.matches("e[rs]|ih[mn]")) {
      result.removeIf(s -> !s.toLowerCase(Locale.ROOT).matches("e[rs]|ih[mn]"));
    }
    if (lowForm.matches("sie|ihnen")) {
      // Here "ihr" is kept as well, so "ihnen" can map to the form "ihr".
      result.removeIf(s -> !s.toLowerCase(Locale.ROOT).matches("sie|i(hr|hnen)"));
    }
    if (lowForm.matches("wir|uns")) {
      result.removeIf(s -> !s.toLowerCase(Locale.ROOT).matches("wir|uns"));
    }
    if (lowForm.matches("euch")) {
      result.removeIf(s -> !s.toLowerCase(Locale.ROOT).matches("ihr|euch"));
    }
    if (lowForm.matches("mein(e[mnsr]?)?")) {
      result.removeIf(s -> !s.toLowerCase(Locale.ROOT).startsWith("mein"));
    }
    if (lowForm.matches("dein(e[mnsr]?)?")) {
      result.removeIf(s -> !s.toLowerCase(Locale.ROOT).startsWith("dein"));
    }
    if (lowForm.matches("sein(e[mnsr]?)?") && targetPos.matches("PRO.*")) {
      result.removeIf(s -> !s.toLowerCase(Locale.ROOT).startsWith("sein"));
    }
    if (lowForm.matches("unser(e[mnsr]?)?")) {
      result.removeIf(s -> !s.toLowerCase(Locale.ROOT).startsWith("unser"));
    }
    if (lowForm.matches("eue?r(e[mnsr]?)?")) {
      result.removeIf(s -> !s.toLowerCase(Locale.ROOT).startsWith("eu"));
    }
    if (form.matches("Ihr(e[mnsr])?")) {
      result.removeIf(s -> !s.startsWith("Ihr"));
    }
    if (form.matches("ihr")) {
      result.removeIf(s -> !s.matches("ihnen|sie|ihr(e[mnsr]?)?"));
    }
    // Forms such as "alle" tagged under another lemma also get the synthesis for lemma "all"
    // appended. The list is not deduplicated, so repeats are possible.
    if (form.matches("(?iu)all(e.?)?") && !"all".equals(lemma)) {
      result.addAll(super.synthesize(form, "all", srcPos, targetPos));
    }
    if (form.matches("eur(e.?)?")) {
      result.removeIf(s -> s.startsWith("euer"));
    }
    // Under DAT:SIN, lemma "Haus" loses both "Hause" and "Hausse". The second candidate is removed
    // only because the lemma ends in "s".
    if (targetPos.matches(".*DAT:SIN.*")) {
      // drop dative singular forms with an extra -e
      result.removeIf(s -> s.equals(lemma + "e") || lemma.endsWith("s") && s.equals(lemma + "se"));
    }
    // In first person singular present, only forms ending in -e are kept (for example "mache").
    // The listed irregular verbs are exempt, since forms like "bin" or "weiß" have no -e.
    if (targetPos.matches("VER.*:1:SIN:PRÄ.*") && !lemma.matches("sein|wissen|müssen|dürfen|sollen|mögen|können|wollen")) {
      result.removeIf(s -> !s.endsWith("e"));
    }
    if (lemma.equals("Ideale")) {
      return List.of();
    }
    // Lemmas ending in "erer" get fixed forms: the lemma plus "s" for genitive singular, plus "n"
    // for dative plural, and the bare lemma otherwise.
    if (lemma.endsWith("erer")) {
      if (targetPos.matches(".*GEN:SIN.*")) return List.of(lemma + "s");
      if (targetPos.matches(".*DAT:PLU.*")) return List.of(lemma + "n");
      return List.of(lemma);
    }
    // Neuter srcPos gives plurals with -e, and dative plural with -en. Masculine srcPos gives
    // plurals with -n. Any other combination falls through to the general rules.
    if (lemma.matches(".*[Mm]odul")) {
      if (srcPos.endsWith("NEU")) {
        if (targetPos.contains("DAT:PLU")) return List.of(lemma + "en");
        if (targetPos.contains(":PLU")) return List.of(lemma + "e");
      }
      if (srcPos.endsWith("MAS") && targetPos.contains("PLU")) {
        return List.of(lemma + "n");
      }
    }
    // This applies only when exactly "lemma+es" and "lemma+s" remain; the patterns pick one of
    // them. "Vortrag" matches the prefix list, so only "Vortrags" stays. "Hund" ends in two
    // consonants but is excluded by the "[ln]d" clause and matches no other pattern, so only
    // "Hundes" stays.
    if (targetPos.matches(".*GEN:SIN:(MAS|NEU).*") && result.size() == 2 && result.containsAll(List.of(lemma + "es", lemma + "s"))) {
      // avoid "s" vs "es" double options
      if (lemma.matches(".+[aeiou][bcdfgjklmnpqrstvwxz]{2}") && !lemma.matches(".+(r[gt]|[ln]d|xt|tz|pf)") && !lemma.matches("(M|.*m)ann|(F|.*f)reund") ||
        lemma.matches(".*[GBgb]e.+[aeiouäöü]cht?") ||
        lemma.matches(".+[aeiou]h?") ||
        lemma.matches("(A([bn]|u[fs])|Bei|Ein|Fest|Fort|Gegen|H(in|er)|Mit|Nach|(Üb|Unt)er|Um|Vor|Wider|Zu(rück|sammen)).+") ||
        lemma.matches(".+((f|ph)on|t[au]t|nth|t[eo]m|sal)") ||
        lemma.matches(".+(ei|au)[bcdfgjklmnpqrstvwxz]") ||
        lemma.matches(".*([rR]oman|[dD]om|[tT]ermin|[bB]eruf|[aA]ngebot)")) {
        // keep only the -s genitive
        result.removeIf(s -> s.equals(lemma + "es"));
      } else {
        // keep only the -es genitive
        result.removeIf(s -> s.equals(lemma + "s"));
      }
    }
    // This literal form is removed wherever it appears.
    result.remove("Lohnn");
    return result;
  }

  @Override
  public CrazyParseDetector crazyParseDetector() {
    return GermanCrazyParseDetector.INSTANCE;
  }

  @Override
  public String quote(String text) {
    return "„" + text + "“";
  }

  @Override
  public Quotes getAllQuotes() {
    return PunctuationRules.genericQuotes;
  }

  @Override
  protected boolean shouldPreserveCase(TextChange.Replacement change, Tree tree, String prevText) {
    // The lookup can return null when no node starts at the change's range start; the condition
    // below handles that case.
    Node firstNode = tree.findNodeAt(change.range().start());
    // Case is preserved only if the superclass agrees and the first node is not a noun. In
    // addition, there must be no node, or its form must be at least as long as prevText, or the
    // replacement must differ from prevText by more than letter case.
    return super.shouldPreserveCase(change, tree, prevText) &&
      !noun.matches(firstNode) &&
      (firstNode == null || firstNode.form().length() >= prevText.length() ||
        !prevText.equalsIgnoreCase(change.replacement()));
  }

  @Override
  public List<String> inflectNode(Node node, @org.intellij.lang.annotations.Language("RegExp") String posRegex, String posReplacement) {
    Pattern posPattern = Pattern.compile(posRegex);
    Set<String> result = new LinkedHashSet<>();
    Tree.Token readings = tagToken(node.form());
    boolean isSwiss = GermanParameters.VARIANT.getValue(node.tree()).equals("CH");
    // The ß retry runs only for Swiss trees whose form gets no readings at all. The first
    // candidate spelling the spellchecker accepts is tagged in place of the form.
    if (readings.tokenReadings().isEmpty() && isSwiss) {
      @Nullable String variant = DigraphNormalization.generateCombinations(node.form(), Map.of("ss", "ß")).stream()
        .filter(c -> node.tree().treeSupport().isAcceptedBySpellchecker(c))
        .findFirst()
        .orElse(null);
      if (variant != null && !variant.equals(node.form())) {
        readings = tagToken(variant);
      }
    }
    for (Tree.Reading reading : readings.tokenReadings()) {
      String posTag = reading.pos();
      String lemma = reading.lemma();
      if (posTag != null && lemma != null) {
        Matcher matcher = posPattern.matcher(posTag);
        if (matcher.matches()) {
          String targetPos = matcher.replaceAll(posReplacement);
          // The LinkedHashSet drops duplicates across readings and keeps their first-seen order.
          // For Swiss trees each result has "ß" replaced by "ss", so "große" becomes "grosse".
          result.addAll(synthesize(node.form(), lemma, posTag, targetPos).stream().map(v -> isSwiss ? v.replaceAll("ß", "ss") : v).toList());
        }
      }
    }
    return new ArrayList<>(result);
  }

  @Override
  protected Tree disambiguateWithParameters(Tree tree) {
    // Trees of any other variant come back unchanged.
    if (!GermanParameters.VARIANT.getValue(tree).equals("CH")) return tree;

    TreeSupport support = tree.treeSupport();
    for (Node dep : tree.nodes()) {
      // Only nodes without lemma readings whose form contains "ss" are retagged. Each withReadings
      // result replaces tree, so the updates from successive nodes build on one another.
      if (dep.lemmaReadings().isEmpty() && dep.form().contains("ss")) {
        @Nullable String variant = DigraphNormalization.generateCombinations(dep.form(), Map.of("ss", "ß"))
          .stream()
          .filter(c -> support.isAcceptedBySpellchecker(c))
          .findFirst()
          .orElse(null);
        if (variant != null && !variant.equals(dep.form())) {
          tree = tree.withReadings(dep, tree.treeSupport().tagToken(variant).tokenReadings());
        }
      }
    }

    return tree;
  }
}
