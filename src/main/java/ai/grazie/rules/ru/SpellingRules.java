/*
 * Builds the Russian spelling rule set: rules() returns a fixed list of PatternRule objects, each
 * with an id, a Russian title and description, an optional reference, one before/after example and
 * a pattern supplied by a lambda or method reference. The private factories here build node
 * patterns that match tokens in a parsed tree by form, lemma, part-of-speech tag or neighbours,
 * then attach a corrector and a message. Four rules take their patterns from ParticleSeparation,
 * Negation and PrepositionForm instead. The first five rules are enabled in flat trees, and the
 * last four use honorCrazyParses.
 */
package ai.grazie.rules.ru;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.KnownPhrases;
import ai.grazie.rules.common.MultiWordSpelling;
import ai.grazie.rules.common.ProperNames;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TreeSupport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static ai.grazie.rules.common.CommonPatterns.DASH_NODE;
import static ai.grazie.rules.common.CommonPatterns.HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.firstWord;
import static ai.grazie.rules.common.CommonPatterns.lowerCase;
import static ai.grazie.rules.common.CommonPatterns.replacementProduces;
import static ai.grazie.rules.common.CommonPatterns.toLowerCase;
import static ai.grazie.rules.common.CommonPatterns.upperCase;
import static ai.grazie.rules.tree.NodeCorrector.rawReplace;
import static ai.grazie.rules.tree.NodeCorrector.regexReplace;
import static ai.grazie.rules.tree.NodeCorrector.replace;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;

class SpellingRules {
  /**
   * Message shared by every branch of dlinna().
   */
  private static final String DLINNA_MSG = "Вы имели в виду существительное «длина»?";

  /**
   * Message shared by every branch of vuz().
   */
  private static final String VUZ_MSG = "Аббревиатуру «вуз» принято писать строчными буквами";

  /**
   * Patterns are passed as lambdas or method references, so each pattern is built only when its
   * rule calls it; List.of makes the returned list unmodifiable.
   */
  static List<Rule> rules() {
    return List.of(new Rule.PatternRule("Spelling.LATIN_CYRILLIC_CONFUSION", "Смешение кириллических и латинских символов", "Буква принадлежит другому алфавиту.", null, SpellingRules::latinCyrillicConfusion,
                                        new Example("У меня есть <b>co\u0431\u0430\u043a\u0430</b>.", "У меня есть <b>\u0441\u043e\u0431\u0430\u043a\u0430</b>.")).enableInFlatTrees(),
      new Rule.PatternRule("Spelling.MISPLACED_SPACE", "Пробел в неправильном месте", "Пробел не нужен или поставлен не совсем в нужное место.", null,
                           () -> CommonPatterns.misplacedSpace("Вы имели в виду «%s»?").andNot(CommonPatterns.latin),
                           new Example("<b>Пробелб ыл</b> поставлен неверно",
                                       "<b>Пробел был</b> поставлен неверно")).enableInFlatTrees(),
      new Rule.PatternRule("Spelling.MULTI_WORD", "Правописание нескольких слов",
                           "Использование заглавных букв и опечатки в различных выражениях, состоящих из нескольких слов.", null, () -> NodePattern.or(
        CommonPatterns.googleProducts("Вы имели в виду «%s»?"),
        ProperNames.fixFritzProducts.message("Продукты «Fritz!» пишутся с восклицательным знаком"),
        ProperNames.openAI.message("Вы имели в виду компанию «OpenAI»?"),
        ProperNames.linkedIn.message("Вы имели в виду «LinkedIn»?"),
        new MultiWordSpelling(KnownPhrases.forLanguage(Language.RUSSIAN)) {
          // Accepts tokens that are not punctuation and whose form is none of the listed short
          // endings; the method below reaches it through allowExpansion::matches, since a field
          // and a method may share a name.
          final NodePattern allowExpansion = N.noForm("а|у|и|ам|ах").andNot(NodePattern.PUNCT);

          @Override
          protected boolean allowExpansion(Node start, Node lastSuggestionEnd, Node expandedEnd) {
            // Starts from lastSuggestionEnd, skips the first element of that walk and goes up to
            // and including expandedEnd; the expansion is allowed only if each token in that range
            // passes the field pattern.
            return lastSuggestionEnd.forward().skip(1)
                                    .takeWhileInclusive(n -> n != expandedEnd)
                                    .allMatch(allowExpansion::matches);
          }
        }
          .pattern("Вы имели в виду «%s»?", "Стандартное написание – «%s»")
          .noForm("г\\.|\u0442\u0435\u043b\u0435\u0441\u0442\u0430\u043d\u0446\u0438(я|и|ями|ей|ям|ях|ю|ею|й)")
          .andNot(N.sameWordAs(2).directlyBefore(or(HYPHEN_NODE.andNot(CommonPatterns.noSpaceHyphen), DASH_NODE)))
          .andNot(lowerCase.lemma("балтийский").andNot(
            N.directlyBefore(N.lemma("страна|государство|государственный|коса|жемчужина|море|флот|федеральный|завод|берег|пролив"))))
      ),
        new Example("Они приехали из <b>\u0421\u0430\u043d\u043a\u0442\u043f\u0435\u0442\u0435\u0440\u0431\u0443\u0440\u0433\u0430</b>.", "Они приехали из <b>Санкт-Петербурга</b>.")).enableInFlatTrees(),
      new Rule.PatternRule("Spelling.SIMILAR_WORD_CONFUSION", "Неправильное написание похожих слов",
                           "Находит опечатки, в результате которых появляются правильные слова, но неприменимые в определенных контекстах.", null, () ->
        NodePattern.or(dlinna(), telegram()), new Example("Другой вопрос надо продумать, а какова <b>длинна</b> трубы?",
                                                          "Другой вопрос надо продумать, а какова <b>длина</b> трубы?")).enableInFlatTrees(),
      new Rule.PatternRule("Spelling.RULE_SPELLING", "Неправильное написание слов",
                           "Предлагает замены неправильно написанных слов в зависимости от контекста.",
                           "https://gramota.ru/poisk?query=%D0%92%D0%A3%D0%97%D0%B0&mode=spravka", () -> vuz(),
                           new Example("Студент после окончания <b>ВУЗа</b> активно ищет подходящую работу",
                                       "Студент после окончания <b>вуза</b> активно ищет подходящую работу")).enableInFlatTrees(),
      new Rule.PatternRule("Spelling.PARTICLE_SEPARATION", "Слитное, раздельное и дефисное написание",
                           "Частицы «-то», «-либо», «-нибудь», «кое-», «-ка» пишутся через дефис, «бы», «же», «ли» — без дефиса; наречия и предлоги вроде «вовремя», «наудачу», «вследствие» — слитно.",
                           null, ParticleSeparation::pattern, new Example("<b>Кто то</b> позвонил.", "<b>Кто-то</b> позвонил.")).honorCrazyParses(),
      new Rule.PatternRule("Spelling.NE_NI", "Частицы «не» и «ни»",
                           "Для усиления используется частица «ни», для отрицания — «не»; отрицательные местоимения пишутся слитно.",
                           null, Negation::neNi, new Example("Я тут <b>не</b> при чём.", "Я тут <b>ни</b> при чём.")).honorCrazyParses(),
      new Rule.PatternRule("Spelling.NE_SEPARATION", "Слитное и раздельное написание «не»",
                           "Частица «не» пишется слитно с наречиями и прилагательными без противопоставления и зависимых слов, раздельно — с глаголами, деепричастиями и при противопоставлении.",
                           null, Negation::neSeparation, new Example("Это <b>не важно</b>.", "Это <b>неважно</b>.")).honorCrazyParses(),
      new Rule.PatternRule("Spelling.PREPOSITION_FORM", "Формы предлогов",
                           "Выбор между «в» и «во», «к» и «ко», «о», «об» и «обо» и другими формами предлогов по следующему слову.",
                           null, PrepositionForm::pattern, new Example("Он служил <b>в</b> флоте.", "Он служил <b>во</b> флоте.")).honorCrazyParses());
  }

  /**
   * Combines the shared letter-mixing pattern, configured with the Latin letter class [a-zëï] and
   * the tag regex ".*ABR.*", with hand-listed forms. The listed forms are checked only when the
   * token has head relation "cc" (coordinating conjunction) or "case" (preposition marker). The
   * trailing andOr lets forms of two or more characters match directly, while a one-letter form
   * matches through highlightWithTrailingSpace.
   */
  private static NodePattern latinCyrillicConfusion() {
    return NodePattern.or(
      CommonPatterns.latinCyrillicConfusion("Латинская", "Кириллическая", " буква «%s» в «%s»",
                                            "[a-zëï]", ".*ABR.*"),
      or(
        or(
          N.form("a").correct(replace("\u0430")).message("Латинская буква «a» в «\u0430»"),
          N.form("c").correct(replace("\u0441")).message("Латинская буква «c» в «\u0441»"),
          N.form("\u043do").correct(replace("\u043d\u043e")).message("Латинская буква «o» в «\u043d\u043e»"),
          N.formCaseSensitive("H\u043e").correct(replace("\u041d\u043e")).message("Латинская буква «H» в «\u041d\u043e»")).withHeadRelation("cc"),
        or(
          N.form("\u043da").correct(replace("\u043d\u0430")).message("Латинская буква «a» в «\u043d\u0430»"),
          N.formCaseSensitive("H\u0430").correct(replace("\u041d\u0430")).message("Латинская буква «H» в «\u041d\u0430»"))
          .withHeadRelation("case")
      ).andOr(N.form("..+"), CommonPatterns.highlightWithTrailingSpace()),

      // Latin accented vowel used as a stress mark inside a Cyrillic word
      latinAccentedVowelInCyrillicText())
      ;
  }

  private static NodePattern latinAccentedVowelInCyrillicText() {
    // Both strings are read by index, so they must stay the same length and in the same order: the
    // accented letter at position i maps to the Cyrillic letter at position i.
    String latinAccented = "áéóýÁÉÓÝ";
    String cyrillicBase  = "\u0430\u0435\u043e\u0443\u0410\u0415\u041e\u0423";
    Map<Character, Character> latinToCyr = new HashMap<>();
    for (int i = 0; i < latinAccented.length(); i++) {
      latinToCyr.put(latinAccented.charAt(i), cyrillicBase.charAt(i));
    }

    // Both regexes must match: the form must contain a lowercase Latin accented vowel and a
    // lowercase Cyrillic letter. The substring hint lists the same vowels so that other tokens can
    // be skipped before this check.
    return N.form(".*[áéóý].*")
            .form(".*[а-яё].*")
            .withSubstringHint("[áéóý]")
            .and((node, match) -> {
              String form = node.form();
              StringBuilder corrected = new StringBuilder();
              // Holds the last mapped character that was found; when a word contains several, the
              // message names only that last one.
              Character accented = null;
              for (int i = 0; i < form.length(); i++) {
                char c = form.charAt(i);
                Character cyr = latinToCyr.get(c);
                if (cyr != null) {
                  // Each mapped letter becomes its Cyrillic base followed by U+0301, the combining
                  // acute accent. For example, "мáма" becomes "ма", then the accent, then "ма".
                  corrected.append(cyr).append('\u0301');
                  accented = c;
                }
                else {
                  corrected.append(c);
                }
              }

              // The loop finds nothing only when the regex matched characters that are missing
              // from the map; in that case the node is not reported.
              if (accented != null) {
                return match.withCorrector(replace(node, corrected.toString()))
                            .withMessage("Поставить знак ударения над кириллической «" +
                                         latinToCyr.get(accented) + "» вместо латинской «" + accented + "»?");
              }

              return null;
            });
  }

  /**
   * Matches "длинн…" forms only when collapsing "нн" to "н" yields an inanimate feminine noun.
   * Because the first group is greedy, the last "нн" is collapsed, so "длинна" becomes
   * "дли"+"н"+"а" = "длина". At least one context must also hold: the token has no tag, comes
   * right before a noun whose tag ends in R, follows a positive adjective, is a subject, or
   * follows "мера" or a length unit. "длинной" right before a feminine noun of that tag is
   * excluded.
   */
  private static NodePattern dlinna() {
    return N.form("длинн.*").and(replacementProduces("(.*)нн(.*)", "$1н$2", "NN:Inanim:Fem:.*")).andOr(
      N.noPos(),
      N.directlyBefore(N.pos("NN:.*:R")).andNot(N.form("длинной").directlyBefore(N.pos("NN:.*Fem.*:R"))),
      N.directlyAfter(N.pos("ADJ:Posit:.*")),
      N.withHeadRelation("nsubj"),
      N.directlyAfter(or(N.lemma("мера"), SemanticRules.lengthUnit))
    ).correct(regexReplace("длинн(.*)", "длин$1")).message(DLINNA_MSG);
  }

  /**
   * Matches "телеграмм" only right after a preposition whose case set is known and lacks Case.R;
   * the form is then replaced with "Telegram".
   */
  private static NodePattern telegram() {
    return N.form("телеграмм")
            .directlyAfter(N.pos("PREP").and(node -> {
              // A null set means the preposition's cases are unknown, and the lambda then rejects
              // the match.
              Set<Case> x = Case.getPrepositionCases(node);
              return x != null && !x.contains(Case.R);
            }))
            .correct(replace("Telegram"))
            .message("Вы имели в виду мессенджер Telegram?");
  }

  private static NodePattern vuz() {
    // The form regex lists the noun and adjective inflections. The case-sensitive exclusion drops
    // forms already written "вуз…" or "Вуз…", so only forms with capitals after the first letter
    // remain, such as "ВУЗа". An uppercase token is also skipped when it follows an uppercase
    // token or precedes two of them, so it is not treated as part of an all-caps run.
    return N.form("вуз(а|у|ом|е|ы|ов|ам|ами|ах)?|вузовск(ий|ое|ая|ие|ого|ой|их|ому|им|ою|ими|ом)")
            .noFormCaseSensitive("[Вв]уз.*")
            // skip upper-case words that are part of an upper-case sequence
            .andNot(upperCase.andOr(
              N.directlyAfter(upperCase),
              N.directlyBefore(upperCase.directlyBefore(upperCase))))
            .andOr(
              // ending attached with a hyphen, e.g. "ВУЗ-а"
              N.form("вуз").directlyBefore(
                CommonPatterns.noSpaceHyphen.directlyBefore(N.form("а|у|ом|е|ы|ов|ам|ами|ах"))
              ).and((node, match) -> {
                String vuz = "вуз";
                // Capitalizes the replacement when only punctuation comes before the token in the
                // tree text, so the fix keeps a capital at the start of the text.
                if (TreeSupport.hasOnlyPunctuationBefore(node.tree().text(), node.startOffset()))
                  vuz = "Вуз";

                // neighbor(2) is the ending after the hyphen, and the raw span runs from the word
                // start to that ending's end. For example, "ВУЗ-ов" in mid-text becomes "вузов",
                // and "ВУЗ-а" at the start becomes "Вуза".
                return match.withCorrector(
                  rawReplace(node.startOffset(), node.neighbor(2).endOffset(), vuz + node.neighbor(2).lowForm()
                  ));
              }),
              or(firstWord,
                 N.directlyAfter(capitalizedMiddle).directlyBefore(capitalizedMiddle)
              ).correct(regexReplace("ВУЗ", "вуз")),
              toLowerCase
            ).message(VUZ_MSG)
      ;
  }

}
