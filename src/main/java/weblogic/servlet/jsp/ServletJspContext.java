package weblogic.servlet.jsp;

import java.util.Hashtable;

import weblogic.boot.ClassFinder;
import weblogic.boot.Source;

/**
 * A page's translation context whose files are found by a ClassFinder over the document root.
 */
public class ServletJspContext implements JspContext {

  private final ClassFinder finder;
  private final Hashtable attributes = new Hashtable();

  /** A null finder finds nothing. */
  public ServletJspContext(ClassFinder finder) {
    this.finder = finder;
  }

  public void setAttribute(String name, Object value) {
    attributes.put(name, value);
  }

  public Object getAttribute(String name) {
    return attributes.get(name);
  }

  public Source getSource(String path) {
    return finder == null ? null : finder.getSource(path);
  }
}
