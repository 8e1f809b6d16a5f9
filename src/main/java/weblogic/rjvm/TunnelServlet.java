package weblogic.rjvm;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weblogic.kernel.Kernel;
import weblogic.socket.JVMAbbrevSocket;
import weblogic.socket.JVMSocket;
import weblogic.socket.JVMSocketHTTPClient;
import weblogic.socket.MessageDispatcher;
import weblogic.socket.OutgoingMessage;

/**
 * The server's end of JVM connections tunnelled through HTTP, at /HTTPClnt/OP?ARG:
 * <pre>
 *   open?VERSION  a new connection when the version is compatible: "0 ID", else "6 TEXT"
 *   send?ID       the POSTed messages, each with its 4-byte length, go to the connection's dispatcher
 *   recv?ID       the messages the server has for the client, waiting up to 20 seconds for one
 *   close?ID      ends the connection
 * </pre>
 * A connection whose client has not polled for a minute is closed.
 */
public final class TunnelServlet extends HttpServlet {

  private static final long WAIT_MILLIS = 20000;
  private static final Hashtable tunnels = new Hashtable();
  private static int lastId;

  static {
    new Timer("Tunnel idle scan", true).schedule(new TimerTask() {
      public void run() {
        closeIdle();
      }
    }, WAIT_MILLIS, WAIT_MILLIS);
  }

  protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
    String op = req.getPathInfo();
    String arg = String.valueOf(req.getQueryString());
    if ("/open".equals(op)) {
      String reply;
      if (Kernel.compatible(arg)) {
        Tunnel t = new Tunnel();
        new JVMAbbrevSocket(t).setDispatcher(ConnectionManager.create(null));
        tunnels.put(t.id, t);
        reply = "0 " + t.id;
      } else {
        reply = "6 Incompatible versions - this server:" + Kernel.releaseVersion() + " client:" + arg;
      }
      reply(res, (reply + "\n").getBytes("ISO-8859-1"));
      return;
    }
    Tunnel t = (Tunnel) tunnels.get(arg);
    if (t == null) {
      res.sendError(HttpServletResponse.SC_NOT_FOUND);
    } else if ("/send".equals(op)) {
      JVMSocketHTTPClient.dispatchAll(t.dispatcher, t, req.getInputStream().readAllBytes());
      reply(res, new byte[0]);
    } else if ("/recv".equals(op)) {
      reply(res, t.take());
    } else if ("/close".equals(op)) {
      t.lost(new EOFException("Closed by the client"));
      reply(res, new byte[0]);
    } else {
      res.sendError(HttpServletResponse.SC_NOT_FOUND);
    }
  }

  private static void reply(HttpServletResponse res, byte[] body) throws IOException {
    res.setContentType("application/octet-stream");
    res.setContentLength(body.length);
    res.getOutputStream().write(body);
  }

  private static void closeIdle() {
    long now = System.currentTimeMillis();
    for (Enumeration e = tunnels.elements(); e.hasMoreElements(); ) {
      Tunnel t = (Tunnel) e.nextElement();
      if (now - t.lastPoll > 3 * WAIT_MILLIS) t.lost(new EOFException("The client stopped polling"));
    }
  }

  /** One tunnelled connection: what the server sends waits here for the client's poll. */
  static final class Tunnel implements JVMSocket {
    final String id;
    MessageDispatcher dispatcher;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private long lastPoll = System.currentTimeMillis();
    private boolean closed;

    Tunnel() {
      synchronized (tunnels) {
        id = String.valueOf(++lastId);
      }
    }

    public void connect(java.net.InetAddress addr, int port) throws IOException {
      throw new IOException("A tunnel is opened by its client");
    }

    public void setProtocolNumber(byte prt) {
    }

    public void setDispatcher(MessageDispatcher md) {
      dispatcher = md;
    }

    public synchronized void sendMsg(OutgoingMessage msg) throws IOException {
      if (closed) throw new IOException("Attempt to send message on closed socket");
      msg.writeTo(out);
      notifyAll();
    }

    /** The messages waiting, after a wait for one when there are none. */
    synchronized byte[] take() {
      lastPoll = System.currentTimeMillis();
      try {
        long end = lastPoll + WAIT_MILLIS;
        for (long left; out.size() == 0 && !closed && (left = end - System.currentTimeMillis()) > 0; ) wait(left);
      } catch (InterruptedException e) {
        // answer with what there is
      }
      byte[] b = out.toByteArray();
      out.reset();
      lastPoll = System.currentTimeMillis();
      return b;
    }

    void lost(Throwable t) {
      close();
      dispatcher.gotExceptionReceiving(this, t);
    }

    public synchronized void close() {
      closed = true;
      tunnels.remove(id);
      notifyAll();
    }
  }
}
