package weblogic.deployment;

import com.sun.java.util.collections.Collection;

import java.util.Iterator;

import javax.naming.Context;
import javax.naming.LinkRef;
import javax.naming.NamingException;

/**
 * Binds a component's environment under comp/env of its naming context: environment entries as
 * values of their declared types, resource and bean references as links to the names they refer
 * to, and the UserTransaction when asked. The context is the one java: names resolve against while
 * the component runs.
 */
public class EnvironmentBuilder {

  /**
   * An entry of the environment: its name below comp/env, its declared type and, for an
   * environment entry, its value; for a reference, the name it refers to.
   */
  public static class Entry {
    public final String name;
    public final String type;
    public final String value;

    public Entry(String name, String type, String value) {
      this.name = name;
      this.type = type;
      this.value = value;
    }
  }

  private final Context ctx;

  public EnvironmentBuilder(Context ctx) throws NamingException {
    this.ctx = ctx;
    ctx.createSubcontext("comp").createSubcontext("env");
  }

  /** Binds each value made by its type's String constructor (String, Integer, Boolean, ...). */
  public void addEnvironmentEntries(Collection entries) throws NamingException, EnvironmentException {
    for (Iterator i = entries.iterator(); i.hasNext(); ) {
      Entry e = (Entry) i.next();
      Object value;
      try {
        value = Class.forName(e.type).getConstructor(String.class).newInstance(e.value.trim());
      } catch (Exception x) {
        throw new EnvironmentException("Environment entry " + e.name + ": '" + e.value
          + "' is no value of type " + e.type + " (" + x + ")");
      }
      ctx.bind("comp/env/" + e.name, value);
    }
  }

  public void addResourceReferences(Collection refs) throws NamingException {
    addLinks(refs);
  }

  public void addEJBReferences(Collection refs) throws NamingException {
    addLinks(refs);
  }

  private void addLinks(Collection refs) throws NamingException {
    for (Iterator i = refs.iterator(); i.hasNext(); ) {
      Entry e = (Entry) i.next();
      ctx.bind("comp/env/" + e.name, new LinkRef(e.value));
    }
  }

  /** Binds the server's UserTransaction as comp/UserTransaction. */
  public void addUserTransaction() throws NamingException {
    ctx.bind("comp/UserTransaction", weblogic.transaction.utils.TxUtils.getTransactionManager());
  }

  public Context getContext() {
    return ctx;
  }
}
