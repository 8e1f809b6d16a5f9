package weblogic.socket;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The reply to a JVM connection's login line: "CODE MESSAGE\n", code 0 when the login is taken.
 */
public final class Login {

  private Login() {}

  public static void connectReply(Socket s, int code, String msg) throws IOException {
    OutputStream out = s.getOutputStream();
    out.write((code + " " + msg.replace('\n', ' ').replace('\r', ' ') + "\n").getBytes("ISO-8859-1"));
    out.flush();
  }

  /** Null when the reply line takes the login; otherwise the reason it does not. */
  public static String checkLoginSuccess(String line) {
    if (line == null) return "Connection closed before the login reply";
    if (line.startsWith("0 ")) return null;
    return "Login refused: " + line;
  }
}
