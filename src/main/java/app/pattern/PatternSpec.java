package app.pattern;

/**
 * Holder of the pattern rules that a {@link app.pattern.matcher.PatternChecker} matches input against.
 */
public final class PatternSpec {

  private PatternSpec() {
  }

  /**
   * One rule: the regex text that input is matched against.
   */
  public interface PatternRule {
    String getPattern();
  }
}
