package weblogic.socket;

import java.io.IOException;

/**
 * A t3 connection over SSL. Compile-only here beyond its claim on the prefix "t3s ": the SSL
 * issue gives it its SSL socket.
 */
public class JVMSocketT3S extends JVMSocketT3 {

  public JVMSocketT3S() {
    protocolNumber = JVMSocketManager.PRT_T3S;
  }

  public static boolean claimSocket(ResettableSocket s) throws IOException {
    return claimSocket(JVMSocketManager.PROTOCOLS[JVMSocketManager.PRT_T3S], s);
  }
}
