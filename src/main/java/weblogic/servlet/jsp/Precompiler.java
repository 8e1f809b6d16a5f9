package weblogic.servlet.jsp;

import java.io.File;

import weblogic.servlet.internal.ServletContextImpl;

/**
 * Compiles the JSP pages of a document root. Compile-only here: the JSP issue makes it.
 */
public class Precompiler {

  public Precompiler(ServletContextImpl ctx, File docroot) {
  }

  public void compile() throws Exception {
    throw new UnsupportedOperationException("JSP compilation is not available yet");
  }
}
