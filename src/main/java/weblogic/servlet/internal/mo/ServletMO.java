package weblogic.servlet.internal.mo;

import weblogic.servlet.internal.ServletStubImpl;

/**
 * The management view of a registered servlet.
 */
public class ServletMO {

  private final ServletStubImpl stub;

  public ServletMO(ServletStubImpl stub) {
    this.stub = stub;
  }

  public String toString() {
    return String.valueOf(stub);
  }
}
