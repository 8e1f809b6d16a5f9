package weblogic.rmi.extensions;

import java.io.IOException;
import java.lang.reflect.Method;

/**
 * What a stub calls through: the object's JVM and its id there.
 */
public interface RemoteObjectReference {
  /** A call of the method at the index of the object's method table, its arguments to write. */
  Request getRequest(Method method, int methodIndex) throws IOException;
  int getObjectID();
  HostID getHostID();
}
