package weblogic.socket;

import java.util.Stack;

/**
 * A pooled buffer of 4096 bytes; chunks are linked into lists through next.
 */
public final class Chunk {

  public static final int CHUNK_SIZE = 4096;
  private static final int POOL_MAX = 1024;
  private static final Stack pool = new Stack();

  public final byte[] buf = new byte[CHUNK_SIZE];
  /** The number of bytes of buf in use. */
  public int end;
  public Chunk next;

  private Chunk() {}

  /** An empty chunk. */
  public static Chunk getChunk() {
    synchronized (pool) {
      if (!pool.isEmpty()) return (Chunk) pool.pop();
    }
    return new Chunk();
  }

  /** Gives the chunk back to the pool; it must not be used after. */
  public static void releaseChunk(Chunk c) {
    c.end = 0;
    c.next = null;
    synchronized (pool) {
      if (pool.size() < POOL_MAX) pool.push(c);
    }
  }
}
