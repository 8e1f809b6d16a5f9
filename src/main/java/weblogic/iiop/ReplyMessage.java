package weblogic.iiop;

import java.util.Map;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;

import weblogic.rmi.internal.Utilities;

/**
 * The header of a GIOP 1.0 Reply: service contexts, request id and status; the result follows,
 * or the exception: for a system exception its repository id, minor code and completion status,
 * for any other its repository id and the exception serialized.
 */
final class ReplyMessage extends SequencedMessage implements ReplyStatusConstants {

  private Map serviceContexts;
  private int status;
  private IIOPInputStream in;

  ReplyMessage(EndPointImpl endPoint, int requestId, Map serviceContexts, int status) {
    request_id = requestId;
    this.serviceContexts = serviceContexts;
    this.status = status;
  }

  /** A reply received, its result to be read from the stream. */
  ReplyMessage(IIOPInputStream in) {
    read(in);
    this.in = in;
  }

  void write(IIOPOutputStream out) {
    writeServiceContexts(out, serviceContexts);
    out.write_long(request_id);
    out.write_long(status);
  }

  void read(IIOPInputStream in) {
    serviceContexts = readServiceContexts(in);
    request_id = in.read_long();
    status = in.read_long();
  }

  public IIOPInputStream getInputStream() {
    return in;
  }

  public int getReplyStatus() {
    return status;
  }

  Map getServiceContextList() {
    return serviceContexts;
  }

  /** The exception the reply carries; UNKNOWN for one that cannot be made here. */
  public Throwable getThrowable() {
    if (status != SYSTEM_EXCEPTION && status != USER_EXCEPTION) return new MARSHAL("Reply status " + status + " is not supported");
    String id = in.read_string();
    try {
      if (status == USER_EXCEPTION) return (Throwable) Utils.deserialize(in.read_octet_sequence());
      int minor = in.read_long();
      CompletionStatus completed = CompletionStatus.from_int(in.read_long());
      return (Throwable) Utilities.classForName(Utils.getClassNameFromID(id)).asSubclass(SystemException.class)
        .getConstructor(String.class, int.class, CompletionStatus.class).newInstance(id, minor, completed);
    } catch (Exception e) {
      return new UNKNOWN(id + ": " + e);
    }
  }
}
