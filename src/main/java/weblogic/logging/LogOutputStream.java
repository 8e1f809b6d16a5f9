package weblogic.logging;

import java.io.PrintStream;
import java.util.Date;

/**
 * The log of one subsystem. Each message goes to the server log (the console) tagged with the
 * time, its severity and the subsystem's name, e.g.
 * <pre>Thu Dec 17 18:10:38 UTC 2026:&lt;I&gt; &lt;HTTP&gt; message</pre>
 */
public class LogOutputStream {

  private static final PrintStream out = System.out;

  private final String subsystem;

  public LogOutputStream(String subsystem) {
    this.subsystem = subsystem;
  }

  public void debug(String msg) { write("D", msg, null); }

  public void info(String msg) { write("I", msg, null); }

  public void warning(String msg) { write("W", msg, null); }

  public void error(String msg) { write("E", msg, null); }

  public void error(String msg, Throwable t) { write("E", msg, t); }

  public void alert(String msg) { write("A", msg, null); }

  public void alert(String msg, Throwable t) { write("A", msg, t); }

  public void critical(String msg, Throwable t) { write("C", msg, t); }

  public void security(String msg) { write("S", msg, null); }

  public void log(String msg) { write("I", msg, null); }

  public void log(String msg, Throwable t) { write("I", msg, t); }

  private void write(String severity, String msg, Throwable t) {
    synchronized (out) {
      out.println(new Date() + ":<" + severity + "> <" + subsystem + "> " + msg);
      if (t != null) t.printStackTrace(out);
      out.flush();
    }
  }
}
