package app.netaddr;

public final class TextTruncator
{
  /**
   * Truncates a string id and appends ellipsis if longer than a given size
   * @param  inString   The string to truncate at length
   * @return The truncated string
   */
  public static String ellipsize(String inString) {
    final int MAX_ELLIPSIZE = 30;

    // Output can reach 33 characters, 30 kept plus the three-dot suffix.
    return
      (inString.length() > MAX_ELLIPSIZE) ?
       inString.substring(0, MAX_ELLIPSIZE) + "..." : inString;
  }

    /**
   * Truncates a string id if longer than a given size
   *
   * @param  inString  The string to truncate at length
   *
   * @return The truncated string
   */
  public static String truncate(String inString) {
    final int MAX_TRUNCATE = 30;

    return
      (inString.length() > MAX_TRUNCATE) ?
        inString.substring(0, MAX_TRUNCATE) : inString;
  }

  /**
   * Truncates a string id and appends ellipsis if longer than a given size
   *
   * @param  inString    The string to truncate at length
   * @param  truncateTo  The length to truncate to
   *
   * @return The truncated string
   */
  public static String ellipsize(String inString, int truncateTo) {
    // The suffix is added after truncation, so results can be up to truncateTo + 3 long; a
    // negative truncateTo throws.
    return
      (inString.length() > truncateTo) ?
        inString.substring(0, truncateTo) + "..." : inString;
  }
}
