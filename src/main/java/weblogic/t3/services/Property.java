package weblogic.t3.services;

import java.io.File;

/**
 * A declared setting with a default, replaced by the configured value when the property is added
 * to the Config.
 */
public abstract class Property implements PropertyDef {

  private final String name;
  private final String description;
  private final Object dflt;

  protected Property(String name, String description, Object dflt) {
    this.name = name;
    this.description = description;
    this.dflt = dflt;
  }

  public String getName() { return name; }

  public String getDescription() { return description; }

  public Object getDefault() { return dflt; }

  /** There is no listing of the settings to hide a property from; returns the property. */
  public PropertyDef setPrivate(boolean isPrivate) {
    return this;
  }

  /** Every property may be set while the server runs; returns the property. */
  public PropertyDef setModifiable(boolean modifiable) {
    return this;
  }

  /**
   * Sets the value from its configured text, as if it had been configured. The level is the
   * configuration level the value comes from; 0 is the server's own.
   */
  public abstract void setStringValue(String value, int level) throws ConfigurationException;

  protected ConfigurationException refuse(String value, String why) {
    return new ConfigurationException("Bad value '" + value + "' for " + name + ": " + why);
  }

  /** A file setting: a relative name is taken from the server's home directory. */
  protected static File file(String name) {
    File f = new File(name);
    return f.isAbsolute() ? f : new File(System.getProperty("weblogic.system.home", "."), name);
  }
}
