package weblogic.ejb.internal;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.Handle;
import javax.transaction.Transaction;

import weblogic.ejb.extensions.EJBContext;
import weblogic.ejb.extensions.EJBObject;
import weblogic.ejb.utils.StubUtils;
import weblogic.transaction.utils.TxUtils;

/**
 * The views clients have of a deployed bean: a java.lang.reflect.Proxy over its home interface
 * that calls its home, or over its remote interface that calls one of its EJB objects. A view is
 * remote, so it travels to other JVMs as a stub. The methods of javax.ejb's interfaces go to the
 * home or EJB object itself; a home's create and find methods to the home of the bean's kind;
 * any other to the bean's method of the same signature, which the EJB object prepares and
 * completes around the call (preInvoke, postInvoke).
 */
final class EJBViewHandler implements InvocationHandler {

  /** The call of an instance between preInvoke and postInvoke. */
  interface BeanCall {
    Object call(BaseEJBContext ctx) throws Exception;
  }

  private final EJBHomeImpl home;
  private final BaseEJBObject eo;

  private EJBViewHandler(EJBHomeImpl home, BaseEJBObject eo) {
    this.home = home;
    this.eo = eo;
  }

  /** The view of the home (no EJB object), or of the EJB object. */
  static javax.ejb.EJBObject newView(EJBHomeImpl home, BaseEJBObject eo) {
    return (javax.ejb.EJBObject) newProxy(home, eo);
  }

  static Object newProxy(EJBHomeImpl home, BaseEJBObject eo) {
    try {
      Class[] interfaces = eo == null
        ? new Class[] {home.loadClass(home.getBeanDescriptor().getHomeInterfaceName())}
        : new Class[] {home.loadClass(home.getBeanDescriptor().getRemoteInterfaceName()), EJBObject.class};
      return Proxy.newProxyInstance(home.classLoader, interfaces, new EJBViewHandler(home, eo));
    } catch (ClassNotFoundException e) {
      throw new EJBException(e);
    }
  }

  static javax.ejb.EJBObject viewOf(BaseEJBObject eo) {
    return eo instanceof StatefulEJBObject ? ((StatefulEJBObject) eo).view() : ((StatelessEJBObject) eo).view();
  }

  /** The EJB object behind a view of this server, or null. */
  static BaseEJBObject eoOf(Object view) {
    if (view instanceof BaseEJBObject) return (BaseEJBObject) view;
    if (view == null || !Proxy.isProxyClass(view.getClass())) return null;
    InvocationHandler h = Proxy.getInvocationHandler(view);
    return h instanceof EJBViewHandler ? ((EJBViewHandler) h).eo : null;
  }

  public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
    Class c = m.getDeclaringClass();
    if (c == Object.class) {
      if (m.getName().equals("equals")) return Boolean.valueOf(proxy == args[0]);
      if (m.getName().equals("hashCode")) return Integer.valueOf(System.identityHashCode(proxy));
      return eo == null ? home.toString() : eo.toString();
    }
    try {
      if (eo == null && c == javax.ejb.EJBHome.class) {
        if (m.getName().equals("remove") && args[0] instanceof Handle) {
          Handle h = (Handle) args[0];
          home.remove((Handle) () -> eoOf(h.getEJBObject()));
          return null;
        }
        return m.invoke(home, args);
      }
      if (eo == null) {
        return home instanceof StatefulEJBHome ? ((StatefulEJBHome) home).invokeHome(m, args)
                                               : ((StatelessEJBHome) home).invokeHome(m, args);
      }
      if (c == javax.ejb.EJBObject.class || c == EJBObject.class) {
        if (m.getName().equals("getPrimaryKey") && home.isSessionBean()) {
          throw new RemoteException("Session beans have no primary key");
        }
        return StubUtils.getStubForObject(m.invoke(eo, args));
      }
      Method target = home.getEJBClass().getMethod(m.getName(), m.getParameterTypes());
      return invoke(eo, home.findMethodInfo(MethodInfo.signatureOf(m)), MethodConstants.BUSINESS,
                    ctx -> target.invoke(ctx.bean, args));
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  /**
   * Calls the instance the EJB object prepares: what the call throws (its own exception, not
   * the reflection's) is handled by postInvoke, which always follows preInvoke. A create that
   * fails leaves no instance behind.
   */
  static Object invoke(BaseEJBObject eo, MethodInfo mi, int type, BeanCall call) throws Exception {
    Transaction callerTx = TxUtils.getTransaction();
    EJBContext ctx = null;
    Transaction invokeTx = null;
    Object result = null;
    Throwable failure = null;
    try {
      ctx = eo.preInvoke(mi, type);
      invokeTx = TxUtils.getTransaction();
      result = call.call((BaseEJBContext) ctx);
    } catch (InvocationTargetException e) {
      failure = e.getCause();
    } catch (Throwable t) {
      failure = t;
    }
    if (failure != null && type == MethodConstants.CREATE && ctx != null) ((BaseEJBContext) ctx).removed = true;
    eo.postInvoke(ctx, callerTx, invokeTx, mi, failure);
    return result;
  }
}
