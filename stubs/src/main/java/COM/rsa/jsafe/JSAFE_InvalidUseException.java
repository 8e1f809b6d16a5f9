// Stand-in for the RSA JSAFE toolkit's exception (the toolkit is not served): A call out of order.
package COM.rsa.jsafe;

public class JSAFE_InvalidUseException extends Exception {
  public JSAFE_InvalidUseException(String msg) {
    super(msg);
  }
}
