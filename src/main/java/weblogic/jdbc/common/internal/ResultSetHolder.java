package weblogic.jdbc.common.internal;

import java.sql.ResultSet;

/**
 * A result set registered with its connection.
 */
public class ResultSetHolder {
  public ResultSet jresultset;

  public ResultSetHolder(ResultSet rs) {
    jresultset = rs;
  }
}
