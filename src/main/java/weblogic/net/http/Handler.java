package weblogic.net.http;

/**
 * The server's handler of http and https URLs. The JDK's own handlers serve both, so there is
 * nothing to install.
 */
public final class Handler {

  private Handler() {}

  public static void init() {
  }
}
