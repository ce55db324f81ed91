package app.pattern.matcher;

import app.pattern.PatternSpec;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@link PatternChecker} implementation which uses regex pattern matching.
 * <p/>
 * This implementation performs pattern matching via {@link Matcher#lookingAt()}; input whose
 * beginning matches the pattern is only accepted when prefix matches are allowed.
 */
public final class RegexMatcher implements PatternChecker  {

  /**
   * Creates an implementation of {@link PatternChecker} that uses regex pattern matching.
   */
  public static PatternChecker create() {
    return new RegexMatcher();
  }

  /** Cache for compiled regex entries. */
  private final CountrySource cache = new CountrySource(100);

  private RegexMatcher() {
  }

  @Override
  public boolean matches(CharSequence source, PatternSpec.PatternRule rule, boolean allowsPrefixMatch) {
    String pattern = rule.getPattern();
    // An empty pattern never matches, so it returns false before any cache lookup or compile.
    if (pattern.length() == 0) {
      return false;
    }
    // The cache returns the compiled Pattern for this pattern text, so the same text is not
    // recompiled on each call.
    Pattern regex = cache.get(pattern);
    return matchesPattern(source, regex, allowsPrefixMatch);
  }

  /**
   * Validate a character sequence against a pre-compiled regex.
   *
   * @param source the character sequence to match
   * @param pattern the pre-compiled regex to match against
   * @param allowsPrefixMatch whether a match at the start of the input is enough
   * @return whether the input matches the regex; a match of only the start of the input counts
   *         when allowsPrefixMatch is set
   */
  private static boolean matchesPattern(
          CharSequence source, Pattern pattern, boolean allowsPrefixMatch) {
    Matcher m = pattern.matcher(source);
    // lookingAt anchors only at the start. If it fails, neither a full nor a prefix match is
    // possible.
    if (!m.lookingAt()) {

      return false;
    }

    // matches() resets the matcher and requires the whole input to match. When that fails, only a
    // prefix matched.
    if (m.matches()) {
      return true;
    }
    if (allowsPrefixMatch) {
      return true;
    }
    return false;

  }
}
