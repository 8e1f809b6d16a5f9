package weblogic.rmi.internal;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import weblogic.rmi.MarshalException;
import weblogic.rmi.UnmarshalException;
import weblogic.rmi.extensions.IncomingRequest;
import weblogic.rmi.extensions.OutgoingResponse;
import weblogic.rmi.extensions.ServerObjectReference;
import weblogic.rmi.extensions.Skeleton;
import weblogic.rmi.extensions.WRMIInputStream;
import weblogic.rmi.extensions.WRMIOutputStream;

/**
 * The skeleton of every class without a generated one: it reads the arguments by the parameter
 * types of the method at the index, calls it, and writes the result by its return type.
 */
public final class ReflectiveSkeleton extends Skeleton {

  protected int get_weblogic_template_version() {
    return 4;
  }

  public OutgoingResponse invoke(ServerObjectReference ref, int methodIndex, IncomingRequest in,
                                 OutgoingResponse out) throws Throwable {
    Method[] methods = ref.getDescriptor().getMethods();
    if (methodIndex < 0 || methodIndex >= methods.length) {
      throw new UnmarshalException("Method identifier [" + methodInfo(methodIndex) + "] out of range");
    }
    Method m = methods[methodIndex];
    Class[] p = m.getParameterTypes();
    Object[] args = new Object[p.length];
    try {
      for (int i = 0; i < p.length; i++) args[i] = Utilities.readValue((WRMIInputStream) in, p[i]);
    } catch (IOException | ClassNotFoundException e) {
      throw new UnmarshalException("error unmarshalling arguments", e);
    }
    Object impl = ref.getImplementation();
    Object result;
    if (Proxy.isProxyClass(impl.getClass())) {
      // a proxy's handler is called as is: what it returns travels, whatever its class
      result = Proxy.getInvocationHandler(impl).invoke(impl, m, args);
    } else {
      try {
        result = m.invoke(impl, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    }
    try {
      Utilities.writeValue((WRMIOutputStream) out, m.getReturnType(), result);
    } catch (IOException e) {
      throw new MarshalException("error marshalling return", e);
    }
    return out;
  }
}
