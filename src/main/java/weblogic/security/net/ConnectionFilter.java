package weblogic.security.net;

/**
 * Judges the connections that come in. The class named by weblogic.security.net.connectionFilter
 * implements it, with a public constructor without arguments.
 */
public interface ConnectionFilter {
  /** Returns to let the connection in; throws to refuse it. */
  void accept(ConnectionEvent evt) throws FilterException;
}
