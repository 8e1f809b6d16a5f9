/*
 * Defines a user's remote object for the t3 and RMI tests. Calc and Counter are remote interfaces
 * that CalcImpl serves, and CalcImpl hands out a fresh counter on each counter() call. Startup is
 * a servlet whose init binds a new CalcImpl under "test.calc". fail raises a CalcException for
 * most inputs and an Unsendable for one of them.
 */
package weblogic.rjvm;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import weblogic.security.acl.Security;
import weblogic.security.acl.User;

/**
 * A remote object of a user's: its interfaces, its exception, and the start-up servlet that binds
 * it in the server's naming tree as "test.calc".
 */
public final class RemoteTestObjects {

  /**
   * Every method declares RemoteException, as java.rmi.Remote interfaces require.
   */
  public interface Calc extends Remote {
    int add(int a, int b) throws RemoteException;
    String describe(String s, long l, double d, boolean b, Object o) throws RemoteException;
    void fail(String why) throws RemoteException, CalcException;
    Counter counter() throws RemoteException;
    String whoAmI() throws RemoteException;
    String repeat(int n, String s) throws RemoteException;
  }

  public interface Counter extends Remote {
    int next() throws RemoteException;
  }

  /**
   * A checked exception that fail declares, so callers receive it as thrown rather than wrapped.
   */
  public static class CalcException extends Exception {
    public CalcException(String msg) {
      super(msg);
    }
  }

  /** An exception that cannot be serialized. */
  public static class Unsendable extends RuntimeException {
    /**
     * Object is not Serializable, so Java serialization of this exception fails with
     * NotSerializableException.
     */
    final Object lock = new Object();
  }

  public static class CalcImpl implements Calc {
    public int add(int a, int b) {
      return a + b;
    }

    public String describe(String s, long l, double d, boolean b, Object o) {
      return s + " " + l + " " + d + " " + b + " " + o;
    }

    /**
     * The exact text "unsendable" raises the runtime Unsendable; any other text becomes the
     * CalcException's message.
     */
    public void fail(String why) throws CalcException {
      if (why.equals("unsendable")) throw new Unsendable();
      throw new CalcException(why);
    }

    /**
     * Each call returns a new counter whose n starts at 0, so its first next() gives 1.
     */
    public Counter counter() {
      return new Counter() {
        int n;

        public int next() {
          return ++n;
        }
      };
    }

    /**
     * The caller's user comes from Security.getCurrentUser. It is "joe" when the client logged in
     * with credentials and "guest" when no user is set.
     */
    public String whoAmI() {
      User u = Security.getCurrentUser();
      return u == null ? "guest" : u.getName();
    }

    public String repeat(int n, String s) {
      return s.repeat(n);
    }
  }

  public static class Startup extends HttpServlet {
    /**
     * A failed bind keeps only the cause's toString in the ServletException.
     */
    public void init() throws ServletException {
      try {
        new InitialContext().bind("test.calc", new CalcImpl());
      } catch (Exception e) {
        throw new ServletException(e.toString());
      }
    }
  }
}
