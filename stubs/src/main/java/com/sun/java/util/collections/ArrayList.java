// Stand-in for the JDK 1.1 collections back-port com.sun.java.util.collections (no longer served):
// its ArrayList is java.util's.
package com.sun.java.util.collections;

public class ArrayList extends java.util.ArrayList implements List {
}
