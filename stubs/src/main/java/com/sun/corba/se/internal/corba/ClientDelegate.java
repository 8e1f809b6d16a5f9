// Stand-in for the client delegate of the JDK 1.3 ORB (com.sun.corba.se.internal.corba), which is
// not part of later JDKs nor served as a library: the delegate of an object reference that ORB
// made, which gives the reference's IOR. No such ORB runs here, so none is ever made.
package com.sun.corba.se.internal.corba;

import com.sun.corba.se.internal.core.IOR;

public abstract class ClientDelegate extends org.omg.CORBA.portable.Delegate {

  public abstract IOR marshal();
}
