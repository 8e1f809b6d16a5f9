package utils;

public final class Format {

  private Format() {}

  /** The number in decimal with leading zeros to the width: padNumber(4, 1) is "0001". */
  public static String padNumber(int width, int n) {
    StringBuffer sb = new StringBuffer(Integer.toString(n));
    while (sb.length() < width) sb.insert(0, '0');
    return sb.toString();
  }
}
