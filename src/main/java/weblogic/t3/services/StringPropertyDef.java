/*
 * A setting read as text, from the server's configuration or a client's system property.
 */
package weblogic.t3.services;

public interface StringPropertyDef extends PropertyDef {
  String getValue();
}
