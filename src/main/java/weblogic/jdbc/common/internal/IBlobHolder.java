package weblogic.jdbc.common.internal;

/**
 * A blob registered with its connection.
 */
public interface IBlobHolder {
}
