package weblogic.common.internal;

import weblogic.common.LicenseNotFoundException;

/**
 * The licence lookup. No licence store ships with the server and none is ever made, so no entry
 * is found and every check refuses.
 */
public final class ServerUtil {

  private ServerUtil() {}

  /** The licence entry for the named part. */
  public static Entry findFile(String name) {
    return new Entry(name);
  }

  public static final class Entry {
    private final String name;

    Entry(String name) {
      this.name = name;
    }

    /** Refuses unless a licence entry for the part exists and checks out. */
    public void checkAccess(int level, long time) {
      throw new LicenseNotFoundException("No licence found for " + name);
    }
  }
}
