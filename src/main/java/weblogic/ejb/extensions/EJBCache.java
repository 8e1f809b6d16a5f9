package weblogic.ejb.extensions;

/**
 * The bean instances a home keeps in memory.
 */
public interface EJBCache {
  /** How many beans it holds. */
  int getSize();
  /** How many beans it may hold. */
  int getCapacity();
  void setCapacity(int capacity);
}
