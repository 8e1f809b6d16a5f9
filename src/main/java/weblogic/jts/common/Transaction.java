package weblogic.jts.common;

import java.io.Serializable;

/**
 * A transaction of the server, with properties its resources read (such as "ISOLATION LEVEL").
 */
public interface Transaction extends javax.transaction.Transaction {
  void setProperty(String name, Serializable value);
  Serializable getProperty(String name);
}
