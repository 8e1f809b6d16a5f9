package weblogic.utils;

/**
 * The class path of this Java virtual machine.
 */
public final class Classpath {

  private Classpath() {}

  /** The entries of java.class.path, separated by File.pathSeparator. */
  public static String get() {
    return System.getProperty("java.class.path");
  }
}
