/*
 * Starts the server in its own JVM through JavaProcess and checks what it prints and how it exits.
 * A static start puts the server classes on -classpath and needs
 * weblogic.system.disableWeblogicClassPath. A dynamic start puts only the boot classes there and
 * names the server classes in weblogic.class.path. The ServiceHost tests drive a host by sending
 * commands to its input and awaiting the lines it prints. The home helper gives each of those
 * tests a fresh temporary directory with its own weblogic.properties.
 */
package weblogic.t3.srvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;

import weblogic.JavaProcess;
import weblogic.common.LicenseNotFoundException;
import weblogic.common.internal.ServerUtil;
import weblogic.ServiceHost;

public class ServerStartTest {

  /**
   * The directory or jar each class was loaded from: T3Srvr for the server classes, ServiceHost
   * for the test classes.
   */
  static final String CLASSES = location(T3Srvr.class);
  static final String TEST_CLASSES = location(ServiceHost.class);

  /** The server classes and the libraries they use, as weblogic.class.path lists them. */
  static String serverClassPath() {
    // Entries are joined with ';' on every platform and a ';' follows the last one. For example,
    // CLASSES "/b/classes" with one jar x.jar in ../lib gives
    // "/b/classes;/b/classes/../lib/x.jar;". A lib directory must sit beside CLASSES, since
    // listFiles gives null when it is absent.
    StringBuilder sb = new StringBuilder(CLASSES).append(';');
    for (File jar : new File(CLASSES, "../lib").listFiles()) sb.append(jar.getPath()).append(';');
    return sb.toString();
  }

  static String location(Class c) {
    // The path of the code source URL, turned into a platform file path.
    return new File(c.getProtectionDomain().getCodeSource().getLocation().getPath()).getPath();
  }

  static File home(String settings) throws Exception {
    // The properties file starts with listenPort=0 and the caller's settings are added after it,
    // so each setting must end with a newline.
    File home = Files.createTempDirectory("home").toFile();
    try (FileWriter w = new FileWriter(new File(home, "weblogic.properties"))) {
      w.write("weblogic.system.listenPort=0\n" + settings);
    }
    return home;
  }

  @Test
  public void staticStartFromTheShippedHomeStaysUp() throws Exception {
    JavaProcess p = new JavaProcess(null, "-cp", JavaProcess.CLASSPATH,
        "-Dweblogic.system.disableWeblogicClassPath=true", "-Dweblogic.system.listenPort=0", "weblogic.Server");
    try {
      p.await("Server myserver started");
      // The server must still be alive half a second after it reports the start, so a JVM that
      // exits right after that line fails the test; its output is the failure message.
      Thread.sleep(500);
      assertTrue(p.output(), p.isAlive());
    } finally {
      // Killed in finally so the server JVM does not outlive a failed assertion.
      p.kill();
    }
  }

  @Test(expected = LicenseNotFoundException.class)
  public void licensedPartsAreRefused() {
    // checkAccess must throw LicenseNotFoundException for the SSL entry that findFile returns
    // under T3Srvr's suffix and value.
    ServerUtil.findFile("WebLogic/SSL" + T3Srvr.logSuffix()).checkAccess(0, T3Srvr.logVal());
  }

  @Test
  public void staticStartWithoutTheFlagFails() throws Exception {
    // The same command as the static start, but without the disable flag.
    JavaProcess p = JavaProcess.run("-cp", JavaProcess.CLASSPATH, "weblogic.Server");
    assertEquals(1, p.waitFor());
    assertTrue(p.output(), p.output().contains("Reason: \nCannot start server because weblogic.class.path is enabled"));
  }

  @Test
  public void serviceStopsOnlyForTheSystemUser() throws Exception {
    // Two users are given passwords. A shutdown by joe is refused while the process lives on, and
    // a plain stop then ends it with exit status 0, credited to system.
    File home = home("weblogic.password.system=secret\nweblogic.password.joe=joepw\n");
    JavaProcess p = new JavaProcess(null, "-cp", JavaProcess.CLASSPATH,
        "-Dweblogic.system.disableWeblogicClassPath=true",
        "-Dweblogic.system.home=" + home, "weblogic.ServiceHost");
    p.await("started");
    p.send("shutdown-as joe");
    p.await("refused: Shutdown refused: joe is not the system user");
    assertTrue(p.isAlive());
    p.send("stop");
    assertEquals(p.output(), 0, p.waitFor());
    assertTrue(p.output(), p.output().contains("Shutdown requested by system"));
    assertTrue(p.output(), p.output().contains("Server myserver shut down"));
  }

  @Test
  public void serviceStopIsRefusedWithoutASystemPassword() throws Exception {
    // No system password is set, only the server name, which shows in the started line; a stop is
    // then refused and the process must still be alive 300 ms later.
    File home = home("weblogic.system.name=other\n");
    JavaProcess p = new JavaProcess(null, "-cp", JavaProcess.CLASSPATH,
        "-Dweblogic.system.disableWeblogicClassPath=true",
        "-Dweblogic.system.home=" + home, "weblogic.ServiceHost");
    try {
      p.await("Server other started");
      p.send("stop");
      p.await("Shutdown requested by an unknown user refused");
      Thread.sleep(300);
      assertTrue(p.isAlive());
    } finally {
      p.kill();
    }
  }

  @Test
  public void dynamicStartDefinesServerClassesInTheirCodeSource() throws Exception {
    File home = home("weblogic.password.system=secret\n");
    // Home comes first on weblogic.class.path, so "loader Bad" finds these bytes and fails with
    // ClassFormatError.
    Files.write(new File(home, "Bad.class").toPath(), "not a class".getBytes());
    // -classpath holds only the boot classes and ServiceHost. The server classes are reachable
    // only through weblogic.class.path, so T3Srvr must come from ServerClassLoader with CLASSES as
    // its code source.
    JavaProcess p = new JavaProcess(null, "-cp", JavaProcess.BOOT + File.pathSeparator + TEST_CLASSES,
        "-Dweblogic.class.path=" + home + ";" + serverClassPath(),
        "-Dweblogic.system.home=" + home, "weblogic.ServiceHost");
    p.await("started");
    p.send("loader");
    p.await("T3Srvr loader: weblogic.boot.ServerClassLoader code source: "
            + new File(CLASSES).toURI().toURL());
    // a malformed class fails alone: the classes loaded after it still get their code source
    p.send("loader Bad");
    p.await("not loaded: java.lang.ClassFormatError");
    p.send("loader weblogic.utils.expressions.ExpressionParser");
    p.await("ExpressionParser loader: weblogic.boot.ServerClassLoader code source: "
            + new File(CLASSES).toURI().toURL());
    p.send("stop");
    assertEquals(p.output(), 0, p.waitFor());
    assertTrue(p.output(), p.output().contains("shut down"));
  }

  @Test
  public void dynamicStartFromAClassPathFileWithAnUrlClassLoader() throws Exception {
    File home = home("");
    // A leading '@' in weblogic.class.path names this file, and the file holds the real path list.
    File cp = new File(home, "server.classpath");
    try (FileWriter w = new FileWriter(cp)) {
      w.write(serverClassPath() + "\n");
    }
    // weblogic.class.loader selects URLClassLoader in place of the default loader; the
    // SecurityManager line at 134 must still list CLASSES as a class path URL.
    JavaProcess p = new JavaProcess(null, "-cp", JavaProcess.BOOT,
        "-Dweblogic.class.path=@" + cp + ";",
        "-Dweblogic.class.loader=java.net.URLClassLoader",
        "-Dweblogic.system.home=" + home, "weblogic.Server");
    try {
      p.await("<SecurityManager><I> ClassPath URL '" + new File(CLASSES).toURI().toURL() + "'");
      p.await("started");
    } finally {
      p.kill();
    }
  }

  @Test
  public void dynamicStartWithServerClassesOnTheClassPathFails() throws Exception {
    // CLASSES is on both -classpath and weblogic.class.path, so the start must end with status 1
    // and say why.
    JavaProcess p = JavaProcess.run("-cp", JavaProcess.BOOT + File.pathSeparator + CLASSES,
        "-Dweblogic.class.path=" + CLASSES + ";", "weblogic.Server");
    assertEquals(1, p.waitFor());
    assertTrue(p.output(), p.output().contains("regular (non-boot) server classes found in Java -classpath"));
  }
}
