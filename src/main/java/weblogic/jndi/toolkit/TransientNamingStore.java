/*
 * Keeps named objects in memory, in a tree of contexts that exists only while something references
 * it. getContext makes an empty root. Operations on a name reparse it through PARSER, then walk it
 * with parent, which locks each context on the way down and creates missing contexts only when
 * binding. Subcontexts record their slash-joined path from the root, and that path names their
 * exceptions and getNameInNamespace. A listing copies a context's bindings under its lock.
 */
package weblogic.jndi.toolkit;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.naming.Binding;
import javax.naming.CompoundName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;

/**
 * An in-memory naming store. Each getContext gives a new, empty javax.naming.Context that lives
 * as long as it is referenced. A name's components are separated by '/' or '.', so "a.b/c" is
 * c in the subcontext b of the subcontext a. Binding a name whose intermediate contexts do not
 * exist creates them.
 */
public class TransientNamingStore {

  private static final Properties SYNTAX = new Properties();
  static {
    SYNTAX.put("jndi.syntax.direction", "left_to_right");
    SYNTAX.put("jndi.syntax.separator", "/");
  }

  /**
   * Every '.' becomes '/' before parsing, so "a.b/c" and "a/b/c" both give the components a, b, c,
   * and no component can hold a dot.
   */
  private static final NameParser PARSER = new NameParser() {
    public Name parse(String name) throws NamingException {
      return new CompoundName(name.replace('.', '/'), SYNTAX);
    }
  };

  public Context getContext(Hashtable env) throws NamingException {
    // The caller's table is cloned, so its later changes do not reach the context; a null env
    // gives an empty table, and each call returns a new, unconnected root.
    return new Ctx(env == null ? new Hashtable() : (Hashtable) env.clone(), "");
  }

  /**
   * A context of the store: its bindings, by the first component of a name. It is remote: another
   * JVM gets a stub that calls it, and its listings, made whole, travel by value.
   */
  static final class Ctx implements Context, java.rmi.Remote {
    /**
     * The same table object goes to every subcontext made under a root, so addToEnvironment on any
     * of them is seen by all.
     */
    private final Hashtable env;
    private final String path;
    /**
     * Keyed by a single component; values are bound objects or child Ctx instances, kept in
     * insertion order, which is the order listings show.
     */
    private final Map bindings = new java.util.LinkedHashMap();

    Ctx(Hashtable env, String path) {
      this.env = env;
      this.path = path;
    }

    /**
     * A Name built elsewhere, such as a composite "a.b", is reparsed here so that dots split it as
     * well.
     */
    private Name name(Name n) throws NamingException {
      return PARSER.parse(n.toString());
    }

    /** The context that holds the last component of n; with create, made where missing. */
    private synchronized Ctx parent(Name n, boolean create) throws NamingException {
      // One component left means this context holds it; otherwise this level stays locked while
      // the child's own synchronized parent runs, so locks are taken from the top down.
      if (n.size() == 1) return this;
      String first = n.get(0);
      Object o = bindings.get(first);
      // Only bind, rebind and createSubcontext create; contexts made here stay even when the bind
      // afterwards fails on a taken name.
      if (o == null && create) {
        o = new Ctx(env, composeName(first, path));
        bindings.put(first, o);
      }
      // The remaining name is n as seen from this level: "a/x/y" looked up from the root with no x
      // fails in context a with remaining "x/y" and message "a/x/y".
      if (o == null) throw notFound(n, n);
      if (!(o instanceof Ctx)) throw new NotContextException(composeName(first, path));
      return ((Ctx) o).parent(n.getSuffix(1), create);
    }

    /** n not found, its part from the missing component on as the remaining name. */
    private NameNotFoundException notFound(Name n, Name rest) {
      NameNotFoundException e = new NameNotFoundException(composeName(n.toString(), path));
      e.setRemainingName(rest);
      return e;
    }

    public Object lookup(Name n) throws NamingException {
      n = name(n);
      // An empty name gives this context, so list("") lists it.
      if (n.isEmpty()) return this;
      Ctx p = parent(n, false);
      String last = n.get(n.size() - 1);
      synchronized (p) {
        // A null check would not do here: null may be bound, and it is then returned as the value.
        if (!p.bindings.containsKey(last)) throw notFound(n, n.getSuffix(n.size() - 1));
        return p.bindings.get(last);
      }
    }

    public Object lookup(String n) throws NamingException {
      return lookup(PARSER.parse(n));
    }

    private void put(Name n, Object obj, boolean replace) throws NamingException {
      n = name(n);
      if (n.isEmpty()) throw new NamingException("An empty name cannot be bound");
      Ctx p = parent(n, true);
      String last = n.get(n.size() - 1);
      synchronized (p) {
        // With replace, an existing binding is overwritten and keeps its listing position; without
        // it, a taken name throws.
        if (!replace && p.bindings.containsKey(last)) {
          throw new NameAlreadyBoundException(composeName(n.toString(), path));
        }
        p.bindings.put(last, obj);
      }
    }

    public void bind(Name n, Object obj) throws NamingException {
      put(n, obj, false);
    }

    public void bind(String n, Object obj) throws NamingException {
      put(PARSER.parse(n), obj, false);
    }

    public void rebind(Name n, Object obj) throws NamingException {
      put(n, obj, true);
    }

    public void rebind(String n, Object obj) throws NamingException {
      put(PARSER.parse(n), obj, true);
    }

    public void unbind(Name n) throws NamingException {
      n = name(n);
      Ctx p = parent(n, false);
      synchronized (p) {
        // An absent last component is ignored; only a missing intermediate context throws, from
        // parent.
        p.bindings.remove(n.get(n.size() - 1));
      }
    }

    public void unbind(String n) throws NamingException {
      unbind(PARSER.parse(n));
    }

    public void rename(Name oldName, Name newName) throws NamingException {
      // If newName is taken, bind throws and the old binding stays; otherwise the object is bound
      // under both names until unbind removes the old one.
      Object o = lookup(oldName);
      bind(newName, o);
      unbind(oldName);
    }

    public void rename(String oldName, String newName) throws NamingException {
      rename(PARSER.parse(oldName), PARSER.parse(newName));
    }

    private Ctx context(Name n) throws NamingException {
      Object o = lookup(n);
      if (!(o instanceof Ctx)) throw new NotContextException(composeName(n.toString(), path));
      return (Ctx) o;
    }

    public NamingEnumeration list(Name n) throws NamingException {
      return new Listing(context(n), false);
    }

    public NamingEnumeration list(String n) throws NamingException {
      return list(PARSER.parse(n));
    }

    public NamingEnumeration listBindings(Name n) throws NamingException {
      return new Listing(context(n), true);
    }

    public NamingEnumeration listBindings(String n) throws NamingException {
      return listBindings(PARSER.parse(n));
    }

    public void destroySubcontext(Name n) throws NamingException {
      Ctx c = context(n);
      synchronized (c) {
        if (!c.bindings.isEmpty()) throw new javax.naming.ContextNotEmptyException(c.path);
      }
      unbind(n);
    }

    public void destroySubcontext(String n) throws NamingException {
      destroySubcontext(PARSER.parse(n));
    }

    public Context createSubcontext(Name n) throws NamingException {
      n = name(n);
      // The path is this path plus the name: "b.c" created from context "a" gets "a/b/c", with b
      // made by parent if missing.
      Ctx c = new Ctx(env, composeName(n.toString(), path));
      bind(n, c);
      return c;
    }

    public Context createSubcontext(String n) throws NamingException {
      return createSubcontext(PARSER.parse(n));
    }

    public Object lookupLink(Name n) throws NamingException {
      return lookup(n);
    }

    public Object lookupLink(String n) throws NamingException {
      return lookup(n);
    }

    public NameParser getNameParser(Name n) {
      return PARSER;
    }

    public NameParser getNameParser(String n) {
      return PARSER;
    }

    public Name composeName(Name n, Name prefix) throws NamingException {
      // Both parts go through PARSER, so prefix "a" and name "b.c" give a/b/c in a new Name.
      return name((Name) prefix.clone()).addAll(name(n));
    }

    public String composeName(String n, String prefix) {
      // An empty prefix gives the name alone; ("c", "a/b") gives "a/b/c".
      return prefix.length() == 0 ? n : prefix + "/" + n;
    }

    public Object addToEnvironment(String prop, Object val) {
      return env.put(prop, val);
    }

    public Object removeFromEnvironment(String prop) {
      return env.remove(prop);
    }

    public Hashtable getEnvironment() {
      return (Hashtable) env.clone();
    }

    public void close() {
    }

    public String getNameInNamespace() {
      return path;
    }

    public String toString() {
      return "Context " + (path.length() == 0 ? "/" : path);
    }
  }

  /** A snapshot of a context's bindings, as names and classes or as bindings. */
  static final class Listing implements NamingEnumeration, java.io.Serializable {
    /**
     * Filled once in the constructor, so binds and unbinds made later do not show in an open
     * listing.
     */
    private final java.util.ArrayList items = new java.util.ArrayList();
    private int next;

    Listing(Ctx c, boolean withObjects) {
      synchronized (c) {
        for (Iterator i = c.bindings.entrySet().iterator(); i.hasNext(); ) {
          Map.Entry e = (Map.Entry) i.next();
          // A bound null lists with a null class name.
          String cls = e.getValue() == null ? null : e.getValue().getClass().getName();
          items.add(withObjects ? new Binding((String) e.getKey(), cls, e.getValue())
                                : new NameClassPair((String) e.getKey(), cls));
        }
      }
    }

    public boolean hasMore() {
      return next < items.size();
    }

    public boolean hasMoreElements() {
      return hasMore();
    }

    public Object next() {
      if (!hasMore()) throw new java.util.NoSuchElementException();
      return items.get(next++);
    }

    public Object nextElement() {
      return next();
    }

    public void close() {
    }
  }
}
