package weblogic.utils.classloaders;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Loads classes from a class path (directories and archives separated by File.pathSeparator)
 * before it asks its parent, so that a class of its path stands in front of an older one of the
 * same name further up.
 */
public class ClasspathClassLoader extends URLClassLoader {

  public ClasspathClassLoader(String classpath) {
    this(classpath, ClasspathClassLoader.class.getClassLoader());
  }

  public ClasspathClassLoader(String classpath, ClassLoader parent) {
    super(urls(classpath), parent);
  }

  private static URL[] urls(String classpath) {
    Vector v = new Vector();
    for (StringTokenizer st = new StringTokenizer(classpath, File.pathSeparator); st.hasMoreTokens(); ) {
      try {
        v.addElement(new File(st.nextToken()).toURI().toURL());
      } catch (MalformedURLException e) {
        // not a path: left out
      }
    }
    URL[] urls = new URL[v.size()];
    v.copyInto(urls);
    return urls;
  }

  protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
    Class c = findLoadedClass(name);
    if (c == null && name.startsWith("java.")) return super.loadClass(name, resolve);
    if (c == null) {
      try {
        c = findClass(name);
      } catch (ClassNotFoundException e) {
        return super.loadClass(name, resolve);
      }
    }
    if (resolve) resolveClass(c);
    return c;
  }
}
