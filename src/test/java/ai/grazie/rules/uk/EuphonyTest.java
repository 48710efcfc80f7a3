/*
 * Checks the Ukrainian euphony rule, which picks between alternating short words (в/у, і/й,
 * з/із/зі) and between the verb endings -ся/-сь by the letters around them. The check helper
 * parses a sentence from its tokens and runs the rule from Euphony.rule() through UkTrees.check.
 * That renders each match as "message: fix | fix", so every expected string is the rule's message
 * followed by the corrected sentences. Sentences already in the preferred form give no match, and
 * neither does text inside quotes.
 */
package ai.grazie.rules.uk;

import java.util.List;

import org.junit.jupiter.api.Test;

import static ai.grazie.rules.uk.UkTrees.parse;
import static org.junit.jupiter.api.Assertions.assertEquals;

class EuphonyTest {
  private static List<String> check(String text, String... tokens) {
    // Parses the tokens into a tree, then reuses the rendering of UkTrees.check.
    return UkTrees.check(Euphony.rule(), parse(text, tokens));
  }

  @Test
  void euphony() {
    // «в» stands between the consonant ending «жив» and the consonant starting «Львові»; the
    // single fix uses «у».
    assertEquals(List.of("Для милозвучності краще вживати «у» між буквами, що позначають приголосні: Він жив у Львові."),
                 check("Він жив в Львові.", "Він 2 nsubj", "жив 0 root", "в 4 case", "Львові 2 obl", ". 2 punct"));
  }

  @Test
  void lettersOfEveryKind() {
    // «іде» after «Вона», which ends in a vowel, becomes «йде».
    assertEquals(List.of("Для милозвучності краще вживати «й» між буквами на позначення голосних та між буквами, що передають голосний і приголосний: Вона йде."),
                 check("Вона іде.", "Вона 2 nsubj", "іде 0 root", ". 2 punct"));
    // At the start of a sentence, «Й» is replaced by «І».
    assertEquals(List.of("Для милозвучності краще вживати «і» на початку речення: І тоді він пішов."),
                 check("Й тоді він пішов.", "Й 4 cc", "тоді 4 advmod", "він 4 nsubj", "пішов 0 root", ". 4 punct"));
    // Two fixes, in this order: «й» first, then «та».
    assertEquals(List.of("Для милозвучності краще вживати «й» або «та» між буквами на позначення голосних та між буквами, що передають голосний і приголосний: " +
                         "Мама й тато прийшли. | Мама та тато прийшли."),
                 check("Мама і тато прийшли.", "Мама 4 nsubj", "і 3 cc", "тато 1 conj", "прийшли 0 root", ". 4 punct"));
    // «сходом» begins with «с», so «з» gives way to «із» or «зі».
    assertEquals(List.of("Для милозвучності краще вживати «із» або «зі», якщо буквосполучення наступного слова має початкові «з», «с», «ш», «шч» та інші свистячі та шиплячі звуки: " +
                         "Він устав із сходом. | Він устав зі сходом."),
                 check("Він устав з сходом.", "Він 2 nsubj", "устав 0 root", "з 4 case", "сходом 2 obl", ". 2 punct"));
    // «намагавсь» ends in -сь like «зупинитись»; the fix gives the first verb -ся and keeps the
    // second as it is.
    assertEquals(List.of("У складеному дієслівному присудку одне з дієслів має суфікс «-ся», а інше — «-сь»: Він намагався зупинитись."),
                 check("Він намагавсь зупинитись.", "Він 2 nsubj", "намагавсь 0 root", "зупинитись 2 xcomp", ". 2 punct"));
    // neither words as they should be nor quoted ones
    assertEquals(List.of(), check("Він жив у Львові.", "Він 2 nsubj", "жив 0 root", "у 4 case", "Львові 2 obl", ". 2 punct"));
    // The quote marks are separate punct tokens, and the «в» between them is left alone.
    assertEquals(List.of(), check("Він сказав «жив в Львові».", "Він 2 nsubj", "сказав 0 root", "« 4 punct", "жив 2 ccomp",
                                  "в 6 case", "Львові 4 obl", "» 4 punct", ". 2 punct"));
  }
}
