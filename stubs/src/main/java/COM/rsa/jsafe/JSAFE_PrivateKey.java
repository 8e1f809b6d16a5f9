// Stand-in for the RSA JSAFE toolkit's private key (the toolkit is not served): the key's numbers
// as big-endian byte arrays.
package COM.rsa.jsafe;

import java.security.interfaces.RSAPrivateCrtKey;

public final class JSAFE_PrivateKey {

  private final RSAPrivateCrtKey key;

  JSAFE_PrivateKey(RSAPrivateCrtKey key) {
    this.key = key;
  }

  /** For "RSAPrivateKeyCRT": the modulus, public and private exponents, primes p and q, the two prime exponents and the CRT coefficient. */
  public byte[][] getKeyData(String format) {
    return new byte[][] {
      key.getModulus().toByteArray(), key.getPublicExponent().toByteArray(), key.getPrivateExponent().toByteArray(),
      key.getPrimeP().toByteArray(), key.getPrimeQ().toByteArray(), key.getPrimeExponentP().toByteArray(),
      key.getPrimeExponentQ().toByteArray(), key.getCrtCoefficient().toByteArray()};
  }
}
