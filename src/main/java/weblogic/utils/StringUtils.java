package weblogic.utils;

import java.util.StringTokenizer;
import java.util.Vector;

public final class StringUtils {

  private StringUtils() {}

  /** Two parts, cut at the first c: {"a", "b:c"} for "a:b:c"; {s, ""} when there is no c. */
  public static String[] split(String s, char c) {
    int i = s.indexOf(c);
    return i < 0 ? new String[] {s, ""} : new String[] {s.substring(0, i), s.substring(i + 1)};
  }

  /** Every token between the delimiters; empty tokens are dropped. */
  public static String[] splitCompletely(String s, String delims) {
    StringTokenizer st = new StringTokenizer(s, delims);
    String[] parts = new String[st.countTokens()];
    for (int i = 0; i < parts.length; i++) parts[i] = st.nextToken();
    return parts;
  }

  /**
   * At most max pieces: the tokens between the delimiters, the last piece holding the rest of
   * the string, e.g. {"a", "b/c"} for ("a/b/c", "/", 2); fewer when there are fewer tokens.
   */
  public static String[] splitPartially(String s, String delims, int max) {
    Vector v = new Vector();
    int i = 0, n = s.length();
    while (true) {
      while (i < n && delims.indexOf(s.charAt(i)) >= 0) i++;
      if (i >= n) break;
      if (v.size() == max - 1) {
        v.addElement(s.substring(i));
        break;
      }
      int j = i;
      while (j < n && delims.indexOf(s.charAt(j)) < 0) j++;
      v.addElement(s.substring(i, j));
      i = j;
    }
    String[] parts = new String[v.size()];
    v.copyInto(parts);
    return parts;
  }

  /** ASCII lower case. */
  public static String toLowerCase(String s) {
    char[] c = s.toCharArray();
    for (int i = 0; i < c.length; i++) {
      if (c[i] >= 'A' && c[i] <= 'Z') c[i] += 'a' - 'A';
    }
    return new String(c);
  }
}
