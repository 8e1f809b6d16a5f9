package weblogic.servlet.jsp;

import weblogic.boot.Source;

/**
 * What the JSP translator is told about a page (attributes such as "uri", "docroot",
 * "encoding", "neverStale", "verbose") and where it finds the files a page names.
 */
public interface JspContext {

  void setAttribute(String name, Object value);

  Object getAttribute(String name);

  /** The file of that path below the document root (an included page, a tag library), or null. */
  Source getSource(String path);
}
