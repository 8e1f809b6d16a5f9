// Stand-in for the JDK 1.1 collections back-port com.sun.java.util.collections (no longer served):
// its ArrayList is java.util's.
package com.sun.java.util.collections;

public class ArrayList extends java.util.ArrayList implements List {
  public Iterator iterator() {
    final java.util.Iterator i = super.iterator();
    return new Iterator() {
      public boolean hasNext() {
        return i.hasNext();
      }

      public Object next() {
        return i.next();
      }

      public void remove() {
        i.remove();
      }
    };
  }
}
