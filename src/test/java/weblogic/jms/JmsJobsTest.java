/*
 * Starts one server with JMS enabled and a servlet registered under the path "jmsjobs", and shares
 * it between two tests. One test runs the client program's "queues" job over t3; the other runs
 * the servlet's "server" job over HTTP. Both compare what comes back with one expected transcript.
 * The restart test starts and stops its own two servers around a shared temporary store directory.
 * start builds the shared server before any test, and stop ends it after the last test.
 */
package weblogic.jms;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import weblogic.JavaProcess;
import weblogic.t3.srvr.HttpServerProcess;

/**
 * The queue jobs, run by a client program over t3 and by a servlet in the server, against the
 * server started as the README starts it with JMS enabled.
 */
public class JmsJobsTest {

  /**
   * Properties text, one setting per line; tests append further lines such as the store directory.
   */
  static final String SETTINGS = "weblogic.jms.enable=true\nweblogic.httpd.register.jmsjobs=weblogic.jms.JmsClient$Servlet\n";
  /**
   * The job's output line by line. The servlet's job prints the same lines and then adds its
   * connection-consumer line.
   */
  static final String QUEUE_JOBS = "received: order 1\nreceived: order 2\nreceived: order 3\nmap: pen 2 true\n"
    + "by priority: high mid low\nnoWait: null\ntimeout: null true\nlisteners: 6 [e0, e1, e2, e3, e4, e5]\nselected: a | b | c | d | e |\n"
    + "invalid: javax.jms.InvalidSelectorException\nreply: re: ping\ngone: javax.jms.InvalidDestinationException\n"
    + "browse: x1 x3, then received x1 x2 x3\nclosed receiver: [null], other receiver: j1\nlistener had: 2\n"
    + "first: k1 k2, after recover: k1 true k2, after acknowledge: null\n";

  static HttpServerProcess server;

  @BeforeClass
  public static void start() throws Exception {
    server = new HttpServerProcess(SETTINGS);
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  /**
   * Runs JmsClient in a separate JVM. The exit code must be 0, with the output as the failure
   * message. The regex then drops every whole line holding ":<I> <" or ":<W> <", so only the job's
   * own lines are compared.
   */
  static String client(String job, int port) throws Exception {
    JavaProcess p = JavaProcess.run("-cp", JavaProcess.CLASSPATH, "weblogic.jms.JmsClient", job, "t3://127.0.0.1:" + port);
    assertEquals(p.output(), 0, p.waitFor());
    return p.output().replaceAll("(?m)^.*:<[IW]> <.*\n", ""); // the client's log
  }

  @Test
  public void queueJobsOverT3() throws Exception {
    assertEquals(QUEUE_JOBS, client("queues", server.port));
  }

  @Test
  public void queueJobsAndAConnectionConsumerInAServlet() throws Exception {
    assertEquals("200 " + QUEUE_JOBS + "connection consumer: 10 messages, 10 distinct, in several sessions\n",
                 server.get("/jmsjobs?job=server"));
    // An empty store directory after the servlet's job means no message was left unacknowledged.
    assertEquals(0, new File(server.home, "myserver/jmsstore").list().length); // all acknowledged
  }

  @Test
  public void persistentMessagesOutliveARestart() throws Exception {
    File store = Files.createTempDirectory("jmsstore").toFile();
    // Both servers get the same storeDir, so the second one starts from whatever the first one
    // persisted.
    HttpServerProcess first = new HttpServerProcess(SETTINGS + "weblogic.jms.storeDir=" + store + "\n");
    assertEquals("persist: p1\n", client("persist", first.port));
    // The first server is stopped before the second starts, so p2 and p3 can only come from the
    // store.
    first.stop();
    HttpServerProcess second = new HttpServerProcess(SETTINGS + "weblogic.jms.storeDir=" + store + "\n");
    try {
      assertEquals("restarted: p2 p3\n", client("restarted", second.port));
      // The "restarted" job consumed everything, so nothing may remain stored.
      assertEquals(0, store.list().length);
    } finally {
      second.stop();
      // File.delete removes a directory only when it is empty, which the assertion above has just
      // checked.
      store.delete();
    }
  }
}
