package weblogic.servlet.jsp;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspEngineInfo;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

/**
 * The JSP 1.1 factory of page contexts, the default factory once a servlet context is made.
 */
public class JspFactoryImpl extends JspFactory {

  private static boolean initialized;

  /** Makes this the default factory; the second call does nothing. */
  public static synchronized void init() {
    if (!initialized) {
      JspFactory.setDefaultFactory(new JspFactoryImpl());
      initialized = true;
    }
  }

  /** The page's buffer size (JspWriter.NO_BUFFER for none) and autoFlush go to the response. */
  public PageContext getPageContext(Servlet servlet, ServletRequest request, ServletResponse response,
                                    String errorPage, boolean needsSession, int buffer, boolean autoFlush) {
    PageContextImpl pc = new PageContextImpl();
    try {
      pc.initialize(servlet, request, response, errorPage, needsSession, buffer, autoFlush);
    } catch (IOException e) {
      throw new IllegalStateException(e.toString());
    }
    return pc;
  }

  public void releasePageContext(PageContext pc) {
    pc.release();
  }

  public JspEngineInfo getEngineInfo() {
    return new JspEngineInfo() {
      public String getSpecificationVersion() {
        return "1.1";
      }
    };
  }
}
