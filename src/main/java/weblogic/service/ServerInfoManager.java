package weblogic.service;

import weblogic.rjvm.JVMID;

/**
 * The servers this one knows. Only what ClusterMain needs to compile.
 */
public final class ServerInfoManager {

  private static final ServerInfoManager theOne = new ServerInfoManager();

  public static ServerInfoManager theOne() {
    return theOne;
  }

  public void addServer(String name, JVMID id, int weight) {}
}
