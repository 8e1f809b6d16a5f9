/*
 * Identifies a queue only by its name. equals and hashCode both use the name, so separate
 * instances for one queue compare equal and hash alike, which lets them serve as map keys.
 */
package weblogic.jms.common;

import java.io.Serializable;

import javax.jms.Queue;

/**
 * A queue, known by its name.
 */
public class DestinationImpl implements Queue, Serializable {

  private final String name;

  public DestinationImpl(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public String getQueueName() {
    return name;
  }

  public boolean equals(Object o) {
    return o instanceof DestinationImpl && ((DestinationImpl) o).name.equals(name);
  }

  public int hashCode() {
    return name.hashCode();
  }

  public String toString() {
    return name;
  }
}
