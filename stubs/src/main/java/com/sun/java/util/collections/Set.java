// Stand-in for the JDK 1.1 collections back-port com.sun.java.util.collections (no longer served):
// its interfaces are those of java.util.
package com.sun.java.util.collections;

public interface Set extends Collection, java.util.Set {
}
