package weblogic.jdbc.common.internal;

/**
 * A array registered with its connection.
 */
public interface IArrayHolder {
}
