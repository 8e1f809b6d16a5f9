package weblogic.servlet.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import weblogic.socket.Chunk;

/**
 * Appends to and writes out lists of chunks. The appending methods take any chunk of a list and
 * add at its end, taking new chunks from the pool as the last fills.
 */
public final class ChunkUtils {

  private ChunkUtils() {}

  public static Chunk getEnd(Chunk c) {
    while (c.next != null) c = c.next;
    return c;
  }

  private static Chunk room(Chunk c) {
    c = getEnd(c);
    if (c.end == c.buf.length) {
      c.next = Chunk.getChunk();
      c = c.next;
    }
    return c;
  }

  public static void byte2chunk(Chunk c, byte b) {
    c = room(c);
    c.buf[c.end++] = b;
  }

  public static void bytes2chunk(Chunk c, byte[] b, int off, int len) {
    while (len > 0) {
      c = room(c);
      int n = Math.min(len, c.buf.length - c.end);
      System.arraycopy(b, off, c.buf, c.end, n);
      c.end += n;
      off += n;
      len -= n;
    }
  }

  /** One byte per char: the low eight bits. */
  public static void str2chunk(Chunk c, String s) {
    for (int i = 0, n = s.length(); i < n; ) {
      c = room(c);
      while (i < n && c.end < c.buf.length) c.buf[c.end++] = (byte) s.charAt(i++);
    }
  }

  /** Appends len bytes of the stream, or all of it when len is -1; returns the count. */
  public static int is2chunk(Chunk c, InputStream in, int len) throws IOException {
    int total = 0;
    while (len != 0) {
      c = room(c);
      int want = c.buf.length - c.end;
      if (len > 0) want = Math.min(want, len);
      int n = in.read(c.buf, c.end, want);
      if (n < 0) break;
      c.end += n;
      total += n;
      if (len > 0) len -= n;
    }
    return total;
  }

  public static void writeChunks(Chunk c, OutputStream out) throws IOException {
    for (; c != null; c = c.next) {
      if (c.end > 0) out.write(c.buf, 0, c.end);
    }
    out.flush();
  }
}
