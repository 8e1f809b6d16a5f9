package weblogic.jdbc.common.internal;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.Serializable;
import java.util.Vector;

/**
 * A stream parameter of a remote statement, sent in its place: the client reads the stream in
 * blocks, and the server reads the blocks back as a stream.
 */
public final class BlockGetter implements Serializable {

  private final Vector blocks = new Vector();

  /** Reads up to length bytes of the stream, in blocks of blockSize. */
  public BlockGetter(InputStream in, int length, int blockSize) throws IOException {
    while (length > 0) {
      byte[] b = in.readNBytes(Math.min(length, blockSize));
      if (b.length == 0) break;
      blocks.add(b);
      length -= b.length;
    }
  }

  public InputStream getStream() {
    Vector streams = new Vector();
    for (int i = 0; i < blocks.size(); i++) streams.add(new ByteArrayInputStream((byte[]) blocks.get(i)));
    return new SequenceInputStream(streams.elements());
  }
}
