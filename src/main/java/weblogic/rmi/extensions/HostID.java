package weblogic.rmi.extensions;

/**
 * Names the JVM that holds a remote object.
 */
public interface HostID {
}
