package weblogic.security.SSL;

/**
 * The parameters of an SSL session that a client resumes: its cipher suite, in SSLParams'
 * numbering.
 */
public class SessionParams {
  public short cipherSuite;
}
