/*
 * Builds the reply to one request. The status, headers and cookies collect in this object while
 * body bytes go to the connection's ServletOutputStreamImpl, and writeHeaders turns them into the
 * head of the reply once sending starts, so they must be set before the response is committed.
 * sendError, sendRedirect and sendException discard the buffered body, then either print a plain
 * page or forward to an error location through the request's context. finish flushes the writer
 * and the stream and records the body size for the log, and invokeServlet asks hasKeepAlive
 * whether the connection stays open.
 */
package weblogic.servlet.internal;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.ProtocolException;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import weblogic.t3.srvr.HttpServer;

/**
 * The response to one HTTP request. Its body is buffered by the connection's
 * ServletOutputStreamImpl, which asks it to write the status line and headers when it first
 * sends.
 */
public class ServletResponseImpl implements HttpServletResponse {

  /** Whether the client asked to keep the connection open. */
  boolean clientKeepAlive;

  /**
   * The request supplies the protocol, URI, host and context that the status line, redirects and
   * error pages need.
   */
  private final ServletRequestImpl request;
  private final ServletOutputStreamImpl sos;
  private final Socket sock;
  private int status = SC_OK;
  private final Vector headerNames = new Vector();
  private final Vector headerValues = new Vector();
  /**
   * Cookies are kept apart from other headers, and writeHeaders gives each one its own Set-Cookie
   * line.
   */
  private final Vector cookies = new Vector();
  /**
   * getWriter encodes text with this charset, and setContentType replaces it when the type names
   * one.
   */
  private String charset = "ISO-8859-1";
  private Locale locale = Locale.getDefault();
  private PrintWriter writer;
  /**
   * Set only in finish, so it reads 0 until then.
   */
  private int bytesSent;

  public ServletResponseImpl(ServletRequestImpl request, ServletOutputStreamImpl sos, Socket sock) {
    this.request = request;
    this.sos = sos;
    this.sock = sock;
  }

  public ServletRequestImpl getRequest() {
    return request;
  }

  public String getMethod() {
    return request.getMethod();
  }

  public Socket getSocket() {
    return sock;
  }

  public int getStatus() {
    return status;
  }

  /** The bytes of body the servlet wrote. */
  public int getBytesSent() {
    return bytesSent;
  }

  /** Whether the server keeps connections open between requests. */
  boolean getUseKeepAlive() {
    return HttpServer.keepAliveProp.getValue();
  }

  /** Whether this response keeps the connection open. */
  boolean hasKeepAlive() {
    // Only a Connection: Keep-Alive header set on this response counts. Without it, invokeServlet
    // closes the connection.
    return "Keep-Alive".equalsIgnoreCase(getHeader("Connection"));
  }

  /** Sends what is left of the response and readies the stream for the next request. */
  void finish() throws IOException {
    // The writer is flushed first so that any text it holds reaches the stream before the total is
    // read.
    if (writer != null) writer.flush();
    // The total is read before sos.finish, which readies the stream for the next request.
    bytesSent = sos.getTotal();
    sos.finish();
  }

  /**
   * The table is indexed by status code, and a code outside 0 to 599 or not listed gets a generic
   * reason from reason().
   */
  private static final String[] REASONS = new String[600];

  static {
    String[] r = {
      "100 Continue", "200 OK", "201 Created", "202 Accepted", "204 No Content",
      "206 Partial Content", "301 Moved Permanently", "302 Moved Temporarily", "304 Not Modified",
      "400 Bad Request", "401 Unauthorized", "403 Forbidden", "404 Not Found",
      "405 Method Not Allowed", "408 Request Timeout", "411 Length Required",
      "413 Request Entity Too Large", "500 Internal Server Error", "501 Not Implemented",
      "503 Service Unavailable", "505 HTTP Version Not Supported"
    };
    // The first three characters of each entry are its code, so "404 Not Found" puts "Not Found"
    // at index 404.
    for (int i = 0; i < r.length; i++) REASONS[Integer.parseInt(r[i].substring(0, 3))] = r[i].substring(4);
  }

  static String reason(int code) {
    String r = code >= 0 && code < REASONS.length ? REASONS[code] : null;
    // For example, 418 has no entry and gives "Status 418".
    return r == null ? "Status " + code : r;
  }

  /** Writes the status line and the headers to the client. */
  void writeHeaders() throws IOException {
    StringBuffer sb = new StringBuffer();
    // Only an HTTP/1.1 request gets an HTTP/1.1 status line. Any other protocol, including the
    // HTTP/1.0 default, gets HTTP/1.0.
    sb.append("HTTP/1.1".equals(request.getProtocol()) ? "HTTP/1.1 " : "HTTP/1.0 ")
      .append(status).append(' ').append(reason(status)).append("\r\n");
    // Date and Server are added only when the servlet has not set them.
    if (getHeader("Date") == null) sb.append("Date: ").append(formatDate(System.currentTimeMillis())).append("\r\n");
    if (getHeader("Server") == null) sb.append("Server: ").append(HttpServer.SERVER_INFO).append("\r\n");
    for (int i = 0; i < headerNames.size(); i++) {
      sb.append(headerNames.elementAt(i)).append(": ").append(headerValues.elementAt(i)).append("\r\n");
    }
    for (int i = 0; i < cookies.size(); i++) {
      Cookie c = (Cookie) cookies.elementAt(i);
      sb.append("Set-Cookie: ").append(c.getName()).append('=').append(c.getValue());
      // A cookie without a path gets "/", so it applies to every path on the server.
      sb.append("; Path=").append(c.getPath() == null ? "/" : c.getPath());
      if (c.getDomain() != null) sb.append("; Domain=").append(c.getDomain());
      // A negative max age means a cookie that lasts only for the browser session, so neither
      // Max-Age nor Expires is sent. A max age of 60 sets Expires to now plus 60,000 ms.
      if (c.getMaxAge() >= 0) {
        sb.append("; Max-Age=").append(c.getMaxAge())
          .append("; Expires=").append(formatDate(System.currentTimeMillis() + c.getMaxAge() * 1000L));
      }
      if (c.getSecure()) sb.append("; Secure");
      sb.append("\r\n");
    }
    // Without keep-alive the client is told that the connection closes, unless the servlet set
    // Connection itself.
    if (!hasKeepAlive() && getHeader("Connection") == null) sb.append("Connection: close\r\n");
    sb.append("\r\n");
    // The head is written through the stream's separate header buffer straight to the raw output,
    // ahead of any body bytes.
    ChunkUtils.str2chunk(sos.getHeaderBuffer(), sb.toString());
    ChunkUtils.writeChunks(sos.getHeaderBuffer(), sos.getRawOutputStream());
  }

  static String formatDate(long time) {
    // A new formatter is made for each call because SimpleDateFormat is not thread-safe, and it
    // always writes English names in GMT.
    SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    f.setTimeZone(TimeZone.getTimeZone("GMT"));
    return f.format(new Date(time));
  }

  // ServletResponse

  public void flushBuffer() throws IOException {
    // Writer text is pushed into the stream before the stream flushes, which keeps the output
    // order.
    if (writer != null) writer.flush();
    sos.flushBuffer();
  }

  public int getBufferSize() {
    return sos.getBufferSize();
  }

  public void setBufferSize(int size) {
    sos.setBufferSize(size);
  }

  public String getCharacterEncoding() {
    return charset;
  }

  public Locale getLocale() {
    return locale;
  }

  public void setLocale(Locale locale) {
    this.locale = locale;
  }

  public ServletOutputStream getOutputStream() {
    return sos;
  }

  /** A writer that encodes into the response's buffer as it is written. */
  public PrintWriter getWriter() {
    if (writer == null) {
      // Each write encodes at once with the current charset, so a later setContentType changes the
      // encoding of later text only. An unknown charset throws UnsupportedEncodingException from
      // write.
      writer = new PrintWriter(new Writer() {
        public void write(char[] c, int off, int len) throws IOException {
          sos.write(new String(c, off, len).getBytes(charset));
        }

        // flush and close do nothing because this writer holds no buffer, since each write already
        // went into sos. Closing it leaves the stream open.
        public void flush() {
        }

        public void close() {
        }
      });
    }
    return writer;
  }

  public boolean isCommitted() {
    return sos.isCommitted();
  }

  public void reset() {
    // Clears the buffered body, status, headers and cookies, but keeps the charset, the locale and
    // any existing writer.
    sos.reset();
    status = SC_OK;
    headerNames.removeAllElements();
    headerValues.removeAllElements();
    cookies.removeAllElements();
  }

  /** A negative length says nothing. */
  public void setContentLength(int len) {
    if (len < 0) return;
    try {
      sos.setContentLength(len);
    } catch (ProtocolException e) {
      // The checked ProtocolException is rethrown unchecked with the same message, because this
      // method may not throw IOException.
      throw new IllegalStateException(e.getMessage());
    }
    // The header is set only after the stream has accepted the length.
    setHeader("Content-Length", Integer.toString(len));
  }

  public void setContentType(String type) {
    setHeader("Content-Type", type);
    int i = type.toLowerCase().indexOf("charset=");
    // The charset is taken from the type, so "text/html; charset=UTF-8" makes later writer output
    // UTF-8.
    if (i >= 0) charset = type.substring(i + 8).replace("\"", "").trim();
  }

  // HttpServletResponse

  public void addCookie(Cookie cookie) {
    // Cookies are not merged, so each added cookie gets its own Set-Cookie line.
    cookies.addElement(cookie);
  }

  public void addDateHeader(String name, long date) {
    addHeader(name, formatDate(date));
  }

  public void addHeader(String name, String value) {
    headerNames.addElement(name);
    headerValues.addElement(value);
  }

  public void addIntHeader(String name, int value) {
    addHeader(name, Integer.toString(value));
  }

  public boolean containsHeader(String name) {
    return getHeader(name) != null;
  }

  String getHeader(String name) {
    for (int i = 0; i < headerNames.size(); i++) {
      // The first case-insensitive match wins, and hasKeepAlive, writeHeaders and containsHeader
      // rely on that.
      if (name.equalsIgnoreCase((String) headerNames.elementAt(i))) return (String) headerValues.elementAt(i);
    }
    return null;
  }

  public void setHeader(String name, String value) {
    // The loop runs backwards so that removing an element does not shift the ones still to be
    // checked. Every earlier value of the name, in any case, is dropped before the new one is
    // added.
    for (int i = headerNames.size() - 1; i >= 0; i--) {
      if (name.equalsIgnoreCase((String) headerNames.elementAt(i))) {
        headerNames.removeElementAt(i);
        headerValues.removeElementAt(i);
      }
    }
    addHeader(name, value);
  }

  public void setDateHeader(String name, long date) {
    setHeader(name, formatDate(date));
  }

  public void setIntHeader(String name, int value) {
    setHeader(name, Integer.toString(value));
  }

  /** Sessions travel in cookies only, so URLs stay as they are. */
  public String encodeURL(String url) {
    return url;
  }

  public String encodeUrl(String url) {
    return url;
  }

  public String encodeRedirectURL(String url) {
    return url;
  }

  public String encodeRedirectUrl(String url) {
    return url;
  }

  public void sendError(int code) throws IOException {
    sendError(code, null);
  }

  /**
   * Sends the error page registered for the status, or a plain one with the message.
   */
  public void sendError(int code, String msg) throws IOException {
    // Once bytes have gone out the status line is fixed, so an error page can no longer replace
    // it.
    if (isCommitted()) throw new IllegalStateException("Response already committed");
    sos.reset();
    status = code;
    ServletContextImpl ctx = request.getContext();
    String location = ctx == null ? null : ctx.getErrorLocation(Integer.toString(code));
    // The status_code attribute stops loops. If the error page itself sends an error, the second
    // call finds the attribute set and writes the plain page instead of forwarding again.
    if (location != null && request.getAttribute("javax.servlet.error.status_code") == null) {
      request.setAttribute("javax.servlet.error.status_code", new Integer(code));
      if (msg != null) request.setAttribute("javax.servlet.error.message", msg);
      forward(location);
      return;
    }
    // For example, sendError(404) with no message shows "Not Found".
    setContentType("text/html");
    sos.print(ErrorMessages.getErrorPage(code, msg == null ? reason(code) : msg));
  }

  /** Redirects the client to the location, made absolute. */
  public void sendRedirect(String location) throws IOException {
    if (isCommitted()) throw new IllegalStateException("Response already committed");
    sos.reset();
    if (location.indexOf("://") < 0) {
      String base = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
      if (!location.startsWith("/")) {
        String uri = request.getRequestURI();
        location = uri.substring(0, uri.lastIndexOf('/') + 1) + location;
      }
      location = base + location;
    }
    status = SC_MOVED_TEMPORARILY;
    setHeader("Location", location);
    setContentType("text/html");
    sos.print(ErrorMessages.getErrorPage(status, "The document has moved <a href=\"" + location + "\">here</a>."));
  }

  /** Sends the exception to the location registered for its class. */
  public void sendException(Throwable t, String location) throws IOException {
    sos.reset();
    // The attributes let the error page show the exception and its class. Status 500 holds unless
    // the page sets another.
    status = SC_INTERNAL_SERVER_ERROR;
    request.setAttribute("javax.servlet.error.exception", t);
    request.setAttribute("javax.servlet.error.exception_type", t.getClass());
    forward(location);
  }

  private void forward(String location) throws IOException {
    // The location is resolved by the request's context, so it is a path within the web
    // application.
    RequestDispatcher rd = request.getContext().getRequestDispatcher(location);
    try {
      rd.forward(request, this);
    } catch (ServletException e) {
      // The ServletException is wrapped so that callers see an IOException, as sendError and
      // sendException declare.
      throw new IOException("Cannot send the error page " + location + ": " + e);
    }
  }

  public void setStatus(int code) {
    // The code is only recorded here, and it reaches the client when writeHeaders runs.
    status = code;
  }

  public void setStatus(int code, String msg) {
    status = code;
  }
}
