/*
 * Identity helper: revise returns its second argument as it is.
 */
package ai.grazie.rules.common;

public class TreeMigration {
  public static <T> T revise(String reason, T t) {
    return t;
  }
}
