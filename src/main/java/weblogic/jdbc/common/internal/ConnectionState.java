package weblogic.jdbc.common.internal;

/**
 * What a connection's users keep with it across a refresh.
 */
public class ConnectionState {
}
