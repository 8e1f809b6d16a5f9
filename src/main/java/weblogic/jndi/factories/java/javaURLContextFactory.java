package weblogic.jndi.factories.java;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Stack;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.LinkRef;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;

/**
 * The context of java: names (java:comp/env/...). They resolve against the naming context of the
 * component running on the thread: the container pushes it before it calls the component and pops
 * it after. A link bound there is followed through the initial context.
 */
public class javaURLContextFactory implements ObjectFactory {

  private static final String PACKAGE_PREFIX = "weblogic.jndi.factories";

  private static final ThreadLocal contexts = new ThreadLocal() {
    protected Object initialValue() {
      return new Stack();
    }
  };

  // JNDI finds this factory for the scheme "java" under the URL package prefix.
  static {
    String prefixes = System.getProperty(Context.URL_PKG_PREFIXES);
    if (prefixes == null || prefixes.indexOf(PACKAGE_PREFIX) < 0) {
      System.setProperty(Context.URL_PKG_PREFIXES, prefixes == null ? PACKAGE_PREFIX : prefixes + ":" + PACKAGE_PREFIX);
    }
  }

  public static void pushContext(Context ctx) {
    ((Stack) contexts.get()).push(ctx);
  }

  public static void popContext() {
    ((Stack) contexts.get()).pop();
  }

  private static final InvocationHandler CURRENT = new InvocationHandler() {
    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
      if (m.getDeclaringClass() == Object.class) return m.invoke(this, args);
      Stack stack = (Stack) contexts.get();
      Context ctx = stack.isEmpty() ? null : (Context) stack.peek();
      if (ctx == null) throw new NamingException("No component environment on this thread");
      if (args != null && args.length > 0 && (args[0] instanceof String || args[0] instanceof Name)) {
        String name = args[0].toString();
        if (name.startsWith("java:")) name = name.substring(5);
        args[0] = args[0] instanceof String ? (Object) name : ctx.getNameParser("").parse(name);
      }
      try {
        Object result = m.invoke(ctx, args);
        if (m.getName().equals("lookup") && result instanceof LinkRef) {
          return new InitialContext().lookup(((LinkRef) result).getLinkName());
        }
        return result;
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }
    }
  };

  /** A context for java: names, which resolves them against the current component's context. */
  public Object getObjectInstance(Object url, Name name, Context nameCtx, Hashtable env) {
    return Proxy.newProxyInstance(javaURLContextFactory.class.getClassLoader(), new Class[] {Context.class}, CURRENT);
  }
}
