package weblogic.t3.services;

public interface ConfigDef {
  /** Registers the property and gives it its configured value, if any. */
  void addProperty(PropertyDef p) throws ConfigurationException;
}
