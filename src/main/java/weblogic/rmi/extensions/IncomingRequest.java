package weblogic.rmi.extensions;

import java.io.IOException;

import javax.transaction.Transaction;

import weblogic.security.acl.internal.AuthenticatedUser;

/**
 * A remote call that came in: the object, the index of its method, the user it runs for, the
 * transaction it runs in; the arguments are read from it as from a WRMIInputStream.
 */
public interface IncomingRequest {
  int getObjectID();
  int getOperationID();
  /** The user the call runs for, null for a guest; a SecurityException when the realm refuses. */
  AuthenticatedUser getUser();
  /** The caller's transaction, null for none. */
  Transaction getTxContext() throws IOException, ClassNotFoundException;
  /** A response with a normal status, for the result to be written to. */
  OutgoingResponse getResponseStream();
}
