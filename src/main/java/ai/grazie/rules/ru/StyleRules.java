/*
 * Builds the Russian style rule set: one rule for consistent sentence capitalization, plus three
 * pattern rules for exclamation marks, repeated end punctuation, and smileys or emoji. Each
 * pattern rule is tagged with the Formality style flavor and disabled by default. Patterns come
 * from CommonPatterns with Russian messages. Two rules supply their pattern through a lambda,
 * while the expressive-punctuation rule passes the result of a CommonPatterns call directly.
 */
package ai.grazie.rules.ru;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.StyleFlavor;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.SentenceCapitalizationRule;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;

class StyleRules {
  /**
   * Exclamation message for expressivePunctuation; the question-mark message is passed inline
   * between this one and the general punctuation message.
   */
  private static final String MULTI_EXCLAMATION = "Используйте одиночный восклицательный знак";
  private static final String MULTI_PUNCTUATION = "Используйте одиночный знак препинания";

  /**
   * Message for the exclamation-mark pattern, which is given an argument-less NodePattern.or() as
   * its second argument.
   */
  private static final String EXCLAMATION_MARK = "Не используйте восклицательные знаки";

  /**
   * Attached through message() on the smiley pattern, whereas the emoji message goes straight into
   * emojiUse; NodePattern.or lets either one match.
   */
  private static final String SMILEY_USE_MSG = "Удалите смайлик, чтобы сделать текст более официальным";
  private static final String EMOJI_USE_MSG = "Удалите эмодзи, чтобы сделать текст более официальным";

  /**
   * Returns a fresh List.of on each call, which cannot be modified and rejects null elements. The
   * capitalization rule comes first, followed by the three pattern rules.
   */
  static List<Rule> rules() {
    return List.of(
      new SentenceCapitalizationRule("Единообразие в началах предложений",
        "Все предложения должны начинаться либо с заглавной буквы, либо со строчной (допустимо в интернет-общении).",
        "http://www.lookatme.ru/mag/how-to/etiquette/217591-consistent-lowercase",
        "первое предложение. <i>Вт</i>орое предложение.", "Непоследовательный регистр начала предложения",
        "Начинать все предложения с заглавной буквы"),
      new Rule.PatternRule("Style.EXCLAMATION_MARK", "Использование восклицательного знака",
        "Не используйте восклицательные знаки.",
        null,
        () -> CommonPatterns.exclamationMark(EXCLAMATION_MARK,
          NodePattern.or()),
        new Example("Восклицательный знак можно заменить <b>точкой!</b>",
          "Восклицательный знак можно заменить точкой<b>.</b>")
      ).styleFlavor(StyleFlavor.Formality).disableByDefault(),
      new Rule.PatternRule("Style.EXPRESSIVE_PUNCTUATION", "Экспрессивная пунктуация",
        "Используйте одиночный знак препинания в конце предложения.",
        "https://www.izbornik.ru/opinions/about_exclamation",
        CommonPatterns.expressivePunctuation(MULTI_EXCLAMATION,
          "Используйте одиночный вопросительный знак",
          MULTI_PUNCTUATION),
        new Example("С Новым <b>годом!!</b>", "С Новым годом<b>!</b>"),
        new Example("<b>Да?!</b>", "Да<b>?</b>")
      ).styleFlavor(StyleFlavor.Formality).disableByDefault(),
      new Rule.PatternRule("Style.SMILEY_OR_EMOJI_USE",
        "Использование смайликов или эмодзи",
        "Смайлики и эмодзи считаются атрибутами неформального общения, избегайте их использования в официальном стиле.",
        "https://nplus1.ru/news/2017/08/16/smile",
        () -> NodePattern.or(
          CommonPatterns.smileyUse().message(SMILEY_USE_MSG),
          CommonPatterns.emojiUse(EMOJI_USE_MSG)
        ),
        new Example("Шоколадное печенье делает любой день лучше <b><3</b>",
          "Шоколадное печенье делает любой день <b>лучше</b>"),
        new Example("Всё сработало<b>\uD83D\uDC4D</b>",
          "Всё <b>сработало</b>")
      ).styleFlavor(StyleFlavor.Formality).disableByDefault()
    );
  }
}
