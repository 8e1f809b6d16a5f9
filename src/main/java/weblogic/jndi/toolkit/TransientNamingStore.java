package weblogic.jndi.toolkit;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * An in-memory naming store. Compile-only here: the naming issue makes it.
 */
public class TransientNamingStore {

  public Context getContext(Hashtable env) throws NamingException {
    throw new NamingException("The naming store is not available yet");
  }
}
