package weblogic.rjvm;

/**
 * The JVMs this one knows; so far, itself.
 */
public final class RJVMManager {

  private static final RJVMManager local = new RJVMManager();

  private RJVMManager() {}

  /** This JVM. */
  public static RJVMManager getLocalRJVM() {
    return local;
  }

  public JVMID getID() {
    return JVMID.localID();
  }
}
