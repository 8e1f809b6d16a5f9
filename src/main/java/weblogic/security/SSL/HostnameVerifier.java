package weblogic.security.SSL;

import java.net.InetAddress;

import weblogic.security.X509;

/**
 * Decides whether the certificate a server presented fits the host the client connected to. A
 * class named by weblogic.security.SSL.hostnameVerifier implements it and has a public no-argument
 * constructor.
 */
public interface HostnameVerifier {
  boolean verify(InetAddress host, X509 peerCertificate);

  boolean verify(String hostnameInURL, String hostnameInCertificate);
}
