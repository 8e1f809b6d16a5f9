package weblogic.servlet.internal;

/**
 * A servlet mapping: the servlet's name, its pattern, and whether it is matched exactly, by
 * prefix or by extension.
 */
class URLMatchHelper {
  String name;
  String pattern;
  boolean byExt;
  boolean exact;

  public String toString() {
    return pattern + " -> " + name + (exact ? " (exact)" : byExt ? " (extension)" : " (prefix)");
  }
}
