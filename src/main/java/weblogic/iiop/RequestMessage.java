package weblogic.iiop;

import com.sun.corba.se.internal.core.IOR;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The header of a GIOP 1.0 Request: service contexts, request id, whether a reply is expected,
 * object key, operation and principal; the arguments follow.
 */
final class RequestMessage extends SequencedMessage {

  private static int lastId;

  private Map serviceContexts = new LinkedHashMap();
  private boolean responseExpected = true;
  private byte[] objectKey;
  private String operation;
  private IIOPInputStream in;

  /** A request of the operation of the object the IOR names, with the next request id. */
  RequestMessage(EndPointImpl endPoint, IOR ior, String operation) {
    synchronized (RequestMessage.class) {
      request_id = ++lastId;
    }
    objectKey = ior.getProfile().getObjectKey();
    this.operation = operation;
  }

  /** A request received, its arguments to be read from the stream. */
  RequestMessage(IIOPInputStream in) {
    read(in);
    this.in = in;
  }

  void write(IIOPOutputStream out) {
    writeServiceContexts(out, serviceContexts);
    out.write_long(request_id);
    out.write_boolean(responseExpected);
    out.write_octet_sequence(objectKey);
    out.write_string(operation);
    out.write_long(0);
  }

  void read(IIOPInputStream in) {
    serviceContexts = readServiceContexts(in);
    request_id = in.read_long();
    responseExpected = in.read_boolean();
    objectKey = in.read_octet_sequence();
    operation = in.read_string();
    in.read_octet_sequence();
  }

  public IIOPInputStream getInputStream() {
    return in;
  }

  public String getOperationName() {
    return operation;
  }

  public byte[] getObjectKey() {
    return objectKey;
  }

  public Map getServiceContextList() {
    return serviceContexts;
  }
}
