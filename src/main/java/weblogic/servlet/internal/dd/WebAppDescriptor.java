/*
 * Parses the required WEB-INF/web.xml and the optional WEB-INF/weblogic.xml into DOM root elements
 * when constructed. register then walks those elements and hands each declared item to the servlet
 * context, ending with the security settings, the environment context and the descriptor itself.
 * All lookups go through the static helpers children, first, text and texts. These read only
 * direct child elements and treat a null parent as having none, so absent optional sections give
 * empty or null results instead of exceptions.
 */
package weblogic.servlet.internal.dd;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.List;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import weblogic.deployment.EnvironmentBuilder;
import weblogic.servlet.internal.ServletContextImpl;

/**
 * A web application's deployment descriptors: WEB-INF/web.xml and, when there is one,
 * WEB-INF/weblogic.xml, whose &lt;security-role-assignment&gt;s give each role's realm users and
 * groups (&lt;role-name&gt;, &lt;principal-name&gt;...). Read with the JDK's XML parser; document
 * type definitions are not fetched.
 */
public class WebAppDescriptor {

  /**
   * Root element of web.xml; never null once the constructor returns.
   */
  private final Element webApp;
  /**
   * Root element of weblogic.xml, or null when that file is absent; the helpers then find no
   * children in it, so the role mapping comes out empty.
   */
  private final Element weblogic;

  /** Reads the descriptors from the context's document root. */
  public WebAppDescriptor(ServletContextImpl ctx) throws Exception {
    webApp = parse(ctx, "/WEB-INF/web.xml");
    if (webApp == null) throw new FileNotFoundException("No WEB-INF/web.xml in " + ctx.getDocroot());
    weblogic = parse(ctx, "/WEB-INF/weblogic.xml");
  }

  private static Element parse(ServletContextImpl ctx, String path) throws Exception {
    // A missing resource gives null rather than an exception, which is how an absent weblogic.xml
    // is accepted while an absent web.xml is turned into FileNotFoundException.
    InputStream in = ctx.getResourceAsStream(path);
    if (in == null) return null;
    try {
      DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
      builder.setErrorHandler(new DefaultHandler()); // fatal errors are thrown, not printed
      // The system id, document root plus path, is the base for relative references and names the
      // file in parse errors.
      return builder.parse(in, ctx.getDocroot() + path).getDocumentElement();
    } finally {
      // Closed whether or not parsing succeeds; a parse failure still propagates out of the
      // constructor.
      in.close();
    }
  }

  /** Gives the context what the descriptors declare; its servlets are not loaded yet. */
  public void register(ServletContextImpl ctx) throws Exception {
    Element[] params = children(webApp, "context-param");
    for (int i = 0; i < params.length; i++) {
      // A context-param lacking its name or value element passes null for that part, since text
      // returns null for a missing child.
      ctx.addInitParameter(text(params[i], "param-name"), text(params[i], "param-value"));
    }
    Element[] servlets = children(webApp, "servlet");
    for (int i = 0; i < servlets.length; i++) {
      String name = text(servlets[i], "servlet-name");
      Hashtable init = new Hashtable();
      Element[] initParams = children(servlets[i], "init-param");
      for (int j = 0; j < initParams.length; j++) {
        init.put(text(initParams[j], "param-name"), text(initParams[j], "param-value"));
      }
      ctx.registerServletDefinition(name, text(servlets[i], "servlet-class"), init);
      String sequence = text(servlets[i], "load-on-startup");
      if (sequence != null) {
        // An empty load-on-startup element registers sequence 0, a missing one registers nothing,
        // and non-numeric text throws NumberFormatException.
        ctx.registerServletLoadSequence(name, sequence.length() == 0 ? 0 : Integer.parseInt(sequence));
      }
    }
    Element[] maps = children(webApp, "servlet-mapping");
    for (int i = 0; i < maps.length; i++) {
      ctx.registerServletMap(text(maps[i], "servlet-name"), text(maps[i], "url-pattern"));
    }
    // Without session-config, first gives null and text of null is null, so setSessionTimeout is
    // not called; minutes become seconds, e.g. 30 gives 1800.
    String minutes = text(first(webApp, "session-config"), "session-timeout");
    if (minutes != null) ctx.setSessionTimeout(Integer.parseInt(minutes) * 60);
    Element[] mimes = children(webApp, "mime-mapping");
    for (int i = 0; i < mimes.length; i++) {
      ctx.addMimeMapping(text(mimes[i], "extension"), text(mimes[i], "mime-type"));
    }
    Element welcome = first(webApp, "welcome-file-list");
    // Welcome files are joined with commas, e.g. index.html and index.jsp give
    // "index.html,index.jsp"; a list with no welcome-file gives an empty string.
    if (welcome != null) ctx.setIndexFiles(String.join(",", texts(welcome, "welcome-file")));
    Element[] errors = children(webApp, "error-page");
    for (int i = 0; i < errors.length; i++) {
      String code = text(errors[i], "error-code");
      // An error-page is registered by status code when it has one, otherwise by exception type,
      // which is null if neither element is present.
      if (code != null) {
        ctx.registerError(code, text(errors[i], "location"));
      } else {
        ctx.registerException(text(errors[i], "exception-type"), text(errors[i], "location"));
      }
    }
    // Each tag library goes in as a two-element array: URI first, then location.
    List taglibs = new ArrayList();
    Element[] declaredTaglibs = children(webApp, "taglib");
    for (int i = 0; i < declaredTaglibs.length; i++) {
      taglibs.add(new String[] {text(declaredTaglibs[i], "taglib-uri"), text(declaredTaglibs[i], "taglib-location")});
    }
    ctx.setTaglibs(taglibs);
    registerSecurity(ctx);
    // Each kind is read as name, type and value; for resource and EJB references the reference
    // name fills the value slot as well.
    ctx.setupEnvironmentContext(entries("env-entry", "env-entry-name", "env-entry-type", "env-entry-value"),
                                entries("resource-ref", "res-ref-name", "res-type", "res-ref-name"),
                                entries("ejb-ref", "ejb-ref-name", "ejb-ref-type", "ejb-ref-name"));
    ctx.setWebAppDescriptor(this);
  }

  private void registerSecurity(ServletContextImpl ctx) {
    Element login = first(webApp, "login-config");
    // Without login-config, setLoginConfig is never called.
    if (login != null) {
      // form is null unless form-login-config is present; text then returns null for both pages.
      Element form = first(login, "form-login-config");
      ctx.setLoginConfig(new LoginDescriptor(text(login, "auth-method"), text(login, "realm-name"),
                                             text(form, "form-login-page"), text(form, "form-error-page")));
    }
    List roles = new ArrayList();
    Element[] declared = children(webApp, "security-role");
    for (int i = 0; i < declared.length; i++) roles.add(text(declared[i], "role-name"));
    ctx.setWASecurityRoles(roles);
    List mapping = new ArrayList();
    Element[] assignments = children(weblogic, "security-role-assignment");
    for (int i = 0; i < assignments.length; i++) {
      // Each assignment becomes one array with the role name first and its principals after, in
      // document order; a role with two principal-name elements gives a three-element array.
      String[] names = texts(assignments[i], "principal-name");
      String[] assignment = new String[names.length + 1];
      assignment[0] = text(assignments[i], "role-name");
      System.arraycopy(names, 0, assignment, 1, names.length);
      mapping.add(assignment);
    }
    ctx.setWASecurityRoleMapping(mapping);
    List constraints = new ArrayList();
    Element[] declaredConstraints = children(webApp, "security-constraint");
    for (int i = 0; i < declaredConstraints.length; i++) {
      Element auth = first(declaredConstraints[i], "auth-constraint");
      // null when there is no auth-constraint, an empty array for one that lists no roles;
      // SecurityConstraint.hasRoleConstraint tells these two apart.
      String[] allowed = auth == null ? null : texts(auth, "role-name");
      // null when the constraint has no user-data-constraint or no transport-guarantee in it.
      String transport = text(first(declaredConstraints[i], "user-data-constraint"), "transport-guarantee");
      Element[] collections = children(declaredConstraints[i], "web-resource-collection");
      // One SecurityConstraint per web-resource-collection, all sharing the same roles array and
      // transport; a constraint without collections adds nothing.
      for (int j = 0; j < collections.length; j++) {
        constraints.add(new SecurityConstraint(texts(collections[j], "url-pattern"),
                                               texts(collections[j], "http-method"), allowed, transport));
      }
    }
    ctx.setWASecurityConstraints(constraints);
  }

  /** The environment entries or references of that element, each with its name, type and value. */
  private List entries(String tag, String nameTag, String typeTag, String valueTag) {
    List l = new ArrayList();
    Element[] es = children(webApp, tag);
    for (int i = 0; i < es.length; i++) {
      l.add(new EnvironmentBuilder.Entry(text(es[i], nameTag), text(es[i], typeTag), text(es[i], valueTag)));
    }
    return l;
  }

  /** The child elements of that tag; none when e is null. */
  public static Element[] children(Element e, String tag) {
    // Fully qualified because the simple name ArrayList is imported from
    // com.sun.java.util.collections.
    java.util.ArrayList l = new java.util.ArrayList();
    // Only direct children are scanned, not deeper descendants; a null parent ends the loop at
    // once and gives an empty array.
    for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && n.getNodeName().equals(tag)) l.add(n);
    }
    return (Element[]) l.toArray(new Element[l.size()]);
  }

  public static Element first(Element e, String tag) {
    Element[] c = children(e, tag);
    return c.length == 0 ? null : c[0];
  }

  /** The trimmed text of the first child element of that tag, or null. */
  public static String text(Element e, String tag) {
    Element c = first(e, tag);
    // getTextContent includes the text of nested elements; trimming drops the whitespace around a
    // value.
    return c == null ? null : c.getTextContent().trim();
  }

  public static String[] texts(Element e, String tag) {
    // Unlike text, this gives an empty array, never null, when nothing matches or e is null.
    Element[] c = children(e, tag);
    String[] s = new String[c.length];
    for (int i = 0; i < c.length; i++) s[i] = c[i].getTextContent().trim();
    return s;
  }
}
