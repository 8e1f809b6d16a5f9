package weblogic.jdbc.common.internal;

import java.sql.SQLException;

/**
 * A driver connection that can cancel the statement it is running.
 */
public interface Cancelable {
  void cancel() throws SQLException;
}
