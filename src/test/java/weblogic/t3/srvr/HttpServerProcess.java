package weblogic.t3.srvr;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weblogic.JavaProcess;

/**
 * The server started from a home holding the shipped settings and document root plus a test's
 * own settings, on a free port.
 */
public class HttpServerProcess {

  public final File home;
  public final JavaProcess process;
  public final int port;

  public HttpServerProcess(String settings, String... jvmArgs) throws Exception {
    home = Files.createTempDirectory("home").toFile();
    File docroot = new File(home, "myserver/public_html");
    docroot.mkdirs();
    Files.copy(new File("myserver/public_html/index.html").toPath(), new File(docroot, "index.html").toPath());
    try (FileWriter w = new FileWriter(new File(home, "weblogic.properties"))) {
      w.write(new String(Files.readAllBytes(new File("weblogic.properties").toPath()), "ISO-8859-1"));
      w.write("\nweblogic.system.listenPort=0\nweblogic.httpd.logFileBufferKBytes=0\n" + settings);
    }
    java.util.List<String> args = new java.util.ArrayList<String>(java.util.Arrays.asList(jvmArgs));
    args.addAll(java.util.Arrays.asList("-cp", JavaProcess.CLASSPATH,
      "-Dweblogic.system.disableWeblogicClassPath=true", "-Dweblogic.system.home=" + home, "weblogic.Server"));
    process = new JavaProcess(null, args.toArray(new String[0]));
    process.await("started");
    Matcher m = Pattern.compile("Listening on port (\\d+)").matcher(process.output());
    m.find();
    port = Integer.parseInt(m.group(1));
  }

  public HttpURLConnection open(String path) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    c.setInstanceFollowRedirects(false);
    return c;
  }

  /** The status and body of a GET. */
  public String get(String path) throws Exception {
    HttpURLConnection c = open(path);
    InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
    return c.getResponseCode() + " " + (in == null ? "" : new String(in.readAllBytes(), "ISO-8859-1"));
  }

  /** Sends raw bytes on a new connection and returns all that comes back until it closes. */
  public String raw(String request) throws Exception {
    try (Socket s = new Socket("127.0.0.1", port)) {
      s.setSoTimeout(10000);
      OutputStream out = s.getOutputStream();
      out.write(request.getBytes("ISO-8859-1"));
      out.flush();
      return new String(s.getInputStream().readAllBytes(), "ISO-8859-1");
    }
  }

  public String accessLog() throws Exception {
    File log = new File(home, "myserver/access.log");
    return log.exists() ? new String(Files.readAllBytes(log.toPath()), "ISO-8859-1") : "";
  }

  public void stop() throws Exception {
    process.kill();
    process.waitFor();
    try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(home.toPath())) {
      files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
    }
  }
}
