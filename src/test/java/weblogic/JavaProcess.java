package weblogic;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A child JVM run the way the README runs the server and the tools, with its output collected.
 */
public class JavaProcess {

  /** The class path of this test JVM: the product, the stand-ins, the tests and the libraries. */
  public static final String CLASSPATH = System.getProperty("java.class.path");
  public static final String ACL = System.getProperty("acl.dir");
  public static final String BOOT = System.getProperty("boot.dir");

  private final Process process;
  private final StringBuffer output = new StringBuffer();

  public JavaProcess(File dir, String... args) throws IOException {
    List<String> cmd = new ArrayList<String>();
    cmd.add(System.getProperty("java.home") + "/bin/java");
    cmd.add("-Xbootclasspath/a:" + ACL);
    cmd.addAll(Arrays.asList(args));
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
    if (dir != null) pb.directory(dir);
    process = pb.start();
    Thread reader = new Thread() {
      public void run() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
          for (String line; (line = in.readLine()) != null; ) {
            synchronized (output) {
              output.append(line).append('\n');
              output.notifyAll();
            }
          }
        } catch (IOException e) {
          // the process ended
        }
      }
    };
    reader.setDaemon(true);
    reader.start();
  }

  /** Runs a main class to its end; returns its exit status. */
  public static JavaProcess run(String... args) throws Exception {
    JavaProcess p = new JavaProcess(null, args);
    p.waitFor();
    return p;
  }

  /** Waits until the output holds the text; fails after 30 seconds, or soon after an exit. */
  public void await(String text) throws InterruptedException {
    long end = System.currentTimeMillis() + 30000;
    synchronized (output) {
      while (output.indexOf(text) < 0) {
        if (System.currentTimeMillis() > end) throw new AssertionError("No '" + text + "' in:\n" + output);
        if (!process.isAlive()) end = Math.min(end, System.currentTimeMillis() + 500);
        output.wait(200);
      }
    }
  }

  public void send(String line) throws IOException {
    OutputStream out = process.getOutputStream();
    out.write((line + "\n").getBytes());
    out.flush();
  }

  public int waitFor() throws InterruptedException {
    if (!process.waitFor(60, TimeUnit.SECONDS)) {
      process.destroyForcibly();
      throw new AssertionError("Still running:\n" + output());
    }
    Thread.sleep(100); // the last lines
    return process.exitValue();
  }

  public boolean isAlive() {
    return process.isAlive();
  }

  public void kill() {
    process.destroyForcibly();
  }

  public String output() {
    synchronized (output) {
      return output.toString();
    }
  }
}
