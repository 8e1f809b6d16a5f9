/*
 * Wraps an IIOP reply as an RMI response that reads its results straight from the reply's input
 * stream. A reply status other than NO_EXCEPTION marks it as carrying an exception, and only then
 * is the reply's throwable returned.
 */
package weblogic.iiop;

import weblogic.rmi.extensions.Response;
import weblogic.rmi.extensions.WRMIInputStream;

/**
 * A response generated from IIOP Data.
 */
public class IncomingResponseImpl extends AbstractInputStream implements Response, ReplyStatusConstants {

  private static boolean debug = false;
    
  EndPointImpl endPoint;
  ReplyMessage reply;

  boolean hasException;
  
  static void log(String s) {
    System.err.println("<IncomingResponseImpl> " + s);
  }
  public IncomingResponseImpl(EndPointImpl endPoint,
		    ReplyMessage reply) {
    super(reply.getInputStream());
    this.endPoint = endPoint;
    this.reply = reply;
    // Set once in the constructor; getThrowable checks the reply status again itself.
    hasException = (reply.getReplyStatus() == NO_EXCEPTION) ? false:true;
  }

  public Throwable getThrowable() {
    if (reply.getReplyStatus() != NO_EXCEPTION) {
      return reply.getThrowable();
    } else {
      return null;
    }
  }

  public WRMIInputStream getMsg() {
    // The response is itself the input stream over the reply body, so results are read from this
    // same object.
    return this;
  }
} // IncomingResponseImpl
