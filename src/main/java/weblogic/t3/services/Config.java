package weblogic.t3.services;

import java.util.Enumeration;
import java.util.Properties;

/**
 * The server's settings: the values read from weblogic.properties, where a Java system property
 * of the same name wins. Declared properties take their configured value when they are added.
 */
public class Config implements ConfigDef {

  private final Properties values;

  public Config(Properties values) {
    this.values = values;
  }

  /** The configured text of a setting, or null when it is not set. */
  public String getValue(String name) {
    String v = System.getProperty(name);
    return v != null ? v : values.getProperty(name);
  }

  /** The configured text of a setting, or dflt when it is not set. */
  public String getValue(String name, String dflt) {
    String v = getValue(name);
    return v != null ? v : dflt;
  }

  /** The names of all settings given in the file or as system properties, in no order. */
  public Enumeration names() {
    Properties all = new Properties();
    all.putAll(values);
    all.putAll(System.getProperties());
    return all.propertyNames();
  }

  public void addProperty(PropertyDef p) throws ConfigurationException {
    String v = getValue(p.getName());
    if (v != null && p instanceof Property) {
      ((Property) p).setStringValue(v.trim(), 0);
    }
  }
}
