/*
 * Builds a jar from every class of this test plus generated ejb-jar and weblogic-ejb-jar
 * descriptors. A server deploys that jar with a connection pool on the local database, and the
 * beans are called over t3 from this JVM and from CallServlet inside the server. Calc is deployed
 * as a stateless bean, and again under each transaction attribute's name. Counter is stateful with
 * a cache of 2 and a 3-second idle timeout, and Account is a bean-managed entity stored in
 * ejb_accounts. Missing names a class that does not exist. The last tests read descriptors, caches
 * and role mappings directly, without the server.
 */
package weblogic.ejb.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.*;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.sql.*;
import java.util.*;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.ejb.*;
import javax.naming.*;
import javax.servlet.http.*;
import javax.transaction.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import weblogic.ejb.deployment.dd.BeanDescriptor;
import weblogic.ejb.deployment.dd.CacheDescriptor;
import weblogic.ejb.deployment.dd.EJBJarReader;
import weblogic.ejb.deployment.dd.RoleDescriptor;
import weblogic.security.acl.Realm;
import weblogic.security.acl.User;
import weblogic.t3.srvr.HttpServerProcess;

/**
 * The bean jobs: a jar of the beans below deployed by the server as the README starts it, called
 * over t3 from this JVM and in the server by a servlet; then the rules they rest on: transaction
 * attributes and exceptions, descriptors, caches, roles.
 */
public class EJBJobsTest {

  static HttpServerProcess server;
  static File jar;

  /**
   * Home, remote and bean classes are all nested here, so they take the "EJBJobsTest$" prefix.
   * face names both interfaces, as in CalcHome and Calc.
   */
  static String bean(String tag, String name, String face, String type, String body) {
    String p = "weblogic.ejb.internal.EJBJobsTest$";
    return "<" + tag + "><ejb-name>" + name + "</ejb-name><home>" + p + face + "Home</home><remote>" + p + face
      + "</remote><ejb-class>" + p + type + "</ejb-class>" + body + "</" + tag + ">";
  }

  /**
   * CalcBean.tx reads this entry as java:comp/env/greeting, which is where "hi" comes from.
   */
  static final String GREETING = "<env-entry><env-entry-name>greeting</env-entry-name>"
    + "<env-entry-type>java.lang.String</env-entry-type><env-entry-value>hi</env-entry-value></env-entry>";

  static String method(String bean, String name) {
    return "<method><ejb-name>" + bean + "</ejb-name><method-name>" + name + "</method-name></method>";
  }

  /**
   * Every method listed in methods gets the attribute.
   */
  static String tx(String methods, String attribute) {
    return "<container-transaction>" + methods + "<trans-attribute>" + attribute + "</trans-attribute></container-transaction>";
  }

  /** A jar of the test beans' classes and the descriptors. */
  static File jar(String ejbJar, String weblogic) throws Exception {
    // The caller's ejbJar text must close enterprise-beans and ejb-jar itself. The classes are
    // taken from the directory holding EJBJobsTest.class, and every class whose name starts with
    // "EJBJobsTest" goes in, nested ones included; this only works when that directory is a file
    // URI.
    File f = File.createTempFile("beans", ".jar");
    f.deleteOnExit();
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(f))) {
      out.putNextEntry(new ZipEntry("META-INF/ejb-jar.xml"));
      out.write(("<ejb-jar><enterprise-beans>" + ejbJar).getBytes());
      out.putNextEntry(new ZipEntry("META-INF/weblogic-ejb-jar.xml"));
      out.write(("<weblogic-ejb-jar>" + weblogic + "</weblogic-ejb-jar>").getBytes());
      File dir = new File(EJBJobsTest.class.getResource("EJBJobsTest.class").toURI()).getParentFile();
      for (File c : dir.listFiles((d, n) -> n.startsWith("EJBJobsTest"))) {
        out.putNextEntry(new ZipEntry("weblogic/ejb/internal/" + c.getName()));
        out.write(Files.readAllBytes(c.toPath()));
      }
    }
    return f;
  }

  @BeforeClass
  public static void start() throws Exception {
    // The table is emptied so the entity tests start with no rows; the password is empty.
    try (Statement st = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "").createStatement()) {
      st.execute("create table if not exists ejb_accounts (id varchar(20) primary key, balance int)");
      st.execute("delete from ejb_accounts");
    }
    String s = "<session-type>Stateless</session-type>", attributes = "", txs = "";
    // Each attribute name becomes its own Calc deployment, with that attribute on all of its
    // methods.
    for (String a : ATTRIBUTES) {
      attributes += bean("session", a, "Calc", "CalcBean", GREETING);
      txs += tx(method(a, "*"), a);
    }
    // Calc is given the JNDI name test/Calc; the other beans are looked up by their ejb-name. Only
    // the admin role may call secret, and joe is assigned to admin. Calc.tx and every Account
    // method are Required, and Calc.mandatory is Mandatory. The Required deployment has a 1-second
    // transaction timeout.
    jar = jar(attributes + bean("session", "Calc", "Calc", "CalcBean", s + GREETING)
      + bean("session", "Missing", "Calc", "NoSuchBean", s)
      + bean("session", "Counter", "Counter", "CounterBean", "<session-type>Stateful</session-type>")
      + bean("entity", "Account", "Account", "AccountBean", "<persistence-type>Bean</persistence-type><prim-key-class>java.lang.String</prim-key-class>")
      + "</enterprise-beans><assembly-descriptor><security-role><role-name>admin</role-name></security-role>"
      + "<method-permission><role-name>admin</role-name>" + method("Calc", "secret") + "</method-permission>"
      + tx(method("Calc", "tx") + method("Account", "*"), "Required") + tx(method("Calc", "mandatory"), "Mandatory") + txs
      + "</assembly-descriptor></ejb-jar>",
      "<weblogic-enterprise-bean><ejb-name>Calc</ejb-name><jndi-name>test/Calc</jndi-name></weblogic-enterprise-bean>"
      + "<weblogic-enterprise-bean><ejb-name>Counter</ejb-name><caching-descriptor><max-beans-in-cache>2</max-beans-in-cache>"
      + "<idle-timeout-seconds>3</idle-timeout-seconds><cache-type>LRU</cache-type></caching-descriptor></weblogic-enterprise-bean>"
      + "<weblogic-enterprise-bean><ejb-name>Required</ejb-name><transaction-descriptor><trans-timeout-seconds>1"
      + "</trans-timeout-seconds></transaction-descriptor></weblogic-enterprise-bean>"
      + "<security-role-assignment><role-name>admin</role-name><principal-name>joe</principal-name></security-role-assignment>");
    // The server deploys the jar, gives passwords to two users, registers CallServlet under /call,
    // and opens ejbPool with between 1 and 2 connections to the same database.
    server = new HttpServerProcess("weblogic.ejb.deploy=" + jar + "\nweblogic.password.joe=joepw\nweblogic.password.bob=bobpw\n"
      + "weblogic.httpd.register.call=weblogic.ejb.internal.EJBJobsTest$CallServlet\n"
      + "weblogic.jdbc.connectionPool.ejbPool=url=jdbc:postgresql://127.0.0.1:5432/test,driver=org.postgresql.Driver,"
      + "initialCapacity=1,maxCapacity=2,props=user=postgres\n");
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  /**
   * A null user connects with no credentials. Otherwise the password is the user name plus "pw",
   * which matches the server's password properties.
   */
  static Context context(String user) throws Exception {
    Hashtable env = new Hashtable();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "weblogic.jndi.WLInitialContextFactory");
    env.put(Context.PROVIDER_URL, "t3://127.0.0.1:" + server.port);
    if (user != null) {
      env.put(Context.SECURITY_PRINCIPAL, user);
      env.put(Context.SECURITY_CREDENTIALS, user + "pw");
    }
    return new InitialContext(env);
  }

  @Test
  public void jarDeployedAtStartAndHomesBound() throws Exception {
    String log = server.process.output();
    // The deployment log names the jar and shows the JNDI name with '.' in place of '/'. Missing
    // fails only its own deployment.
    assertTrue(log, log.contains("Deployed bean Calc of " + jar.getName() + " as test.Calc"));
    assertTrue(log, log.contains("Bean Missing of " + jar.getName() + " is not deployed: Bean Missing: Could not load the EJB Class."));
  }

  interface Call {
    Object run() throws Exception;
  }

  /** What the call throws, simply named, with its message's first line. */
  static String thrown(Call c) {
    // A value is reported as "returned" and the value. An exception is reported by its class's
    // simple name and the first line of its message, which reads "null" when the message is
    // absent.
    try {
      return "returned " + c.run();
    } catch (Exception e) {
      return e.getClass().getSimpleName() + ": " + String.valueOf(e.getMessage()).split("\n")[0];
    }
  }

  @Test
  public void statelessOverT3() throws Exception {
    CalcHome home = (CalcHome) context(null).lookup("test.Calc");
    Calc calc = home.create();
    assertEquals(5, calc.add(2, 3));
    // CalcException is an application exception, so it reaches the client with its message; the
    // IllegalStateException from crash arrives as a RemoteException.
    assertEquals("CalcException: boom", thrown(() -> { calc.fail("boom"); return null; }));
    assertEquals("RemoteException: Exception in non-transactional EJB invoke:", thrown(() -> { calc.crash(); return null; }));
    assertEquals("RemoteException: Cannot remove stateless session beans using EJBHome.remove(Object primaryKey)",
                 thrown(() -> { home.remove("key"); return null; }));
  }

  @Test
  public void statefulStateCacheAndHandles() throws Exception {
    CounterHome home = (CounterHome) context(null).lookup("Counter");
    Counter a = home.create(0), b = home.create(10);
    assertEquals("1 11 2", a.inc() + " " + b.inc() + " " + a.inc());
    // The cache holds a and b, both used, and b was used less recently, so it is passivated.
    Counter c = home.create(20); // the cache holds 2: b, used least recently, is passivated
    // The double space is a's empty history, since a has never left the cache. b is activated
    // again at 12 and shows "PA".
    assertEquals("21  12 PA", c.inc() + " " + a.history() + " " + b.inc() + " " + b.history());
    Thread.sleep(7000); // idle longer than the timeout: the timer passivates all
    // After the idle timeout a has been passivated and activated once, and counts on from 2.
    assertEquals("3 PA", a.inc() + " " + a.history());
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    new ObjectOutputStream(bytes).writeObject(a.getHandle());
    // A handle serialized and read back reaches the same bean: it counts on to 4, is identical to
    // a, and is not identical to b.
    Counter back = (Counter) ((Handle) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject()).getEJBObject();
    assertEquals("4 true false", back.inc() + " " + a.isIdentical(back) + " " + a.isIdentical(b));
    a.remove();
    // Once a is removed, its handle no longer reaches a bean.
    assertTrue(thrown(back::inc).startsWith("NoSuchObjectException: Bean with primary key"));
    // main runs in a new JVM, creates a Counter starting at 7, and writes its handle to the file
    // named here. Reading that file in this JVM and counting gives 8.
    weblogic.JavaProcess.run("-cp", weblogic.JavaProcess.CLASSPATH, EJBJobsTest.class.getName(), "" + server.port, jar + "h");
    assertEquals(8, ((Counter) ((Handle) new ObjectInputStream(new FileInputStream(jar + "h")).readObject()).getEJBObject()).inc());
  }

  /**
   * a[0] is the server's port and a[1] the file the handle is written to.
   */
  public static void main(String[] a) throws Exception {
    weblogic.jndi.Environment e = new weblogic.jndi.Environment();
    e.setProviderUrl("t3://127.0.0.1:" + a[0]);
    new ObjectOutputStream(new FileOutputStream(a[1])).writeObject(((CounterHome) e.getInitialContext().lookup("Counter")).create(7).getHandle());
  }

  @Test
  public void beanManagedEntityOverAPool() throws Exception {
    AccountHome home = (AccountHome) context(null).lookup("Account");
    Account x = home.create("x", 10);
    home.create("y", 20);
    home.create("z", 1);
    // The log buffer is shared by every Account instance, so only its end is checked. Each create
    // inserts the row, logs C and the key, and stores (S) at the end of its Required transaction.
    // x.log() is itself a transaction, so the load (L) comes before the log is returned.
    assertTrue(x.log().endsWith("CxSCySCzSL")); // each made and stored in its transaction; x loaded
    home.findByPrimaryKey("x").add(5);
    assertEquals(15, x.balance());
    // The first S is the store after the previous log() call. Then come L and S for add, L and S
    // for balance, and the L of this log() call.
    assertEquals("SLSLSL", x.log()); // each call is a transaction: loaded, then stored
    String above = "";
    // Balances are now x 15, y 20 and z 1, and the finder returns the ids above 5 ordered by id.
    for (Object a : home.findAbove(5)) above += ((Account) a).getPrimaryKey();
    assertEquals("xy", above);
    home.remove("y");
    assertEquals("ObjectNotFoundException: no y", thrown(() -> home.findByPrimaryKey("y")));
  }

  @Test
  public void containerAndClientTransactions() throws Exception {
    Context ctx = context(null);
    Calc calc = ((CalcHome) ctx.lookup("test.Calc")).create();
    // Called outside any transaction, a Required method runs in a transaction begun for the call;
    // the transaction prints its number.
    assertTrue(calc.tx().matches("transaction \\d+ hi")); // Required: begun for the call
    Account acct = ((AccountHome) ctx.lookup("Account")).create("t", 1);
    UserTransaction ut = (UserTransaction) ctx.lookup("javax.transaction.UserTransaction");
    ut.begin();
    // Both the Required and the Mandatory method see the client's transaction.
    assertEquals(calc.tx(), calc.mandatory());
    acct.add(1);
    acct.add(1);
    ut.commit();
    ut.begin();
    acct.add(10);
    ut.rollback();
    // Account t was created with 1 and both committed adds raise it to 3; the add of 10 is rolled
    // back and leaves no trace.
    assertEquals(3, acct.balance());
    ut.begin();
    // A system exception inside the client's transaction reaches the client as
    // TransactionRolledbackException and marks the transaction rolled back. The client still has
    // to end it with rollback.
    assertTrue(thrown(() -> { calc.crash(); return null; }).startsWith("TransactionRolledbackException"));
    assertEquals(Status.STATUS_ROLLEDBACK, ut.getStatus());
    ut.rollback();
    // With no transaction begun, the Mandatory method refuses the call.
    assertTrue(thrown(calc::mandatory).startsWith("TransactionRequiredException"));
  }

  @Test
  public void methodPermissionsByRole() throws Exception {
    Calc calc = ((CalcHome) context("joe").lookup("test.Calc")).create();
    // The admin user may call secret. who gives the caller's name and whether the caller is in
    // admin.
    assertEquals("secret joe true", calc.secret() + " " + calc.who());
    Calc bobs = ((CalcHome) context("bob").lookup("test.Calc")).create();
    assertEquals("bob false", bobs.who());
    // who carries no permission, so the second user can call it; secret needs admin and is
    // refused.
    assertEquals("RemoteException: Security violation: insufficient permission to access method", thrown(bobs::secret));
  }

  @Test
  public void servletCallsTheBeanInTheServer() throws Exception {
    assertEquals("200 add 42", server.get("/call"));
  }

  @Test
  public void servletsOwnTransactionAfterABeansKeepsTheDefaultTimeout() throws Exception {
    // The Required deployment's timeout is 1 second, but the servlet's own transaction, begun
    // after the bean call, still commits after 1.5 seconds.
    assertEquals("200 returned committed", server.get("/call?tx")); // the bean's is 1 s, the servlet's work 1.5 s
  }

  /**
   * The order here matches the order of the expected answers in
   * transactionAttributesAndExceptions.
   */
  static final String[] ATTRIBUTES = {"NotSupported", "Required", "Supports", "RequiresNew", "Mandatory", "Never"};

  /** What tx() and crash() of the bean of the attribute give, alone or in the client's transaction, and its status after. */
  static String call(String attribute, boolean inTx) throws Exception {
    // caller is what the Mandatory bean's tx() gives inside the client's transaction, or "null hi"
    // with none. The bean's own tx() result is then named none, caller's, new, or kept as the
    // exception text. The class of crash's exception is added, then the client transaction's
    // status before it is rolled back: 0 is STATUS_ACTIVE and 4 is STATUS_ROLLEDBACK.
    Context ctx = context(null);
    Calc calc = ((CalcHome) ctx.lookup(attribute)).create();
    UserTransaction ut = (UserTransaction) ctx.lookup("javax.transaction.UserTransaction");
    if (inTx) ut.begin();
    String caller = inTx ? ((CalcHome) ctx.lookup("Mandatory")).create().tx() : "null hi", tx = thrown(calc::tx);
    String r = tx.equals("returned null hi") ? "none" : tx.equals("returned " + caller) ? "caller's" : tx.startsWith("returned") ? "new" : tx;
    r += " " + thrown(() -> { calc.crash(); return null; }).split(":")[0];
    if (inTx) {
      r += " " + ut.getStatus();
      ut.rollback();
    }
    return r;
  }

  @Test
  public void transactionAttributesAndExceptions() throws Exception {
    // Alone, NotSupported, Supports and Never run with no transaction and crash gives
    // RemoteException. Required and RequiresNew begin a transaction, and crash gives the bean's
    // IllegalStateException. Mandatory refuses both calls.
    String[] alone = {"none RemoteException", "new IllegalStateException", "none RemoteException", "new IllegalStateException",
                      "TransactionRequiredException: Method: 'tx' specifies transaction attribute as TX_MANDATORY TransactionRequiredException",
                      "none RemoteException"};
    // In the client's transaction, Required, Supports and Mandatory join it, and crash rolls it
    // back (4). RequiresNew runs apart and leaves it active (0), NotSupported suspends it, and
    // Never refuses tx.
    String[] inTx = {"none RemoteException 0", "caller's TransactionRolledbackException 4", "caller's TransactionRolledbackException 4",
                     "new IllegalStateException 0", "caller's TransactionRolledbackException 4",
                     "RemoteException: Method tx is marked TX_NEVER, but was called within a transaction. RemoteException 0"};
    for (int i = 0; i < ATTRIBUTES.length; i++) {
      assertEquals(alone[i], call(ATTRIBUTES[i], false));
      assertEquals(inTx[i], call(ATTRIBUTES[i], true));
    }
  }

  @Test
  public void descriptorsRefuseBadValuesAndTheClosestMethodDecides() throws Exception {
    // The descriptors are read from a jar without deploying it. Bad cache values are accepted when
    // read and reported only when a getter is called.
    BeanDescriptor bd = (BeanDescriptor) new EJBJarReader(new JarFile(jar(bean("session", "Bad", "Calc", "CalcBean", "")
      + "</enterprise-beans><assembly-descriptor>"
      + tx(method("Bad", "add").replace("</method-name>", "</method-name><method-params><method-param>int</method-param>"
                                        + "<method-param>int</method-param></method-params>"), "Never")
      + tx(method("Bad", "add") + method("Bad", "*").replace("<method-name>", "<method-intf>Home</method-intf><method-name>"), "Mandatory")
      + "</assembly-descriptor></ejb-jar>",
      "<weblogic-enterprise-bean><ejb-name>Bad</ejb-name><caching-descriptor><max-beans-in-cache>0</max-beans-in-cache>"
      + "<idle-timeout-seconds>-1</idle-timeout-seconds><cache-strategy>Sometimes</cache-strategy></caching-descriptor>"
      + "</weblogic-enterprise-bean>"))).getBeans().get(0);
    CacheDescriptor cd = bd.getCacheDescriptor();
    assertEquals("IllegalValueException: max-beans-in-cache must be a number of at least 1, not 0 / "
                 + "IllegalValueException: idle-timeout-seconds must be a number of at least 0, not -1 / "
                 + "IllegalValueException: cache-strategy must be one of [Read-Only, Read-Write], not Sometimes",
                 thrown(cd::getMaxBeansInCache) + " / " + thrown(cd::getIdleTimeoutSeconds) + " / "
                 + thrown(cd::getCacheStrategy));
    // The entry that lists add's parameters is the closest match for add(int,int), so its Never
    // value (5) wins over the name-only Mandatory entry (4).
    assertEquals(5, bd.getMethodInfo("add(int,int)").getTransactionAttribute());
    // add(long) does not match the listed parameters, so only the name entry applies.
    assertEquals(4, bd.getMethodInfo("add(long)").getTransactionAttribute());
    assertNull(bd.getMethodInfo("who()")); // the home's "*" is not the remote interface's
    // The "*" entry limited to the Home interface covers the home's create but no remote method.
    assertEquals(4, bd.getHomeInfo().getMethodInfo("create()").getTransactionAttribute());
  }

  /**
   * Only the fields the caches choose by are set: last use, the referenced mark, and the pinned
   * flag.
   */
  static BaseEJBContext context(long lastUsed, boolean referenced, boolean pinned) {
    BaseEJBContext c = new SessionEJBContext(null, null);
    c.lastUsed = lastUsed;
    c.referenced = referenced;
    c.pinned = pinned;
    return c;
  }

  @Test
  public void cachesPassivateAnUnpinnedBeanLeastOrNotRecentlyUsed() {
    BaseEJBContext a = context(1, true, false), b = context(3, false, false), c = context(2, true, false), p = context(0, false, true);
    // LRU skips the pinned p and picks the smallest lastUsed among the rest: a at 1, against c at
    // 2 and b at 3.
    assertSame(a, new LRUCache(3, null).victim(Arrays.asList(p, b, a, c)));
    // NRU takes the first unpinned context without the referenced mark, clearing the mark of each
    // one it passes. Here it clears a and then picks b.
    assertSame(b, new NRUCache(3, null).victim(Arrays.asList(p, a, b, c)));
    // c is referenced, so it is cleared and passed. a's mark was already cleared by the previous
    // call on the same object, so a is picked.
    assertSame(a, new NRUCache(3, null).victim(Arrays.asList(p, c, a))); // each looked at loses its mark
    // When the only candidate is pinned, there is no victim.
    assertNull(new LRUCache(3, null).victim(Arrays.asList(p)));
  }

  @Test
  public void rolesMapToUsersGroupsAndEveryone() {
    // The property puts one user in group ops; it is set before the realm is built.
    System.setProperty("weblogic.security.group.ops", "ann");
    Realm realm = new weblogic.security.acl.internal.PropertyRealm("test", weblogic.kernel.Kernel.getConfig());
    SecurityRoleMapping m = new SecurityRoleMapping(realm, new com.sun.java.util.collections.ArrayList() {{
        add(new RoleDescriptor("admin", new String[] {"bob", "ops"}));
        add(new RoleDescriptor("any", new String[] {"everyone"}));
      }});
    User ann = new User("ann", realm);
    // admin is given to a user directly and to the group ops, so both hold it, while the null
    // principal does not. The everyone assignment also covers the null principal. The last two
    // checks name no declared role and show the fallback.
    assertEquals("true true false true false true", m.isPrincipalInRole(new User("bob", realm), "admin") + " "
      + m.isPrincipalInRole(ann, "admin") + " " + m.isPrincipalInRole(null, "admin") + " " + m.isPrincipalInRole(null, "any")
      + " " + m.isPrincipalInRole(ann, "bob") + " " + m.isPrincipalInRole(ann, "ops")); // unassigned: the user or group of its name
  }

  public interface Calc extends EJBObject {
    int add(int a, int b) throws RemoteException;
    void fail(String why) throws CalcException, RemoteException;
    void crash() throws RemoteException;
    String who() throws RemoteException;
    String secret() throws RemoteException;
    String tx() throws RemoteException;
    String mandatory() throws RemoteException;
  }

  public interface CalcHome extends EJBHome {
    Calc create() throws CreateException, RemoteException;
  }

  public static class CalcException extends Exception {
    public CalcException(String m) { super(m); }
  }

  /**
   * The lifecycle methods do nothing; the context is kept so who() can ask for the caller.
   */
  public static class Session implements SessionBean {
    SessionContext ctx;
    public void setSessionContext(SessionContext c) { ctx = c; }
    public void ejbRemove() {}
    public void ejbActivate() {}
    public void ejbPassivate() {}
  }

  public static class CalcBean extends Session {
    public void ejbCreate() {}
    public int add(int a, int b) { return a + b; }
    public void fail(String why) throws CalcException { throw new CalcException(why); }
    public void crash() { throw new IllegalStateException("crash"); }
    public String who() { return ctx.getCallerPrincipal().getName() + " " + ctx.isCallerInRole("admin"); }
    public String secret() { return "secret"; }
    /**
     * This returns exactly what tx() returns, so the tests can compare its transaction with
     * Required's.
     */
    public String mandatory() throws Exception { return tx(); }
    public String tx() throws Exception {
      InitialContext ic = new InitialContext();
      // The object found under java:comp/UserTransaction is cast to TransactionManager to reach
      // the current transaction, which prints as "null" outside one.
      return ((TransactionManager) ic.lookup("java:comp/UserTransaction")).getTransaction() + " " + ic.lookup("java:comp/env/greeting");
    }
  }

  public interface Counter extends EJBObject {
    int inc() throws RemoteException;
    String history() throws RemoteException;
  }

  public interface CounterHome extends EJBHome {
    Counter create(int start) throws CreateException, RemoteException;
  }

  public static class CounterBean extends Session {
    /**
     * n and history are the conversational state that must survive passivation; history records
     * each P and A.
     */
    int n;
    String history = "";
    public void ejbCreate(int start) { n = start; }
    public void ejbActivate() { history += "A"; }
    public void ejbPassivate() { history += "P"; }
    public int inc() { return ++n; }
    public String history() { return history; }
  }

  public interface Account extends EJBObject {
    int balance() throws RemoteException;
    void add(int d) throws RemoteException;
    String log() throws RemoteException;
  }

  public interface AccountHome extends EJBHome {
    Account create(String id, int balance) throws CreateException, RemoteException;
    Account findByPrimaryKey(String id) throws FinderException, RemoteException;
    Collection findAbove(int balance) throws FinderException, RemoteException;
  }

  public static class AccountBean implements EntityBean {
    /**
     * One static buffer serves every Account instance in the server. log() returns its contents
     * and empties it.
     */
    static final StringBuffer log = new StringBuffer();
    EntityContext ctx;
    String id;
    int balance;

    /**
     * Each call takes a connection from ejbPool through the jdbc:weblogic:pool driver and binds
     * the arguments in order. Statements without a result set return null, and queries return
     * their first column's values. Any failure is rethrown as an EJBException.
     */
    static List sql(String sql, Object... args) {
      Properties p = new Properties();
      p.put("connectionPoolID", "ejbPool");
      try (Connection c = DriverManager.getConnection("jdbc:weblogic:pool", p); PreparedStatement ps = c.prepareStatement(sql)) {
        for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
        if (!ps.execute()) return null;
        ResultSet rs = ps.getResultSet();
        List l = new ArrayList();
        while (rs.next()) l.add(rs.getObject(1));
        return l;
      } catch (Exception e) {
        throw new EJBException(e);
      }
    }

    public String ejbCreate(String id, int balance) {
      // The assignments inside the call set the fields and pass the same values to the insert; the
      // id returned is the primary key.
      sql("insert into ejb_accounts values (?, ?)", this.id = id, this.balance = balance);
      return id;
    }
    public void ejbPostCreate(String id, int balance) { log.append("C" + ctx.getPrimaryKey()); }
    public String ejbFindByPrimaryKey(String id) throws FinderException {
      // An empty result means no such row, which the client sees as ObjectNotFoundException with
      // "no " and the id.
      if (sql("select id from ejb_accounts where id = ?", id).isEmpty()) throw new ObjectNotFoundException("no " + id);
      return id;
    }
    public Collection ejbFindAbove(int b) { return sql("select id from ejb_accounts where balance > ? order by id", b); }
    public void ejbLoad() {
      id = (String) ctx.getPrimaryKey();
      // The row is read by the primary key from the context, so the instance holds the balance
      // stored for that key.
      balance = (Integer) sql("select balance from ejb_accounts where id = ?", id).get(0);
      log.append("L");
    }
    public void ejbStore() {
      sql("update ejb_accounts set balance = ? where id = ?", balance, id);
      log.append("S");
    }
    public void ejbRemove() { sql("delete from ejb_accounts where id = ?", ctx.getPrimaryKey()); }
    public void ejbActivate() {}
    public void ejbPassivate() {}
    public void setEntityContext(EntityContext c) { ctx = c; }
    public void unsetEntityContext() {}
    public int balance() { return balance; }
    public void add(int d) { balance += d; }
    public String log() {
      // The text is taken before the finally block clears the buffer, so each call reports only
      // what happened since the last one.
      try { return log.toString(); } finally { log.setLength(0); }
    }
  }

  public static class CallServlet extends HttpServlet {
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
      try {
        // With a tx parameter, the Required bean's transaction ends first. The servlet then begins
        // its own transaction, sleeps 1.5 seconds and reports how commit ends.
        if (req.getParameter("tx") != null) {
          ((CalcHome) new InitialContext().lookup("Required")).create().tx();
          UserTransaction ut = (UserTransaction) new InitialContext().lookup("javax.transaction.UserTransaction");
          ut.begin();
          Thread.sleep(1500);
          res.getWriter().print(thrown(() -> { ut.commit(); return "committed"; }));
          return;
        }
        // Without the parameter, the servlet looks up Calc in the server's own JNDI and prints the
        // sum of 40 and 2.
        res.getWriter().print("add " + ((CalcHome) new InitialContext().lookup("test.Calc")).create().add(40, 2));
      } catch (Exception e) {
        throw new IOException(e);
      }
    }
  }
}
