package app.pattern.matcher;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Cache of compiled regex patterns keyed by their text. It keeps at most the given number of
 * entries and drops the least recently used one when full.
 */
public class CountrySource {

  private final LinkedHashMap<String, Pattern> cache;

  public CountrySource(final int size) {
    // Access order, so each get moves the entry to the most recently used end.
    cache = new LinkedHashMap<String, Pattern>(size * 4 / 3 + 1, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, Pattern> eldest) {
        return size() > size;
      }
    };
  }

  /**
   * Returns the compiled pattern for the regex text, compiling and caching it on a miss.
   */
  public synchronized Pattern get(String regex) {
    Pattern pattern = cache.get(regex);
    if (pattern == null) {
      pattern = Pattern.compile(regex);
      cache.put(regex, pattern);
    }
    return pattern;
  }
}
