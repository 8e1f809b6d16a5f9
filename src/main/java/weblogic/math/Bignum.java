package weblogic.math;

import java.math.BigInteger;

/**
 * A non-negative big integer, made from its big-endian bytes.
 */
public class Bignum extends BigInteger {
  public Bignum(byte[] magnitude) {
    super(1, magnitude);
  }
}
