package weblogic.iiop;

import com.sun.corba.se.internal.iiop.CDRInputStream;

/**
 * A GIOP message, or an encapsulation, being read.
 */
public class IIOPInputStream extends CDRInputStream {

  public IIOPInputStream(byte[] buf, int length) {
    super(buf, length);
  }
}
