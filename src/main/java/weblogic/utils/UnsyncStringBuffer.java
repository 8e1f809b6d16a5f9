/*
 * Wraps a StringBuilder, which takes no locks, for text one thread builds.
 */
package weblogic.utils;

/**
 * A string buffer for one thread.
 */
public final class UnsyncStringBuffer {

  private final StringBuilder sb;

  public UnsyncStringBuffer(String s) {
    sb = new StringBuilder(s);
  }

  public UnsyncStringBuffer append(String s) {
    // Returning this lets appends chain.
    sb.append(s);
    return this;
  }

  public String toString() {
    return sb.toString();
  }
}
