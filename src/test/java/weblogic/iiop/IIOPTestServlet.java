package weblogic.iiop;

import java.io.IOException;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weblogic.rjvm.RemoteTestObjects;
import weblogic.rmi.extensions.Stub;
import weblogic.rmi.internal.OIDManager;

/**
 * Server code of the IIOP jobs, at /iiop?job=...: the IOR of an object it exports (ior), the
 * naming context's IOR (naming), that object back from its IOR string (roundtrip), and calls of
 * the object of another server's IOR (call&ior=...).
 */
public class IIOPTestServlet extends HttpServlet {

  static final Object calc = new RemoteTestObjects.CalcImpl();

  static Object resolve(String ior) throws Exception {
    return IIOPInvocationHandlerImpl.resolveObject(((IIOPRemoteRef) new IIOPRemoteRef(null).referenceFromString(ior)).getIOR());
  }

  public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
    String job = req.getParameter("job"), out;
    try {
      Stub stub = (Stub) OIDManager.getOIDManager().replaceObject(calc);
      out = new IIOPRemoteRef(IIOPReplacer.getIIOPReplacer().getIORFromStub(stub)).referenceToString();
      if (job.equals("naming")) {
        out = new IORFactoryImpl().getNamingContextIORAsString(req.getServerName(), req.getServerPort());
      } else if (job.equals("roundtrip")) {
        out = resolve(out) == calc ? "same" : "other";
      } else if (job.equals("call")) {
        RemoteTestObjects.Calc c = (RemoteTestObjects.Calc) resolve(req.getParameter("ior"));
        out = (Proxy.isProxyClass(c.getClass()) ? "proxy: " : "local: ") + c.add(2, 3) + " " + c.repeat(2, "ab");
        try {
          c.fail("boom");
        } catch (RemoteTestObjects.CalcException e) {
          out += " thrown: " + e.getMessage();
        }
      }
    } catch (Exception e) {
      out = e.toString();
    }
    res.getWriter().print(out);
  }
}
