package weblogic.rmi.extensions;

/**
 * An object exported by this JVM, as its skeleton sees it.
 */
public interface ServerObjectReference {
  Object getImplementation();
  Descriptor getDescriptor();
}
