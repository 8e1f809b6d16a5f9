/*
 * A true/false setting: Config.addProperty hands it the trimmed configured text, which must read
 * true or false in any letter case, or a ConfigurationException is thrown.
 */
package weblogic.t3.services;

public class BooleanProperty extends Property {

  private boolean value;

  public BooleanProperty(String name, String description, boolean dflt) {
    super(name, description, Boolean.valueOf(dflt));
    value = dflt;
  }

  public boolean getValue() { return value; }

  public void setValue(boolean value) { this.value = value; }

  /**
   * Text that is refused leaves the earlier value in place.
   */
  public void setStringValue(String s, int level) throws ConfigurationException {
    if (s.equalsIgnoreCase("true")) value = true;
    else if (s.equalsIgnoreCase("false")) value = false;
    else throw refuse(s, "expected true or false");
  }
}
