package weblogic.socket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

import weblogic.kernel.ExecuteRequest;
import weblogic.kernel.ExecuteThread;
import weblogic.kernel.Kernel;
import weblogic.servlet.internal.ChunkUtils;

/**
 * A JVM connection tunnelled through HTTP, for where only HTTP gets through: each message is
 * POSTed to the server's /HTTPClnt/send, and execute, run on an execute thread, polls
 * /HTTPClnt/recv for the messages the server has for it until the connection closes.
 * /HTTPClnt/open takes the login ("CODE TEXT", code 0 with the connection's id as its text) and
 * /HTTPClnt/close ends the connection, also when the JVM ends.
 */
public class JVMSocketHTTPClient implements JVMSocket, ExecuteRequest {

  private String base;
  private String id;
  private MessageDispatcher dispatcher;
  private volatile boolean closed = true;

  public void connect(InetAddress addr, int port) throws IOException {
    // the host name the address was made from ("NAME/IP"), for HTTPS to verify; else its IP
    base = scheme() + "://" + addr.toString().replaceFirst("^/|/.*", "") + ":" + port + "/HTTPClnt/";
    String line = new String(call("open", Kernel.releaseVersion(), null), "ISO-8859-1").trim();
    String msg = Login.checkLoginSuccess(line);
    if (msg != null) throw new UnrecoverableConnectException(msg);
    id = line.substring(2);
    closed = false;
    Runtime.getRuntime().addShutdownHook(new Thread(this::close));
  }

  /** Does one operation of the tunnel and returns the body of its reply. */
  private byte[] call(String op, String arg, byte[] body) throws IOException {
    HttpURLConnection c = open(new URL(base + op + "?" + arg));
    c.setUseCaches(false);
    if (body != null) {
      c.setRequestMethod("POST");
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/octet-stream");
      c.setFixedLengthStreamingMode(body.length); // never sent twice
      OutputStream out = c.getOutputStream();
      out.write(body);
      out.close();
    }
    if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
      throw new IOException("Tunnel " + op + " answered HTTP " + c.getResponseCode());
    }
    InputStream in = c.getInputStream();
    try {
      return in.readAllBytes();
    } finally {
      in.close();
    }
  }

  protected String scheme() {
    return "http";
  }

  protected HttpURLConnection open(URL url) throws IOException {
    return (HttpURLConnection) url.openConnection();
  }

  public void setProtocolNumber(byte prt) {
  }

  public void setDispatcher(MessageDispatcher md) {
    dispatcher = md;
  }

  public synchronized void sendMsg(OutgoingMessage msg) throws IOException {
    if (closed) throw new IOException("Attempt to send message on closed socket");
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    msg.writeTo(b);
    call("send", id, b.toByteArray());
  }

  /** Polls for the server's messages and dispatches them, until the connection closes. */
  public void execute(ExecuteThread thd) {
    try {
      while (!closed) {
        byte[] b = call("recv", id, null);
        dispatchAll(dispatcher, this, b);
      }
    } catch (IOException e) {
      if (!closed) {
        closed = true;
        dispatcher.gotExceptionReceiving(this, e);
      }
    }
  }

  /** Hands each message of the bytes, as the socket's, to the dispatcher. */
  public static void dispatchAll(MessageDispatcher md, JVMSocket s, byte[] b) throws IOException {
    for (int off = 0; off < b.length; ) {
      int len = (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
      if (len < 4 || off + len > b.length) throw new IOException("Invalid message length: " + len);
      Chunk head = Chunk.getChunk();
      ChunkUtils.bytes2chunk(head, b, off, len);
      md.dispatch(s, ChunkedInputStream.newChunkedInputStream().init(head, len, 4));
      off += len;
    }
  }

  public void close() {
    if (closed) return;
    closed = true;
    try {
      call("close", id, null);
    } catch (IOException e) {
      // the server forgets it anyway
    }
  }

  public String toString() {
    return base + " " + id;
  }
}
