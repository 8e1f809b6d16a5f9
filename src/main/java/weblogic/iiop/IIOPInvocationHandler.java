package weblogic.iiop;

import com.sun.corba.se.internal.core.IOR;

/**
 * Implemented by the proxies over IORs: the IOR the proxy stands for.
 */
public interface IIOPInvocationHandler {
  IOR getIORFromHandler();
}
