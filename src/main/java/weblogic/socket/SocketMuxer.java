package weblogic.socket;

/**
 * Reads the server's connections and hands each complete message to its socket.
 */
public abstract class SocketMuxer {

  private static SocketMuxer muxer;

  public static synchronized SocketMuxer getMuxer() {
    if (muxer == null) muxer = new JavaSocketMuxer();
    return muxer;
  }

  /** Takes the socket on; called once before its first read. */
  public abstract void register(MuxableSocket ms);

  /** Waits for the socket's next bytes; the socket asks again after each dispatch. */
  public abstract void read(MuxableSocket ms);

  /** Forgets the socket and closes it. */
  public abstract void cleanup(MuxableSocket ms);
}
