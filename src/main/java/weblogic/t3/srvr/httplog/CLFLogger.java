/*
 * Formats a request as one common-log-format line: client host, remote user, invoke time in the
 * default zone, request line, status and bytes sent; a missing user or request line becomes a
 * dash.
 */
package weblogic.t3.srvr.httplog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import weblogic.servlet.internal.ServletRequestImpl;
import weblogic.servlet.internal.ServletResponseImpl;

/**
 * The common log format:
 * <pre>host - user [17/Dec/2026:18:10:38 +0000] "GET / HTTP/1.1" 200 1234</pre>
 */
class CLFLogger extends Logger {

  String format(ServletRequestImpl req, ServletResponseImpl res) {
    String date = new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss Z", Locale.US).format(new Date(req.getInvokeTime()));
    return host(req) + " - " + dash(req.getRemoteUser()) + " [" + date + "] \""
      + dash(req.getFirstLine()) + "\" " + res.getStatus() + " " + res.getBytesSent() + "\n";
  }
}
