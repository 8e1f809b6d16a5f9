/*
 * Writes remote objects onto a CDR stream as IORs. writeRemote writes the null IOR for null; for
 * anything else it asks replaceObject for an IOR and writes that. replaceObject reads the IOR from
 * existing handler proxies, CORBA delegates and stubs, and otherwise swaps a server object for its
 * stub through the OID manager. A clustered stub is first load-balanced toward this server. An
 * export failure is logged and surfaces as MARSHAL.
 */
package weblogic.iiop;

import com.sun.corba.se.internal.corba.ClientDelegate;
import com.sun.corba.se.internal.core.IOR;
import com.sun.corba.se.internal.iiop.CDROutputStream;

import java.io.IOException;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ObjectImpl;

import weblogic.common.internal.ThreadStorage;
import weblogic.logging.LogOutputStream;
import weblogic.rjvm.RJVMManager;
import weblogic.rmi.extensions.Stub;
import weblogic.rmi.internal.OIDManager;
import weblogic.service.ServiceStub;

public class IIOPOutputStream extends CDROutputStream {
  private static OIDManager oidManager = OIDManager.getOIDManager();

  public IIOPOutputStream(ORB orb, boolean littleEndian) {
    super(orb, littleEndian);
  }

  /**
   * No ORB and not little-endian, matching the two-argument constructor's meaning of the second
   * argument.
   */
  public IIOPOutputStream() {
    super(null, false, 10);
  }

  public byte[] getBuffer() {
    return super.getBuffer();
   }


  // write an object
  public void write_Object(org.omg.CORBA.Object obj) {
    writeRemote(obj);
  }

  // write a remote object
  public void writeRemote(Object obj) {
    // Short circuit for null
    if (obj == null) {
      IOR.NULL.write(this);
      return;
    }
    IOR ior = null;
    try {
      // An IOException here means the object could not be replaced by a stub; the completion
      // status is MAYBE because part of the message may already be written.
      ior = replaceObject(obj);

    } catch (IOException ioe) {
      ((LogOutputStream) EndPointImpl.getLog()).info(
        "Failed to export " + obj.getClass() + ", probably because a" +
        " stub was not found.\n Ensure that weblogic.rmic was run on " +
        "the server class.");
      throw new MARSHAL(0, CompletionStatus.COMPLETED_MAYBE);
    }
    ior.write(this);
  }

  /**
   * Replace or resolve to the object we are marshaling and return
   * its IOR.
   */
  private IOR  replaceObject(Object obj) throws IOException {
    // The order goes from objects that already carry an IOR to ones that must first be exported
    // and replaced.
    if (obj instanceof IIOPInvocationHandler){
       return ((IIOPInvocationHandler)obj).getIORFromHandler();
    }else if (obj instanceof ObjectImpl) {
      return ((ClientDelegate)((ObjectImpl)obj)._get_delegate()).marshal();
    } else if (obj instanceof Stub) {
      return IIOPReplacer.getIIOPReplacer().getIORFromStub((Stub)obj);
    } else {
      Object newobj = oidManager.replaceObject(obj);

      if (newobj instanceof ServiceStub) {
          //
          // Resolve a clustered stub to its current delegate,
          // preferring the local server.
          //
          try {
              
              // Pushes this server's ID as the preferred host for the current thread so load
              // balancing picks the local delegate when it can.
              ThreadStorage.current().pushPreferredHost(
                  RJVMManager.getLocalRJVM().getID());

              ServiceStub cluster = (ServiceStub)newobj;

              cluster._wl_loadBalance(null, null);

              newobj = cluster._wl_getCurrentDelegate();

              // The chosen delegate is passed through the OID manager again so that a server
              // object becomes a stub before its IOR is read.
              return IIOPReplacer.getIIOPReplacer().getIORFromStub(
                    (Stub) oidManager.replaceObject(newobj));
          }
          finally {

              // Runs even when load balancing throws, keeping the thread's preferred-host stack
              // balanced.
              ThreadStorage.current().popPreferredHost();
              
          }
      } else if (newobj instanceof Stub){
        return IIOPReplacer.getIIOPReplacer().getIORFromStub((Stub)newobj);
      } else {
        throw new MARSHAL();
      }
    }
  }
  
  // Writes the int as a CORBA long
  public void write(int i) throws java.io.IOException {
    // Writes the int as a 4-byte CORBA long.
    write_long(i);
  }
  
}
