package weblogic.deployment;

import com.sun.java.util.collections.Collection;

import javax.naming.Context;

/**
 * Binds a component's environment entries and references. Compile-only here: the web
 * application issue makes it.
 */
public class EnvironmentBuilder {

  public EnvironmentBuilder(Context ctx) throws EnvironmentException {
    throw new EnvironmentException("Component environments are not available yet");
  }

  public void addEnvironmentEntries(Collection entries) {
  }

  public void addResourceReferences(Collection refs) {
  }

  public void addEJBReferences(Collection refs) {
  }

  public Context getContext() {
    return null;
  }
}
