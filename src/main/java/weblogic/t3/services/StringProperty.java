/*
 * A text setting: the configured text replaces the default with no check, so setStringValue never
 * refuses a value.
 */
package weblogic.t3.services;

public class StringProperty extends Property implements StringPropertyDef {

  private String value;

  public StringProperty(String name, String description, String dflt) {
    super(name, description, dflt);
    value = dflt;
  }

  public String getValue() { return value; }

  public void setStringValue(String s, int level) throws ConfigurationException {
    value = s;
  }
}
