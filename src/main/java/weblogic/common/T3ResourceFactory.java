package weblogic.common;

import weblogic.common.internal.Manufacturable;

/**
 * Makes the resources of a pool, and makes one anew when it is refreshed.
 */
public interface T3ResourceFactory {
  Manufacturable makeResource() throws ResourceException;

  void refreshResource(Manufacturable resource) throws ResourceException;
}
