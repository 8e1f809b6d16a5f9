// Stand-in for Sybase jConnect (jdbc:sybase:Tds:HOST:PORT[/DATABASE]): no Sybase server can be had
// here, so the connection is handed on to the PostgreSQL server at HOST:PORT.
package com.sybase.jdbc;

import java.util.Properties;

public class SybDriver extends standin.HandOffDriver {

  static { register(new SybDriver()); }

  public SybDriver() {
    super("jdbc:sybase:Tds");
  }

  protected String target(String rest, Properties info) {
    return rest.indexOf('/') < 0 ? rest + "/" : rest;
  }
}
