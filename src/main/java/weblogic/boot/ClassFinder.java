package weblogic.boot;

/**
 * Finds resources, class files among them, along a search path.
 */
public interface ClassFinder {
  /** The resource of that '/'-separated name, or null when the path has none. */
  Source getSource(String name);
}
