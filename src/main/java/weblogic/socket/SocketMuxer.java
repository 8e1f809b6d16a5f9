package weblogic.socket;

import java.io.IOException;

import weblogic.common.internal.LogOutputStream;
import weblogic.t3.services.BooleanProperty;
import weblogic.t3.services.ConfigDef;
import weblogic.t3.services.ConfigurationException;

/**
 * Reads the server's connections and hands each complete message to its socket.
 */
public abstract class SocketMuxer {

  protected static final BooleanProperty nativeMuxerProp = new BooleanProperty(
    "weblogic.system.nativeIO.enable", "Reads the sockets through the native I/O library wlntio", false);

  protected static final BooleanProperty verboseMallocProp = new BooleanProperty(
    "weblogic.system.nativeIO.verboseMallocs", "Logs the native I/O library's records as they come and go", false);

  private static SocketMuxer muxer;

  public static void declareProperties(ConfigDef config) throws ConfigurationException {
    config.addProperty(nativeMuxerProp);
    config.addProperty(verboseMallocProp);
  }

  /** The native muxer when native I/O is on and its library loads, else the Java muxer. */
  public static synchronized SocketMuxer getMuxer() {
    if (muxer == null) {
      LogOutputStream log = new LogOutputStream("SocketMuxer");
      if (nativeMuxerProp.getValue()) {
        try {
          muxer = new NTSocketMuxer();
          log.info("Native I/O: the sockets are read through the native library wlntio");
        } catch (IOException | UnsatisfiedLinkError e) {
          log.error("Native I/O is enabled, but the native library wlntio cannot be used: " + e);
        }
      }
      if (muxer == null) {
        muxer = new JavaSocketMuxer();
        log.info("The sockets are read by the Java socket muxer");
      }
    }
    return muxer;
  }

  /** Takes the socket on; called once before its first read. */
  public abstract void register(MuxableSocket ms);

  /** Waits for the socket's next bytes; the socket asks again after each dispatch. */
  public abstract void read(MuxableSocket ms);

  /** Forgets the socket and closes it. */
  public abstract void cleanup(MuxableSocket ms);
}
