// Stand-in for the ORB of the JDK 1.3 (com.sun.corba.se.internal.iiop.ORB), which is not part of
// later JDKs nor served as a library. The server makes and reads IORs with it; the stand-in IOR
// needs nothing from an ORB, so this one holds nothing.
package com.sun.corba.se.internal.iiop;

public class ORB {
}
