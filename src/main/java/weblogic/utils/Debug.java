package weblogic.utils;

public final class Debug {

  private Debug() {}

  public static void assert_(boolean b) {
    if (!b) throw new AssertionError("Assertion failed");
  }

  public static void assert_(boolean b, String msg) {
    if (!b) throw new AssertionError("Assertion failed: " + msg);
  }
}
