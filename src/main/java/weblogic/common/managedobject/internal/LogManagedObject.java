package weblogic.common.managedobject.internal;

/**
 * The management view of a log: its name.
 */
public class LogManagedObject {

  private final String name;

  public LogManagedObject(String name) {
    this.name = name;
  }

  public String toString() {
    return name;
  }
}
