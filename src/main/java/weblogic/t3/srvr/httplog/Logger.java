package weblogic.t3.srvr.httplog;

import java.io.IOException;
import java.io.OutputStream;

import weblogic.servlet.internal.ServletRequestImpl;
import weblogic.servlet.internal.ServletResponseImpl;
import weblogic.t3.srvr.T3Srvr;

/**
 * Writes one line of the access log per request, in its format.
 */
abstract class Logger {

  /** Writes the request's line; returns the number of bytes written. */
  int log(ServletRequestImpl req, ServletResponseImpl res) {
    byte[] line;
    try {
      line = format(req, res).getBytes("ISO-8859-1");
      // the stream is looked up at each write: a rotation replaces it
      OutputStream out = LogManagerHttp.getLogManager().getLogStream();
      if (out == null) return 0;
      synchronized (out) {
        out.write(line);
      }
    } catch (IOException e) {
      return 0;
    }
    return line.length;
  }

  /** The next line is the first of a new file. */
  void markRotated(boolean rotated) {
  }

  abstract String format(ServletRequestImpl req, ServletResponseImpl res);

  /** The client: its host name when reverse lookups are on, else its address. */
  static String host(ServletRequestImpl req) {
    return T3Srvr.enableReverseDNSProp.getValue() ? req.getRemoteHost() : req.getRemoteAddr();
  }

  static String dash(Object o) {
    return o == null ? "-" : o.toString();
  }
}
