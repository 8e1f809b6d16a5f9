package weblogic.jdbc.common.internal;

/**
 * A driver connection that describes itself to the management view.
 */
public interface WLConnectionInfo {
}
