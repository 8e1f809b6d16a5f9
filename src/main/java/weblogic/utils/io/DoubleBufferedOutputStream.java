package weblogic.utils.io;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

/**
 * An output stream with a buffer of the given size in bytes.
 */
public class DoubleBufferedOutputStream extends BufferedOutputStream {
  public DoubleBufferedOutputStream(OutputStream out, int size) {
    super(out, size);
  }
}
