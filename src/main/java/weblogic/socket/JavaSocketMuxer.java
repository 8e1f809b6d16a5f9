package weblogic.socket;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import weblogic.kernel.ExecuteRequest;
import weblogic.kernel.ExecuteThread;
import weblogic.kernel.Kernel;

/**
 * The socket muxer in plain Java: each pending read blocks on a reader thread of its own, puts
 * the bytes it gets in the socket's buffer and, once a message is complete, dispatches it on an
 * execute thread. Every 5 seconds, sockets idle past their timeout while waiting are closed.
 */
final class JavaSocketMuxer extends SocketMuxer {

  private static final class Record {
    long lastActive;
    boolean pending;
    boolean deleted;
  }

  private final Map records = Collections.synchronizedMap(new IdentityHashMap());
  private final ExecutorService readers = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "SocketReader");
    t.setDaemon(true);
    return t;
  });

  JavaSocketMuxer() {
    new Timer("SocketMuxer idle scan", true).schedule(new TimerTask() {
      public void run() {
        closeIdleSockets();
      }
    }, 5000, 5000);
  }

  public void register(MuxableSocket ms) {
    records.put(ms, new Record());
  }

  public void read(final MuxableSocket ms) {
    Socket s = ms.getRawSocket();
    if (s == null) return;
    final Record r = (Record) records.get(ms);
    if (r == null || s.isClosed()) {
      ms.hasException(new SocketException("Socket closed."));
      return;
    }
    synchronized (r) {
      r.lastActive = System.currentTimeMillis();
      r.pending = true;
    }
    readers.execute(() -> readMessage(ms, r));
  }

  /** Reads until the socket holds a complete message, then dispatches it. */
  private void readMessage(final MuxableSocket ms, Record r) {
    try {
      do {
        Socket s = ms.getRawSocket();
        if (s == null) return;
        InputStream in = s.getInputStream();
        byte[] b = ms.getBuffer();
        int off = ms.getBufferOffset();
        int n;
        while (true) {
          try {
            n = in.read(b, off, b.length - off);
            break;
          } catch (SocketTimeoutException e) {
            // a read timeout set on the socket for others' reads: keep waiting
          }
        }
        synchronized (r) {
          if (r.deleted) return;
          r.lastActive = System.currentTimeMillis();
        }
        if (n <= 0) {
          records.remove(ms);
          ms.endOfStream();
          return;
        }
        ms.incrementBufferOffset(n);
      } while (!ms.isMessageComplete());
      synchronized (r) {
        r.pending = false;
      }
      Kernel.execute(new ExecuteRequest() {
        public void execute(ExecuteThread thd) {
          ms.dispatch();
        }
      });
    } catch (Throwable t) {
      synchronized (r) {
        // a socket the muxer closed itself ends quietly
        if (r.deleted) return;
      }
      records.remove(ms);
      ms.hasException(t);
    }
  }

  public void cleanup(MuxableSocket ms) {
    if (ms.isClosed()) return;
    Record r = (Record) records.remove(ms);
    if (r != null) {
      synchronized (r) {
        r.deleted = true;
      }
    }
    try {
      ms.getSocket().close();
    } catch (IOException | NullPointerException e) {
      // already gone
    }
  }

  private void closeIdleSockets() {
    long now = System.currentTimeMillis();
    Object[] sockets;
    synchronized (records) {
      sockets = new ArrayList(records.keySet()).toArray();
    }
    for (int i = 0; i < sockets.length; i++) {
      MuxableSocket ms = (MuxableSocket) sockets[i];
      Record r = (Record) records.get(ms);
      int timeout = ms.getIdleTimeoutSecs();
      if (r == null || timeout == 0) continue;
      synchronized (r) {
        if (!r.pending || (now - r.lastActive) / 1000 <= timeout) continue;
        r.deleted = true;
      }
      records.remove(ms);
      try {
        ms.getSocket().close();
      } catch (IOException | NullPointerException e) {
        // already gone
      }
    }
  }
}
