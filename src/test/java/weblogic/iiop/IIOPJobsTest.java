/*
 * Starts one server process with the /iiop servlet and a startup class registered, plus a client
 * ORB, both shared by every test and torn down once after them. Each test asks the servlet for a
 * reference or a job result over HTTP, then drives the CORBA client against it, or writes raw GIOP
 * bytes to the same port. The server must be up before any IOR can be fetched, and the ORB is
 * destroyed before the server stops.
 */
package weblogic.iiop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;

import javax.rmi.PortableRemoteObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextHelper;
import org.omg.CosNaming.NamingContextPackage.NotFound;

import weblogic.rjvm.RemoteTestObjects;
import weblogic.t3.srvr.HttpServerProcess;

/**
 * The IIOP jobs against the server started as the README starts it, with a CORBA client of
 * another ORB, and server code at /iiop.
 */
public class IIOPJobsTest {

  static final String SETTINGS = "weblogic.httpd.register.startup=weblogic.rjvm.RemoteTestObjects$Startup\n"
    + "weblogic.httpd.loadSequence.startup=1\nweblogic.httpd.register.iiop=weblogic.iiop.IIOPTestServlet\n"
    + "weblogic.login.readTimeoutMillis=1000\n";

  static HttpServerProcess server;
  static ORB orb;

  @BeforeClass
  public static void start() throws Exception {
    server = new HttpServerProcess(SETTINGS);
    // Set before ORB.init so that the ORB started on the next line sees it.
    System.setProperty("org.glassfish.gmbal.no.multipleUpperBoundsException", "true");
    orb = ORB.init(new String[0], new Properties());
  }

  @AfterClass
  public static void stop() throws Exception {
    orb.destroy();
    server.stop();
  }

  static String job(HttpServerProcess s, String query) throws Exception {
    // Drops the first four characters of the reply text, which come before the body; the "302"
    // check below shows that the text opens with the status.
    return s.get("/iiop?job=" + query).substring(4);
  }

  static RemoteTestObjects.Calc narrow(org.omg.CORBA.Object o) {
    return (RemoteTestObjects.Calc) PortableRemoteObject.narrow(o, RemoteTestObjects.Calc.class);
  }

  @Test
  public void corbaClientCallsAnExportedObject() throws Exception {
    org.omg.CORBA.Object calc = orb.string_to_object(job(server, "ior"));
    // The exported object answers _is_a true for the RMI repository id of java.rmi.Remote and
    // false for an unrelated IDL id.
    assertTrue(calc._is_a("RMI:java.rmi.Remote:0000000000000000"));
    assertFalse(calc._is_a("IDL:some/Other:1.0"));
    assertFalse(calc._non_existent());
    assertEquals("ababab", narrow(calc).repeat(3, "ab"));
    try {
      ((ObjectImpl) calc)._invoke(((ObjectImpl) calc)._request("nosuch", true));
      fail();
    } catch (BAD_OPERATION e) {
      // An unknown operation comes back as BAD_OPERATION, and the same object still serves calls
      // afterwards.
      assertEquals("x", narrow(calc).repeat(1, "x"));
    }
    try {
      // A reference built for this server's port with object id 999, which the test expects no
      // exported object to have, must fail with OBJECT_NOT_EXIST.
      orb.string_to_object(new IORFactoryImpl().getIORAsString("IDL:x:1.0", "127.0.0.1", server.port, 999))._non_existent();
      fail();
    } catch (OBJECT_NOT_EXIST e) {
    }
  }

  @Test
  public void corbaClientResolvesANameOfTheNamingTree() throws Exception {
    NamingContext root = NamingContextHelper.narrow(orb.string_to_object(job(server, "naming")));
    // The two-part name, test then calc, is resolved through the root context to an object that
    // can be narrowed and called.
    org.omg.CORBA.Object calc = root.resolve(new NameComponent[] {new NameComponent("test", ""), new NameComponent("calc", "")});
    assertEquals("cc", narrow(calc).repeat(2, "c"));
    try {
      root.resolve(new NameComponent[] {new NameComponent("no", ""), new NameComponent("x", "")});
      fail();
    } catch (NotFound e) {
      // Reason 0 is missing_node in CosNaming, and rest_of_name keeps both components because
      // resolution stops at the first one.
      assertEquals("0 no x", e.why.value() + " " + e.rest_of_name[0].id + " " + e.rest_of_name[1].id);
    }
  }

  @Test
  public void serverCodeCallsAnObjectOfAnotherServer() throws Exception {
    HttpServerProcess other = new HttpServerProcess(SETTINGS);
    try {
      // The server resolves the other server's IOR to a proxy and calls it: add(2, 3) gives 5,
      // repeat(2, "ab") gives abab, and fail("boom") arrives as the declared exception with its
      // message.
      assertEquals("proxy: 5 abab thrown: boom", job(server, "call&ior=" + job(other, "ior")));
    } finally {
      other.stop();
    }
  }

  @Test
  public void referenceStringsGiveBackTheLocalObject() throws Exception {
    assertEquals("same", job(server, "roundtrip"));
  }

  @Test
  public void badHeadersGetAMessageErrorAndThePortServesOn() throws Exception {
    // A GIOP 1.0 MessageError header, message type 6, with an empty body.
    String error = "GIOP\1\0\0\6\0\0\0\0";
    // Version 2.0 is refused with a MessageError.
    assertEquals(error, server.raw("GIOP\2\0\0\0\0\0\0\0"));
    // So is a header cut short after the version.
    assertEquals(error, server.raw("GIOP\1\0"));
    // a LocateRequest of an unknown key, answered UNKNOWN_OBJECT, then a bad header
    assertEquals("GIOP\1\0\0\4\0\0\0\10\0\0\0\7\0\0\0\0" + error,
                 server.raw("GIOP\1\0\0\3\0\0\0\11\0\0\0\7\0\0\0\1k" + "GIOP\1\1\0\0\0\0\0\0"));
    // After these errors the same port still answers HTTP and a t3 login line.
    assertTrue(server.get("/").startsWith("302"));
    assertEquals("0 \n", server.raw("t3 dummy WLREQS 5.1.0 dummy \n" + "\0\0\0\2"));
  }
}
