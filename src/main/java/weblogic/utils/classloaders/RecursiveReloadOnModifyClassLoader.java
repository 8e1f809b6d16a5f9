package weblogic.utils.classloaders;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

import weblogic.boot.ClassFinder;
import weblogic.boot.Source;

/**
 * Loads classes from a ClassFinder, after asking the parent. With a check interval of 0 or more
 * seconds it looks, at most that often, whether a class file it loaded has changed; if one has,
 * the classes are loaded anew (by a new inner loader) from then on. -1 never checks.
 */
public abstract class RecursiveReloadOnModifyClassLoader extends ClassLoader {

  private ClassLoader parent = getSystemClassLoader();
  private ClassFinder finder;
  private int checkInterval = -1;
  private long lastCheck = System.currentTimeMillis();
  private Slave slave;

  protected RecursiveReloadOnModifyClassLoader(ClassFinder finder) {
    super(null);
    this.finder = finder;
  }

  public synchronized void setCheckInterval(int secs) {
    checkInterval = secs;
  }

  public synchronized void setParent(ClassLoader parent) {
    this.parent = parent;
    slave = null;
  }

  /** Loads from the new finder from now on. */
  public synchronized void setClassFinder(ClassFinder finder) {
    this.finder = finder;
    slave = null;
  }

  protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
    return slave().loadClass(name);
  }

  protected URL findResource(String name) {
    Source s = finder.getSource(name);
    return s == null ? null : s.getURL();
  }

  private Slave slave() {
    long now = System.currentTimeMillis();
    if (slave != null && checkInterval >= 0 && now - lastCheck >= 1000L * checkInterval) {
      lastCheck = now;
      if (slave.modified()) slave = null;
    }
    if (slave == null) slave = new Slave(parent, finder);
    return slave;
  }

  /** One generation of loaded classes. */
  private static final class Slave extends ClassLoader {
    private final ClassFinder finder;
    private final Hashtable loaded = new Hashtable();  // Source to its lastModified

    Slave(ClassLoader parent, ClassFinder finder) {
      super(parent);
      this.finder = finder;
    }

    protected Class findClass(String name) throws ClassNotFoundException {
      Source s = finder.getSource(name.replace('.', '/') + ".class");
      if (s == null) throw new ClassNotFoundException(name);
      try (InputStream in = s.getInputStream()) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        loaded.put(s, new Long(s.lastModified()));
        return defineClass(name, out.toByteArray(), 0, out.size());
      } catch (IOException e) {
        throw new ClassNotFoundException(name, e);
      }
    }

    protected URL findResource(String name) {
      Source s = finder.getSource(name);
      return s == null ? null : s.getURL();
    }

    synchronized boolean modified() {
      for (java.util.Enumeration e = loaded.keys(); e.hasMoreElements(); ) {
        Source s = (Source) e.nextElement();
        if (s.lastModified() != ((Long) loaded.get(s)).longValue()) return true;
      }
      return false;
    }
  }

  /** The loader of a servlet context. */
  public static class SingleSlave extends RecursiveReloadOnModifyClassLoader {
    public SingleSlave(ClassFinder finder) {
      super(finder);
    }
  }
}
