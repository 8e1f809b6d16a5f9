package weblogic.utils.enumerations;

import java.util.Enumeration;

/**
 * The elements of another enumeration, each mapped on the way out.
 */
public abstract class MappingEnumerator implements Enumeration {

  private final Enumeration e;

  public MappingEnumerator(Enumeration e) {
    this.e = e;
  }

  public abstract Object map(Object o);

  public boolean hasMoreElements() {
    return e.hasMoreElements();
  }

  public Object nextElement() {
    return map(e.nextElement());
  }
}
