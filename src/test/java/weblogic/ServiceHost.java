package weblogic;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

import weblogic.security.acl.Realm;
import weblogic.t3.srvr.T3Srvr;

/**
 * Stands in for the NT service wrapper, which is the host of Server.start and Server.stop: it
 * starts the server as a service and then follows the commands on its input.
 */
public class ServiceHost {

  public static void main(String[] args) throws Exception {
    Server.start(args);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null; ) {
      if (line.startsWith("shutdown-as ")) {
        StaticMode.shutdownAs(line.substring(12));
      } else if (line.startsWith("loader")) {
        Class c;
        try {
          c = Server.loadClass(line.length() > 7 ? line.substring(7) : "weblogic.t3.srvr.T3Srvr");
        } catch (LinkageError e) {
          System.out.println("not loaded: " + e);
          continue;
        }
        java.security.CodeSource cs = c.getProtectionDomain().getCodeSource();
        System.out.println(c.getSimpleName() + " loader: " + c.getClassLoader().getClass().getName()
                           + " code source: " + (cs == null ? null : cs.getLocation()));
      } else if (line.equals("stop")) {
        Field started = Server.class.getDeclaredField("t3Srvr");
        started.setAccessible(true);
        while (Server.getLoader() != null && started.get(null) == null) Thread.sleep(50);
        Server.stop();
      }
    }
  }

  /** Calls that name the server classes, for static mode only. */
  static class StaticMode {
    static void shutdownAs(String user) {
      try {
        T3Srvr.getT3Srvr().requestShutdown(Realm.getRealm("weblogic").getUser(user));
      } catch (SecurityException e) {
        System.out.println("refused: " + e.getMessage());
      }
    }
  }
}
