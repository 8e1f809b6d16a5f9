package weblogic.iiop;

import com.sun.corba.se.internal.core.IOR;
import com.sun.corba.se.internal.iiop.CDRInputStream;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.UnknownHostException;
import java.util.Hashtable;

import weblogic.rmi.MarshalException;
import weblogic.rmi.RemoteException;
import weblogic.rmi.extensions.HostID;
import weblogic.rmi.extensions.RemoteObjectReference;
import weblogic.rmi.extensions.Request;
import weblogic.utils.compiler.CodeGenerationException;

/**
 * Remote reference addressed by an IOR. Equality uses host, port and object key.
 */
public class IIOPRemoteRef implements RemoteObjectReference {
  protected IOR ior;
  protected EndPointImpl endPoint;
  private HostID hostID;

  public IIOPRemoteRef(IOR ior) {
    this.ior = ior;
  }

  public Request getRequest(Method method, int methodIndex) throws IOException {
    // If this ref already has a connection established just use it.
    if (endPoint == null) {
      endPoint = ConnectionManager.getConnectionManager().findOrCreateEndPoint(ior);
    }
    String methodName = getMangledMethodName(method.getDeclaringClass(),method);
    return new OutgoingRequestImpl(endPoint,
                               new RequestMessage(endPoint, ior, methodName));
  }

  /**
   * Not supported for IIOP: 1.2 style stubs are rejected.
   */
  public Object invokeMethod(Method method, Object[] params) throws Throwable {
    throw new weblogic.common.AssertionError("1.2 style subs not supported for IIOP");
  }

  public int getObjectID() {
    throw new weblogic.common.AssertionError("IIOPRemoteRef do not have iods");
  }


  /**
   * Get the HostID of the host named in the IOR
   */
  public HostID getHostID() {
    // Resolved lazily and cached. An IOR whose host no longer resolves is treated as an assertion
    // failure.
    if (hostID == null) {
      try {
        hostID = new HostIDImpl(ior.getProfile().getHost(),
                                ior.getProfile().getPort());
      } catch (UnknownHostException uhe) {
        throw new weblogic.common.AssertionError("Can not resolve a hostname for an existing IOR");
      }
    }
    return hostID;
  }

  /**
   * Convert this RemoteObjectReference to a stringified IOR.
   */
  public String referenceToString() {
    return ior.stringify();
  }

  /**
   * Recreate a RemoteObjectReference from the specified string. This
   * only needs to support a string created with the same
   * implementation of a RemoteObjectReference
   */
  public RemoteObjectReference referenceFromString(String ref)
  throws RemoteException {
    if (ref == null) {
      throw new IllegalArgumentException("Null not a valid argument");
    } else {
      // "IOR:" plus hex digits with an even total length, two digits per byte. For example,
      // "IOR:0A1B" gives bytes 0x0A and 0x1B. An odd length or a non-hex digit is rejected.
      if (ref.startsWith("IOR:") && (ref.length() & 1) != 1) {
        // Convert
        byte[] buffer = new byte[(ref.length() - 4)/2];
        for (int i = 4, j = 0; i < ref.length(); i += 2, j++) {
          buffer[j] = (byte)((hexOf(ref.charAt(i)) << 4) & 0xF0);
          buffer[j] |= (byte)((hexOf(ref.charAt(i + 1)) << 0) & 0xF);
        }
        CDRInputStream in = new IIOPInputStream(buffer, buffer.length);
        // The first byte of the data is the endianness flag and must be consumed before the IOR is
        // read.
        in.consumeEndian();
        IOR ior = new IOR(ConnectionManager.getORB());
        ior.read(in);
        return new IIOPRemoteRef(ior);
      } else {
        throw new IllegalArgumentException("String not valid");
      }
    }
  }

  public IOR getIOR() {
    return ior;
  }

  /**
   * Accepts 0-9, a-f and A-F.
   */
  private int hexOf(char c) {
   int i = c - '0';
    if (i >= 0 && i <= 9) return i;
    i = (c - 'a')+10;
    if (i >= 10 && i <= 15) return i;
    i = (c - 'A')+10;
    if (i >= 10 && i <= 15) return i;
    throw new IllegalArgumentException("String not hex");
  }

  /**
   * Key bytes are OR-ed into the result, so their order does not affect the hash.
   */
  public int hashCode() {
    com.sun.corba.se.internal.core.Profile profile = ior.getProfile();
    int result = profile.getPort() ^ profile.getHost().toLowerCase(java.util.Locale.ENGLISH).hashCode();
    byte[] data = profile.getObjectKey();
    for (int i = 0; i < data.length; i++) {
      result = result | data[i];
    }
    return result;
  }

  /**
   * The host is compared ignoring case. Keys must match in length and byte for byte.
   */
  public boolean equals(Object obj) {
    if (obj instanceof IIOPRemoteRef) {
      com.sun.corba.se.internal.core.Profile profile = ior.getProfile();
      com.sun.corba.se.internal.core.Profile other   = ((IIOPRemoteRef)obj).getIOR().getProfile();
      if ((profile.getPort() == other.getPort())  &&
          (profile.getHost().equalsIgnoreCase(other.getHost())) &&
          (profile.getObjectKey().length == other.getObjectKey().length)) {
        byte[] key = profile.getObjectKey();
        byte[] bkey = other.getObjectKey();
        for (int i = 0; i < key.length; i++) {
          if (key[i] != bkey[i]) return false;
        }
        return true;

      }
      return false;
    }
    return false;
  }
  /**
   * This table allows us to get all mangled method names for the
   * class while not hammering each name search with a Class.getDeclaredMethods()
   */
  private Hashtable methodHash = new Hashtable();

  /**
   * Returns the mangled method name for the given method.
   * @param base The class declaring the method
   * @param method The method we need the name for
   */
  private String getMangledMethodName(Class base,Method method)
    throws MarshalException {
    // The table is filled, under the lock, from the declaring class of each method not yet in it.
    String result = (String)methodHash.get(method);
    if (result != null) {
      return result;
    }
    synchronized (this) {
      if (methodHash.get(method) == null) {
        Method[] toCheck = base.getDeclaredMethods();
        for (int i=0;i< toCheck.length;i++) {
          Method m = toCheck[i];
          try {
            // All declared methods are passed so a name can depend on its overloads.
            methodHash.put(m,IDLUtils.getMangledMethodName(m,toCheck));
          } catch (CodeGenerationException cge) {
            throw new MarshalException("Failed to generate operation name for " +
              m.getName(),cge);
          }
        }
      }
    }
    return (String)methodHash.get(method);
  }
}
