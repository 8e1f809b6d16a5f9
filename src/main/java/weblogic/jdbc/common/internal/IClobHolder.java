package weblogic.jdbc.common.internal;

/**
 * A clob registered with its connection.
 */
public interface IClobHolder {
}
