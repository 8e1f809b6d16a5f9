package weblogic.rjvm;

import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;

/**
 * A client program on its own JVM: T3Client JOB URL [USER PASSWORD] runs a job against the
 * server at the URL and prints what comes back.
 */
public class T3Client {

  public static void main(String[] args) throws Exception {
    Hashtable env = new Hashtable();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "weblogic.jndi.WLInitialContextFactory");
    env.put(Context.PROVIDER_URL, args[1]);
    if (args.length > 3) {
      env.put(Context.SECURITY_PRINCIPAL, args[2]);
      env.put(Context.SECURITY_CREDENTIALS, args[3]);
    }
    Context ctx;
    try {
      ctx = new InitialContext(env);
    } catch (Exception e) {
      System.out.println("context: " + e.getClass().getName());
      return;
    }
    if (args[0].equals("naming")) {
      ctx.bind("my.thing", new Date(7));
      ctx.rebind("my/other", "x");
      System.out.println("lookup: " + ((Date) ctx.lookup("my/thing")).getTime() + " " + ctx.lookup("my.other"));
      StringBuilder names = new StringBuilder();
      for (NamingEnumeration e = ctx.list("my"); e.hasMore(); ) names.append(" ").append(e.next());
      System.out.println("list:" + names);
      System.out.println("sub: " + ((Date) ((Context) ctx.lookup("my")).lookup("thing")).getTime());
      ctx.unbind("my.thing");
      ctx.unbind("my.other");
      try {
        ctx.lookup("my.thing");
      } catch (NameNotFoundException e) {
        System.out.println("unbound: " + e.getClass().getName());
      }
    } else if (args[0].equals("rmi")) {
      RemoteTestObjects.Calc calc = (RemoteTestObjects.Calc) ctx.lookup("test.calc");
      System.out.println("add: " + calc.add(2, 3));
      System.out.println("describe: " + calc.describe("s", 4L, 0.5, true, Arrays.asList("o")));
      try {
        calc.fail("boom");
      } catch (RemoteTestObjects.CalcException e) {
        System.out.println("thrown: " + e.getMessage());
      }
      RemoteTestObjects.Counter c = calc.counter();
      System.out.println("counter: " + c.next() + " " + c.next());
      System.out.println("user: " + calc.whoAmI());
    }
  }
}
