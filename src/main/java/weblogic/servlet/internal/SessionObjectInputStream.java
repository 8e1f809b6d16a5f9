/*
 * Deserializes session data, looking each class up first through the given loader and, when that
 * loader lacks it, through ObjectInputStream's default resolution.
 */
package weblogic.servlet.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads session data back with the classes of the context's class loader.
 */
public class SessionObjectInputStream extends ObjectInputStream {

  private final ClassLoader loader;

  public SessionObjectInputStream(InputStream in, ClassLoader loader) throws IOException {
    super(in);
    this.loader = loader;
  }

  protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
    try {
      // initialize is false, so resolving a class runs none of its static initializers.
      return Class.forName(desc.getName(), false, loader);
    } catch (ClassNotFoundException e) {
      return super.resolveClass(desc);
    }
  }
}
