/*
 * Holds the argument structures of Russian verbs, nouns and adjectives, read from three resource
 * files by a ValenceParser. The parser turns argument names into case-and-preposition nominal
 * arguments or into composite adverbial arguments. get() looks up the structures for every reading
 * of a node and extends them by context: a nominative subject for finite verbs, a genitive under
 * negation or with existential verbs, and an instrumental in place of the accusative for passive
 * participles. withoutArg, withoutArgAround and notArg turn get() into node patterns.
 */
package ai.grazie.rules.ru;

import ai.grazie.rules.common.Argument;
import ai.grazie.rules.common.Valence;
import ai.grazie.rules.common.ValenceParser;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tree;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RussianValences {
  static final Pattern passiveParticiple = Pattern.compile("PT.*STR.*");
  private static final Pattern withNomSubject = Pattern.compile("VB:(Real|Past|Fut|IMP).*");

  static final Argument CCOMP = new Argument("что", NodePattern.N.withHeadRelation("ccomp"));
  static final Argument XCOMP = new Argument("инф", NodePattern.N.withHeadRelation("xcomp").pos("VB:INF.*"));
  static final NodePattern auxAdverb = NodePattern.or(NodePattern.N.form("ещ[её]|уже|очень|не"), RussianTreePatterns.emphasis);

  /**
   * The switch reads HOW, WHERE_IN, WHERE_TO and inOwnWords, which are assigned further down. For
   * that reason the resource maps are loaded only after those fields.
   */
  private static final ValenceParser parser = new ValenceParser(CCOMP, XCOMP) {
    @Override
    public Argument arg(String arg) {
      return switch (arg) {
        case "как" -> HOW;
        case "где" -> WHERE_IN;
        case "куда" -> WHERE_TO;
        case "Т:Словами" -> inOwnWords;
        default -> nominal(arg, arg, NodePattern.N);
      };
    }
  };
  // the last letter of the argument denotes the case, the rest is the preposition
  private static NominalArgument nominal(String arg, String presentable, NodePattern lexicalCondition) {
    char last = arg.charAt(arg.length() - 1);
    Case caze = last == 'И' ? Case.Nom : last == 'Р' ? Case.R : last == 'Д' ? Case.D :
      last == 'В' ? Case.V : last == 'Т' ? Case.T : last == 'П' ? Case.P : null;
    if (caze == null) throw new IllegalArgumentException("Can't parse " + arg);
    return new NominalArgument(presentable, arg.length() == 1 ? null : arg.substring(0, arg.length() - 1), caze, lexicalCondition);
  }

  private static final Argument.Composite WHERE_IN = Argument.unite("где", parser.valence("вП+наП+подТ+надТ").arguments);
  private static final Argument.Composite WHERE_TO = Argument.unite("куда", parser.valence("наВ+вВ+подВ+надВ").arguments);
  /**
   * Components may share an argument string such as "вВ" yet differ in presentable name and
   * lexical condition. A bare accusative counts as "when" only for nouns matching
   * SemanticRules.durable.
   */
  private static final Argument.Composite WHEN = Argument.unite("когда", StreamEx.of(
    parser.arg("наВ"),
    nominal("вВ", "вВремя", NodePattern.or(SemanticRules.durableNoun, SemanticRules.moment)),
    nominal("В", "винВремя", SemanticRules.durable),
    nominal("сР", "сВремя", NodePattern.or(SemanticRules.durable, SemanticRules.moment)),
    nominal("сТ", "соВременем", NodePattern.N.lemma("время")),
    nominal("Р", "энногоМесяца", NodePattern.N.pos("Ord.*").noDependents("case"))
  ).toList());
  private static final Argument inOwnWords = nominal("Т", "Т:Словами", NodePattern.N.lemma("слово|жест|голос|вокал|песня|произведение"));

  static final Argument.Composite HOW = Argument.unite("как", StreamEx.of(
    parser.arg("подВ"),
    nominal("вВ", "вКак", NodePattern.N.lemma("польза|очередь")),
    nominal("Т", "Т:Образом", NodePattern.N.lemma("образ")),
    nominal("Т", "Т:Состав", NodePattern.N.lemma("состав|команда|группа")),
    nominal("сР", "Р:Точки", NodePattern.N.lemma("точка")),
    new Argument("какНаречие", NodePattern.N.withHeadRelation("advmod")) {
      @Override
      public boolean matchesLexically(Node node) {
        return !auxAdverb.matches(node);
      }
    }
  ).toList());
  private static final Argument.Composite QUANTITY = Argument.unite("сколькоРаз", List.of(
    nominal("В", "В:СколькоРаз", NodePattern.N.lemma("множество|количество").withDependent("nmod", SemanticRules.moment))
  ));
  private static final Argument MEASURE = nominal("Р", "Р:Размер", NodePattern.N.lemma("размер|величина|объ[её]м|длина|ширина|высота|глубина|вес|масса|температура|скорость|возраст").withDependent("det", NodePattern.N.lemma("какой").pos(".*:R.*")));

  private static final NodePattern comparativeAdj = NodePattern.N.pos("ADJ:Comp");

  /**
   * A node counts as negated when it is negated itself or is an xcomp of a negated head.
   */
  private static final NodePattern negatedClause = NodePattern.or(Negation.negated, NodePattern.N.withHead("xcomp", Negation.negated));

  private static final Map<String, List<Valence>> verbValences = parser.fromResource("ru/verb_arg_structures.txt");
  private static final Map<String, List<Valence>> nounValences = parser.fromResource("ru/noun_arg_structures.txt");
  private static final Map<String, List<Valence>> adjValences = parser.fromResource("ru/adj_arg_structures.txt");

  /**
   * Flattens the components of the four composites and adds MEASURE, giving one list of adjunct
   * arguments.
   */
  static final List<Argument> adjuncts = StreamEx.of(List.of(WHERE_IN, WHEN, HOW, QUANTITY)).flatMap(c -> StreamEx.of(c.components)).append(MEASURE).toList();

  @NotNull
  static List<Valence> get(Node node) {
    // The linked set removes structures that several readings share and keeps their first-seen
    // order.
    Set<Valence> result = new LinkedHashSet<>();
    boolean negated = negatedClause.matches(node);
    boolean genSubj = allowsGenSubj.matches(node);
    for (Tree.Reading reading : node.tokenReadings()) {
      String pos = reading.pos();
      // A single reading without POS, or without a dictionary entry, makes the whole result empty,
      // even if other readings already added structures.
      if (pos == null) return List.of();

      if (pos.startsWith("VB") || pos.startsWith("PT") || pos.startsWith("DPT")) {
        List<Valence> valences = verbValences.get(reading.lemma());
        if (valences == null) return List.of();

        for (Valence as : valences) {
          // Existential verbs with a quantity or under negation may take a genitive subject, as in
          // "было много людей".
          if (genSubj) {
            as = as.append(NominalArgument.R);
          }
          if (withNomSubject.matcher(pos).matches()) {
            as = as.append(NominalArgument.NOM);
            if (negated) {
              as = as.append(NominalArgument.R);
            }
          }
          // A passive participle takes its noun as nominative, loses the accusative object and
          // gains the instrumental agent.
          if (passiveParticiple.matcher(pos).matches()) {
            as = as.append(NominalArgument.NOM);
            if (as.arguments.contains(NominalArgument.V)) {
              as = as.withoutArg(NominalArgument.V);
            }
            as = as.append(NominalArgument.T);
          }
          result.add(as);
          // Under negation the accusative object has a genitive alternative ("не читал книги"),
          // added as a second structure.
          if (negated && as.arguments.contains(NominalArgument.V)) {
            result.add(as.withoutArg(NominalArgument.V).append(NominalArgument.R));
          }
        }
      } else if (pos.startsWith("NN")) {
        List<Valence> valences = nounValences.get(reading.lemma());
        if (valences == null) return List.of();

        for (Valence as : valences) {
          // Every noun structure gains a genitive argument.
          result.add(as.append(NominalArgument.R));
        }
      } else if (pos.startsWith("ADJ")) {
        List<Valence> valences = adjValences.get(reading.lemma());
        if (valences == null) return List.of();

        // An adjective acting as a clause predicate gets a nominative subject, and a comparative
        // also gets a genitive.
        if (RussianTreePatterns.clause.matches(node)) {
          valences = StreamEx.of(valences).map(as -> as.append(NominalArgument.NOM)).toList();
        }
        if (comparativeAdj.matches(node)) {
          valences = StreamEx.of(valences).map(as -> as.append(NominalArgument.R)).toList();
        }
        // The lookup returned non-null, so an empty list here means the resource data is
        // malformed.
        if (valences.isEmpty()) throw new AssertionError();
        result.addAll(valences);
      }
    }
    return new ArrayList<>(result);
  }

  /**
   * Collects the case of every nominal component of the argument whose preposition matches prep. A
   * null prep selects the components without a preposition.
   */
  static List<Case> prepositionCases(@Nullable Node prep, Argument argument) {
    return argument.destructure().toFlatList(a -> {
      return a instanceof NominalArgument na && na.prepositionMatches(prep) ? List.of(na.caze) : List.of();
    });
  }

  static NodePattern withoutArgAround(String... args) {
    NodePattern noArg = withoutArg(args);
    return noArg.andOr(RussianTreePatterns.clause, NodePattern.N.withHead("i?obj|obl.*", noArg));
  }

  /**
   * Returns false for nodes with no known structures, so an unknown word never counts as lacking
   * the arguments.
   */
  static NodePattern withoutArg(String... args) {
    final Set<String> argSet = new HashSet<>(List.of(args));
    return NodePattern.custom(node -> {
      List<Valence> valences = get(node);
      return !valences.isEmpty() && valences.stream().noneMatch(s -> s.hasAnyArgument(argSet));
    });
  }

  /**
   * A root node counts as not being an argument. A node whose head has no known structures does
   * not match.
   */
  final static NodePattern notArg = NodePattern.custom(n -> {
    Node head = n.head();
    if (head == null) return true;

    final List<Valence> valences = get(head);
    return !valences.isEmpty() && valences.stream().noneMatch(s -> s.recognizesArgument(n));
  });

  static class NominalArgument extends Argument {
    final @Nullable String preposition;
    final Case caze;
    private final NodePattern lexical;
    private static final Argument NOM = parser.arg("И"), V = parser.arg("В"), T = parser.arg("Т"), R = parser.arg("Р");

    private NominalArgument(String presentable, @Nullable String preposition, Case caze, NodePattern lexical) {
      // A dependent matches when it has an argument relation, an acceptable case tag and exactly
      // the expected preposition of its own.
      super(presentable, NodePattern.N.withHeadRelation("nsubj.*|i?obj|obl.*|nmod.*").and(buildCasePattern(preposition, caze)).and(
        node -> prepositionMatches(RussianTreePatterns.findOwnPreposition(node), preposition)));
      this.caze = caze;
      this.preposition = preposition;
      this.lexical = lexical;
    }

    private static NodePattern buildCasePattern(@Nullable String preposition, Case caze) {
      // With a preposition, a token without POS is also accepted. A subcase also accepts its base
      // case's tags.
      NodePattern pattern = preposition == null ? caze.posPattern : NodePattern.or(caze.posPattern, NodePattern.N.noPos());
      if (caze.baseCase() != caze) {
        pattern = NodePattern.or(pattern, caze.baseCase().posPattern);
      }
      return pattern;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!super.equals(o)) return false;
      NominalArgument argument = (NominalArgument)o;
      return Objects.equals(preposition, argument.preposition) && caze == argument.caze;
    }

    @Override
    public boolean matchesLexically(Node node) {
      return lexical.matches(node);
    }

    @Override
    public int hashCode() {
      // Mixes preposition and case into the base hash, consistent with equals.
      return super.hashCode() * 31 + Objects.hash(preposition, caze);
    }

    private boolean prepositionMatches(@Nullable Node prep) {
      return prepositionMatches(prep, preposition);
    }

    private static boolean prepositionMatches(@Nullable Node prep, @Nullable String expected) {
      // A preposition that has dependents of its own never matches. With no preposition, only an
      // argument expecting none matches.
      return prep != null ? prep.allDependents().isEmpty() && RussianTreePatterns.normalizePreposition(prep.lowForm()).equals(expected) : expected == null;
    }
  }

  static final NodePattern genAdverb = NodePattern.N.form("(много|мало)(вато)?|больше|меньше");
  /**
   * Matches forms of быть, бывать, стать or становиться that have a numeral governor, a quantity
   * adverb such as "много", or negation.
   */
  private static final NodePattern allowsGenSubj = NodePattern.N.lemma("быть|бывать|стать|становиться").andOr(
    NodePattern.N.withDependent("nummod:gov"),
    NodePattern.N.withDependent("advmod|obl", genAdverb),
    negatedClause
  );
}
