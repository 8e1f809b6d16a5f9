package weblogic.t3.services;

/**
 * An integer setting. A configured value must lie in [min, max]; the default is taken as given.
 */
public class IntegerProperty extends Property {

  private final int min;
  private final int max;
  private int value;

  public IntegerProperty(String name, String description, int dflt, int min, int max) {
    super(name, description, new Integer(dflt));
    this.min = min;
    this.max = max;
    value = dflt;
  }

  public int getValue() { return value; }

  public void setStringValue(String s, int level) throws ConfigurationException {
    int v;
    try {
      v = Integer.parseInt(s);
    } catch (NumberFormatException e) {
      throw refuse(s, "not an integer");
    }
    if (v < min || v > max) throw refuse(s, "must lie between " + min + " and " + max);
    value = v;
  }
}
