/*
 * Holds one HTTP request as the connection manager builds it: header lines arrive through setField
 * into two parallel lists, then the request line is parsed into method, URI, query and protocol,
 * and the context and response are attached before the servlet runs. Parameters are built lazily
 * from the query string and, for URL-encoded POST forms, from the body, and are cached until a
 * forward brings a new query. The session id comes from the cookies, and getSession looks it up in
 * the context's session store, adding a cookie to the paired response when needed. Header getters
 * search the lists by case-insensitive name.
 */
package weblogic.servlet.internal;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.List;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.Principal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import weblogic.security.SSL.SSLSocket;
import weblogic.security.X509;
import weblogic.security.acl.Security;
import weblogic.servlet.internal.dd.LoginDescriptor;
import weblogic.servlet.internal.session.SessionContext;
import weblogic.servlet.internal.session.SessionData;
import weblogic.t3.srvr.T3Srvr;
import weblogic.utils.http.QueryParams;

/**
 * One HTTP request: its request line, its headers (set one by one as they are parsed), its body
 * and what the servlet engine learns of it on the way.
 */
public class ServletRequestImpl implements HttpServletRequest {

  /** The name of the cookie that carries the session id. */
  public static final String SESSION_COOKIE = "JSESSIONID";

  /** The request method; a replayed form login sets it again. */
  String method;

  /**
   * The remote address, local address and port, the SSL check and the peer certificates all come
   * from this socket.
   */
  private final Socket sock;
  /**
   * Taken when the object is built, before any parsing, so it marks when handling of the request
   * began.
   */
  private final long invokeTime = System.currentTimeMillis();
  private String firstLine;
  private String requestURI;
  private String queryString;
  private String protocol;
  /**
   * headerNames and headerValues are parallel, so index i of one pairs with index i of the other,
   * and a repeated name keeps one entry per line in arrival order. Replacing one list through its
   * setter without the other breaks that pairing.
   */
  private List headerNames = new ArrayList();
  private List headerValues = new ArrayList();
  private final Hashtable attributes = new Hashtable();
  /**
   * Null until getQueryParams first builds it. setRequestURI with a query resets it to null so
   * that the new query is parsed.
   */
  private QueryParams params;
  private ServletInputStream in;
  /**
   * Built once by getReader over the same stream that getInputStream returns.
   */
  private BufferedReader reader;
  private ServletContextImpl context;
  private ServletResponseImpl response;
  private ServletStubImpl stub;
  private String servletPath;
  private String redirectURI;
  private String requestedSessionId;
  private HttpSession session;

  public ServletRequestImpl(Socket sock) {
    this.sock = sock;
    // Only an SSL socket can carry client certificates. The attribute stays unset on a plain
    // socket or when the peer sent none.
    X509[] peer = sock instanceof SSLSocket ? ((SSLSocket) sock).getPeerCertificates() : null;
    if (peer != null) attributes.put("javax.net.ssl.peer_certificates", peer);
  }

  /**
   * Takes "METHOD URI PROTOCOL" (the protocol may be missing); false when the line is not of
   * that form.
   */
  boolean parseFirstLine(String line) {
    firstLine = line;
    String[] t = weblogic.utils.StringUtils.splitCompletely(line, " \t");
    // Two tokens means the protocol was left out: "GET /a" gives method GET and protocol HTTP/1.0.
    if (t.length < 2 || t.length > 3) return false;
    method = t[0];
    protocol = t.length == 3 ? t[2] : "HTTP/1.0";
    if (!protocol.startsWith("HTTP/")) return false;
    String uri = t[1];
    if (uri.startsWith("http://") || uri.startsWith("https://")) {
      // The search starts just past "//", which skips the scheme's slashes, so the first slash
      // found starts the path.
      int slash = uri.indexOf('/', uri.indexOf("//") + 2);
      uri = slash < 0 ? "/" : uri.substring(slash);
    }
    // The query is cut off before the path check, so "/a?x=1" gives URI "/a" and query "x=1". The
    // query is not decoded here.
    int q = uri.indexOf('?');
    if (q >= 0) {
      queryString = uri.substring(q + 1);
      uri = uri.substring(0, q);
    }
    // Values such as "*" or "a/b" are rejected, and the manager then answers 400.
    if (!uri.startsWith("/")) return false;
    requestURI = uri;
    // The session id is read from headers that setField has already stored, so every header line
    // must be delivered before this call. With several JSESSIONID cookies, the last one wins.
    Cookie[] cookies = getCookies();
    for (int i = 0; cookies != null && i < cookies.length; i++) {
      if (cookies[i].getName().equals(SESSION_COOKIE)) requestedSessionId = cookies[i].getValue();
    }
    return true;
  }

  void setContext(ServletContextImpl context, ServletResponseImpl response) {
    this.context = context;
    // The response is kept so that getSession can add the session cookie to it.
    this.response = response;
  }

  ServletContextImpl getContext() {
    return context;
  }

  /** Called once per header line by the parser. */
  public void setField(String name, String value) {
    // A repeated header is added again rather than replaced, so getHeaders can return every value.
    headerNames.add(name);
    headerValues.add(value);
  }

  public String getFirstLine() {
    return firstLine;
  }

  public long getInvokeTime() {
    return invokeTime;
  }

  void setServletStub(ServletStubImpl stub) {
    this.stub = stub;
  }

  void setServletPath(String servletPath) {
    this.servletPath = servletPath;
  }

  void setIncludeServletPath(String servletPath) {
    // The path is stored as a request attribute under the include key rather than in servletPath,
    // so the request's own servlet path stays unchanged.
    setAttribute(ServletContextImpl.SERVLET_PATH_INCLUDE, servletPath);
  }

  /** A forward gives the request the dispatcher's path. */
  void setRequestURI(String uri, String query) {
    requestURI = uri;
    // A null query keeps the old query and its parsed parameters, so a forward without "?" still
    // sees the original parameters.
    if (query != null) {
      queryString = query;
      params = null;
    }
  }

  boolean doWeSendRedirect() {
    return redirectURI != null;
  }

  String getRedirectURI() {
    return redirectURI;
  }

  void setRedirectURI(String uri) {
    redirectURI = uri;
  }

  public void setQueryParams(QueryParams params) {
    this.params = params;
  }

  public QueryParams getQueryParams() {
    // The parameters are built once, query string first and form body second, so a name found in
    // both lists the query's values before the body's.
    if (params == null) {
      params = new QueryParams();
      if (queryString != null) addParams(queryString);
      String type = getContentType();
      int len = getContentLength();
      // The body is read only for POST with a positive Content-Length and a type starting
      // "application/x-www-form-urlencoded" in any case, with a charset suffix allowed. Other
      // bodies are left for the servlet to read.
      if ("POST".equals(method) && len > 0 && type != null
          && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
        try {
          byte[] body = new byte[len];
          int n = 0;
          // The loop is needed because one read may return fewer bytes than asked. It stops at len
          // bytes, at end of stream or on a zero-byte read, and only the n bytes read are parsed.
          // Reading consumes the body, so getInputStream later finds it already read.
          for (int r; n < len && (r = getInputStream().read(body, n, len - n)) > 0; ) n += r;
          // ISO-8859-1 turns each byte into one char, so percent escapes reach decodeForm
          // unchanged, and decodeForm applies the declared charset.
          addParams(new String(body, 0, n, "ISO-8859-1"));
        } catch (IOException e) {
          // a body that cannot be read gives no form parameters
        }
      }
    }
    return params;
  }

  /** Adds the parameters of "a=1&b=2&c" (URL-encoded) to those of the request. */
  private void addParams(String s) {
    String[] pairs = weblogic.utils.StringUtils.splitCompletely(s, "&");
    for (int i = 0; i < pairs.length; i++) {
      String[] nv = weblogic.utils.StringUtils.split(pairs[i], '=');
      String name = decodeForm(nv[0]);
      // Each name maps to a String array that grows by one for each repeat, so "a=1&a=2" gives a
      // mapped to {"1","2"}.
      String[] have = (String[]) params.get(name);
      String[] values = new String[have == null ? 1 : have.length + 1];
      if (have != null) System.arraycopy(have, 0, values, 0, have.length);
      values[values.length - 1] = decodeForm(nv[1]);
      params.put(name, values);
    }
  }

  private String decodeForm(String s) {
    // Decoding uses the charset declared in Content-Type, or ISO-8859-1 when none is named. Here
    // '+' becomes a space, unlike in decode.
    String cs = getCharacterEncoding();
    try {
      return URLDecoder.decode(s, cs == null ? "ISO-8859-1" : cs);
    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
      // An unknown charset or a malformed escape such as "%zz" leaves the text undecoded instead
      // of failing the request.
      return s;
    }
  }

  public void setInputStream(ServletInputStream in) {
    this.in = in;
  }

  public void setHeaderNamesArrayList(List names) {
    headerNames = names;
  }

  public void setHeaderValuesArrayList(List values) {
    headerValues = values;
  }

  public List getHeaderNamesArrayList() {
    return headerNames;
  }

  public List getHeaderValuesArrayList() {
    return headerValues;
  }

  /** Tells the session store the request is done with its session. */
  void syncSession() {
    // Only a session that this request obtained through getSession is synced.
    if (session != null) context.getSessionContext().sync(session);
  }

  // ServletRequest

  public Object getAttribute(String name) {
    return attributes.get(name);
  }

  public Enumeration getAttributeNames() {
    return attributes.keys();
  }

  public void setAttribute(String name, Object value) {
    // Setting null works like removeAttribute, so the Hashtable, which rejects null values, never
    // receives one.
    if (value == null) attributes.remove(name);
    else attributes.put(name, value);
  }

  public void removeAttribute(String name) {
    attributes.remove(name);
  }

  public String getCharacterEncoding() {
    String type = getContentType();
    // The text is lower-cased only to find the parameter, and the value is cut from the original
    // at the same index. For example, "text/html; Charset=\"UTF-8\"; x=y" gives UTF-8.
    int i = type == null ? -1 : type.toLowerCase().indexOf("charset=");
    if (i < 0) return null;
    String cs = type.substring(i + 8).trim();
    int semi = cs.indexOf(';');
    return (semi < 0 ? cs : cs.substring(0, semi)).replace("\"", "").trim();
  }

  public int getContentLength() {
    // A missing header gives -1, and a non-numeric value throws NumberFormatException from
    // getIntHeader.
    return getIntHeader("Content-Length");
  }

  public String getContentType() {
    return getHeader("Content-Type");
  }

  public ServletInputStream getInputStream() throws IOException {
    // A request without a body still gets a stream, one that is already at its end, so callers
    // never receive null.
    if (in == null) in = new ServletInputStreamImpl(new ByteArrayInputStream(new byte[0]));
    return in;
  }

  public BufferedReader getReader() throws IOException {
    if (reader == null) {
      String cs = getCharacterEncoding();
      // The reader wraps the same stream, so mixing getReader and getInputStream reads from one
      // shared position.
      reader = new BufferedReader(new InputStreamReader(getInputStream(), cs == null ? "ISO-8859-1" : cs));
    }
    return reader;
  }

  public Locale getLocale() {
    // getLocales always yields at least one element, so nextElement cannot fail here.
    return (Locale) getLocales().nextElement();
  }

  public Enumeration getLocales() {
    Vector v = new Vector();
    String accept = getHeader("Accept-Language");
    if (accept != null) {
      // Quality values are dropped and the sent order is kept, so "fr-CH;q=0.9, en, *" gives fr-CH
      // then en. "*" and empty entries are skipped, and an empty result falls back to the default
      // locale.
      String[] langs = weblogic.utils.StringUtils.splitCompletely(accept, ",");
      for (int i = 0; i < langs.length; i++) {
        String tag = langs[i].trim();
        int semi = tag.indexOf(';');
        if (semi >= 0) tag = tag.substring(0, semi).trim();
        if (tag.length() > 0 && !tag.equals("*")) v.addElement(Locale.forLanguageTag(tag));
      }
    }
    if (v.isEmpty()) v.addElement(Locale.getDefault());
    return v.elements();
  }

  public String getParameter(String name) {
    String[] values = getParameterValues(name);
    // This is the first value in arrival order, so query values come before form values.
    return values == null || values.length == 0 ? null : values[0];
  }

  public Enumeration getParameterNames() {
    return getQueryParams().keys();
  }

  public String[] getParameterValues(String name) {
    return (String[]) getQueryParams().get(name);
  }

  public String getProtocol() {
    return protocol;
  }

  public String getRealPath(String path) {
    return context.getRealPath(path);
  }

  public String getRemoteAddr() {
    return sock.getInetAddress().getHostAddress();
  }

  public String getRemoteHost() {
    // Reverse lookups are made only when the server enables them, because getHostName may block on
    // DNS. Otherwise the numeric address is returned.
    return T3Srvr.getT3Srvr().enableReverseDNS() ? sock.getInetAddress().getHostName() : getRemoteAddr();
  }

  /** A path without a leading '/' is taken from the servlet path's directory. */
  public RequestDispatcher getRequestDispatcher(String path) {
    if (path != null && !path.startsWith("/")) {
      // A relative path resolves against the servlet path's directory: with servlet path
      // "/app/list", "edit" becomes "/app/edit", and with no servlet path it becomes "/edit".
      String base = servletPath == null ? "/" : servletPath;
      path = base.substring(0, base.lastIndexOf('/') + 1) + path;
    }
    return context.getRequestDispatcher(path);
  }

  public String getScheme() {
    return isSecure() ? "https" : "http";
  }

  public String getServerName() {
    String host = getHeader("Host");
    // With no Host header, the server's own local address is used.
    if (host == null) return sock.getLocalAddress().getHostAddress();
    int colon = host.lastIndexOf(':');
    // A colon counts as a port separator only after any ']'. So "[::1]:7001" gives "[::1]", and a
    // bare "[::1]" is returned whole.
    return colon > host.lastIndexOf(']') ? host.substring(0, colon) : host;
  }

  public int getServerPort() {
    String host = getHeader("Host");
    int colon = host == null ? -1 : host.lastIndexOf(':');
    // A non-numeric port such as "host:abc", or no port at all, falls back to the socket's local
    // port.
    if (colon > 0 && colon > host.lastIndexOf(']')) {
      try {
        return Integer.parseInt(host.substring(colon + 1));
      } catch (NumberFormatException e) {
        // not a port
      }
    }
    return sock.getLocalPort();
  }

  public boolean isSecure() {
    return sock instanceof SSLSocket;
  }

  // HttpServletRequest

  public String getAuthType() {
    LoginDescriptor login = context.getWebAppSecurity() == null ? null : context.getWebAppSecurity().getLoginConfig();
    // Codes 3 and 4 map to FORM and CLIENT_CERT, and any other code or no login config reports
    // BASIC. Null is returned whenever no user is authenticated.
    int method = login == null ? 1 : login.getAuthMethod();
    return getRemoteUser() == null ? null : method == 3 ? "FORM" : method == 4 ? "CLIENT_CERT" : "BASIC";
  }

  public String getContextPath() {
    return context.getContextPath();
  }

  public Cookie[] getCookies() {
    Vector v = new Vector();
    for (Enumeration e = getHeaders("Cookie"); e.hasMoreElements(); ) {
      // Splitting on both ';' and ',' collects cookies from one header or several, in either
      // separator style.
      String[] pairs = weblogic.utils.StringUtils.splitCompletely((String) e.nextElement(), ";,");
      for (int i = 0; i < pairs.length; i++) {
        int eq = pairs[i].indexOf('=');
        String name = (eq < 0 ? pairs[i] : pairs[i].substring(0, eq)).trim();
        // Names starting with '$', such as $Path or $Version, are attributes of the old cookie
        // syntax, not cookies.
        if (name.length() == 0 || name.startsWith("$")) continue;
        String value = eq < 0 ? "" : pairs[i].substring(eq + 1).trim();
        // One pair of surrounding quotes is removed, so "\"abc\"" gives abc, and a lone quote is
        // kept.
        if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
          value = value.substring(1, value.length() - 1);
        }
        try {
          // The Cookie constructor rejects some names. Those pairs are skipped and the rest are
          // kept.
          v.addElement(new Cookie(name, value));
        } catch (IllegalArgumentException ex) {
          // a name a cookie may not have
        }
      }
    }
    // Null is returned instead of an empty array when no usable cookie was sent.
    if (v.isEmpty()) return null;
    Cookie[] cookies = new Cookie[v.size()];
    v.copyInto(cookies);
    return cookies;
  }

  /**
   * The three date forms HTTP clients send (RFC 1123, RFC 850 and asctime), tried in that order.
   */
  private static final String[] DATE_FORMATS = {
    "EEE, dd MMM yyyy HH:mm:ss zzz", "EEEE, dd-MMM-yy HH:mm:ss zzz", "EEE MMM d HH:mm:ss yyyy"
  };

  public long getDateHeader(String name) {
    String value = getHeader(name);
    if (value == null) return -1;
    for (int i = 0; i < DATE_FORMATS.length; i++) {
      // A new formatter is made for each try because SimpleDateFormat is not thread-safe. Each one
      // parses English names in GMT.
      SimpleDateFormat f = new SimpleDateFormat(DATE_FORMATS[i], Locale.US);
      f.setTimeZone(TimeZone.getTimeZone("GMT"));
      try {
        return f.parse(value.trim()).getTime();
      } catch (ParseException e) {
        // try the next form
      }
    }
    // A header that is present but matches no form throws, while a missing header gives -1.
    throw new IllegalArgumentException("Not a date: " + name + ": " + value);
  }

  public String getHeader(String name) {
    for (int i = 0; i < headerNames.size(); i++) {
      // The search is case-insensitive, and the first of a repeated header wins.
      if (name.equalsIgnoreCase((String) headerNames.get(i))) return (String) headerValues.get(i);
    }
    return null;
  }

  public Enumeration getHeaderNames() {
    Vector v = new Vector();
    for (int i = 0; i < headerNames.size(); i++) {
      // Names are deduplicated by exact text, so "Accept" and "accept" both appear when both
      // spellings were sent.
      if (!v.contains(headerNames.get(i))) v.addElement(headerNames.get(i));
    }
    return v.elements();
  }

  public Enumeration getHeaders(String name) {
    Vector v = new Vector();
    for (int i = 0; i < headerNames.size(); i++) {
      if (name.equalsIgnoreCase((String) headerNames.get(i))) v.addElement(headerValues.get(i));
    }
    return v.elements();
  }

  public int getIntHeader(String name) {
    String value = getHeader(name);
    // The value is trimmed before parsing, and a non-number throws NumberFormatException.
    return value == null ? -1 : Integer.parseInt(value.trim());
  }

  public String getMethod() {
    return method;
  }

  /** The decoded path below the context, less the servlet path; null when nothing is left. */
  public String getPathInfo() {
    // The URI is decoded before the context path is cut off. For example, "/ctx/a%20b/c" under
    // context "/ctx" gives "/a b/c", and with servlet path "/a b" the path info is "/c".
    String path = decode(requestURI).substring(getContextPath().length());
    // With no servlet path, or "/", the whole remaining path is path info, except that a bare "/"
    // gives null.
    if (servletPath == null || servletPath.equals("/")) return path.equals("/") ? null : path;
    // Null is returned when the path equals the servlet path or does not start with it.
    if (!path.startsWith(servletPath) || path.length() == servletPath.length()) return null;
    return path.substring(servletPath.length());
  }

  public String getPathTranslated() {
    String info = getPathInfo();
    return info == null ? null : context.getRealPath(info);
  }

  public String getQueryString() {
    return queryString;
  }

  public String getRemoteUser() {
    return (String) getAttribute(ServletContextImpl.REQUEST_AUTH_USER);
  }

  public String getRequestURI() {
    return requestURI;
  }

  public String getRequestedSessionId() {
    return requestedSessionId;
  }

  public String getServletPath() {
    return servletPath;
  }

  public HttpSession getSession() {
    return getSession(true);
  }

  /**
   * The session of the cookie's id while the store still has it; a new one, with its cookie sent
   * back, when create is true and there is none; null when the store cannot make one. The cookie
   * is sent again when the session's id has changed, as a replicated session's does when its
   * servers change.
   */
  public HttpSession getSession(boolean create) {
    SessionContext sc = context.getSessionContext();
    // The cached session is reused only while the store still knows its id. An invalidated or
    // expired session is looked up again.
    if (session != null && sc.getSession(session.getId()) != null) return session;
    session = requestedSessionId == null ? null : sc.getSession(requestedSessionId);
    // The store may hold the session under an internal id that differs from the cookie's. The
    // cookie is then sent again with the new id.
    if (session != null && !requestedSessionId.equals(((SessionData) session).getInternalId())) {
      response.addCookie(new Cookie(SESSION_COOKIE, ((SessionData) session).getInternalId()));
    }
    if (session == null && create) {
      // The store may return null, and then no cookie is added and null is returned even though
      // create is true.
      session = sc.getNewSession(null);
      if (session != null) response.addCookie(new Cookie(SESSION_COOKIE, ((SessionData) session).getInternalId()));
    }
    return session;
  }

  public Principal getUserPrincipal() {
    String user = getRemoteUser();
    return user == null ? null : Security.getRealm().getUser(user);
  }

  public boolean isRequestedSessionIdFromCookie() {
    // Only cookies carry session ids here, so any requested id came from a cookie.
    return requestedSessionId != null;
  }

  public boolean isRequestedSessionIdFromURL() {
    return false;
  }

  public boolean isRequestedSessionIdFromUrl() {
    return false;
  }

  public boolean isRequestedSessionIdValid() {
    // The check asks the store on each call, so a session that expired after the request arrived
    // reads as invalid.
    return requestedSessionId != null && context.getSessionContext().getSession(requestedSessionId) != null;
  }

  public boolean isUserInRole(String role) {
    Principal p = getUserPrincipal();
    return p != null && context.isUserInRole(p, role);
  }

  static String decode(String s) {
    try {
      // '+' is escaped first so that URLDecoder keeps it as a plus instead of a space, as paths
      // need; "/a+b%20c" gives "/a+b c". A malformed escape returns the input unchanged.
      return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
      return s;
    }
  }
}
