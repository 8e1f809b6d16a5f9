/*
 * Wraps a platform X509Certificate, parsed from a DER stream or given directly, and links it to
 * the X509 of its issuer so that a chain can be checked. setIssuerCertificate must come before
 * verifySignature, which checks against the issuer's public key, while verifyDate and the name
 * accessors need only the certificate itself.
 */
package weblogic.security;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * An X.509 certificate, read from its DER encoding, and the certificate of its issuer once that
 * is known.
 */
public class X509 extends Certificate {

  /**
   * Null after the no-argument constructor until input fills it.
   */
  private X509Certificate cert;
  /**
   * Null until setIssuerCertificate is called; verifySignature throws while it is.
   */
  private X509 issuer;

  public X509() {}

  public X509(InputStream in) throws IOException {
    input(in);
  }

  public X509(X509Certificate cert) {
    this.cert = cert;
  }

  /** Reads the certificate. */
  public void input(InputStream in) throws IOException {
    try {
      // The platform X.509 factory parses one certificate from the stream and produces
      // X509Certificate objects, so the cast holds.
      cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
    } catch (CertificateException e) {
      // Only the message is kept; the cause is not chained, so callers see a plain IOException.
      throw new IOException("Not an X.509 certificate: " + e.getMessage());
    }
  }

  public X509Certificate getCertificate() {
    return cert;
  }

  /** Whether the certificate is valid now. */
  public boolean verifyDate() {
    try {
      // Expired and not-yet-valid both raise CertificateException subclasses, and both become
      // false.
      cert.checkValidity();
      return true;
    } catch (CertificateException e) {
      return false;
    }
  }

  /** Whether the issuer's key made the certificate's signature. */
  public boolean verifySignature() throws AuthenticationException, KeyManagementException {
    if (issuer == null) throw new AuthenticationException("No issuer certificate to check " + this + " against");
    try {
      cert.verify(issuer.cert.getPublicKey());
      return true;
    } catch (SignatureException e) {
      return false;
    } catch (InvalidKeyException e) {
      throw new KeyManagementException("The key of " + issuer + " cannot check a signature: " + e.getMessage());
    } catch (GeneralSecurityException e) {
      // Any other failure, such as an unknown signature algorithm or a missing provider, becomes
      // AuthenticationException.
      throw new AuthenticationException("The signature of " + this + " cannot be checked: " + e.getMessage());
    }
  }

  public void setIssuerCertificate(X509 issuer) {
    this.issuer = issuer;
  }

  public X509 getIssuerCertificate() {
    return issuer;
  }

  public Date getNotAfterDate() {
    return cert.getNotAfter();
  }

  /** The SHA-1 digest of the DER encoding. */
  public byte[] getFingerprint() {
    try {
      // The Java platform must provide SHA-1, so a failure here comes from getEncoded; the digest
      // is 20 bytes long.
      return MessageDigest.getInstance("SHA-1").digest(cert.getEncoded());
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e.toString());
    }
  }

  public X500Name getIssuer() {
    // A new wrapper is made on each call, but X500Name compares the principals, so the results of
    // two calls are equal.
    return new X500Name(cert.getIssuerX500Principal());
  }

  public X500Name getSubject() {
    return new X500Name(cert.getSubjectX500Principal());
  }

  public X500Name getHolder() {
    return getSubject();
  }

  public String toString() {
    return "[" + getSubject() + " issued by " + getIssuer() + ", valid until " + getNotAfterDate() + "]";
  }
}
