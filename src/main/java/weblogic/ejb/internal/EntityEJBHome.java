package weblogic.ejb.internal;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import weblogic.ejb.extensions.EJBContext;
import weblogic.ejb.extensions.EJBObject;

/**
 * The home of an entity bean whose instances keep their own state (bean-managed persistence).
 * A create runs ejbCreate and ejbPostCreate on an instance that then serves the new primary key;
 * a finder runs the bean's ejbFind method on an instance of no identity and gives the EJB objects
 * of the keys it finds. Its instances load their state again after each transaction (passivation
 * strategy 1: caching is not okay between transactions) unless the bean is read-only.
 */
final class EntityEJBHome extends StatefulEJBHome {

  /** Found EJB objects, as a finder returning an Enumeration gives them, to any JVM. */
  private static final class Found implements Enumeration, Serializable {
    private final Vector found;
    private int next;

    Found(Vector found) {
      this.found = found;
    }

    public boolean hasMoreElements() {
      return next < found.size();
    }

    public Object nextElement() {
      return found.elementAt(next++);
    }
  }

  EntityEJBHome() {
    setEntityBean();
  }

  int getPassivationStrategy() {
    return 1;
  }

  public EJBContext allocateEJBContext() {
    return new EntityEJBContext(this, allocateBean());
  }

  public EJBObject allocateEJBObject() {
    return new EntityEJBObject(this);
  }

  /** The EJB object of the key, if the bean's finder finds it. */
  public javax.ejb.EJBObject findByPrimaryKey(Object primaryKey) throws Exception {
    Class pk = loadClass(((weblogic.ejb.deployment.dd.EntityBeanDescriptor) getBeanDescriptor()).getPrimaryKeyClassName());
    Method finder = loadClass(getBeanDescriptor().getHomeInterfaceName()).getMethod("findByPrimaryKey", pk);
    return EJBViewHandler.eoOf(invokeHome(finder, new Object[] {primaryKey}));
  }

  Object invokeHome(Method m, Object[] args) throws Exception {
    EntityEJBObject eo = (EntityEJBObject) allocateEJBObject();
    MethodInfo mi = findMethodInfo(MethodInfo.signatureOf(m));
    Class[] types = m.getParameterTypes();
    if (m.getName().startsWith("create")) {
      Method create = getEJBClass().getMethod("ejbCreate", types);
      Method postCreate = getEJBClass().getMethod("ejbPostCreate", types);
      EJBViewHandler.invoke(eo, mi, MethodConstants.CREATE, c -> {
        eo.created(c, create.invoke(c.bean, args));
        return postCreate.invoke(c.bean, args);
      });
      return wrapEJBObject(eo);
    }
    Method finder = getEJBClass().getMethod("ejbF" + m.getName().substring(1), types);
    Object found = EJBViewHandler.invoke(eo, mi, MethodConstants.FINDER, c -> finder.invoke(c.bean, args));
    if (found instanceof Enumeration) {
      Vector v = new Vector();
      for (Enumeration e = (Enumeration) found; e.hasMoreElements(); ) v.addElement(view(e.nextElement()));
      return new Found(v);
    }
    if (found instanceof Collection) {
      java.util.ArrayList l = new java.util.ArrayList();
      for (Iterator i = ((Collection) found).iterator(); i.hasNext(); ) l.add(view(i.next()));
      return l;
    }
    return view(found);
  }

  /** The view of an EJB object of the key. */
  private javax.ejb.EJBObject view(Object primaryKey) {
    EJBObject eo = allocateEJBObject();
    ((StatefulEJBObject) eo).setPrimaryKey(primaryKey);
    return wrapEJBObject(eo);
  }
}
