package weblogic.common;

import java.util.Date;
import java.util.Hashtable;

/**
 * Named parameters of an event: strings, dates and numbers. A null value leaves the name unset.
 */
public class ParamSet {

  private final Hashtable params = new Hashtable();

  private void set(String name, Object value) throws ParamSetException {
    if (name == null) throw new ParamSetException("A parameter needs a name");
    if (value == null) params.remove(name);
    else params.put(name, value);
  }

  public void setParam(String name, String value) throws ParamSetException {
    set(name, value);
  }

  public void setParam(String name, Date value) throws ParamSetException {
    set(name, value);
  }

  public void setParam(String name, int value) throws ParamSetException {
    set(name, new Integer(value));
  }

  /** The value of the parameter, or null when it is unset. */
  public Object getParam(String name) {
    return params.get(name);
  }
}
