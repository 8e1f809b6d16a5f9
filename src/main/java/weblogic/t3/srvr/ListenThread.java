/*
 * Opens a server socket on the port and bind address from the settings, then accepts connections
 * until that socket is closed. Each accepted socket is passed to the kernel as an execute request,
 * which sets the first-read timeout and hands the socket to the socket manager. Refusals, I/O
 * failures and other errors are logged and that socket is closed. bind() must run before start(),
 * since run() reads serverSocket; shutdown() closes it to end the loop.
 */
package weblogic.t3.srvr;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

import weblogic.common.internal.LogOutputStream;
import weblogic.kernel.ExecuteRequest;
import weblogic.kernel.ExecuteThread;
import weblogic.kernel.Kernel;
import weblogic.security.net.FilterException;
import weblogic.socket.JVMSocketManager;
import weblogic.t3.services.Config;
import weblogic.t3.services.ConfigurationException;
import weblogic.t3.services.IntegerProperty;
import weblogic.t3.services.StringProperty;

/**
 * Accepts the connections of the listen port and hands each, on an execute thread, to the socket
 * manager, which finds its protocol.
 */
public class ListenThread extends Thread {

  /**
   * Port 0 lets the system pick a free port; bind() then stores the port actually chosen.
   */
  static final IntegerProperty listenPortProp = new IntegerProperty(
    "weblogic.system.listenPort", "TCP port at which the server listens for connections; 0 for any free port",
    7001, 0, 65535);
  static final StringProperty bindAddrProp = new StringProperty(
    "weblogic.system.bindAddr", "Address the server listens on; all addresses when not set", null);
  static final IntegerProperty loginTimeoutProp = new IntegerProperty(
    "weblogic.login.readTimeoutMillis",
    "Milliseconds to wait for a new connection's first bytes; 0 to wait for ever", 5000, 0, 100000);

  protected int port;
  protected InetAddress bindAddr;
  protected final LogOutputStream log = new LogOutputStream(getName());
  private ServerSocket serverSocket;
  private final Latch whenBound = new Latch();

  /** The listener of the listen port and address of the settings. */
  ListenThread(ThreadGroup tg, String name) throws IOException {
    super(tg, name);
    setDaemon(true);
    port = listenPortProp.getValue();
    String addr = bindAddrProp.getValue();
    // An unset or blank address leaves bindAddr null, which binds all local addresses; a name is
    // resolved here, so an unknown host fails construction with an IOException.
    bindAddr = addr == null || addr.trim().length() == 0 ? null : InetAddress.getByName(addr.trim());
  }

  static void declareProperties(Config config) throws ConfigurationException {
    config.addProperty(listenPortProp);
    config.addProperty(bindAddrProp);
    config.addProperty(loginTimeoutProp);
  }

  /** Opens the listen port. */
  void bind() throws IOException {
    serverSocket = newServerSocket(port);
    // Replaces a requested 0 with the assigned port, so getPort and the log show the real one.
    port = serverSocket.getLocalPort();
    log.info("Listening on port " + port + (bindAddr == null ? "" : " of " + bindAddr.getHostAddress()));
  }

  ServerSocket newServerSocket(int port) throws IOException {
    ServerSocket s = bindAddr == null ? new ServerSocket(port, 50) : new ServerSocket(port, 50, bindAddr);
    // Released as soon as the socket exists, before bind() logs; later calls leave the count at
    // zero.
    getWhenBound().done();
    return s;
  }

  /** Released once the listen socket is made. */
  public Latch getWhenBound() {
    return whenBound;
  }

  /**
   * A one-shot gate: done() counts down from 1, so every waiter in await() is released by the
   * first call.
   */
  public static final class Latch extends CountDownLatch {
    Latch() {
      super(1);
    }

    public void done() {
      countDown();
    }
  }

  public int getLoginTimeout() {
    return loginTimeoutProp.getValue();
  }

  public int getPort() {
    return port;
  }

  public InetAddress getBindAddress() {
    return bindAddr;
  }

  public void run() {
    // After shutdown closes the socket, accept throws; the closed check keeps that out of the
    // error log and the loop ends.
    while (!serverSocket.isClosed()) {
      final Socket s;
      try {
        s = serverSocket.accept();
      } catch (IOException e) {
        if (!serverSocket.isClosed()) log.error("Failure accepting a connection", e);
        continue;
      }
      Kernel.execute(new ExecuteRequest() {
        public void execute(ExecuteThread thd) {
          try {
            // Bounds each read, so a client that connects and sends nothing is dropped after, by
            // default, 5000 ms; 0 waits forever.
            s.setSoTimeout(getLoginTimeout());
            JVMSocketManager.accept(s);
          } catch (FilterException e) {
            log.security("Connection refused: " + e.getMessage());
            close(s);
          } catch (IOException e) {
            log.info("Connection from " + s.getInetAddress().getHostAddress() + " dropped: " + e);
            close(s);
          } catch (Throwable t) {
            log.error("Failure on a connection from " + s.getInetAddress().getHostAddress(), t);
            close(s);
          }
        }
      });
    }
  }

  private static void close(Socket s) {
    try {
      s.close();
    } catch (IOException e) {
      // already closed
    }
  }

  /** Stops accepting connections. */
  void shutdown() {
    try {
      serverSocket.close();
    } catch (IOException e) {
      // already closed
    }
  }
}
