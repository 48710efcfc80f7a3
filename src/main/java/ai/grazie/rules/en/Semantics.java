package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.WordSet;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;

/** Word classes by meaning. */
class Semantics {
  /**
   * Lemma alternatives joined by "|"; both "neighbor" and "neighbour" are listed.
   */
  private static final String humanNouns = "person|people|man|woman|child|kid|boy|girl|baby|adult|user|customer|client|student|pupil|" +
    "teacher|friend|parent|mother|father|husband|wife|brother|sister|son|daughter|employee|developer|member|player|worker|" +
    "author|writer|visitor|reader|owner|doctor|patient|guest|citizen|resident|engineer|manager|designer|lawyer|neighbor|neighbour";
  /**
   * Lemmas of organisations, which behave like persons as subjects ("the team decided").
   */
  private static final String groupNouns = "team|company|group|committee|government|organization|organisation|family|community|" +
    "council|board|department|agency|club|party|army|staff|audience|crew|firm|university|school|bank|police";

  /** How much a noun phrase is like a person; the more person-like, the earlier. */
  enum Animacy {
    /**
     * animacy() takes the first matching constant, so this one wins over the group and inanimate
     * readings. It matches pronouns by form, so "it" isn't among them.
     */
    humanLike(or(N.form("I|me|you|he|him|she|her|we|us|they|them|who|whom|(some|any|every|no)(one|body)"),
                 N.label("PERSON"), N.lemma(humanNouns))),
    /**
     * Matched by entity label as well as by lemma, so named organisations count.
     */
    humanLikeGroup(or(N.label("ORGANIZATION"), N.lemma(groupNouns))),
    /**
     * Has to stay after the two constants whose patterns it excludes; declared before them, the
     * reference wouldn't compile. Only nouns, adjectives and adverbs without a person or
     * organisation label count as inanimate.
     */
    inanimate(N.pos("NNS?|JJ|RB").noLabel("PERSON|ORGANIZATION").andNot(humanLike.pattern).andNot(humanLikeGroup.pattern));

    /**
     * Each constant's test; animacy() tries them in declaration order.
     */
    final NodePattern pattern;

    Animacy(NodePattern pattern) {
      this.pattern = pattern;
    }
  }

  /** Words written with a capital anywhere: proper nouns and "I". */
  static final NodePattern needsCapitalization = or(N.formCaseSensitive("I"), N.onlyPos("NNPS?"));
  /**
   * Everything but inanimate: used where a subject must be person-like or a group.
   */
  static final NodePattern humanOrGroup = or(Animacy.humanLike.pattern, Animacy.humanLikeGroup.pattern);

  /**
   * Matched by lemma, so "days" and "years" count too.
   */
  static final NodePattern timeUnits = N.lemma("second|minute|hour|day|night|week|weekend|month|year|decade|century|" +
                                               "morning|afternoon|evening|season|quarter|semester|term");
  /**
   * Matched by exact form, not lemma.
   */
  static final NodePattern timePoints = N.form("today|tomorrow|yesterday|tonight|now|then|noon|midnight|dawn|dusk|end|beginning|start|deadline");
  /** Means of transport, as in "by car". */
  static final WordSet isTransport = WordSet.loadResource("en/words/transport.txt");
  /**
   * Words scaling a number: "two dozen", "by half", "an order of magnitude".
   */
  static final NodePattern orderOfMagnitude = N.lemma("dozen|hundred|thousand|million|billion|trillion|half|factor|order|magnitude");
  /** Nouns for quantities, which charts and statistics describe. */
  static final NodePattern numberLike = N.lemma("number|amount|percentage|proportion|share|rate|figure|total|count|quantity|level");
  /**
   * Forms, not lemmas; "ever" counts, as in "have you ever".
   */
  static final NodePattern frequencyAdverb = N.form("always|often|usually|sometimes|never|rarely|seldom|frequently|occasionally|regularly|" +
                                                    "generally|normally|constantly|daily|weekly|monthly|ever");
  static final NodePattern event = N.lemma("event|meeting|conference|party|war|election|game|match|concert|festival|trip|visit|accident|" +
                                           "crisis|storm|launch|release|ceremony|wedding|session|show|tournament|competition|holiday|vacation|birthday");
  /** A clause quoted or reported as somebody's words, whose tense is the speaker's. */
  static final NodePattern directSpeech = or(CommonPatterns.insideQuotes,
                                             N.withHead("ccomp|parataxis", N.lemma("say|tell|ask|write|reply|answer|add|explain|note")));
  /** Verbs of thinking and saying, which state an opinion. */
  static final NodePattern toHaveOpinion = N.lemma("think|believe|feel|consider|say|suppose|guess|reckon|assume|suspect|know|understand|agree|hope|expect");
  /** Verbs whose subject belongs to their complement: "it seems to have rained". */
  static final NodePattern raisingVerb = N.lemma("seem|appear|happen|tend|prove|turn|remain|continue|begin|start|cease|chance");
  /** Verbs that are rarely used without an object, so without one they are likely passive. */
  static final NodePattern rareIntransitiveMeaning = N.lemma("locate|base|situate|design|intend|entitle|concern|involve|associate|relate|" +
                                                             "compose|schedule|dedicate|devote|populate|equip|deem|title|name");
  /** "used to", "supposed to". */
  static final NodePattern useSupposeTo = N.form("used|supposed").withDependent("xcomp|advcl", EnglishTreePatterns.withToMark);
  /** Nouns that also have an uncountable meaning, like "help" or "water". */
  static final NodePattern possiblyUncountableLemma = N.lemma("help|water|money|time|information|advice|work|research|knowledge|furniture|" +
                                                              "equipment|software|data|music|food|love|fun|traffic|weather|experience|progress|news");
  /** Adjectives that come only before a noun, never after "be". */
  static final NodePattern attributiveOnlyAdj = N.lemma("main|mere|sheer|utter|former|latter|only|chief|principal|inner|outer|elder|eldest|same|entire|whole");
  /** Words the tagger reads as adjectives that mostly are nouns or verbs. */
  static final NodePattern unlikelyToBeAdj = N.form("colou?r|key|base|head|chief|standard|premium|plus|minus|square|bottom|top|front|orange|gold|silver|spare|kind");

  /** Plural nouns that modify other nouns in set phrases: "sales department", "sports car". */
  static final NodePattern allowedCompoundPluralNonHead = N.form("sales|sports|news|arts|savings|customs|goods|clothes|jeans|glasses|species|series|" +
                                                                 "means|physics|economics|mathematics|statistics|politics|ethics|systems|operations|" +
                                                                 "communications|relations|affairs|resources|services|humanities|olympics|athletics");
  /** Nouns that plural nouns usually modify: "ingredients list", "comments section". */
  static final NodePattern allowedCompoundPluralHead = N.lemma("list|department|office|section|page|menu|panel|tab|store|shop|market|" +
                                                               "committee|council|association|union|club|league|ministry|folder|directory");
  /** Plural words that often are names of products or parts of them: "Google Docs", "Teams". */
  static final NodePattern potentiallyNamedCompound = CommonPatterns.capitalized
    .form("docs|sheets|slides|forms|photos|maps|teams|windows|notes|files|reminders|messages|contacts|pages|numbers|keys|prompts");

  /** The animacy of the noun phrase, or null when its head says nothing about it. */
  static @Nullable Animacy animacy(Node node) {
    // "teacher" → humanLike, "team" → humanLikeGroup, "table" → inanimate, "it" → null, since it
    // is a pronoun outside every list.
    return StreamEx.of(Animacy.values()).findFirst(a -> a.pattern.matches(node)).orElse(null);
  }
}
