/*
 * Builds the GIOP Reply to an incoming call: the constructor writes the Reply header at once, so a
 * result written afterwards follows it, and send hands the whole message to the end point.
 * sendThrowable builds a separate reply that keeps the request id and service contexts but carries
 * an exception status, so nothing written to this one is sent.
 */
package weblogic.iiop;

import java.io.IOException;

import javax.naming.Name;
import javax.naming.NameNotFoundException;

import org.omg.CORBA.SystemException;
import org.omg.CosNaming.NamingContextPackage.NotFoundReason;

import weblogic.rmi.RemoteException;
import weblogic.rmi.extensions.OutgoingResponse;

/**
 * The reply to a call that came in over IIOP: its Reply header, then the result; or, sent in
 * its place, a reply that carries the exception the call threw.
 */
public final class OutgoingResponseImpl extends AbstractOutputStream
  implements OutgoingResponse, ReplyStatusConstants {

  private final ReplyMessage reply;

  public OutgoingResponseImpl(EndPointImpl endPoint, ReplyMessage reply) {
    super(endPoint, REPLY);
    this.reply = reply;
    reply.write(out);
  }

  public void send() throws IOException {
    endPoint.send(getMessage());
  }

  public void sendThrowable(Throwable t) throws IOException {
    boolean system = t instanceof SystemException;
    OutgoingResponseImpl res = new OutgoingResponseImpl(endPoint, new ReplyMessage(endPoint, reply.getRequestID(),
      reply.getServiceContextList(), system ? SYSTEM_EXCEPTION : USER_EXCEPTION));
    if (system) {
      // The repository id comes from the simple class name, so BAD_OPERATION gives
      // IDL:omg.org/CORBA/BAD_OPERATION:1.0, which Utils.getClassNameFromID maps back to
      // org.omg.CORBA.BAD_OPERATION.
      res.out.write_string("IDL:omg.org/CORBA/" + t.getClass().getSimpleName() + ":1.0");
      res.out.write_long(((SystemException) t).minor);
      res.out.write_long(((SystemException) t).completed.value());
    } else if (t instanceof NameNotFoundException) {
      res.out.write_string("IDL:omg.org/CosNaming/NamingContext/NotFound:1.0");
      res.out.write_long(NotFoundReason._missing_node);
      res.writeObject(((NameNotFoundException) t).getRemainingName(), Name.class);
    } else {
      byte[] b;
      try {
        b = Utils.serialize(t);
      } catch (IOException e) {
        // The RemoteException replaces t, so the RMI repository id written below names it rather
        // than the exception that could not be serialized.
        t = new RemoteException("The call threw " + t + ", which could not be sent", e);
        b = Utils.serialize(t);
      }
      res.out.write_string("RMI:" + t.getClass().getName() + ":0000000000000000");
      res.out.write_octet_sequence(b);
    }
    res.send();
  }
}
