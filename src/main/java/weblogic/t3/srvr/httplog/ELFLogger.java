/*
 * Formats a request as an extended-log-format line of GMT date and time, client, method, URI with
 * query, status and bytes; the first line after creation or a rotation is preceded by the version,
 * date and fields directives.
 */
package weblogic.t3.srvr.httplog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import weblogic.servlet.internal.ServletRequestImpl;
import weblogic.servlet.internal.ServletResponseImpl;

/**
 * The extended log file format: a file starts with its directives, then has one line per
 * request with the fields they name, times in GMT.
 */
class ELFLogger extends Logger {

  static final String FIELDS = "date time c-ip cs-method cs-uri sc-status bytes";

  /**
   * markRotated(true) sets this again so the directives head each new file; format and markRotated
   * are synchronized so only one line gets them.
   */
  private boolean headerDue = true;

  synchronized String format(ServletRequestImpl req, ServletResponseImpl res) {
    StringBuffer sb = new StringBuffer();
    Date when = new Date(req.getInvokeTime());
    if (headerDue) {
      sb.append("#Version: 1.0\n#Date: ").append(gmt("yyyy-MM-dd HH:mm:ss", new Date()))
        .append("\n#Fields: ").append(FIELDS).append('\n');
      headerDue = false;
    }
    String uri = req.getRequestURI();
    // The query is added only when both exist, e.g. /a and x=1 give /a?x=1.
    if (uri != null && req.getQueryString() != null) uri += "?" + req.getQueryString();
    sb.append(gmt("yyyy-MM-dd", when)).append(' ').append(gmt("HH:mm:ss", when)).append(' ')
      .append(host(req)).append(' ').append(dash(req.getMethod())).append(' ').append(dash(uri))
      .append(' ').append(res.getStatus()).append(' ').append(res.getBytesSent()).append('\n');
    return sb.toString();
  }

  synchronized void markRotated(boolean rotated) {
    headerDue = rotated;
  }

  private static String gmt(String pattern, Date d) {
    SimpleDateFormat f = new SimpleDateFormat(pattern);
    f.setTimeZone(TimeZone.getTimeZone("GMT"));
    return f.format(d);
  }
}
