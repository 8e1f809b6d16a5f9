package weblogic.common.internal;

/**
 * A resource a ResourceAllocator pools: it is told its pool, and destroyed for good when the pool
 * closes.
 */
public interface Manufacturable {
  void setResourceAllocator(ResourceAllocator pool);

  void destroy(boolean administrative);
}
