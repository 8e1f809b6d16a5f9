package weblogic.cluster.replication;

import java.io.Serializable;

/**
 * The id of a replicated object, the same for its primary and its secondary; written as the
 * decimal number.
 */
public final class ROID implements Serializable {

  private final long id;

  public ROID(long id) {
    this.id = id;
  }

  public boolean equals(Object o) {
    return o instanceof ROID && ((ROID) o).id == id;
  }

  public int hashCode() {
    return Long.hashCode(id);
  }

  public String toString() {
    return Long.toString(id);
  }
}
