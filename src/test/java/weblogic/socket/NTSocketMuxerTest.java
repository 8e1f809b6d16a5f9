package weblogic.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import weblogic.t3.srvr.HttpServerProcess;

/**
 * The native muxer's jobs against the server started with native I/O on and the stand-in library.
 */
public class NTSocketMuxerTest {

  static final String NATIVE = "weblogic.system.nativeIO.enable=true\n";
  static HttpServerProcess server;

  @BeforeClass
  public static void start() throws Exception {
    server = new HttpServerProcess(NATIVE + "weblogic.system.nativeIO.verboseMallocs=true\n"
      + "weblogic.httpd.register.echo=weblogic.servlet.TestServlets$Echo\n"
      + "weblogic.httpd.keepAliveSecs=1\nweblogic.httpd.verbose=true\n",
      "-Djava.library.path=" + System.getProperty("native.dir"), "-Dweblogic.NTSocketReaders=3");
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  /** Sends the parts with pauses between them; returns what comes back up to the text. */
  static String send(Socket s, String until, String... parts) throws Exception {
    for (String part : parts) {
      s.getOutputStream().write(part.getBytes());
      Thread.sleep(200);
    }
    StringBuilder got = new StringBuilder();
    InputStream in = s.getInputStream();
    for (int c; got.indexOf(until) < 0 && (c = in.read()) >= 0; ) got.append((char) c);
    return got.toString();
  }

  @Test
  public void servesHttpThroughTheNativeMuxer() throws Exception {
    assertTrue(server.process.output().contains("read through the native library wlntio"));
    try (Socket s = new Socket("127.0.0.1", server.port)) {
      String get = "GET /index.html HTTP/1.1\r\nHost: h\r\n\r\n";
      assertTrue(send(s, "</html>\n", get).startsWith("HTTP/1.1 200"));
      assertTrue(send(s, "</html>\n", get).startsWith("HTTP/1.1 200"));
    }
    try (Socket s = new Socket("127.0.0.1", server.port)) {
      assertTrue(send(s, "init=", "POST /echo HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded\r\n",
                      "Content-Length: 8\r\n\r\nna", "me=ab", "c").contains("param name=abc\n"));
    }
  }

  @Test
  public void bodyBytesReadWithTheHeadersDoNotCountAsHeaders() throws Exception {
    String body = "name=" + "x".repeat(20000);
    String reply = server.raw("POST /echo HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: "
                              + body.length() + "\r\n\r\n" + body);
    assertTrue(reply, reply.startsWith("HTTP/1.0 200") && reply.contains("param name=xxx"));
  }

  @Test
  public void readerCountFromSystemProperty() throws Exception {
    server.raw("GET / HTTP/1.0\r\n\r\n");
    server.process.await("Allocating: '3' NT reader threads");
  }

  @Test
  public void idleAndResetConnectionsCloseAndNoRecordsStay() throws Exception {
    try (Socket s = new Socket("127.0.0.1", server.port)) {
      s.setSoTimeout(10000);
      send(s, "</html>\n", "GET /index.html HTTP/1.1\r\nHost: h\r\n\r\n");
      long t = System.currentTimeMillis();
      assertEquals(-1, s.getInputStream().read());
      assertTrue(System.currentTimeMillis() - t > 1000);
    }
    assertNoRecords();
    Socket reset = new Socket("127.0.0.1", server.port);
    send(reset, "</html>\n", "GET /index.html HTTP/1.1\r\nHost: h\r\n\r\n");
    reset.setSoLinger(true, 0);
    reset.close();
    server.process.await("Connection failure\njava.net.SocketException: Connection reset by peer");
    for (int i = 0; i < 200; i++) assertTrue(server.raw("GET / HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 302"));
    assertNoRecords();
  }

  @Test
  public void connectionClosedByTheServerLeavesNoRecord() throws Exception {
    try (Socket s = new Socket("127.0.0.1", server.port)) { // GIOP 1.0: a CancelRequest, then CloseConnection
      s.getOutputStream().write("GIOP\1\0\0\2\0\0\0\4\0\0\0\7GIOP\1\0\0\5\0\0\0\0".getBytes("ISO-8859-1"));
      s.setSoTimeout(10000);
      assertEquals(-1, s.getInputStream().read());
    }
    assertNoRecords();
  }

  /** The native records left, as the last line of the library's verbose log counts them. */
  static void assertNoRecords() throws Exception {
    int n = -1;
    for (int i = 0; i < 30 && n != 0; i++) {
      Thread.sleep(100);
      Matcher m = Pattern.compile("(\\d+) live").matcher(server.process.output());
      while (m.find()) n = Integer.parseInt(m.group(1));
    }
    assertEquals(0, n);
  }

  @Test
  public void missingLibraryFallsBackToTheJavaMuxer() throws Exception {
    HttpServerProcess other = new HttpServerProcess(NATIVE, "-Djava.library.path=/nonexistent");
    try {
      assertTrue(other.get("/index.html").startsWith("200"));
      other.process.await("no wlntio in java.library.path");
      other.process.await("read by the Java socket muxer");
    } finally {
      other.stop();
    }
  }
}
