package weblogic.socket;

import java.io.InputStream;

/**
 * A message of a JVM connection, read from its chunks. Compile-only here: the RJVM issue makes
 * it.
 */
public abstract class ChunkedInputStream extends InputStream {

  public static ChunkedInputStream newChunkedInputStream() {
    throw new UnsupportedOperationException("JVM messages are not available yet");
  }

  public abstract ChunkedInputStream init(Chunk head, int length, int skip);
}
