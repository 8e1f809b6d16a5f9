/*
 * Turns a bean jar's two deployment descriptors into BeanDescriptors and RoleDescriptors, all
 * within the constructor, which fails when ejb-jar.xml is absent. Roles are read first, with
 * principals taken from the vendor file's assignments. Then each session bean, followed by each
 * entity bean, is filled from its standard element and from the vendor element with the same
 * ejb-name. Only after every bean is in byName are container-transaction and method-permission
 * read, because their method elements find their bean by name. Each method element becomes a
 * MethodInfoTable.Method, which is resolved by signature later.
 */
package weblogic.ejb.deployment.dd;

import static weblogic.servlet.internal.dd.WebAppDescriptor.children;
import static weblogic.servlet.internal.dd.WebAppDescriptor.first;
import static weblogic.servlet.internal.dd.WebAppDescriptor.text;
import static weblogic.servlet.internal.dd.WebAppDescriptor.texts;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.Collection;
import com.sun.java.util.collections.List;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import weblogic.deployment.EnvironmentBuilder;
import weblogic.deployment.descriptors.IllegalValueException;

/**
 * Reads a bean jar's META-INF/ejb-jar.xml (EJB 1.1) and META-INF/weblogic-ejb-jar.xml into
 * descriptors. Document type definitions are not fetched. Of the second, per
 * weblogic-enterprise-bean (by ejb-name): jndi-name, enable-call-by-reference,
 * caching-descriptor (max-beans-in-cache, idle-timeout-seconds, cache-strategy, cache-type),
 * transaction-descriptor/trans-timeout-seconds, reference-descriptor (resource-description and
 * ejb-reference-description, each a ref name and the jndi-name it links to) and
 * transaction-isolation (isolation-level, such as TRANSACTION_SERIALIZABLE, and methods); and the
 * security-role-assignments (role-name, principal-name...).
 */
public class EJBJarReader {

  /**
   * A trans-attribute is stored as its index in this array, e.g. Required as 1 and Never as 5, so
   * reordering it changes stored codes; -1 stays the unset mark in MethodInfoTable.Method.
   */
  private static final String[] ATTRIBUTES = {"NotSupported", "Required", "Supports", "RequiresNew", "Mandatory", "Never"};

  private final List beans = new ArrayList();
  private final HashMap roles = new HashMap();
  /**
   * Maps ejb-name to descriptor so that method elements naming only an ejb-name can reach their
   * bean.
   */
  private final HashMap byName = new HashMap();

  public EJBJarReader(JarFile jar) throws Exception {
    Element ejbJar = parse(jar, "META-INF/ejb-jar.xml");
    if (ejbJar == null) throw new FileNotFoundException("No META-INF/ejb-jar.xml in " + jar.getName());
    Element wl = parse(jar, "META-INF/weblogic-ejb-jar.xml");
    Element assembly = first(ejbJar, "assembly-descriptor");
    // Maps role-name to principal names; a declared role with no assignment gets null principals
    // from the lookup at the put below.
    HashMap assigned = new HashMap();
    Element[] as = children(wl, "security-role-assignment");
    for (int i = 0; i < as.length; i++) assigned.put(text(as[i], "role-name"), texts(as[i], "principal-name"));
    Element[] rs = children(assembly, "security-role");
    for (int i = 0; i < rs.length; i++) {
      String name = text(rs[i], "role-name");
      roles.put(name, new RoleDescriptor(name, (String[]) assigned.get(name)));
    }
    HashMap vendor = new HashMap();
    // ejb-name to the vendor jndi-name, used to resolve an ejb-ref's ejb-link to the JNDI name of
    // the bean it links to.
    HashMap jndiNames = new HashMap();
    Element[] vs = children(wl, "weblogic-enterprise-bean");
    for (int i = 0; i < vs.length; i++) {
      vendor.put(text(vs[i], "ejb-name"), vs[i]);
      jndiNames.put(text(vs[i], "ejb-name"), text(vs[i], "jndi-name"));
    }
    Element enterpriseBeans = first(ejbJar, "enterprise-beans");
    Element[] sessions = children(enterpriseBeans, "session");
    // Concatenates sessions then entities: copyOf pads with nulls and arraycopy fills them, e.g. 2
    // sessions and 3 entities give indexes 0-1 sessions and 2-4 entities, which the i <
    // sessions.length test relies on.
    Element[] es = java.util.Arrays.copyOf(sessions, sessions.length + children(enterpriseBeans, "entity").length);
    System.arraycopy(children(enterpriseBeans, "entity"), 0, es, sessions.length, es.length - sessions.length);
    for (int i = 0; i < es.length; i++) {
      Element e = es[i];
      BeanDescriptor bd;
      if (i < sessions.length) {
        // Any session-type other than Stateful is taken as stateless, and any transaction-type
        // other than Bean as container-managed; comparisons ignore case.
        bd = new SessionBeanDescriptor("Stateful".equalsIgnoreCase(text(e, "session-type")),
                                       "Bean".equalsIgnoreCase(text(e, "transaction-type")));
      } else {
        // Reentrant only for True and container persistence only for Container; anything else,
        // including absence, gives false.
        bd = new EntityBeanDescriptor(text(e, "prim-key-class"), "True".equalsIgnoreCase(text(e, "reentrant")),
                                      "Container".equalsIgnoreCase(text(e, "persistence-type")));
      }
      bd.ejbName = text(e, "ejb-name");
      bd.homeInterfaceName = text(e, "home");
      bd.remoteInterfaceName = text(e, "remote");
      bd.beanClassName = text(e, "ejb-class");
      Element v = (Element) vendor.get(bd.ejbName);
      bd.jndiName = text(v, "jndi-name") != null ? text(v, "jndi-name") : bd.ejbName;
      // These settings are stored as raw text and checked only when BeanDescriptor and
      // CacheDescriptor getters parse them, so a bad value fails at read time, not here.
      bd.callByReference = text(v, "enable-call-by-reference");
      bd.transactionTimeoutSeconds = text(first(v, "transaction-descriptor"), "trans-timeout-seconds");
      Element c = first(v, "caching-descriptor");
      bd.cache.maxBeansInCache = text(c, "max-beans-in-cache");
      bd.cache.idleTimeoutSeconds = text(c, "idle-timeout-seconds");
      bd.cache.cacheStrategy = text(c, "cache-strategy");
      bd.cache.cacheType = text(c, "cache-type");
      Element[] env = children(e, "env-entry");
      for (int j = 0; j < env.length; j++) {
        bd.environmentEntries.add(new EnvironmentBuilder.Entry(text(env[j], "env-entry-name"),
          text(env[j], "env-entry-type"), text(env[j], "env-entry-value")));
      }
      Element refs = first(v, "reference-descriptor");
      // Resource refs get an empty jndiNames map, so an ejb-link on them is used as the link name
      // unchanged.
      references(e, "resource-ref", "res-ref-name", "res-type", links(refs, "resource-description", "res-ref-name"),
                 new HashMap(), bd.resourceReferences);
      references(e, "ejb-ref", "ejb-ref-name", "home", links(refs, "ejb-reference-description", "ejb-ref-name"),
                 jndiNames, bd.ejbReferences);
      Element[] iso = children(v, "transaction-isolation");
      for (int j = 0; j < iso.length; j++) {
        // The isolation-level text is looked up as a public static field of java.sql.Connection,
        // so TRANSACTION_SERIALIZABLE yields that constant and an unknown name throws from the
        // constructor.
        int level = java.sql.Connection.class.getField(text(iso[j], "isolation-level")).getInt(null);
        Element[] ms = children(iso[j], "method");
        // The bean is passed in directly because it is added to byName only after this loop; the
        // method element's own ejb-name is not consulted here.
        for (int k = 0; k < ms.length; k++) method(bd, ms[k]).isolationLevel = level;
      }
      beans.add(bd);
      byName.put(bd.ejbName, bd);
    }
    Element[] cts = children(assembly, "container-transaction");
    for (int i = 0; i < cts.length; i++) {
      String attribute = text(cts[i], "trans-attribute");
      // indexOf matches case-sensitively and returns -1 for an unknown or missing value; the cast
      // keeps -1, which is refused next.
      short a = (short) java.util.Arrays.asList(ATTRIBUTES).indexOf(attribute);
      if (a < 0) throw new IllegalValueException("trans-attribute must be one of " + java.util.Arrays.asList(ATTRIBUTES) + ", not " + attribute);
      Element[] ms = children(cts[i], "method");
      for (int j = 0; j < ms.length; j++) method(null, ms[j]).attribute = a;
    }
    Element[] mps = children(assembly, "method-permission");
    for (int i = 0; i < mps.length; i++) {
      String[] names = texts(mps[i], "role-name");
      RoleDescriptor[] permitted = new RoleDescriptor[names.length];
      for (int j = 0; j < names.length; j++) {
        permitted[j] = (RoleDescriptor) roles.get(names[j]);
        // Every role named must be declared as a security-role of the assembly-descriptor.
        if (permitted[j] == null) throw new IllegalValueException("method-permission names the undeclared role " + names[j]);
      }
      Element[] ms = children(mps[i], "method");
      // Each method element gets its own Method sharing this array; overlapping elements are
      // merged by MethodInfoTable, which unites their roles.
      for (int j = 0; j < ms.length; j++) method(null, ms[j]).roles = permitted;
    }
  }

  /** The ref names a reference-descriptor links to JNDI names. */
  private static HashMap links(Element refs, String tag, String nameTag) {
    HashMap m = new HashMap();
    Element[] ds = children(refs, tag);
    // A repeated ref name keeps the jndi-name of its last description.
    for (int i = 0; i < ds.length; i++) m.put(text(ds[i], nameTag), text(ds[i], "jndi-name"));
    return m;
  }

  /** Each reference with its link: the one given, else that of its ejb-link, else its own name. */
  private static void references(Element bean, String tag, String nameTag, String typeTag, HashMap links,
                                 HashMap jndiNames, Collection into) {
    Element[] rs = children(bean, tag);
    for (int i = 0; i < rs.length; i++) {
      String name = text(rs[i], nameTag);
      String link = (String) links.get(name);
      String ejbLink = text(rs[i], "ejb-link");
      // Precedence: a reference-descriptor link wins, else the jndi-name of the ejb-link's bean,
      // else the ejb-link itself; with none of these, the ref's own name is used at the add below.
      if (link == null && ejbLink != null) link = jndiNames.get(ejbLink) != null ? (String) jndiNames.get(ejbLink) : ejbLink;
      into.add(new EnvironmentBuilder.Entry(name, text(rs[i], typeTag), link != null ? link : name));
    }
  }

  /** A method element, added to the table of its bean (the one given, or the one it names) and side. */
  private MethodInfoTable.Method method(BeanDescriptor bd, Element m) throws IllegalValueException {
    if (bd == null) bd = (BeanDescriptor) byName.get(text(m, "ejb-name"));
    if (bd == null) throw new IllegalValueException("A method names the unknown bean " + text(m, "ejb-name"));
    Element params = first(m, "method-params");
    // Without method-params the method matches any overload; with them the types are comma-joined,
    // e.g. int and java.lang.String give "int,java.lang.String" for "name(int,java.lang.String)",
    // and an empty method-params matches only "name()". method-intf Home selects the home table,
    // anything else the remote one.
    MethodInfoTable.Method method = new MethodInfoTable.Method(text(m, "method-name"),
      params == null ? null : String.join(",", texts(params, "method-param")));
    ("Home".equals(text(m, "method-intf")) ? bd.homeMethods : bd.remoteMethods).add(method);
    return method;
  }

  private static Element parse(JarFile jar, String name) throws Exception {
    ZipEntry entry = jar.getEntry(name);
    // A missing entry gives null, which the constructor refuses for ejb-jar.xml but accepts for
    // the vendor file.
    if (entry == null) return null;
    try (InputStream in = jar.getInputStream(entry)) {
      DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      // Every external entity resolves to empty input, so DOCTYPE references are never fetched.
      builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
      builder.setErrorHandler(new DefaultHandler()); // fatal errors are thrown, not printed
      // The system id jar!/path makes parse errors name the file they came from.
      return builder.parse(in, jar.getName() + "!/" + name).getDocumentElement();
    }
  }

  /** The beans of the jar, as BeanDescriptors, in the order it declares them. */
  public List getBeans() {
    // The live list is returned, not a copy.
    return beans;
  }

  /** The jar's security roles, as RoleDescriptors. */
  public Collection getSecurityRoles() {
    // A copy is returned whose order follows the HashMap and is unspecified.
    ArrayList l = new ArrayList();
    l.addAll(roles.values());
    return l;
  }
}
