package weblogic.ejb.internal;

import weblogic.ejb.deployment.dd.BeanDescriptor;
import weblogic.ejb.deployment.dd.EntityBeanDescriptor;
import weblogic.ejb.deployment.dd.SessionBeanDescriptor;

/**
 * The classes that serve a bean. Every bean of a kind is served by the same classes: the
 * kind's home (StatelessEJBHome, StatefulEJBHome, EntityEJBHome) and an EJB object of
 * BaseEJBObject's, with a java.lang.reflect.Proxy over the bean's interfaces for its clients.
 */
final class NamingConvention {

  private final BeanDescriptor bd;

  NamingConvention(BeanDescriptor bd) {
    this.bd = bd;
  }

  NamingConvention(String beanClass, String remoteInterface, String homeInterface) {
    this.bd = null;
  }

  String getHomeClassName() {
    if (bd instanceof EntityBeanDescriptor) return EntityEJBHome.class.getName();
    if (bd instanceof SessionBeanDescriptor && ((SessionBeanDescriptor) bd).isStateful()) {
      return StatefulEJBHome.class.getName();
    }
    return StatelessEJBHome.class.getName();
  }

  String getEJBObjectClassName() {
    return BaseEJBObject.class.getName();
  }

  String getPrimaryKeyClassName() {
    return bd instanceof EntityBeanDescriptor ? ((EntityBeanDescriptor) bd).getPrimaryKeyClassName() : null;
  }
}
