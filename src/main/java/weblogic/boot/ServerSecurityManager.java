package weblogic.boot;

import java.security.Permission;

/**
 * The server's security manager: it permits everything the server does (reading and setting
 * system properties, files, sockets, class loaders, reflection and exit).
 */
public class ServerSecurityManager extends SecurityManager {

  public void checkPermission(Permission perm) {
  }

  public void checkPermission(Permission perm, Object context) {
  }
}
