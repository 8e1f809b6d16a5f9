package weblogic.servlet.jsp;

/**
 * The JSP page factory. Compile-only here: the JSP issue registers it in init.
 */
public class JspFactoryImpl {

  public static void init() {
  }
}
