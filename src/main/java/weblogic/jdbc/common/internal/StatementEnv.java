package weblogic.jdbc.common.internal;

/**
 * A statement registered with its connection.
 */
public class StatementEnv {
  public final ConnectionEnv env;
  public StatementHolder stmt;

  public StatementEnv(ConnectionEnv env, StatementHolder stmt) {
    this.env = env;
    this.stmt = stmt;
  }
}
