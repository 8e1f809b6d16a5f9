// Stand-in for the RSA JSAFE toolkit's exception (the toolkit is not served): An algorithm the toolkit does not implement.
package COM.rsa.jsafe;

public class JSAFE_UnimplementedException extends Exception {
  public JSAFE_UnimplementedException(String msg) {
    super(msg);
  }
}
