/*
 * Turns a throwable's stack trace into a string.
 */
package weblogic.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class StackTraceUtils {

  private StackTraceUtils() {}

  /** The text printStackTrace prints. */
  public static String throwable2StackTrace(Throwable t) {
    StringWriter sw = new StringWriter();
    // Printing into a StringWriter keeps the whole trace, causes included, in memory.
    t.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }
}
