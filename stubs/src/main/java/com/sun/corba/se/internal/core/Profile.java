// Stand-in for the IIOP profile of the JDK 1.3 ORB (com.sun.corba.se.internal.core), which is not
// part of later JDKs nor served as a library: where an object is reached, its host, port and
// object key.
package com.sun.corba.se.internal.core;

public class Profile {

  private final String host;
  private final int port;
  private final byte[] key;

  public Profile(String host, int port, byte[] key) {
    this.host = host;
    this.port = port;
    this.key = key;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public byte[] getObjectKey() {
    return key;
  }
}
