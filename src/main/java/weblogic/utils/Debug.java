/*
 * Sends debug messages to a log stream named Debug and checks assertions, throwing an Error when
 * one fails.
 */
package weblogic.utils;

public final class Debug {

  private static final weblogic.logging.LogOutputStream log = new weblogic.logging.LogOutputStream("Debug");

  private Debug() {}

  public static void say(String msg) {
    log.debug(msg);
  }

  public static void assert_(boolean b) {
    // Resolves to this package's AssertionError rather than java.lang's.
    if (!b) throw new AssertionError("Assertion failed");
  }

  public static void assert_(boolean b, String msg) {
    if (!b) throw new AssertionError("Assertion failed: " + msg);
  }
}
