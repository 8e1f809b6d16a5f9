/*
 * Starts the HTTP server through HttpServerProcess with extra weblogic.properties settings, sends
 * GET requests, and polls the access log until it matches. The first test covers the common format
 * with a buffer and timed flush, the posting of events, and date rotation. The second covers the
 * extended format with size rotation, including rotation after the log file is deleted. The third
 * checks that a size limit above 4 GB holds as given.
 */
package weblogic.t3.srvr.httplog;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import weblogic.t3.srvr.HttpServerProcess;

/**
 * The access log of the server started as the README starts it.
 */
public class AccessLogTest {

  /**
   * Polls every 100 ms for up to 10 seconds. matches() with (?s) must cover the whole log, so
   * callers start with ".*" to skip earlier lines. After the deadline it fails and shows the log.
   */
  static void awaitLog(HttpServerProcess server, String regex) throws Exception {
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
      if (server.accessLog().matches("(?s)" + regex)) return;
    }
    throw new AssertionError("No " + regex + " in:\n" + server.accessLog());
  }

  @Test
  public void everyRequestIsALineOfTheCommonFormatFlushedAndSentAsAnEvent() throws Exception {
    // An 8 KB buffer flushed each second means lines show up late. The Events servlet is loaded so
    // that log lines also appear as events. A period of 43200 minutes is 30 days, the monthly
    // rotation the test checks.
    HttpServerProcess server = new HttpServerProcess(
      "weblogic.httpd.logFileBufferKBytes=8\nweblogic.httpd.logFileFlushSecs=1\n"
      + "weblogic.httpd.enableEvents=true\n"
      + "weblogic.httpd.register.events=weblogic.servlet.TestServlets$Events\n"
      + "weblogic.httpd.loadSequence.events=1\n"
      + "weblogic.httpd.logRotationType=date\nweblogic.httpd.logRotationPeriodMins=43200\n");
    try {
      server.get("/index.html");
      server.get("/missing.html");
      // buffered, the lines reach the file with the next flush
      awaitLog(server, "127\\.0\\.0\\.1 - - \\[\\d\\d/\\w{3}/\\d{4}:\\d\\d:\\d\\d:\\d\\d [+-]\\d{4}\\] \"GET /index\\.html HTTP/1\\.1\" 200 184\n"
                       + "127\\.0\\.0\\.1 - - \\[.*\\] \"GET /missing\\.html HTTP/1\\.1\" 404 \\d+\n");
      server.process.await("event WEBLOGIC.LOG.HTTPD GET /index.html HTTP/1.1 200");
      // a monthly rotation begins a month ahead
      Matcher m = Pattern.compile("begin at : (.*)").matcher(server.process.output());
      assertTrue(m.find());
      // The begin time is printed in Date.toString form, so it is parsed with that pattern in the
      // US locale.
      long begin = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(m.group(1).trim()).getTime();
      // 29 days is 29L*24*3600*1000 = 2,505,600,000 ms, past Integer.MAX_VALUE, so the 29L keeps
      // the product in long.
      assertTrue(m.group(1), begin > System.currentTimeMillis() + 29L * 24 * 3600 * 1000);
    } finally {
      server.stop();
    }
  }

  @Test
  public void theExtendedFormatRotatedBySize() throws Exception {
    HttpServerProcess server = new HttpServerProcess(
      "weblogic.httpd.logFileFormat=extended\nweblogic.httpd.maxLogFileSizeKBytes=1\n");
    try {
      // Twenty lines of about 60 bytes pass the 1 KB limit, so the first file must be renamed to
      // access.log0001.
      for (int i = 0; i < 20; i++) server.get("/index.html?request=" + i);
      File rotated = new File(server.home, "myserver/access.log0001");
      assertTrue(rotated.exists());
      String old = new String(Files.readAllBytes(rotated.toPath()));
      // The rotated file opens with the three directives, and its first entry is request=0.
      assertTrue(old, old.matches("(?s)#Version: 1\\.0\n#Date: [-0-9 :]+\n#Fields: date time c-ip cs-method cs-uri sc-status bytes\n"
                                  + "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d 127\\.0\\.0\\.1 GET /index\\.html\\?request=0 200 184\n.*"));
      assertTrue(old.length() > 1024);
      // the current file starts anew, with its own directives
      awaitLog(server, "#Version: 1\\.0\n.*GET /index\\.html\\?request=19 200 184\n");
      // with the file removed meanwhile the rotation cannot rename it; the lines go on in a new one
      new File(server.home, "myserver/access.log").delete();
      for (int i = 20; i < 40; i++) server.get("/index.html?request=" + i);
      awaitLog(server, ".*GET /index\\.html\\?request=39 200 184\n");
    } finally {
      server.stop();
    }
  }

  @Test
  public void aLimitOverFourGigabytesIsNotCutToItsLowBits() throws Exception {
    // 4 GB and 1 KB
    HttpServerProcess server = new HttpServerProcess("weblogic.httpd.maxLogFileSizeKBytes=4194305\n");
    try {
      for (int i = 0; i < 20; i++) server.get("/index.html?request=" + i);
      awaitLog(server, ".*GET /index\\.html\\?request=19 HTTP/1\\.1\" 200 184\n");
      // 4194305 KB is 4,294,968,320 bytes. Kept to its low 32 bits, that is 1,024 bytes, the 1 KB
      // limit that rotates within 20 lines in the extended test; so no access.log0001 may exist.
      assertTrue("rotated within 20 lines", !new File(server.home, "myserver/access.log0001").exists());
    } finally {
      server.stop();
    }
  }
}
