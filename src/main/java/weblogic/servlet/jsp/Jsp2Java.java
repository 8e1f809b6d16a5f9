package weblogic.servlet.jsp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import weblogic.boot.Source;
import weblogic.utils.compiler.CodeGenerator;
import weblogic.utils.compiler.Options;

/**
 * Translates a JSP 1.1 page into the Java source of its servlet, written below the option "d".
 * The page's URI (context attribute "uri", the option "contextPath" in front of the page's path
 * below the document root) gives the class its name. The class records the files it was made
 * from (the page, its static includes and tag libraries) with their times, the server's build and
 * whether it is never stale, for the JSP servlet to see when it must be made again.
 *
 * Taken: template text (with "<\%" for "<%"), <%-- comments --%>, <%! declarations %>,
 * <% scriptlets %>, <%= expressions %> ("%\>" for "%>" inside them), the page, include and
 * taglib directives, jsp:include, jsp:forward, jsp:param, jsp:useBean, jsp:setProperty,
 * jsp:getProperty and the tags of JSP 1.1 tag libraries (a .tld below the document root).
 */
public class Jsp2Java extends CodeGenerator {

  /** The package of the pages; each directory of a page's URI is a package below it. */
  public static final String PACKAGE = "jsp";

  private static final String PAGE_ATTRIBUTES =
    " language extends import session buffer autoFlush isThreadSafe info errorPage contentType isErrorPage ";
  private static final String BOOLEAN_ATTRIBUTES = " session autoFlush isThreadSafe isErrorPage ";
  private static final String BASE = "weblogic.servlet.jsp.JspBase.";

  private final JspContext ctx;
  private StringBuffer decls, code, imports;
  private Vector paths, stamps, tagVars;
  private Hashtable page, tags;
  private String file, text;
  private int vars;

  public Jsp2Java(Options opts, JspContext ctx) {
    super(opts);
    this.ctx = ctx;
    opts.addOption("encoding", "name", "Character encoding of the JSP pages (default ISO-8859-1).");
  }

  /**
   * The class of the page at the URI: below PACKAGE, "_" and each directory, then "_" and the
   * file name, where a letter or digit stays, '_' is doubled and any other character is '_' and
   * its four hexadecimal digits. "/sub/b.jsp" is jsp._sub._b_002ejsp.
   */
  public static String className(String uri) {
    StringBuffer sb = new StringBuffer(PACKAGE);
    for (StringTokenizer st = new StringTokenizer(uri, "/"); st.hasMoreTokens(); ) {
      String part = st.nextToken();
      sb.append("._");
      for (int i = 0; i < part.length(); i++) {
        char c = part.charAt(i);
        if (c < 128 && Character.isLetterOrDigit(c)) sb.append(c);
        else if (c == '_') sb.append("__");
        else sb.append('_').append(Integer.toHexString(0x10000 | c).substring(1));
      }
    }
    return sb.toString();
  }

  public String[] generate(Source[] sources) throws Exception {
    String uri = (String) ctx.getAttribute("uri");
    decls = new StringBuffer();
    code = new StringBuffer();
    imports = new StringBuffer();
    paths = new Vector();
    stamps = new Vector();
    tagVars = new Vector();
    page = new Hashtable();
    tags = new Hashtable();
    vars = 0;
    translate(uri.substring(opts.getOption("contextPath", "").length()), sources[0]);
    String cls = className(uri);
    File out = new File(opts.getOption("d", "."), cls.replace('.', File.separatorChar) + ".java");
    out.getParentFile().mkdirs();
    try (Writer w = new OutputStreamWriter(new FileOutputStream(out), "UTF-8")) {
      w.write(java(cls.substring(0, cls.lastIndexOf('.')), cls.substring(cls.lastIndexOf('.') + 1)));
    }
    return new String[] {out.getPath()};
  }

  /** Translates the file of that path below the document root into the page. */
  private void translate(String path, Source source) throws Exception {
    paths.addElement(path);
    stamps.addElement(new Long(source.lastModified()));
    String encoding = (String) ctx.getAttribute("encoding");
    String t;
    try (InputStream in = source.getInputStream()) {
      t = new String(in.readAllBytes(), encoding == null ? "ISO-8859-1" : encoding);
    }
    String outerFile = file, outerText = text;
    file = path;
    text = t;
    try {
      parse(0, null);
    } finally {
      file = outerFile;
      text = outerText;
    }
  }

  private JspException error(int at, String msg) {
    int line = 1;
    for (int k = 0; k < at && k < text.length(); k++) if (text.charAt(k) == '\n') line++;
    return new JspException(file + ":" + line + ": " + msg);
  }

  /** Translates from i up to the end tag (or the end of the text when null); returns what follows it. */
  private int parse(int i, String end) throws Exception {
    StringBuffer tmpl = new StringBuffer();
    while (i < text.length()) {
      if (end != null && text.startsWith(end, i)) {
        template(tmpl);
        return i + end.length();
      } else if (text.startsWith("<%--", i)) {
        i = close(i, "--%>");
      } else if (text.startsWith("<\\%", i)) {
        tmpl.append("<%");
        i += 3;
      } else if (text.startsWith("<%@", i)) {
        template(tmpl);
        i = directive(i);
      } else if (text.startsWith("<%", i)) {
        template(tmpl);
        i = scripting(i);
      } else if (text.charAt(i) == '<' && (tagName(i + 1).startsWith("jsp:") || tags.get(prefix(tagName(i + 1))) != null)) {
        template(tmpl);
        i = action(i);
      } else {
        tmpl.append(text.charAt(i++));
      }
    }
    if (end != null) throw error(i, "no " + end);
    template(tmpl);
    return i;
  }

  private int close(int i, String end) throws JspException {
    int j = text.indexOf(end, i);
    if (j < 0) throw error(i, "no " + end + " after " + text.substring(i, Math.min(i + 20, text.length())));
    return j + end.length();
  }

  private void template(StringBuffer tmpl) {
    for (int k = 0; k < tmpl.length(); k += 8192) {
      code.append("out.print(").append(quote(tmpl.substring(k, Math.min(k + 8192, tmpl.length())))).append(");\n");
    }
    tmpl.setLength(0);
  }

  private int scripting(int i) throws JspException {
    int j = close(i, "%>");
    String s = text.substring(i + 2, j - 2).replace("%\\>", "%>");
    if (s.startsWith("!")) decls.append(s.substring(1)).append('\n');
    else if (s.startsWith("=")) code.append("out.print(").append(s.substring(1).trim()).append(");\n");
    else code.append(s).append('\n');
    return j;
  }

  private int directive(int i) throws Exception {
    int p = i + 3;
    while (p < text.length() && Character.isWhitespace(text.charAt(p))) p++;
    String name = tagName(p);
    Hashtable a = new Hashtable();
    int e = attributes(p + name.length(), a);
    if (!text.startsWith("%>", e)) throw error(e, "directive " + name + " not closed by %>");
    if (name.equals("page")) {
      for (Enumeration k = a.keys(); k.hasMoreElements(); ) {
        String key = (String) k.nextElement(), value = (String) a.get(key);
        if (PAGE_ATTRIBUTES.indexOf(" " + key + " ") < 0) throw error(i, "unknown page attribute " + key);
        if (BOOLEAN_ATTRIBUTES.indexOf(" " + key + " ") >= 0 && !value.matches("true|false")
            || key.equals("buffer") && !value.matches("none|\\d+kb") || key.equals("language") && !value.equals("java")) {
          throw error(i, "bad value of page attribute " + key + ": " + value);
        }
        if (key.equals("import")) {
          for (StringTokenizer st = new StringTokenizer(value, ","); st.hasMoreTokens(); ) {
            imports.append("import ").append(st.nextToken().trim()).append(";\n");
          }
        }
        page.put(key, value);
      }
    } else if (name.equals("include")) {
      String path = resolve(need(i, a, "file"));
      Source s = ctx.getSource(path);
      if (s == null) throw error(i, "included file " + path + " not found");
      translate(path, s);
    } else if (name.equals("taglib")) {
      taglib(i, resolve(need(i, a, "uri")), need(i, a, "prefix"));
    } else {
      throw error(i, "unknown directive " + name);
    }
    return e + 2;
  }

  /** A path relative to the current file's directory, or below the document root when it starts with '/'. */
  private String resolve(String path) {
    return path.startsWith("/") ? path : file.substring(0, file.lastIndexOf('/') + 1) + path;
  }

  private String need(int at, Hashtable a, String name) throws JspException {
    String v = (String) a.get(name);
    if (v == null) throw error(at, "attribute " + name + " missing");
    return v;
  }

  /** Reads the tag library's tags ("tagclass" or "tag-class" by "name") under the prefix. */
  private void taglib(int at, String path, String prefix) throws Exception {
    Source s = ctx.getSource(path);
    if (s == null) throw error(at, "tag library " + path + " not found");
    paths.addElement(path);
    stamps.addElement(new Long(s.lastModified()));
    DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    db.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
    NodeList list;
    try (InputStream in = s.getInputStream()) {
      list = db.parse(in).getElementsByTagName("tag");
    }
    tags.put(prefix + ":", "");
    for (int k = 0; k < list.getLength(); k++) {
      Element tag = (Element) list.item(k);
      String cls = child(tag, "tagclass");
      tags.put(prefix + ":" + child(tag, "name"), cls != null ? cls : child(tag, "tag-class"));
    }
  }

  private static String child(Element e, String name) {
    NodeList l = e.getElementsByTagName(name);
    return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
  }

  private String tagName(int p) {
    int q = p;
    while (q < text.length() && !Character.isWhitespace(text.charAt(q)) && "/>%".indexOf(text.charAt(q)) < 0) q++;
    return text.substring(p, q);
  }

  private static String prefix(String name) {
    return name.substring(0, name.indexOf(':') + 1);
  }

  /** Reads name="value" pairs from p to the end of the tag ("/>", ">" or "%>"); returns where that is. */
  private int attributes(int p, Hashtable into) throws JspException {
    int n = text.length();
    while (true) {
      while (p < n && Character.isWhitespace(text.charAt(p))) p++;
      if (p >= n) throw error(p, "tag not closed");
      if (text.startsWith("/>", p) || text.startsWith("%>", p) || text.charAt(p) == '>') return p;
      int q = p;
      while (q < n && text.charAt(q) != '=' && !Character.isWhitespace(text.charAt(q))) q++;
      String name = text.substring(p, q);
      while (q < n && Character.isWhitespace(text.charAt(q))) q++;
      if (q < n && text.charAt(q) == '=') q++;
      while (q < n && Character.isWhitespace(text.charAt(q))) q++;
      char quote = q < n ? text.charAt(q) : ' ';
      if (quote != '"' && quote != '\'') throw error(p, "attribute " + name + " has no quoted value");
      StringBuffer v = new StringBuffer();
      for (q++; q < n && text.charAt(q) != quote; q++) {
        if (text.charAt(q) == '\\' && q + 1 < n && "\"'\\".indexOf(text.charAt(q + 1)) >= 0) q++;
        v.append(text.charAt(q));
      }
      if (q >= n) throw error(p, "value of attribute " + name + " not closed");
      into.put(name, v.toString().replace("%\\>", "%>").replace("<\\%", "<%"));
      p = q + 1;
    }
  }

  /** A standard action or a custom tag at i; returns what follows it. */
  private int action(int i) throws Exception {
    String name = tagName(i + 1);
    Hashtable a = new Hashtable();
    int e = attributes(i + 1 + name.length(), a);
    if (text.charAt(e) == '%') throw error(e, "tag " + name + " not closed");
    boolean empty = text.startsWith("/>", e);
    String end = "</" + name + ">";
    int p = e + (empty ? 2 : 1);
    if (!name.startsWith("jsp:")) return tag(i, name, a, empty, p);
    String action = name.substring(4);
    if (action.equals("include") || action.equals("forward")) {
      StringBuffer params = new StringBuffer();
      while (!empty) {
        while (p < text.length() && Character.isWhitespace(text.charAt(p))) p++;
        if (text.startsWith(end, p)) {
          p += end.length();
          break;
        }
        if (!tagName(p + 1).equals("jsp:param") || text.charAt(p) != '<') throw error(p, "only jsp:param may be in " + name);
        Hashtable pa = new Hashtable();
        int pe = attributes(p + 10, pa);
        if (!text.startsWith("/>", pe)) throw error(p, "jsp:param not closed by />");
        params.append(quote(need(p, pa, "name"))).append(", String.valueOf(").append(expr(need(p, pa, "value"))).append("), ");
        p = pe + 2;
      }
      if ("true".equals(a.get("flush"))) code.append("out.flush();\n");
      code.append(BASE + "dispatch(pageContext, ").append(expr(need(i, a, "page")))
        .append(", new String[] {").append(params).append("}, ").append(action.equals("forward")).append(");\n");
      if (action.equals("forward")) code.append("if (true) return;\n");
      return p;
    } else if (action.equals("useBean")) {
      String id = need(i, a, "id"), cls = (String) a.get("class"), type = (String) a.get("type");
      String scope = "PageContext." + ((String) a.getOrDefault("scope", "page")).toUpperCase() + "_SCOPE";
      if (type == null) type = cls;
      if (type == null) throw error(i, "jsp:useBean needs a class or a type");
      code.append(type + " " + id + " = (" + type + ") pageContext.getAttribute(" + quote(id) + ", " + scope + ");\n")
        .append("if (" + id + " == null) {\n");
      if (cls != null) code.append(id + " = new " + cls + "();\n");
      else if (a.get("beanName") != null) code.append(id + " = (" + type + ") java.beans.Beans.instantiate(getClass().getClassLoader(), " + expr((String) a.get("beanName")) + ");\n");
      else code.append("if (true) throw new InstantiationException(\"No bean " + id + "\");\n");
      code.append("pageContext.setAttribute(" + quote(id) + ", " + id + ", " + scope + ");\n");
      p = empty ? p : parse(p, end);
      code.append("}\n");
      return p;
    }
    String bean = "pageContext.findAttribute(" + quote(need(i, a, "name")) + ")";
    String property = need(i, a, "property");
    if (action.equals("setProperty")) {
      String param = (String) a.getOrDefault("param", property);
      code.append(property.equals("*") ? BASE + "setProperties(" + bean + ", request);\n"
        : BASE + "setProperty(" + bean + ", " + quote(property) + ", "
          + (a.get("value") != null ? expr((String) a.get("value")) : "request.getParameterValues(" + quote(param) + ")") + ");\n");
    } else if (action.equals("getProperty")) {
      code.append("out.print(" + BASE + "getProperty(" + bean + ", " + quote(property) + "));\n");
    } else {
      throw error(i, "unknown action " + name);
    }
    return empty ? p : close(p, end);
  }

  /** A custom tag: its handler is made, given its attributes, and runs its body as it asks. */
  private int tag(int i, String name, Hashtable a, boolean empty, int p) throws Exception {
    String cls = (String) tags.get(name);
    if (cls == null) throw error(i, "unknown tag " + name);
    String t = "_tag" + vars++;
    code.append("Tag " + t + " = new " + cls + "();\n" + t + ".setPageContext(pageContext);\n")
      .append(t + ".setParent(" + (tagVars.isEmpty() ? "null" : tagVars.lastElement()) + ");\n");
    for (Enumeration k = a.keys(); k.hasMoreElements(); ) {
      String key = (String) k.nextElement();
      code.append(BASE + "setProperty(" + t + ", " + quote(key) + ", " + expr((String) a.get(key)) + ");\n");
    }
    code.append("int " + t + "s = " + t + ".doStartTag();\n");
    if (!empty) {
      String bt = "((BodyTag) " + t + ")";
      code.append("if (" + t + "s != Tag.SKIP_BODY) {\n")
        .append("if (" + t + "s == BodyTag.EVAL_BODY_TAG) {\nout = pageContext.pushBody();\n")
        .append(bt + ".setBodyContent((BodyContent) out);\n" + bt + ".doInitBody();\n}\ndo {\n");
      tagVars.addElement(t);
      p = parse(p, "</" + name + ">");
      tagVars.removeElementAt(tagVars.size() - 1);
      code.append("} while (" + t + " instanceof BodyTag && " + bt + ".doAfterBody() == BodyTag.EVAL_BODY_TAG);\n")
        .append("if (" + t + "s == BodyTag.EVAL_BODY_TAG) out = pageContext.popBody();\n}\n");
    }
    code.append("if (" + t + ".doEndTag() == Tag.SKIP_PAGE) return;\n" + t + ".release();\n");
    return p;
  }

  /** An attribute's value as Java: the expression of "<%= expr %>", else the quoted text. */
  private static String expr(String v) {
    return v.startsWith("<%=") && v.endsWith("%>") ? "(" + v.substring(3, v.length() - 2) + ")" : quote(v);
  }

  /** A Java string literal of plain ASCII. */
  static String quote(String s) {
    StringBuffer sb = new StringBuffer("\"");
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '"' || c == '\\') sb.append('\\').append(c);
      else if (c == '\n') sb.append("\\n");
      else if (c < ' ') sb.append('\\').append(Integer.toOctalString(0x200 | c).substring(1));
      else if (c > '~') sb.append("\\u").append(Integer.toHexString(0x10000 | c).substring(1));
      else sb.append(c);
    }
    return sb.append('"').toString();
  }

  private String java(String pkg, String cls) {
    String errorPage = (String) page.get("errorPage");
    String buffer = (String) page.getOrDefault("buffer", "8kb");
    boolean session = !"false".equals(page.get("session"));
    StringBuffer sb = new StringBuffer("package " + pkg + ";\n\n");
    sb.append("import java.io.*;\nimport javax.servlet.*;\nimport javax.servlet.http.*;\n")
      .append("import javax.servlet.jsp.*;\nimport javax.servlet.jsp.tagext.*;\n").append(imports)
      .append("\npublic class " + cls + " extends " + page.getOrDefault("extends", "weblogic.servlet.jsp.JspBase"))
      .append("false".equals(page.get("isThreadSafe")) ? " implements SingleThreadModel {\n" : " {\n")
      .append("  public static final String _jspVersion = " + quote(utils.version.BUILD_VERSION) + ";\n")
      .append("  public static final boolean _jspNeverStale = " + Boolean.TRUE.equals(ctx.getAttribute("neverStale")) + ";\n")
      .append("  public static final String[] _jspSources = {");
    for (int i = 0; i < paths.size(); i++) sb.append(quote((String) paths.elementAt(i))).append(", ");
    sb.append("};\n  public static final long[] _jspStamps = {");
    for (int i = 0; i < stamps.size(); i++) sb.append(stamps.elementAt(i)).append("L, ");
    sb.append("};\n").append(decls);
    if (page.get("info") != null) sb.append("  public String getServletInfo() { return " + quote((String) page.get("info")) + "; }\n");
    sb.append("\n  public void _jspService(HttpServletRequest request, HttpServletResponse response)\n")
      .append("    throws IOException, ServletException {\n")
      .append("    JspFactory _factory = JspFactory.getDefaultFactory();\n")
      .append("    PageContext pageContext = _factory.getPageContext(this, request, response, ")
      .append((errorPage == null ? "null" : quote(errorPage)) + ", " + session + ", ")
      .append((buffer.equals("none") ? "0" : 1024 * Integer.parseInt(buffer.substring(0, buffer.length() - 2))) + ", ")
      .append(!"false".equals(page.get("autoFlush")) + ");\n")
      .append(session ? "    HttpSession session = pageContext.getSession();\n" : "")
      .append("    ServletContext application = pageContext.getServletContext();\n")
      .append("    ServletConfig config = pageContext.getServletConfig();\n")
      .append("    JspWriter out = pageContext.getOut();\n    Object page = this;\n")
      .append("true".equals(page.get("isErrorPage")) ? "    Throwable exception = (Throwable) request.getAttribute(\"javax.servlet.jsp.jspException\");\n" : "")
      .append("    try {\n    response.setContentType(" + quote((String) page.getOrDefault("contentType", "text/html")) + ");\n")
      .append(code)
      .append("    } catch (Exception _e) {\n      pageContext.handlePageException(_e);\n")
      .append("    } finally {\n      _factory.releasePageContext(pageContext);\n    }\n  }\n}\n");
    return sb.toString();
  }
}
