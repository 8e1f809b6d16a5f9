// Stand-in for the RSA JSAFE toolkit's exception (the toolkit is not served): A parameter the toolkit refuses.
package COM.rsa.jsafe;

public class JSAFE_InvalidParameterException extends Exception {
  public JSAFE_InvalidParameterException(String msg) {
    super(msg);
  }
}
