/*
 * Guards each request to a web application. checkA decides whether the request may go on, runs an
 * optional auth filter before and after the check, and chooses form, client-certificate or basic
 * login from the login descriptor. A logged-in user is kept in two places, the server's table
 * keyed by session id and the session attribute _wl_authuser_, and checkA copies between them
 * before verifying the user. Form login saves the blocked request in the session and shows the
 * login page. After a post to j_security_check it moves the values into a new session and
 * redirects back to the saved URL. The per-request constraint, descriptor and auth method sit in
 * instance fields that checkPerm and postAuthentication read, so checkA is synchronized.
 */
package weblogic.servlet.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import weblogic.common.internal.ThreadStorage;
import weblogic.logging.LogOutputStream;
import weblogic.security.X509;
import weblogic.security.acl.User;
import weblogic.security.acl.internal.AuthenticatedUser;
import weblogic.security.acl.internal.Security;
import weblogic.servlet.internal.dd.LoginDescriptor;
import weblogic.servlet.internal.dd.SecurityConstraint;
import weblogic.servlet.internal.session.SessionData;
import weblogic.t3.srvr.HttpServer;
import weblogic.t3.srvr.T3Srvr;

public class WebAppServletContext extends ServletContextImpl {

    /**
     * Request attribute set to 1 after a form-login redirect; postAuthentication removes it and,
     * when the auth method is form login, returns without the closing filter include.
     */
    private static final String REQUEST_NO_AUTHFILTER = "weblogic.auth.filter.false";
    // the largest POST body kept in the session while the login form is shown
    private static final int MAX_SAVED_POST = 65536;
    /**
     * Set near the start of each checkA call and read later in the same call by checkPerm; null
     * means no constraint matched the request.
     */
    private SecurityConstraint waSecConstraint;
    private LoginDescriptor waLoginDescriptor;
    /**
     * Reset to -1 on each checkA call and set from the login descriptor; the value 3 also makes
     * postAuthentication honour the no-filter marker and answer a filter veto with the form error
     * page.
     */
    private int waAuthMethod;
    /**
     * Refreshed from webAppSecurity by preAuthentication and reused by postAuthentication; while
     * null, no filter runs on either side of the check.
     */
    private RequestDispatcherImpl authFilterRD;

    public WebAppServletContext(String contextName, boolean enabled, int mode, String path) {
        super(contextName, enabled, mode, path);
        // Each context logs under its own name, for example "WebAppServletContext-shop" for a
        // context named shop.
        this.log = new LogOutputStream(new StringBuffer().append("WebAppServletContext-").append(getName()).toString());
    }

    /**
     * Returns true when the request may reach the servlet; on false a response such as a login
     * page, redirect or error has already been sent. Because it writes the shared fields above, it
     * must not run concurrently on one context, hence synchronized.
     */
    synchronized boolean checkA(ServletStubImpl stub, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        boolean secured = false;

        boolean unrestricted = false;
        AuthenticatedUser sessionUser = null;
        this.waAuthMethod = -1;
        // Runs before any check so the filter always sees weblogic.auth.result set to -1 first.
        preAuthentication(request, response);
        if (this.webAppSecurity != null) {
            this.waSecConstraint = this.webAppSecurity.getConstraint(request);
            if (this.waSecConstraint != null) {
                secured = true;
            }
            this.waLoginDescriptor = this.webAppSecurity.getLoginConfig();
            // A login post is always treated as secured, even with no matching constraint, so the
            // credentials go through the form check.
            if (request.getRequestURI().endsWith("/j_security_check")) {
                secured = true;
            }
        }
        // Unsecured resources always pass, but a user already known from the session is still
        // attached to the thread.
        if (!secured) {
            HttpSession session = ((ServletRequestImpl) request).getSession(false);
            if (session != null) {
                if (this.waLoginDescriptor != null) {
                    this.waAuthMethod = this.waLoginDescriptor.getAuthMethod();
                    if (this.waAuthMethod == 3) {
                        String requestUri = request.getRequestURI();
                        String contextPrefix = getContextPath();
                        // With context path "/shop" and error page "/error.jsp" this matches only
                        // "/shop/error.jsp", which then gets the URL the user originally wanted.
                        if (requestUri.equals(new StringBuffer().append(contextPrefix)
                                .append(this.waLoginDescriptor.getErrorPage()).toString())) {
                            Object targetUrl = session.getAttribute("_wl_formauth_url");
                            if (targetUrl != null) {
                                request
                                        .setAttribute("weblogic.formauth.targetURL", targetUrl);
                            }
                        }
                    }
                }
                sessionUser = ServletContextImpl.checkAuthenticate(null, null, (ServletRequestImpl) request,
                        session, this.verbose, this.log, null);
                if (sessionUser != null) {
                    ThreadStorage.current().setUser(sessionUser);
                }
            }
            if (this.verbose) {
                this.log.debug(new StringBuffer().append("Check access passed for ")
                        .append(request.getRequestURI()).toString());
            }
            return postAuthentication(request, response, true);
        }
        if (this.waSecConstraint != null) {
            // A constraint that demands a secure transport fails with 401 before any user lookup.
            if (!this.webAppSecurity.checkTransport(this.waSecConstraint, request)) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Need SSL connection to access this resource.");
                postAuthentication(request, response, false);
                return false;
            }
            // A constraint without roles needs no login, unless the request is itself a login
            // post.
            unrestricted = !this.waSecConstraint.hasRoleConstraint();
        }
        if (this.waLoginDescriptor != null) {
            this.waAuthMethod = this.waLoginDescriptor.getAuthMethod();
            // The form's own login and error pages must be reachable without a login; they return
            // at once and skip the closing filter.
            if (this.waAuthMethod == 3) {
                String requestUri = request.getRequestURI();
                String contextPrefix = getContextPath();
                if ((requestUri.equals(new StringBuffer().append(contextPrefix)
                        .append(this.waLoginDescriptor.getLoginPage()).toString()))
                        || (requestUri.equals(new StringBuffer().append(contextPrefix)
                        .append(this.waLoginDescriptor.getErrorPage()).toString()))) {
                    if (this.verbose) {
                        log("Checking Access: Login or Error page, returning true");
                    }
                    return true;
                }
            }
        }
        if ((!request.getRequestURI().endsWith("/j_security_check")) && (unrestricted)) {
            return true;
        }
        HttpSession session = ((ServletRequestImpl) request).getSession(false);
        HttpServer httpServer = T3Srvr.getT3Srvr().httpServer();
        AuthenticatedUser authUser = httpServer
                .getAuthUser(((ServletRequestImpl) request).getRequestedSessionId());
        if (session != null) {
            if (authUser == null) {
                authUser = (AuthenticatedUser) session.getAttribute("_wl_authuser_");
                if (authUser != null) {
                    // A user found only in the session is copied into the server table so the next
                    // lookup finds it there.
                    httpServer.setAuthUser(((SessionData) session).getInternalId(), authUser);
                }
            } else {
                // The reverse direction: a user known to the server is written into the session.
                session.putValue("_wl_authuser_", authUser);
            }
        }
        if (authUser != null) {
            try {
                // A user that no longer verifies is dropped from both stores and the request goes
                // on as if nobody were logged in.
                authUser = Security.verify(authUser);
            } catch (SecurityException e) {
                httpServer.removeAuthUser(((ServletRequestImpl) request).getRequestedSessionId());
                if (session != null) {
                    session.removeAttribute("_wl_authuser_");
                }
                authUser = null;
            }
        }
        if (authUser != null) {
            // On failure checkUserPerm has already sent the login page, error page or error
            // status.
            if (!checkUserPerm(stub, request, response, this.waAuthMethod,
                    this.waSecConstraint, this.waLoginDescriptor, authUser)) {
                postAuthentication(request, response, false);
                return false;
            }
            ThreadStorage.current().setUser(authUser);

            request.setAttribute("weblogic.httpd.user", authUser.getName());
            if (this.verbose) {
                this.log.debug(new StringBuffer().append(authUser).append(" was already logged in and ")
                        .append("has permission to execute this webapp on ")
                        .append(request.getRequestURI()).toString());
            }
            if (session != null) {
                // The flag only matters for the first request after a login; once the user is
                // allowed, it is cleared.
                session.removeAttribute("_wl_formauth_immediate");
            }
            return postAuthentication(request, response, true);
        }
        // With no user, the selected method decides: form login shows the login page, certificates
        // are tried from the SSL handshake.
        return postAuthentication(request, response, checkUserPerm(stub,
                request, response, this.waAuthMethod, this.waSecConstraint,
                this.waLoginDescriptor, null));
    }

    private boolean checkUserPerm(ServletStubImpl stub, HttpServletRequest request,
                                  HttpServletResponse response, int authMethod, SecurityConstraint constraint,
                                  LoginDescriptor loginDescriptor, AuthenticatedUser user)
            throws IOException {
        // 3 selects form login, 4 client certificates, anything else basic authentication
        if (authMethod == 3) {
            return checkAForm(request, response, constraint, loginDescriptor,
                    user);
        }
        if (authMethod == 4) {
            return checkACert(request, response, constraint, loginDescriptor,
                    user);
        }
        return checkABasic(stub.getAclName(), HttpServer.execute, request,
                response);
    }

    private boolean checkACert(HttpServletRequest request, HttpServletResponse response,
                               SecurityConstraint constraint, LoginDescriptor loginDescriptor,
                               AuthenticatedUser user) throws IOException {
        // Creates the session if needed, since checkAuthenticate receives it.
        HttpSession session = request.getSession(true);
        X509[] certificates = (X509[]) request
                .getAttribute("javax.net.ssl.peer_certificates");
        AuthenticatedUser certUser;
        if ((certificates != null) && (certificates.length > 0)) {
            certUser = ServletContextImpl.checkAuthenticate(null, null, (ServletRequestImpl) request,
                    session, this.verbose, this.log, certificates);
            // The certificate must both map to a user and pass the current constraint; failing
            // either gives the same 401.
            if ((certUser != null) && (checkPerm(certUser, null, null))) {
                ThreadStorage.current().setUser(certUser);
                request.setAttribute("weblogic.httpd.user", certUser.getName());
                return true;
            }
        }
        logError(
                "Certificate based authentication failed.  Incorrect or missing client certificate.");
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED,
                "Certificate based authentication failed.  Incorrect or missing client certificate.");
        return false;
    }

    private boolean checkAForm(HttpServletRequest request, HttpServletResponse response,
                               SecurityConstraint constraint, LoginDescriptor loginDescriptor,
                               AuthenticatedUser user) throws IOException {
        // Form login needs a session to hold the saved request and later the user, so one is
        // created here.
        HttpSession session = request.getSession(true);
        if (request.getRequestURI().endsWith("j_security_check")) {
            String username = request.getParameter("j_username");
            String password = request.getParameter("j_password");
            // A login form without j_username or j_password fields gets 401 rather than an attempt
            // with null credentials.
            if ((username == null) || (password == null)) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Login Form does not provide the right input fields");
                return false;
            }
            AuthenticatedUser loggedInUser = ServletContextImpl.checkAuthenticate(username, password, (ServletRequestImpl) request,
                    ((ServletRequestImpl) request).getSession(false), this.verbose, this.log,
                    (X509[]) request.getAttribute("javax.net.ssl.peer_certificates"));
            // Wrong credentials show the configured error page; the result is false whether or not
            // that page could be sent.
            if (loggedInUser == null) {
                try {
                    this.webAppSecurity.sendErrorPage(request, response);
                } catch (ServletException e) {
                }
                return false;
            }
            // The login takes a new session with the old one's values, so that an id given out
            // before the login is not logged in.
            String[] names = session.getValueNames();
            // Values are copied out before invalidate, since the old session cannot be read
            // afterwards.
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = session.getValue(names[i]);
            }
            session.invalidate();
            session = request.getSession(true);
            for (int i = 0; i < names.length; i++) {
                session.putValue(names[i], values[i]);
            }
            String targetUrl = (String) session.getAttribute("_wl_formauth_url");
            // The user is stored under the new session's id in the server table and in the
            // session, matching what checkA reads back.
            T3Srvr.getT3Srvr().httpServer().setAuthUser(((SessionData) session).getInternalId(), loggedInUser);
            session.setAttribute("_wl_authuser_", loggedInUser);
            String method = (String) session.getAttribute("_wl_formauth_method_");
            if (targetUrl == null) {
                String requestUri = request.getRequestURI();
                // For "/shop/j_security_check", lastIndexOf('/') is 5, so basePath is "/shop/" and
                // the client is sent to the context root when no target was saved.
                String basePath = requestUri.substring(0, requestUri.lastIndexOf('/') + 1);
                response.sendRedirect(
                        response.encodeRedirectURL(
                                new URL(request.getScheme(),
                                        request.getServerName(),
                                        request.getServerPort(), basePath).toString()));

                // Marks the redirect so postAuthentication does not run the filter again for this
                // form login.
                request.setAttribute(REQUEST_NO_AUTHFILTER, new Integer(1));
                return false;
            }
            method = (String) session.getAttribute("_wl_formauth_method_");
            if ((method != null) && ("POST".equals(method))) {
                // Set only when the request saved by stuffSession was a POST.
                session.setAttribute("_wl_formauth_POST_cookie_",
                        "j_security_check is the most awesome part of the servlet 2.2 specification");
            }

            // Lets the next request to the target show the error page, not the login form again,
            // if this user lacks the role.
            session.setAttribute("_wl_formauth_immediate", "true");

            ThreadStorage.current().setUser(loggedInUser);

            request.setAttribute("weblogic.httpd.user", loggedInUser.getName());
            if (this.verbose) {
                this.log.debug(new StringBuffer().append(loggedInUser).append(" has permission to execute ")
                        .append("this webapp on ").append(targetUrl).toString());
            }
            // The client is redirected to the saved target, which may carry a query, for example
            // "/shop/orders?id=7"; false stops the current request.
            response.sendRedirect(response.encodeRedirectURL(new URL(
                    request.getScheme(),
                    request.getServerName(),
                    request.getServerPort(), targetUrl).toString()));

            request.setAttribute(REQUEST_NO_AUTHFILTER, new Integer(1));
            return false;
        }
        if ((user != null)
                && (!request.getRequestURI().endsWith("j_security_check"))) {
            String targetUrl = (String) session.getAttribute("_wl_formauth_url");
            // A known user who lacks the role for this constraint either gets the error page or is
            // asked to log in as someone else.
            if (!checkPerm(user, null, null)) {
                if (session.getAttribute("_wl_formauth_immediate") != null) {
                    session.removeAttribute("_wl_formauth_immediate");
                    try {
                        this.webAppSecurity.sendErrorPage(request, response);
                    } catch (ServletException e) {
                    }
                    return false;
                }
                // Bodies over the limit are refused with 413 instead of being saved; a 70000-byte
                // POST fails here while a 65536-byte one is kept.
                if (("POST".equals(request.getMethod())) && (request.getContentLength() > MAX_SAVED_POST)) {
                    response.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, "A POST body larger than " + MAX_SAVED_POST + " bytes is not kept for the login");
                    return false;
                }
                // Saving must come before the login page so the original request can be resumed
                // after the login.
                stuffSession(session, request);
                try {
                    this.webAppSecurity.sendLoginPage(request, response);
                } catch (ServletException e) {
                }
                return false;
            }
            T3Srvr.getT3Srvr().httpServer().setAuthUser(((SessionData) session).getInternalId(), user);
            session.setAttribute("_wl_authuser_", user);
            String method = (String) session.getAttribute("_wl_formauth_method_");
            // The saved target is consumed once the user is allowed through.
            session.removeAttribute("_wl_formauth_url");
            if (targetUrl == null) {
                request.getRequestURI();
            }

            ThreadStorage.current().setUser(user);

            request.setAttribute("weblogic.httpd.user", user.getName());
            return true;
        }
        // Nobody is logged in: the request is saved and the login page sent, returning false.
        if ((user == null)
                && (!request.getRequestURI().endsWith("j_security_check"))) {
            if (("POST".equals(request.getMethod())) && (request.getContentLength() > MAX_SAVED_POST)) {
                response.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, "A POST body larger than " + MAX_SAVED_POST + " bytes is not kept for the login");
                return false;
            }
            stuffSession(session, request);
            try {
                this.webAppSecurity.sendLoginPage(request, response);
            } catch (ServletException e) {
            }
            return false;
        }
        String targetUrl = (String) session.getAttribute("_wl_formauth_url");
        String method = (String) session.getAttribute("_wl_formauth_method_");
        session.removeAttribute("_wl_formauth_url");
        if (targetUrl == null) {
            logError(
                    "Form based authentication failed.  One of the  following reasons could cause it:\nHTTP sessions are disabled.\nAn old session ID was stored in the browser.");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED,
                    "Form based authentication failed.  Could not find session.");
            return false;
        }
        if (checkPerm(user, null, null)) {
            ThreadStorage.current().setUser(user);
            request.setAttribute("weblogic.httpd.user", user.getName());

            if (this.verbose) {
                this.log.debug(new StringBuffer().append(user).append(" has permission to execute ")
                        .append("this webapp on ").append(targetUrl).toString());
            }
            if ("POST".equals(method)) {
                session.setAttribute("_wl_formauth_POST_cookie_",
                        "j_security_check is the most awesome part of the servlet 2.2 specification");
            }
            return true;
        }
        session.removeAttribute("_wl_formauth_immediate");
        try {
            this.webAppSecurity.sendErrorPage(request, response);
        } catch (ServletException e) {
        }
        return false;
    }

    /**
     * Overrides the parent check; a null user always fails, and every name other than weblogic.url
     * is judged against the constraint checkA found.
     */
    boolean checkPerm(AuthenticatedUser user, String name, Object context) throws IOException {
        if (user == null) {
            return false;
        }
        // checkAccess checks the weblogic.url list before checkA sets waSecConstraint, so that
        // check goes to the list itself, not to the constraint another request left.
        if ("weblogic.url".equals(name)) {
            return super.checkPerm(user, name, context);
        }
        // Permission is decided on the realm's user with the same name, not on the authenticated
        // object itself.
        User realmUser = weblogic.security.acl.Security.getRealm().getUser(user.getName());
        // With no matching constraint any logged-in user passes.
        if (this.waSecConstraint == null) {
            if (this.verbose) {
                this.log.debug(new StringBuffer().append("Checking WebApp permission for user ").append(user)
                        .append(", no security-contraint, passed").toString());
            }

            return true;
        }
        if (this.webAppSecurity.hasPermission(realmUser, this.waSecConstraint)) {
            if (this.verbose) {
                this.log.debug(new StringBuffer().append("Checking WebApp permission for user ").append(user)
                        .append(", passed").toString());
            }
            return true;
        }
        if (this.verbose) {
            this.log.debug(new StringBuffer().append("Checking WebApp permission for user ").append(user)
                    .append(", failed").toString());
        }
        return false;
    }

    // Stores the original request in the session so it can be resumed after the login form
    private void stuffSession(HttpSession session, HttpServletRequest request)
            throws IOException {
        // The saved target is the URI plus any query, for example "/shop/orders" and "id=7" give
        // "/shop/orders?id=7".
        String query = request.getQueryString();
        String target;
        if (query == null) {
            target = request.getRequestURI();
        } else {
            target = new StringBuffer().append(request.getRequestURI()).append("?").append(query)
                    .toString();
        }
        session.setAttribute("_wl_formauth_url", target);
        session.setAttribute("_wl_formauth_method_", request.getMethod());
        // Only a POST has its query parameters, full body and headers saved; other methods keep
        // just the URL and method.
        if ("POST".equals(request.getMethod())) {
            session.setAttribute("_wl_formauth_queryparams",
                    ((ServletRequestImpl) request).getQueryParams());
            InputStream inputStream = ((ServletRequestImpl) request).getInputStream();
            byte[] buffer = new byte[4096];
            ByteArrayOutputStream bodyStream = new ByteArrayOutputStream();
            // Reads the whole body in 4096-byte chunks until end of stream; the size limit is
            // enforced by the callers before this runs.
            while (true) {
                int read = inputStream.read(buffer, 0, buffer.length);
                if (read == -1) {
                    break;
                }
                bodyStream.write(buffer, 0, read);
            }
            byte[] body = bodyStream.toByteArray();
            // An empty body removes any body left by an earlier saved request instead of keeping
            // stale bytes.
            if (body.length > 0) {
                session.setAttribute("_wl_formauth_bytearray", body);
            } else {
                session.removeAttribute("_wl_formauth_bytearray");
            }

            session.setAttribute("_wl_formauth_reqheadernames",
                    ((ServletRequestImpl) request).getHeaderNamesArrayList());
            session.setAttribute("_wl_formauth_reqheadervalues",
                    ((ServletRequestImpl) request).getHeaderValuesArrayList());
        }

        // Dropping the stored user forces the login to produce a new one.
        session.removeAttribute("_wl_authuser_");
    }

    private void preAuthentication(HttpServletRequest request, HttpServletResponse response) {
        if (this.webAppSecurity != null) {
            this.authFilterRD = this.webAppSecurity.getAuthFilterRD();
        }
        if (this.authFilterRD != null) {
            try {
                // -1 tells the filter the check has not run yet; a failing include is only logged
                // and the check goes on.
                request.setAttribute("weblogic.auth.result", new Integer(-1));
                this.authFilterRD.include(request, response);
            } catch (ServletException e) {
                this.log.debug(e.getMessage());
            } catch (IOException e) {
                this.log.debug(e.getMessage());
            }
        }
    }

    private boolean postAuthentication(HttpServletRequest request, HttpServletResponse response, boolean passed) {
        if (this.authFilterRD != null) {
            try {
                Integer attribute;
                // After a form-login redirect the marker is consumed and the filter is skipped,
                // returning the given result unchanged.
                if (this.waAuthMethod == 3) {
                    attribute = (Integer) request.getAttribute(REQUEST_NO_AUTHFILTER);
                    request.removeAttribute(REQUEST_NO_AUTHFILTER);
                    if ((attribute != null) && (attribute.intValue() == 1)) {
                        return passed;
                    }
                }
                if (passed) {
                    // The filter sees 0 for passed and 1 for failed.
                    request.setAttribute("weblogic.auth.result", new Integer(0));
                } else {
                    request.setAttribute("weblogic.auth.result", new Integer(1));
                }
                this.authFilterRD.include(request, response);
                attribute = (Integer) request.getAttribute("weblogic.auth.result");
                request.removeAttribute("weblogic.auth.result");
                // A filter may veto a pass by leaving 1 in the attribute; it cannot turn a failure
                // into a pass, since passed is returned otherwise.
                if ((attribute != null) && (passed) && (attribute.intValue() == 1)) {
                    request.removeAttribute("weblogic.auth.result");
                    if (this.waAuthMethod == 3) {
                        this.webAppSecurity.sendErrorPage(request, response);
                        return false;
                    }
                    // Outside form login a veto answers with a Basic challenge naming
                    // authRealmName and status 403.
                    response.setHeader("WWW-Authenticate",
                            new StringBuffer().append("Basic realm=\"").append(this.authRealmName).append("\"").toString());

                    response.sendError(HttpServletResponse.SC_FORBIDDEN, "Supplied credentials don't grant adequate privileges");

                    return false;
                }
            } catch (ServletException e) {
                this.log.debug(e.getMessage());
            } catch (IOException e) {
                this.log.debug(e.getMessage());
            }
        }
        return passed;
    }
}
