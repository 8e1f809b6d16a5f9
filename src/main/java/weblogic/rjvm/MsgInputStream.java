/*
 * Reads one message of a JVM connection: a request head (object id, operation, principal,
 * credential, transaction) or a response head (a status flag, then a throwable when the flag is
 * false), then the body through the ObjectInputStream calls. The head must be read first, since
 * the object id it sets picks the class loader resolveClass falls back to.
 */
package weblogic.rjvm;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import javax.transaction.Transaction;

import weblogic.rmi.extensions.IncomingRequest;
import weblogic.rmi.extensions.OutgoingResponse;
import weblogic.rmi.extensions.Response;
import weblogic.rmi.extensions.WRMIInputStream;
import weblogic.rmi.internal.OIDManager;
import weblogic.security.acl.DefaultUserInfoImpl;
import weblogic.security.acl.internal.AuthenticatedUser;
import weblogic.security.acl.internal.Security;

/**
 * A message a JVM connection received: a request with its arguments, or a response with its
 * result. A stub that arrives is this JVM's own object again, or a proxy that calls through it.
 */
public final class MsgInputStream extends ObjectInputStream
  implements WRMIInputStream, IncomingRequest, Response {

  private final ConnectionManager cm;
  /**
   * The message id, which the response built by getResponseStream carries back.
   */
  int id;
  /**
   * Stays -1 until readRequestHead runs, so resolveClass then falls back to the thread's loader.
   */
  private int oid = -1;
  private int operation;
  private Object principal;
  private Object credential;
  private Transaction transaction;
  private Throwable thrown;

  MsgInputStream(InputStream in, ConnectionManager cm) throws IOException {
    super(in);
    this.cm = cm;
    // Without this, resolveObject is never called and a stub of this JVM's own object arrives as a
    // stub.
    enableResolveObject(true);
  }

  void readRequestHead() throws IOException, ClassNotFoundException {
    oid = readInt();
    operation = readInt();
    principal = readObject();
    credential = readObject();
    transaction = (Transaction) readObject();
  }

  void readResponseHead() throws IOException, ClassNotFoundException {
    // False means the call threw; thrown stays null on a normal return.
    if (!readBoolean()) thrown = (Throwable) readObject();
  }

  protected Object resolveObject(Object o) {
    return OIDManager.getOIDManager().resolveObject(o);
  }

  /** Classes the caller's loaders do not have come from the called object's, or the thread's. */
  protected Class resolveClass(ObjectStreamClass d) throws IOException, ClassNotFoundException {
    try {
      return super.resolveClass(d);
    } catch (ClassNotFoundException e) {
      ClassLoader l = null;
      try {
        // An unknown id raises RemoteException, an IOException, which is caught below.
        if (oid != -1) l = OIDManager.getOIDManager().getServerObjectReference(oid).getImplementation().getClass().getClassLoader();
      } catch (IOException gone) {
        // no such object: the thread's loader
      }
      // Passing false loads the class without initializing it.
      return Class.forName(d.getName(), false, l != null ? l : Thread.currentThread().getContextClassLoader());
    }
  }

  public String readString() throws IOException {
    try {
      return (String) readObject();
    } catch (ClassNotFoundException e) {
      // Wrapped because this method declares only IOException.
      throw new IOException(e.toString());
    }
  }

  public Object readObject(Class c) throws IOException, ClassNotFoundException {
    // The declared type is ignored; the stream names the class.
    return readObject();
  }

  public int getObjectID() {
    return oid;
  }

  public int getOperationID() {
    return operation;
  }

  public AuthenticatedUser getUser() {
    return principal == null ? null
      : Security.authenticate(new DefaultUserInfoImpl((String) principal, credential));
  }

  public Transaction getTxContext() {
    return transaction;
  }

  public OutgoingResponse getResponseStream() {
    try {
      MsgOutputStream out = new MsgOutputStream(cm, ConnectionManager.RESPONSE, id);
      // True marks a normal result, the flag readResponseHead checks.
      out.writeBoolean(true);
      return out;
    } catch (IOException e) {
      throw new IllegalStateException(e.toString());
    }
  }

  public Throwable getThrowable() {
    return thrown;
  }

  public WRMIInputStream getMsg() {
    return this;
  }
}
