package weblogic.security.SSL;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Vector;

import weblogic.security.RSAPrivateKey;
import weblogic.security.X509;

/**
 * A certificate chain, leaf first and root CA last, with the private key of the leaf when it is
 * one's own.
 */
public class SSLCertificate {

  public RSAPrivateKey privateKey;

  /** The X509 certificates, leaf first. */
  public Vector certificateList = new Vector();

  public SSLCertificate() {}

  /** The chain a peer presented, leaf first; null for none. */
  public SSLCertificate(java.security.cert.Certificate[] chain) {
    for (int i = 0; chain != null && i < chain.length; i++) {
      certificateList.addElement(new X509((X509Certificate) chain[i]));
    }
  }

  public X509 leafCert() {
    return certificateList.isEmpty() ? null : (X509) certificateList.firstElement();
  }

  public X509 rootCA() {
    return certificateList.isEmpty() ? null : (X509) certificateList.lastElement();
  }

  /** Whether the fingerprint of the root CA is one of those given. */
  public boolean rootCAvalid(byte[][] fingerprints) {
    X509 root = rootCA();
    for (int i = 0; root != null && fingerprints != null && i < fingerprints.length; i++) {
      if (Arrays.equals(root.getFingerprint(), fingerprints[i])) return true;
    }
    return false;
  }

  /** The chain as the JDK's SSL takes it. */
  X509Certificate[] chain() {
    X509Certificate[] c = new X509Certificate[certificateList.size()];
    for (int i = 0; i < c.length; i++) c[i] = ((X509) certificateList.elementAt(i)).getCertificate();
    return c;
  }

  public String toString() {
    StringBuffer b = new StringBuffer("Certificate chain:");
    for (int i = 0; i < certificateList.size(); i++) b.append(' ').append(certificateList.elementAt(i));
    if (privateKey != null) b.append(", with a ").append(privateKey.modulusLength() * 8).append("-bit private key");
    return b.toString();
  }
}
