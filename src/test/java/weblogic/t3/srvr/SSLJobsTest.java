package weblogic.t3.srvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import sun.reflect.ReflectionFactory;
import weblogic.JavaProcess;
import weblogic.jndi.Environment;
import weblogic.rjvm.RemoteTestObjects;
import weblogic.security.RSAPrivateKey;
import weblogic.security.X509;
import weblogic.security.SSL.HostnameVerification;
import weblogic.security.SSL.HostnameVerifier;
import weblogic.security.SSL.SSLCertificate;
import weblogic.security.SSL.SSLParams;
import weblogic.security.SSL.SSLSocket;
import weblogic.t3.services.Config;

/**
 * The SSL jobs. No licence lets the SSL listener start, so the tries begin behind its check: the
 * listener is made without its constructor and configured as the constructor goes on after the
 * check; in the server, a start-up servlet does so from the server's settings and starts it.
 */
public class SSLJobsTest {

  static File dir;
  static HttpServerProcess server;
  static int sslPort;

  @BeforeClass
  public static void start() throws Exception {
    dir = java.nio.file.Files.createTempDirectory("ssl").toFile();
    String keys = "genrsa -traditional -out @.pem 768;rsa -in @.pem -outform DER -traditional -out @.der;"
      + "req -new -key @.pem -subj /O=Test/CN=@ -out @.csr;x509 -req -in @.csr -CA ca-cert.pem -CAkey ca.pem -days 9 -out @-cert.pem;";
    String cmds = "genrsa -traditional -out ca.pem 768;req -x509 -new -key ca.pem -subj /CN=CA -days 9 -out ca-cert.pem;"
      + "x509 -in ca-cert.pem -outform DER -out ca.der;genrsa -traditional -out big.pem 1024;"
      + "req -x509 -new -key big.pem -subj /CN=big -days 9 -out big-cert.pem;" + keys.replace("@", "localhost") + keys.replace("@", "joe");
    for (String c : cmds.split(";")) {
      Process p = new ProcessBuilder(("openssl " + c).split(" ")).directory(dir).redirectErrorStream(true).start();
      assertEquals(c, 0, p.waitFor());
    }
    new File(dir, "cc/WEB-INF").mkdirs();
    java.nio.file.Files.writeString(new File(dir, "cc/x.jsp").toPath(), "<%=request.getRemoteUser()+request.getAuthType()%>");
    java.nio.file.Files.writeString(new File(dir, "cc/WEB-INF/web.xml").toPath(), "<web-app><security-constraint><web-resource-collection>"
      + "<url-pattern>/*</url-pattern></web-resource-collection><auth-constraint><role-name>joe</role-name></auth-constraint>"
      + "</security-constraint><login-config><auth-method>CLIENT-CERT</auth-method></login-config></web-app>");
    try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
      sslPort = s.getLocalPort();
    }
    String set = "weblogic.httpd.register.ssl=" + Harness.class.getName() + "\nweblogic.httpd.loadSequence.ssl=1\n"
      + "weblogic.httpd.register.startup=" + RemoteTestObjects.Startup.class.getName() + "\nweblogic.httpd.loadSequence.startup=1\n"
      + "weblogic.security.ssl.enable=true\nweblogic.system.SSLListenPort=" + sslPort + "\nweblogic.security.enforceClientCert=true\n"
      + "weblogic.httpd.webApp.cc=" + dir + "/cc\nweblogic.password.joe=joepw\n";
    for (String kv : "key.server=localhost.der certificate.server=localhost-cert.pem certificate.authority=ca.der clientRootCA=ca-cert.pem".split(" ")) {
      set += "weblogic.security." + kv.replace("=", "=" + dir + "/") + "\n";
    }
    server = new HttpServerProcess(set);
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
    java.nio.file.Files.walk(dir.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
  }

  /** The SSL listener made without its constructor, configured as the constructor goes on after its licence check. */
  static SSLListenThread behindTheCheck() throws Exception {
    SSLListenThread t = (SSLListenThread) ReflectionFactory.getReflectionFactory().newConstructorForSerialization(
      SSLListenThread.class, ListenThread.class.getDeclaredConstructor(ThreadGroup.class, String.class))
      .newInstance(new ThreadGroup("SSL"), SSLListenThread.SSL_LISTEN_THREAD_NAME);
    t.params = new SSLParams();
    t.configure();
    return t;
  }

  /** In the server: starts the SSL listener behind the check on a free port; answers its port or the client's certificate. */
  public static class Harness extends HttpServlet {
    static String state;

    public void init() {
      try {
        SSLListenThread t = behindTheCheck();
        t.port = 0;
        t.bind();
        t.start();
        state = "port " + t.getPort();
      } catch (Exception e) {
        state = e.toString();
      }
    }

    public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
      X509[] c = (X509[]) req.getAttribute("javax.net.ssl.peer_certificates");
      res.getWriter().print(c == null ? state : req.getScheme() + " client " + c[0].getSubject().getName());
    }
  }

  @Test
  public void sslListenerIsRefusedItsLicence() throws Exception {
    server.process.await("The SSL listener is not started: No licence found for ");
    assertTrue(server.get("/").startsWith("302"));
    try {
      new Socket("127.0.0.1", sslPort).close();
      throw new AssertionError("SSL port open");
    } catch (java.net.ConnectException e) {
      // nothing listens there
    }
  }

  /** GETs the path over SSL from the harness's listener, with joe's certificate when asked. */
  static String https(String path, boolean cert) throws Exception {
    SSLParams p = new SSLParams();
    if (cert) {
      p.setClientCert(new SSLCertificate());
      p.getClientCert().privateKey = new RSAPrivateKey(new FileInputStream(new File(dir, "joe.der")));
      p.getClientCert().certificateList.addElement(new X509(new FileInputStream(new File(dir, "joe-cert.pem"))));
    }
    try (Socket s = new SSLSocket(InetAddress.getLoopbackAddress(), Integer.parseInt(server.get("/ssl").substring(9)), p)) {
      s.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes());
      return new String(s.getInputStream().readAllBytes(), "ISO-8859-1");
    }
  }

  @Test
  public void httpsBehindTheCheck() throws Exception {
    String r = https("/index.html", true);
    assertTrue(r, r.startsWith("HTTP/1.0 200") && r.contains("<html"));
    assertTrue(https("/ssl", true).endsWith("\r\n\r\nhttps client CN=joe,O=Test"));
    // CLIENT-CERT: the first request has its user
    assertTrue(https("/cc/x.jsp", true).endsWith("joeCLIENT_CERT"));
    try {
      r = https("/ssl", false);
      throw new AssertionError(r);
    } catch (IOException e) {
      // refused: the bad_certificate alert, or the connection closed on it
    }
  }

  /** Runs main in a client JVM, its -D options first; returns what it printed. */
  static String client(String... args) throws Exception {
    int i = 0;
    while (args[i].startsWith("-D")) i++;
    String[] cmd = Arrays.copyOf(args, args.length + 3);
    System.arraycopy(args, i, cmd, i + 3, args.length - i);
    System.arraycopy(new String[] {"-cp", JavaProcess.CLASSPATH, SSLJobsTest.class.getName()}, 0, cmd, i, 3);
    return JavaProcess.run(cmd).output().replaceAll("(?m)^.*:<[IW]> <.*\n", "");
  }

  static String t3s(String url, String fingerprintOf, String name) throws Exception {
    return client(url + ":" + server.get("/ssl").substring(9), HexFormat.of().formatHex(
      new X509(new FileInputStream(new File(dir, fingerprintOf))).getFingerprint()), name, dir + "/joe.der", dir + "/joe-cert.pem");
  }

  @Test
  public void t3sBehindTheCheck() throws Exception {
    assertEquals("add: 5 guest\n", t3s("t3s://localhost", "ca.der", "CN=localhost,O=Test"));
    String out = t3s("t3s://localhost", "big-cert.pem", "CN=localhost,O=Test");
    assertTrue(out, out.contains("Untrusted Root CA 'CN=CA' with [CN=CA issued by CN=CA"));
    out = t3s("t3s://localhost", "ca.der", "CN=other");
    assertTrue(out, out.contains("Certificate holder's name 'CN=localhost,O=Test' does not match the expected name: CN=other"));
    String host = InetAddress.getLocalHost().getHostName(); // a name of this machine, not the certificate's
    if (host.equals("localhost")) return; // no other name to try here
    out = t3s("https://" + host, "ca.der", "CN=localhost,O=Test");
    assertTrue(out, out.contains("is not the host " + host + "'s"));
  }

  public static class Everyone implements HostnameVerifier {
    public boolean verify(InetAddress host, X509 peerCertificate) {
      return true;
    }

    public boolean verify(String hostnameInURL, String hostnameInCertificate) {
      return true;
    }
  }

  @Test
  public void hostnameVerification() throws Exception {
    String cert = dir + "/localhost-cert.pem", prop = "-Dweblogic.security.SSL.hostnameVerifier=";
    assertEquals("true false\n", client("verify", cert));
    assertEquals("true true\n", client(prop + Everyone.class.getName(), "verify", cert));
    assertEquals("could not create certificate hostname verifier\n", client(prop + "NoSuchVerifier", "verify", cert));
  }

  /** Configures a listener behind the check with the server's files and the settings given; returns the outcome. */
  static String configure(String settings) throws Exception {
    Properties p = new Properties();
    for (String kv : ("key.server=localhost.der certificate.server=localhost-cert.pem certificate.authority=ca.der "
                      + "clientRootCA=none SSL.ciphersuites= " + settings).split(" ")) {
      String v = kv.substring(kv.indexOf('=') + 1);
      p.put("weblogic.security." + kv.substring(0, kv.indexOf('=')), v.contains(".") ? dir + "/" + v : v);
    }
    SSLListenThread.declareProperties(new Config(p));
    try {
      return "suites " + Arrays.toString(behindTheCheck().params.getServerCipherSuites());
    } catch (IOException e) {
      return e.getMessage();
    }
  }

  @Test
  public void exportStrengthRule() throws Exception {
    assertTrue(configure("key.server=big.pem certificate.server=big-cert.pem certificate.authority=none")
      .endsWith("Attempting to use domestic (full) strength certificates without a domestic (full) strength license."));
    assertEquals("Security Configuration Problem with SSL server encryption Key, java.lang.Exception: Required file " + dir
      + "/missing.der, which is specified by weblogic.security.key.server, was not found", configure("key.server=missing.der"));
  }

  @Test
  public void sslRules() throws Exception {
    assertEquals("suites [3, 9, 8]", configure(""));
    assertEquals("suites [3]", configure("SSL.ciphersuites=NO_SUCH_SUITE,SSL_RSA_EXPORT_WITH_RC4_40_MD5"));
    assertTrue(configure("SSL.ciphersuites=SSL_RSA_WITH_RC4_128_MD5")
      .endsWith("a domestic (full) strength cipher suite without a domestic (full) strength license."));
    String out = configure("certificate.authority=joe-cert.pem");
    assertTrue(out, out.startsWith("Security Configuration Problem with SSL server certificate file (" + dir)
      && out.contains("Exception: Invalid issuer signature in certificate: [CN=localhost,O=Test issued by CN=CA"));
  }

  /** A client: "verify CERT" prints what hostname verification says, "URL FINGERPRINT NAME KEY CERT" calls over t3s. */
  public static void main(String[] args) throws Exception {
    try {
      if (args[0].equals("verify")) {
        X509 cert = new X509(new FileInputStream(args[1]));
        System.out.println(HostnameVerification.verify(InetAddress.getByName("localhost"), cert) + " "
          + HostnameVerification.verify(InetAddress.getByAddress("elsewhere", new byte[] {127, 0, 0, 1}), cert));
        return;
      }
      Environment env = new Environment();
      env.setProviderUrl(args[0]);
      env.setSSLRootCAFingerprints(new byte[][] {HexFormat.of().parseHex(args[1])});
      env.setSSLServerName(args[2]);
      env.setSSLClientCertificate(new InputStream[] {new FileInputStream(args[3]), new FileInputStream(args[4])});
      RemoteTestObjects.Calc calc = (RemoteTestObjects.Calc) env.getInitialContext().lookup("test.calc");
      System.out.println("add: " + calc.add(2, 3) + " " + calc.whoAmI());
    } catch (Exception e) {
      System.out.println(e.getMessage());
    }
  }
}
