package app.pattern.matcher;

import app.pattern.PatternSpec;

/**
 * Checks whether a character sequence matches a pattern rule.
 */
public interface PatternChecker {

  /**
   * @param source the character sequence to match
   * @param rule the rule whose pattern is matched
   * @param allowsPrefixMatch whether a match of only the start of the input counts
   * @return whether the input matches the rule's pattern
   */
  boolean matches(CharSequence source, PatternSpec.PatternRule rule, boolean allowsPrefixMatch);
}
