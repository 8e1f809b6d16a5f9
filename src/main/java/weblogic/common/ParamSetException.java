package weblogic.common;

/**
 * A parameter a ParamSet cannot take.
 */
public class ParamSetException extends Exception {
  public ParamSetException(String msg) {
    super(msg);
  }
}
