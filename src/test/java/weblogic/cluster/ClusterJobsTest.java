/*
 * Covers the cluster jobs: a server asked to cluster without a licence, two live members sharing
 * replicated sessions, and the parsing of replicated session ids. TwoMembers runs JUnit in a
 * separate JVM inside a new network namespace with only loopback up. There it starts two servers
 * from the same settings, differing only in the name suffix. Each server loads Member at start;
 * Member joins the cluster by writing ClusterMain's private static fields through reflection and
 * calling ClusterManager.initialize. Its tests run in name order, because the second one stops
 * server A.
 */
package weblogic.cluster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;

import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import weblogic.JavaProcess;
import weblogic.common.internal.LogOutputStream;
import weblogic.kernel.Kernel;
import weblogic.rjvm.JVMID;
import weblogic.service.ServerInfoManager;
import weblogic.servlet.internal.session.RSID;
import weblogic.t3.srvr.HttpServerProcess;
import weblogic.t3.srvr.T3Srvr;

public class ClusterJobsTest {

  @Test
  public void withoutALicenceTheServerExits() throws Exception {
    JavaProcess p = JavaProcess.run("-cp", JavaProcess.CLASSPATH, "-Dweblogic.system.disableWeblogicClassPath=true",
      "-Dweblogic.system.listenPort=0", "-Dweblogic.cluster.enable=true", "weblogic.Server");
    // Cluster mode is enabled but no licence is present, so the server prints the licence message
    // and exits with status 255.
    assertEquals(p.output(), 255, p.waitFor());
    assertTrue(p.output(), p.output().contains("## Unable to start or join the cluster because no cluster license present."));
  }

  /** Two servers behind the licence check, in a network namespace of their own. */
  @Test
  public void twoMembersInAPrivateNetwork() throws Exception {
    // unshare -n gives the child its own network namespace; the shell brings lo up and then execs
    // its positional parameters. The lone "sh" fills $0, so "$@" starts with the java path. The
    // child gets the same boot class path, acl.dir and class path as this JVM.
    Process p = new ProcessBuilder("unshare", "-n", "sh", "-c", "ip link set lo up && exec \"$@\"", "sh",
      System.getProperty("java.home") + "/bin/java", "-Xbootclasspath/a:" + JavaProcess.ACL,
      "-Dacl.dir=" + JavaProcess.ACL, "-cp", JavaProcess.CLASSPATH, "org.junit.runner.JUnitCore",
      TwoMembers.class.getName()).redirectErrorStream(true).start();
    // All output is read before waitFor, so the child never blocks on a full pipe. JUnitCore exits
    // with 0 only when every TwoMembers test passes, and its report becomes the assertion message.
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(out, 0, p.waitFor());
  }

  @Test
  public void sessionIdsNameTheirServers() {
    // The text before the first '|' is the id. Each following '|' piece names a server in five '/'
    // parts, the second being an address held as an int, high byte first; for example 2130706433
    // is 0x7F000001. The first piece is the primary and the second the secondary.
    RSID r = new RSID("abc|1/2130706433/a/7001/-1|2/-1062731775/b/7003/-1");
    assertArrayEquals(new String[] {"127.0.0.1", "7001"}, r.getPrimaryURL());
    assertArrayEquals(new String[] {"192.168.0.1", "7003"}, r.getSecondaryURL());
    // getID keeps the text up to the first '|', or the whole string when there is none.
    assertEquals("abc", RSID.getID("abc|1/2/3/4/5"));
    assertEquals("abc", RSID.getID("abc"));
    // "NONE" in the secondary slot gives a null secondary.
    assertNull(new RSID("abc|1/2130706433/a/7001/-1|NONE|").getSecondaryURL());
    // A host name in the address part is returned as it stands.
    assertArrayEquals(new String[] {"host.example", "7003"}, new RSID("x|1/host.example/b/7003/-1").getPrimaryURL());
    // With no '|' piece there is no primary.
    assertNull(new RSID("abc").getPrimaryURL());
    // With a single piece there is no secondary.
    assertNull(new RSID("abc|1/2130706433/a/7001/-1").getSecondaryURL());
  }

  @Test(expected = IllegalArgumentException.class)
  public void aSessionIdWithTooFewPiecesIsRefused() {
    // An entry with four parts instead of five makes getPrimaryURL throw.
    new RSID("abc|1/2130706433/a/7001").getPrimaryURL();
  }

  @FixMethodOrder(MethodSorters.NAME_ASCENDING)
  public static class TwoMembers {
    /**
     * Both servers bind and join on loopback and keep sessions replicated. They register Member
     * under /member and load it at start. Sessions last thirty days, and the invalidation pass
     * runs every second. The name line is completed by the caller, giving serverA and serverB.
     */
    static final String SETTINGS = "weblogic.system.bindAddr=127.0.0.1\n"
      + "weblogic.cluster.multicastAddress=237.0.0.1\nweblogic.cluster.interfaceAddress=127.0.0.1\n"
      + "weblogic.cluster.multicastPort=7777\nweblogic.httpd.clustering.enable=true\n"
      + "weblogic.httpd.session.persistentStoreType=replicated\n"
      + "weblogic.httpd.register.member=weblogic.cluster.ClusterJobsTest$Member\n"
      + "weblogic.httpd.session.timeoutSecs=2592000\nweblogic.httpd.session.invalidationIntervalSecs=1\n"
      + "weblogic.httpd.loadSequence.member=1\nweblogic.system.name=server";
    static HttpServerProcess a, b;

    @BeforeClass
    public static void start() throws Exception {
      a = new HttpServerProcess(SETTINGS + "A\n");
      b = new HttpServerProcess(SETTINGS + "B\n");
    }

    @AfterClass
    public static void stop() throws Exception {
      // bSessionsFollowTheirSecondary stops a, so stopping a here depends on whether it is still
      // alive.
      if (a.process.isAlive()) a.stop();
      b.stop();
    }

    @Test
    public void aMembersJoinAndAnswer() throws Exception {
      // Each server waits until it has logged the other joining, so the facts below list both
      // members.
      a.process.await("Member serverB ");
      b.process.await("Member serverA ");
      String facts = a.get("/member/facts");
      // The facts name the cluster, its addresses and the local attributes, and end with the
      // object bound in JNDI under weblogic.cluster.mycluster, as that object prints itself.
      assertTrue(facts, facts.startsWith("200 inCluster=true name=mycluster address=237.0.0.1 interface=127.0.0.1 "
        + "attributes=serverA (release " + Kernel.releaseVersion() + ") mo=Cluster mycluster at 237.0.0.1:7777"));
      assertTrue(facts, facts.contains("other members [serverB "));
    }

    @Test
    public void bSessionsFollowTheirSecondary() throws Exception {
      // The first request to a creates the session, with a as its primary and b as its secondary.
      HttpURLConnection c = a.open("/member");
      assertEquals("count=1", new String(c.getInputStream().readAllBytes()));
      // The cookie is kept as name=value, the part before the first ';', so it can be sent back as
      // is.
      String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
      RSID id = new RSID(cookie.substring(cookie.indexOf('=') + 1));
      assertEquals(a.port + " " + b.port, id.getPrimaryURL()[1] + " " + id.getSecondaryURL()[1]);
      Thread.sleep(1500); // a 30-day session outlives the reaper
      // a is the primary, so the same session goes on counting.
      assertEquals("count=2", get(a, cookie, false));
      // b is only the secondary, so it answers 999 and names the primary mismatch.
      assertTrue(get(b, cookie, false).matches("(?s)999 .*Inconsistent cookie, primary != me.*"));
      // The force header makes b accept the request anyway, and it starts a fresh session whose
      // count is 1.
      assertEquals("count=1", get(b, cookie, true));
      // With a gone, b serves the old cookie from its replica, continuing at 3. It reissues the
      // cookie with the same id, b as primary, and no secondary.
      a.stop();
      HttpURLConnection c2 = b.open("/member");
      c2.setRequestProperty("Cookie", cookie);
      assertEquals("count=3", new String(c2.getInputStream().readAllBytes()));
      // Splitting on '=' or ';' leaves the cookie value at index 1.
      RSID moved = new RSID(c2.getHeaderField("Set-Cookie").split("[=;]")[1]);
      assertEquals(id.id + " " + b.port + " null", moved.id + " " + moved.getPrimaryURL()[1] + " " + moved.getSecondaryURL());
      // b first sees a join, then drops it once a's heartbeats stop.
      b.process.await("Member serverA ");
      b.process.await(" left cluster mycluster: no heartbeat for ");
    }

    /**
     * A non-200 answer is returned as its code and error body, so the assertions compare text
     * instead of catching the exception getInputStream would throw.
     */
    static String get(HttpServerProcess s, String cookie, boolean force) throws Exception {
      HttpURLConnection c = s.open("/member");
      c.setRequestProperty("Cookie", cookie);
      if (force) c.setRequestProperty("X-WebLogic-Force-Cookie", "true");
      return c.getResponseCode() == 200 ? new String(c.getInputStream().readAllBytes())
        : c.getResponseCode() + " " + new String(c.getErrorStream().readAllBytes());
    }
  }

  /**
   * Joins the cluster as ClusterMain.initialize does after its licence check (the server then calls
   * ClusterMain.start); answers the cluster's facts at /member/facts, and counts a session's requests.
   */
  public static class Member extends HttpServlet {
    /**
     * Reads the server name and the cluster addresses from the configuration and sets the fields
     * through reflection. It registers this server's JVM with its load-balancing weight, then
     * calls ClusterManager.initialize with the listen port and the attributes. Any failure becomes
     * a ServletException carrying only the cause's toString.
     */
    public void init() throws ServletException {
      try {
        String name = T3Srvr.getT3Srvr().serverName();
        String address = Kernel.getConfig().getValue(ClusterMain.CLUSTER_MULTICAST_ADDR_PROPERTY_NAME);
        String ifc = Kernel.getConfig().getValue(ClusterMain.INTERFACE_ADDR_PROPERTY_NAME);
        ClusterMain.log = new LogOutputStream("Cluster");
        set("srvrLog", new LogOutputStream("Server"));
        ServerInfoManager.theOne().addServer(name, JVMID.localID(), ClusterMain.getLoadBalancingWeight());
        MemberAttributes attributes = new MemberAttributes(name, null, Kernel.releaseVersion(), null, null);
        set("attributes", attributes);
        set("clusterAddress", address);
        set("interfaceAddress", ifc);
        ClusterManager.initialize("mycluster", address, ifc, T3Srvr.getT3Srvr().getListener().getPort(), (byte) 1, attributes);
        set("clusterName", "mycluster");
      } catch (Exception e) {
        throw new ServletException(e.toString());
      }
    }

    /**
     * The fields are static, so the target object is null.
     */
    private static void set(String field, Object value) throws Exception {
      Field f = ClusterMain.class.getDeclaredField(field);
      f.setAccessible(true);
      f.set(null, value);
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
      // /member/facts arrives with "/facts" as its path info; any other path counts requests
      // instead.
      if ("/facts".equals(req.getPathInfo())) {
        try {
          res.getWriter().print("inCluster=" + ClusterMain.inCluster() + " name=" + ClusterMain.getName()
            + " address=" + ClusterMain.getAddress() + " interface=" + ClusterMain.getInterfaceAddress()
            + " attributes=" + ClusterMain.getLocalAttributes()
            + " mo=" + new InitialContext().lookup("weblogic.cluster.mycluster"));
        } catch (javax.naming.NamingException e) {
          throw new IOException(e.toString());
        }
        return;
      }
      // The count starts at 1 for a new session and grows by one per request.
      HttpSession s = req.getSession(true);
      Integer n = (Integer) s.getAttribute("count");
      s.setAttribute("count", n = Integer.valueOf(n == null ? 1 : n.intValue() + 1));
      res.getWriter().print("count=" + n);
    }
  }
}
