/*
 * Maps dependency-relation labels to compact short IDs and builds cached predicates that test a
 * Node's headRel against a regex of relation names. A static block numbers the built-in labels
 * from 1. internKnown looks labels up and rejects unseen ones, and internDynamic appends new
 * labels at run time under a lock. matcher resolves a regex to the set of labels it can match,
 * turns that set into a Matcher that compares headRel with one ID or with a BitSet of IDs, and
 * caches the Matcher per regex string.
 */
package ai.grazie.rules.tree;

import ai.grazie.rules.util.regex.Regex;

import java.util.BitSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.NotNull;

public class HeadRelations {
  final static String ROOT = "root";
  final static String PUNCT = "punct";
  final static String FLAT_DEP = "flat_dep";// multiple root PoS sequential
  public final static String CLAUSAL_COMP = "clausal_comp";

  /**
   * The order here fixes the IDs: entry k gets ID k + 1, so inserting or reordering entries
   * renumbers every following relation. This array is also what fallback regexes are matched
   * against, and its length is what the match-all test in doCreateMatcher compares to.
   */
  private static final String[] knownRelations = {
    ROOT,
    PUNCT,

    // Core arguments
    "nsubj",
    "nsubj:pass",
    "nsubj:outer",
    "csubj",
    "csubj:pass",
    "expl",
    "expl:pv",
    "obj",
    "iobj",

    // Other arguments
    "obl",
    "obl:tmod",
    "obl:npmod",
    "obl:agent",
    "nmod",
    "nmod:poss",
    "nmod:npmod",
    "nmod:tmod",
    "nummod",
    "nummod:gov",
    "nummod:entity",
    "amod",
    "appos",
    "advmod",

    // Fixed multiword expressions
    "compound",
    "compound:prt",

    // Auxiliary verb constructions
    "cop",
    "cop:pass",
    "aux",
    "aux:pass",

    // Complementation
    "xcomp",
    "xcomp:pred",
    "ccomp",
    "parataxis",
    "parataxis:discourse",

    // Clauses
    "advcl",
    "advcl:relcl",
    "acl",
    "acl:relcl",

    // Loose connections
    "conj",
    "cc",
    "cc:preconj",

    // Specific functions
    "case",
    "mark",
    "det",
    "det:predet",
    "det:poss",
    "det:nummod",
    "det:numgov",
    "discourse",
    "vocative",
    "flat",
    "flat:foreign",
    "flat:name",
    "flat:title",
    "flat:range",
    "flat:abs",
    "flat:repeat",
    "list",
    "fixed",
    "goeswith",
    "orphan",

    // Special dependencies
    "dep",
    "<unk>",
    FLAT_DEP, // multiple root PoS sequential
    CLAUSAL_COMP,
  };
  /**
   * Slot 0 stays null, so no relation gets ID 0 and byId(0) returns null. The field is volatile
   * because internDynamic replaces the whole array rather than writing into it, so readers see
   * either the old array or the grown one, already filled.
   */
  private static volatile String[] byId = new String[knownRelations.length + 1];
  /**
   * Reverse of byId. It is read without locking and written only in the static block and inside
   * the synchronized block of internDynamic.
   */
  private static final Map<String, Short> byRelation = new ConcurrentHashMap<>();
  static {
    for (short i = 1; i <= knownRelations.length; i++) {
      String rel = knownRelations[i - 1];
      byId[i] = rel;
      byRelation.put(rel, i);
    }
  }
  public static String byId(short id) {
    return byId[id];
  }
  static short internKnown(String relation) {
    // Labels added through internDynamic are found here too, since both methods share byRelation.
    Short result = byRelation.get(relation);
    if (result == null) {
      throw new IllegalArgumentException("Unknown head relation " + relation + "; is it a typo? If it's valid, add it to HeadRelations.knownRelations");
    }
    return result;
  }
  static short internDynamic(@NotNull String relation) {
    // Double-checked lookup: the unlocked get serves labels that already exist, and the second get
    // under the lock keeps two threads from giving one label two IDs.
    Short existing = byRelation.get(relation);
    if (existing != null) return existing;

    synchronized (byRelation) {
      existing = byRelation.get(relation);
      if (existing != null) return existing;

      if (byRelation.size() == Short.MAX_VALUE) throw new IllegalStateException("Too many head relations");

      String[] old = byId;
      // The new ID is the old array length, e.g. with the 67 built-in labels byId has 68 slots, so
      // the first label added here gets ID 68.
      short newId = (short)old.length;
      String[] grown = new String[old.length+1];
      System.arraycopy(old, 0, grown, 0, old.length);
      grown[old.length] = relation;
      // The grown array is published before the map entry, so a thread that gets the new ID from
      // byRelation also finds it in byId.
      byId = grown;
      byRelation.put(relation, newId);
      return newId;
    }
  }

  private static final Map<String, Matcher> matcherCache = new ConcurrentHashMap<>();
  static Matcher matcher(@Language("RegExp") String relations) {
    // ConcurrentHashMap.computeIfAbsent builds at most one Matcher per distinct regex string, even
    // when callers race.
    return matcherCache.computeIfAbsent(relations, HeadRelations::doCreateMatcher);
  }
  private static Set<String> getMatchingRelations(String relations) {
    // When the regex's possible values can be listed directly they are used as is; otherwise the
    // pattern is full-matched against each known label, e.g. "nsubj.*" yields nsubj, nsubj:pass
    // and nsubj:outer.
    Set<String> result = Regex.parse(relations).possibleValues();
    if (result == null) {
      result = StreamEx.of(knownRelations).filter(Pattern.compile(relations).asMatchPredicate()).toSet();
      if (result.isEmpty()) {
        throw new IllegalArgumentException("The regex " + relations + " matches no known relations, is a typo? If not, add some relations to HeadRelations.knownRelations");
      }
    }
    return result;
  }
  private static Matcher doCreateMatcher(String relation) {
    Set<String> matchingRelations = getMatchingRelations(relation);
    // A set as large as knownRelations is taken to match everything, so this matcher skips the
    // headRel test and carries null possible relations.
    if (matchingRelations.size() == knownRelations.length) {
      return new Matcher(null) {
        @Override
        public boolean matches(Node node) {
          return true; // no point checking regardless of the input
        }
      };
    }
    if (matchingRelations.size() == 1) {
      // Going through internKnown means a label that is absent from byRelation throws
      // IllegalArgumentException here, when the matcher is built.
      short rel = internKnown(matchingRelations.iterator().next());
      return new Matcher(matchingRelations) {
        @Override
        public boolean matches(Node node) {
          return node.headRel == rel;
        }
      };
    }
    BitSet bits = new BitSet();
    for (String value : matchingRelations) {
      // Bits are indexed by relation ID, so matches needs only a single bit lookup on
      // node.headRel.
      bits.set(internKnown(value));
    }
    return new Matcher(matchingRelations) {
      @Override
      public boolean matches(Node node) {
        return bits.get(node.headRel);
      }
    };
  }

  public static abstract class Matcher {
    /**
     * Null for the match-all matcher; otherwise the labels the regex resolved to.
     */
    final Set<String> possibleRelations;
    protected Matcher(Set<String> possibleRelations) {
      this.possibleRelations = possibleRelations;
    }
    public abstract boolean matches(Node node);
  }
}
