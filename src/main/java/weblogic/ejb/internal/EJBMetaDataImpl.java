/*
 * The metadata keeps the home's stub and the interface and key class names as strings, so it
 * serializes without the classes. Classes are resolved only when a getter asks for them.
 */
package weblogic.ejb.internal;

import java.io.Serializable;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;

import weblogic.ejb.utils.StubUtils;

/**
 * A bean's metadata: the view of its home, and its interfaces and kind. The classes are loaded
 * where they are asked for, by the loader of the home's view.
 */
final class EJBMetaDataImpl implements EJBMetaData, Serializable {

  /**
   * The stub of the home, not the home itself, so a client elsewhere gets a callable reference.
   */
  private final EJBHome home;
  private final String homeInterface;
  private final String primaryKeyClass;
  private final String remoteInterface;
  private final boolean session;
  private final boolean statelessSession;

  EJBMetaDataImpl(EJBHomeImpl h, boolean callByReference, String homeInterface, String primaryKeyClass,
                  String remoteInterface, boolean session, boolean statelessSession) {
    this.home = (EJBHome) StubUtils.getStubForObject(h);
    this.homeInterface = homeInterface;
    this.primaryKeyClass = primaryKeyClass;
    this.remoteInterface = remoteInterface;
    this.session = session;
    this.statelessSession = statelessSession;
  }

  public EJBHome getEJBHome() {
    return home;
  }

  public Class getHomeInterfaceClass() {
    return load(homeInterface);
  }

  public Class getRemoteInterfaceClass() {
    return load(remoteInterface);
  }

  public Class getPrimaryKeyClass() {
    // Session beans are refused before any loading, so their primaryKeyClass is never resolved.
    if (session) throw new EJBException("Session beans have no primary key");
    return load(primaryKeyClass);
  }

  public boolean isSession() {
    return session;
  }

  public boolean isStatelessSession() {
    return statelessSession;
  }

  private Class load(String name) {
    try {
      // The classes are loaded without being initialized, by the loader that defined the home
      // stub's class; a missing class becomes an EJBException.
      return Class.forName(name, false, home.getClass().getClassLoader());
    } catch (ClassNotFoundException e) {
      throw new EJBException(e);
    }
  }
}
