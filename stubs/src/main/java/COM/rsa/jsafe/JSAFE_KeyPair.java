// Stand-in for the RSA JSAFE toolkit's key pair generator (the toolkit is not served): RSA key
// pairs made by the JDK's own generator.
package COM.rsa.jsafe;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.RSAKeyGenParameterSpec;

public final class JSAFE_KeyPair {

  private final KeyPairGenerator generator;
  private KeyPair pair;

  private JSAFE_KeyPair(KeyPairGenerator generator) {
    this.generator = generator;
  }

  /** A generator of the algorithm; the device name is not looked at. */
  public static JSAFE_KeyPair getInstance(String algorithm, String device) throws JSAFE_UnimplementedException {
    try {
      return new JSAFE_KeyPair(KeyPairGenerator.getInstance(algorithm));
    } catch (NoSuchAlgorithmException e) {
      throw new JSAFE_UnimplementedException(algorithm + " key pairs are not implemented");
    }
  }

  /** Takes the key size in bits and the public exponent. */
  public void generateInit(Object params, int[] sizeAndExponent, SecureRandom random) throws JSAFE_InvalidParameterException {
    try {
      generator.initialize(new RSAKeyGenParameterSpec(sizeAndExponent[0], BigInteger.valueOf(sizeAndExponent[1])), random);
    } catch (Exception e) {
      throw new JSAFE_InvalidParameterException(e.toString());
    }
  }

  public void generate() throws JSAFE_InvalidUseException {
    try {
      pair = generator.generateKeyPair();
    } catch (IllegalStateException e) {
      throw new JSAFE_InvalidUseException(e.toString());
    }
  }

  public JSAFE_PrivateKey getPrivateKey() {
    return new JSAFE_PrivateKey((java.security.interfaces.RSAPrivateCrtKey) pair.getPrivate());
  }
}
