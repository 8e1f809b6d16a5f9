/*
 * Checks how an HTTP connection finds the end of a request's headers and how it parses them. One
 * loopback client socket is opened for the whole class, and each MuxableSocketHTTP is built from
 * it together with the request bytes under test. isMessageComplete reports whether the headers
 * have ended. parseHttpHeaders fills a ServletRequestImpl, returns the request line, returns null
 * for a request line it refuses, and throws ProtocolException for malformed headers.
 */
package weblogic.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ProtocolException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import weblogic.servlet.internal.ServletRequestImpl;

/**
 * How a connection finds the end of a request's headers and parses them.
 */
public class HttpHeaderParsingTest {

  static ServerSocket server;
  static Socket client;

  @BeforeClass
  public static void connect() throws Exception {
    // Port 0 lets the system choose a free port.
    server = new ServerSocket(0);
    client = new Socket("127.0.0.1", server.getLocalPort());
  }

  @AfterClass
  public static void close() throws Exception {
    client.close();
    server.close();
  }

  static MuxableSocketHTTP request(String bytes) throws Exception {
    // ISO-8859-1 turns each character into exactly one byte.
    return new MuxableSocketHTTP(client, bytes.getBytes("ISO-8859-1"));
  }

  @Test
  public void theHeadersEndAtABlankLine() throws Exception {
    assertTrue(request("GET / HTTP/1.0\r\n\r\n").isMessageComplete());
    assertTrue(request("GET / HTTP/1.0\n\n").isMessageComplete());
    // Bytes after the blank line are the body and do not keep the headers from being complete.
    assertTrue(request("GET / HTTP/1.0\r\nHost: x\r\n\r\nbody").isMessageComplete());
    // Without a blank line the headers are not complete.
    assertTrue(!request("GET / HTTP/1.0\r\nHost: x\r\n").isMessageComplete());
  }

  @Test
  public void aLeadingBlankLineIsSkipped() throws Exception {
    MuxableSocketHTTP m = request("\r\nGET /a HTTP/1.1\r\nHost: h\r\nX-Y: z\r\n\r\n");
    ServletRequestImpl req = new ServletRequestImpl(client);
    // The leading line break is skipped, and the request line is returned without its line ending.
    assertEquals("GET /a HTTP/1.1", m.parseHttpHeaders(req));
    assertEquals("h", req.getHeader("Host"));
    // Header lookup ignores case, so "x-y" finds X-Y.
    assertEquals("z", req.getHeader("x-y"));
  }

  @Test
  public void linesMayEndInLineFeedsAlone() throws Exception {
    ServletRequestImpl req = new ServletRequestImpl(client);
    assertEquals("GET /b HTTP/1.0", request("GET /b HTTP/1.0\nA:1\nB: 2\n\n").parseHttpHeaders(req));
    // "A:1", with no space after the colon, still gives the value "1".
    assertEquals("1", req.getHeader("A"));
    assertEquals("2", req.getHeader("B"));
  }

  @Test
  public void aRequestLineEndingInTwoCarriageReturnsIsRefused() throws Exception {
    // Two carriage returns before the line feed make the parse return null.
    assertNull(request("GET / HTTP/1.0\r\r\nHost: x\r\n\r\n").parseHttpHeaders(new ServletRequestImpl(client)));
  }

  @Test
  public void aHeaderCutOffAfterItsColonIsMalformed() throws Exception {
    try {
      request("GET / HTTP/1.0\r\nHost:").parseHttpHeaders(new ServletRequestImpl(client));
      fail("parsed");
    } catch (ProtocolException e) {
      // Headers that end right after a colon give this message.
      assertEquals("malformed HTTP headers", e.getMessage());
    }
  }
}
