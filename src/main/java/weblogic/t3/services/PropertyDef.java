package weblogic.t3.services;

/**
 * A declared setting: its name, description and how it is shown and changed.
 */
public interface PropertyDef {
  String getName();
  String getDescription();
  /** Hides the property from listings; returns the property. */
  PropertyDef setPrivate(boolean isPrivate);
  /** Allows the value to be changed while the server runs; returns the property. */
  PropertyDef setModifiable(boolean modifiable);
}
