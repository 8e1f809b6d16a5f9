package weblogic.t3.services;

/**
 * A setting that cannot be taken: a value of the wrong form or out of range.
 */
public class ConfigurationException extends Exception {
  public ConfigurationException(String msg) {
    super(msg);
  }
}
