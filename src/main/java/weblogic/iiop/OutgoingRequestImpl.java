package weblogic.iiop;

import java.io.IOException;

import weblogic.rmi.extensions.Request;
import weblogic.rmi.extensions.Response;
import weblogic.rmi.extensions.WRMIOutputStream;

/**
 * A call over IIOP: its Request header, then its arguments; sent, it waits for its reply.
 */
public final class OutgoingRequestImpl extends AbstractOutputStream implements Request {

  private final RequestMessage request;

  public OutgoingRequestImpl(EndPointImpl endPoint, RequestMessage request) {
    super(endPoint, REQUEST);
    this.request = request;
    request.write(out);
  }

  public WRMIOutputStream getOutputStream() {
    return this;
  }

  public Response sendReceive() throws IOException {
    return endPoint.sendReceive(request.getRequestID(), getMessage());
  }
}
