package weblogic.service;

import java.util.Hashtable;

import weblogic.rjvm.JVMID;

/**
 * The servers this server knows by name, with their JVM ids and load-balancing weights.
 */
public final class ServerInfoManager {

  private static final ServerInfoManager theOne = new ServerInfoManager();

  private final Hashtable servers = new Hashtable(); // name to {JVMID, weight}

  public static ServerInfoManager theOne() {
    return theOne;
  }

  public void addServer(String name, JVMID id, int weight) {
    servers.put(name, new Object[] {id, Integer.valueOf(weight)});
  }
}
