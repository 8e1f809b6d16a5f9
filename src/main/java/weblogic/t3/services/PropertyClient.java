package weblogic.t3.services;

/**
 * A setting as a client JVM sees it: no server configuration, only the system property.
 */
public class PropertyClient implements StringPropertyDef {

  private final String name;
  private final String description;
  private final String dflt;

  public PropertyClient(String name, String description, String dflt) {
    this.name = name;
    this.description = description;
    this.dflt = dflt;
  }

  public String getName() { return name; }

  public String getDescription() { return description; }

  public String getValue() { return System.getProperty(name, dflt); }

  public PropertyDef setPrivate(boolean isPrivate) { return this; }

  public PropertyDef setModifiable(boolean modifiable) { return this; }
}
