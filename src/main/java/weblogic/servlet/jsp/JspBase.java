package weblogic.servlet.jsp;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Method;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import weblogic.servlet.internal.ServletRequestImpl;
import weblogic.utils.http.QueryParams;

/**
 * The base class of translated pages, and what their actions call: jsp:include and jsp:forward
 * with their parameters, and the bean properties of jsp:setProperty, jsp:getProperty and of the
 * attributes of custom tags.
 */
public abstract class JspBase extends HttpServlet implements HttpJspPage {

  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    jspInit();
  }

  public void destroy() {
    jspDestroy();
  }

  public void jspInit() {
  }

  public void jspDestroy() {
  }

  public final void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
    _jspService((HttpServletRequest) req, (HttpServletResponse) res);
  }

  /**
   * Includes or forwards to the path; params are name, value pairs that the target sees in front
   * of the request's own values. After an include the request has its own parameters again.
   */
  public static void dispatch(PageContext pc, String path, String[] params, boolean forward)
    throws ServletException, IOException {
    ServletRequestImpl req = (ServletRequestImpl) pc.getRequest();
    QueryParams saved = req.getQueryParams();
    if (params.length > 0) {
      QueryParams qp = (QueryParams) saved.clone();
      for (int i = 0; i < params.length; i += 2) {
        String[] had = (String[]) qp.get(params[i]);
        String[] values = new String[had == null ? 1 : had.length + 1];
        values[0] = params[i + 1];
        if (had != null) System.arraycopy(had, 0, values, 1, had.length);
        qp.put(params[i], values);
      }
      req.setQueryParams(qp);
    }
    try {
      if (forward) pc.forward(path); else pc.include(path);
    } finally {
      if (!forward) req.setQueryParams(saved);
    }
  }

  /** Sets each property of the bean that a request parameter of the same name has a value for. */
  public static void setProperties(Object bean, ServletRequest req) throws Exception {
    PropertyDescriptor[] pds = Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors();
    for (int i = 0; i < pds.length; i++) {
      if (pds[i].getWriteMethod() != null && req.getParameterValues(pds[i].getName()) != null) {
        setProperty(bean, pds[i].getName(), req.getParameterValues(pds[i].getName()));
      }
    }
  }

  /**
   * Sets the property to the value, a String or String[] made into the property's type; a null
   * or empty value leaves the property as it is.
   */
  public static void setProperty(Object bean, String name, Object value) throws Exception {
    Method set = method(bean, name, true);
    Class type = set.getParameterTypes()[0];
    if (value instanceof String[] && !type.isArray()) {
      value = ((String[]) value).length == 0 ? null : ((String[]) value)[0];
    }
    if (value == null || "".equals(value)) return;
    if (value instanceof String[]) {
      String[] s = (String[]) value;
      value = Array.newInstance(type.getComponentType(), s.length);
      for (int i = 0; i < s.length; i++) Array.set(value, i, convert(s[i], type.getComponentType()));
    }
    set.invoke(bean, convert(value, type));
  }

  public static Object getProperty(Object bean, String name) throws Exception {
    return method(bean, name, false).invoke(bean);
  }

  private static Method method(Object bean, String name, boolean write) throws Exception {
    if (bean == null) throw new JspException("No bean for property " + name);
    PropertyDescriptor[] pds = Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors();
    for (int i = 0; i < pds.length; i++) {
      Method m = write ? pds[i].getWriteMethod() : pds[i].getReadMethod();
      if (pds[i].getName().equals(name) && m != null) return m;
    }
    throw new JspException("No property " + name + " to " + (write ? "set" : "get") + " in " + bean.getClass().getName());
  }

  /** A String made into a primitive or its wrapper (a char is its first character). */
  private static Object convert(Object value, Class type) throws Exception {
    Class w = MethodType.methodType(type).wrap().returnType();
    if (!(value instanceof String) || w == String.class || w == Object.class) return value;
    String s = ((String) value).trim();
    return w == Character.class ? new Character(s.charAt(0)) : w.getMethod("valueOf", String.class).invoke(null, s);
  }
}
