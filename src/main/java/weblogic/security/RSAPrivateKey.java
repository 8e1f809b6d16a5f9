package weblogic.security;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Arrays;
import java.util.Vector;

import weblogic.math.Bignum;

/**
 * An RSA private key with its CRT numbers, read from DER: PKCS#1 (RSAPrivateKey) or unencrypted
 * PKCS#8 (PrivateKeyInfo).
 */
public class RSAPrivateKey implements RSAKey {

  private final BigInteger[] numbers; // n, e, d, p, q, dP, dQ, qInv

  public RSAPrivateKey(InputStream in) throws IOException {
    BigInteger[] ints = integers(in.readAllBytes());
    // PKCS#1 holds the version and then the eight numbers
    if (ints.length != 9) throw new IOException("Not an RSA private key");
    numbers = Arrays.copyOfRange(ints, 1, 9);
  }

  public RSAPrivateKey(Bignum n, Bignum e, Bignum d, Bignum p, Bignum q, Bignum dP, Bignum dQ, Bignum qInv) {
    numbers = new BigInteger[] {n, e, d, p, q, dP, dQ, qInv};
  }

  public int modulusLength() {
    return (numbers[0].bitLength() + 7) / 8;
  }

  /** The key as the JDK's cryptography takes it. */
  public PrivateKey getPrivateKey() throws GeneralSecurityException {
    BigInteger[] k = numbers;
    return KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(k[0], k[1], k[2], k[3], k[4], k[5], k[6], k[7]));
  }

  /** The INTEGERs of a DER SEQUENCE, or those of the key a PKCS#8 OCTET STRING holds. */
  private static BigInteger[] integers(byte[] der) throws IOException {
    Vector v = new Vector();
    int[] at = {0};
    int end = length(der, at, 0x30);
    end += at[0];
    while (at[0] < end) {
      int tag = der[at[0]] & 0xff;
      int len = length(der, at, tag);
      byte[] body = Arrays.copyOfRange(der, at[0], at[0] + len);
      at[0] += len;
      if (tag == 0x04) return integers(body);
      if (tag == 0x02) v.addElement(new BigInteger(body));
    }
    return (BigInteger[]) v.toArray(new BigInteger[0]);
  }

  /** Reads the tag, which must be the one given, and the length; leaves at[0] at the content. */
  private static int length(byte[] der, int[] at, int tag) throws IOException {
    if (at[0] + 2 > der.length || (der[at[0]++] & 0xff) != tag) throw new IOException("Not a DER RSA private key");
    int len = der[at[0]++] & 0xff;
    if (len > 0x80) {
      int n = len - 0x80;
      len = 0;
      while (n-- > 0 && at[0] < der.length) len = len << 8 | der[at[0]++] & 0xff;
    }
    if (len < 0 || len > der.length - at[0]) throw new IOException("Not a DER RSA private key");
    return len;
  }
}
