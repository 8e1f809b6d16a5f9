package weblogic.servlet.internal;

import com.sun.java.util.collections.Collection;
import com.sun.java.util.collections.List;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.security.acl.Group;
import java.security.acl.Permission;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import utils.version;

import weblogic.boot.ClassFinder;
import weblogic.boot.Source;
import weblogic.common.internal.ThreadStorage;
import weblogic.deployment.EnvironmentBuilder;
import weblogic.deployment.EnvironmentException;
import weblogic.jndi.toolkit.TransientNamingStore;
import weblogic.logging.LogOutputStream;
import weblogic.rjvm.JVMID;
import weblogic.security.X509;
import weblogic.security.acl.BasicRealm;
import weblogic.security.acl.DefaultUserInfoImpl;
import weblogic.security.acl.Realm;
import weblogic.security.acl.SSLUserInfo;
import weblogic.security.acl.Security;
import weblogic.security.acl.User;
import weblogic.security.acl.UserInfo;
import weblogic.security.acl.internal.AuthenticatedUser;
import weblogic.servlet.internal.dd.LoginDescriptor;
import weblogic.servlet.internal.dd.WebAppDescriptor;
import weblogic.servlet.internal.mo.ServletContextMO;
import weblogic.servlet.internal.mo.ServletMO;
import weblogic.servlet.internal.session.RSID;
import weblogic.servlet.internal.session.SessionContext;
import weblogic.servlet.internal.session.SessionData;
import weblogic.servlet.jsp.JspFactoryImpl;
import weblogic.servlet.jsp.Precompiler;
import weblogic.servlet.security.WebAppSecurity;
import weblogic.t3.srvr.HttpServer;
import weblogic.t3.srvr.T3Srvr;
import weblogic.utils.StackTraceUtils;
import weblogic.utils.StringUtils;
import weblogic.utils.UnsyncHashtable;
import weblogic.utils.UnsyncStringBuffer;
import weblogic.utils.classloaders.RecursiveReloadOnModifyClassLoader;
import weblogic.utils.encoders.BASE64Decoder;
import weblogic.utils.encoders.CharacterDecoder;
import weblogic.utils.enumerations.MappingEnumerator;
import weblogic.utils.http.QueryParams;
import weblogic.utils.io.FilenameEncoder;

public class ServletContextImpl implements ServletContext {
	boolean preloadComplete = false;
	
	LogOutputStream log;
	boolean verbose = false;	
	private static final boolean DEBUG = false;

	private String contextName = "";
	private String contextPath = "";
	private boolean defaultContextName = true;
	private String classpath;
	private String defaultServletName;
	private String[] indexFiles;
	private String docroot;
	private boolean isArchived = false;
	private int reloadCheckSeconds = -1;

	private RecursiveReloadOnModifyClassLoader classLoader;
	private Context environmentCtx;

	private String[] statusErrors = new String[110];
	private Dictionary attributes = new Hashtable();
	private List taglibs;
	private Dictionary mimeTypes = new UnsyncHashtable();
	private String defaultMimeType;
	private Dictionary initParams = new Hashtable();
	private WarClassFinder resourceFinder;
	private ClassFinder classFinder;
	private ServletContextMO mo;
	private boolean servletDebug;
	private boolean caseSensitiveExtension;
	private Dictionary servletStubs = new UnsyncHashtable();
	private Dictionary servletMaps = new UnsyncHashtable();
	String authRealmName;
	WebAppSecurity webAppSecurity;
	private WebAppDescriptor webAppDescriptor;

	private Dictionary exceptionMap;

	private UnsyncHashtable jarFiles = new UnsyncHashtable();
	
	private ServletContextImpl parentContext;
	Hashtable servletLoadSequences = new Hashtable();
	
	
	private SessionContext sessionContext;


	/** Returns the servlet container attribute with the given name, 
	or null if there is no attribute by that name. An attribute allows 
	a servlet container to give the servlet additional information not 
	already provided by this interface.
	@param name - a String specifying the name of the attribute
	@return an Object containing the value of the attribute, or null 
	if no attribute exists matching the given name
	*/
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	/** Returns an Enumeration containing the attribute names available 
	within this servlet context.
	@return an enumeration of attribute names
	see getAttribute 
	*/
	public Enumeration getAttributeNames() {
		return attributes.keys();
	}

	/** Binds an object to a given attribute name in this servlet context.
	If the name specified is already in use, this method replaces the attribute
	with the new one.
	@param name - a String specifying the name of the attribute
	@param value - the object to be bound
	*/
	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	/** Removes the attribute with the given name from the servlet context. 
	After removal, subsequent calls to getAttribute to retrieve the attribute's 
	value will return null.
	@param name - a String specifying the name of the attribute to be removed
	*/
	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	/** Returns a servlet context object that corresponds to a specified URL 
	on the server.
	@param uriPath - a String specifying the context path of another servlet 
	running on the container
	@return a ServletContext object that reflects the (current) mapping of the 
	specified URI path, or null if a context could not be returned for any reason
	*/
	public ServletContext getContext(String uriPath) {
		return ServletContextManager.resolveRequestByURI(uriPath);
	}

	/** Returns a String containing the value of the named context-wide initialization
	parameter, or null if the parameter does not exist.
	@param name - a String specifying the name of the initialization parameter
	@return a String containing the value of the parameter, or null
	see ServletConfig#getInitParameter 
	*/
	public String getInitParameter(String name) {
		return (String) initParams.get(name);
	}


	/** Returns the names of the context's initialization 
	parameters as an Enumeration of String objects, or an empty 
	Enumeration if the context has no initialization 
	parameters.
	@see #getInitParameter 
	*/
	public Enumeration getInitParameterNames() {
		return initParams.keys();
	}

	/** Returns the major version of the Java Servlet API 
	that this servlet container supports.
	@return 2 
	*/
	public int getMajorVersion() {
		return 2;
	}

	/** Returns the minor version of the Servlet API 
	that this servlet container supports.
	@return 2 
	*/
	public int getMinorVersion() {
		return 2;
	}


	/** Returns the MIME type of the specified file, or 
	null if the MIME type is not known.
	@param fileName - a String specifying the name of a file
	@return a String specifying the file's MIME type 
	*/
	public String getMimeType(String fileName) {
		int lastIndexOf = fileName.lastIndexOf('.');
		String extension;
		String mimeType = null;

		if (lastIndexOf != -1) {
			extension = fileName.substring(lastIndexOf + 1);
		} else {
			extension = fileName; // passed in an extension
		}
		mimeType = (String) mimeTypes.get(extension);
		if (mimeType == null) {
			if (parentContext != null) {
				mimeType = (String) parentContext.mimeTypes.get(extension);
			}

			if (mimeType == null) {
				if (HttpServer.unknownMimeTypeIsDefault.getValue()) {
					mimeType = getDefaultMimeType();
				}
			}
		}

		return mimeType;
	}

	/** getRequestDispatcher 
	returns a RequestDispatcher object for a given path. 
	<br>A null is returned if the path is null, empty or does not start with '/'.
	@return a RequestDispatcher object that can be used to forward to 
	or include a resource 
	*/
	public RequestDispatcher getRequestDispatcher(String path) {
		if ((path == null) || (path.length() == 0) || (path.charAt(0) != '/')) {
			return null;
		}
		return new RequestDispatcherImpl(path, this);
	}


	/** Returns a RequestDispatcher object for the named servlet.
	<br>A null is returned if the name is null.
	@param name - a String specifying the name of the servlet to wrap
	@return a RequestDispatcher object that can be used to forward to or include 
	a servlet 	
	*/
	public RequestDispatcher getNamedDispatcher(String name) {
		if (name != null) {
			ServletStubImpl sb = (ServletStubImpl) servletStubs.get(name);
			return sb == null ? null : new RequestDispatcherImpl(sb, this);
		} else
			return null;
	}


	/** Returns a String containing the real path for a given virtual path
	within the document root of this context.
	<br>The real path returned will be in a form appropriate to the 
	computer and operating system on which the servlet container is running,
	including the proper path separators. This method returns null if 
	the servlet container cannot translate the virtual path to a real path
	(such as when the content is being made available from an archive).
	@param path - a String specifying a virtual path
	@return a String specifying the real path, or null if the translation cannot be performed
	*/
	public String getRealPath(String path) {
		if (docroot == null) {
			log.alert("getRealPath() called with null docroot");
			return null;
		}
		if (isArchived) return null;

		String canonicalPath;
		try {
			canonicalPath = path.replace('/', File.separatorChar);
		} catch (NullPointerException npe) {
			log.error("getRealPath() called with null path", npe);
			return null;
		}

		if (!"General".equals(getName())) {
			String realContextPrefix = File.separatorChar + contextName;

			if (canonicalPath.startsWith(realContextPrefix) && (canonicalPath.length() == realContextPrefix.length() || canonicalPath.charAt(realContextPrefix.length()) == File.separatorChar))
				canonicalPath = canonicalPath.substring(realContextPrefix.length());
		}
		try {
			File f = FilenameEncoder.getSafeFile(docroot, canonicalPath);
			return f.getPath();
		} catch (weblogic.utils.io.FilenameEncoder.UnsafeFilenameException u) {
			log.error("getRealPath() called with unsafe path: '" + path + "'", u);
			return null;
		} catch (IOException ioe) {
			log.error("getRealPath() called with unsafe path: '" + path + "'", ioe);
			return null;
		}
	}


	/** Get a resource as URL.
	@param name - the resource path, relative to the document root
	@return the URL of the resource, or null if it cannot be found
	*/
	public java.net.URL getResource(String name) {
		Source source = getResourceAsSource(name);

		if (source == null)
			return null;
		else
			return source.getURL();
	}

	/** Get a resource as InputStream.
	@param name - the resource path, relative to the document root
	@return a stream for the resource, or null if it cannot be found or opened
	*/
	public java.io.InputStream getResourceAsStream(String name) {
		Source source = getResourceAsSource(name);
		try {
			return (source == null)
				? null
				: source.getInputStream();
		} catch (IOException ioe) {
			log.error("Cannot get InputStream of resource '" + name + "'", ioe);
			return null;
		}
	}

	/** Obtain the server info.
	*/
	public String getServerInfo() {
		return HttpServer.SERVER_INFO;
	}

	/** Write an error message and exception to this servlet context's log.
	@param message The description of the exception.
	@param t The Throwable to log.
	*/
	public void log(String message, Throwable t) {
		log.error(message, t);
	}

	/** Write a message of level error to this servlet context's log file.
	@param message The error message.
	*/
	public void logError(String message) {
		log.error(message);
	}

	/** Write a message to this servlet context's log file.
	@param message The message to log.
	*/
	public void log(String message) {
		log.info(message);
	}

	/** Returns an enumeration listing all the servlet names in this context.
	@deprecated 
	*/
	public Enumeration getServletNames() {
		return servletStubs.keys();
	}

	/** Always returns null.
	@param name Name identifying the servlet.
	@deprecated 
	*/
	public Servlet getServlet(String name) throws ServletException {
		return null;
	}

	/** Returns an empty enumeration.
	@deprecated 
	*/
	public Enumeration getServlets() {
		return new Hashtable(0).elements();
	}

	/** Writes an exception and message description to the log file.
	@param message The description of the exception.
	@param ex The Exception to log.
	@deprecated 
	*/
	public void log(Exception ex, String message) {
		log(message, ex);
	}

	/**
	 * Creates a servlet context with the given name, verbosity,
	 * reload check interval and classpath.
	 */
	public ServletContextImpl(String name, boolean verbose, int reloadSeconds, String classpath) {
		if (classpath != null) {
			classpath = classpath.replace('/', File.separatorChar);
		}
		this.classpath = classpath;
		this.setVerbose(verbose);
		if (this.verbose)
			LOG_RESET_EXCEPTIONS = true;
		setName(name);
		setReloadCheckSeconds(reloadSeconds);
		setClassLoader(classpath);
			log =  new LogOutputStream("ServletContext-"+getName());
		this.sessionContext = SessionContext.getInstance(this);
		JspFactoryImpl.init();
		
		if (this.verbose)
			log.debug(
				"Initialized context: '"
					+ getName()
					+ "' with verbose: '"
					+ getVerbose()
					+ "', reloadCheckSecs: '"
					+ getReloadCheckSeconds()
					+ "', and  classpath: '"
					+ classpath
					+ "'");
	}


	/** Register a Servlet and map it under its name.
	@param name Name to identify the servlet.
	@param className Name of the class of the servlet.
	@param initArguments String of name=value pairs
	*/
	public void registerServlet(String name, String className, String initArguments) {
		if (this.verbose) {
			log.debug(
				"Registering: '"
					+ className
					+ "' as: '"
					+ name
					+ "', with "
					+ "args: '"
					+ initArguments
					+ "'");
		}
		ServletStubImpl sb = new ServletStubImpl(name, className, initArguments, this);

		registerServletStub(name, sb);
		registerServletMap(name, (name.indexOf('*') != -1) ? name : name + "/*");
	}

	/** Register a Servlet definition without a URL mapping.
	@param name Name to identify the servlet.
	@param className Name of the class of the servlet.
	@param init Init parameters of the servlet
	*/
	public void registerServletDefinition(String name, String className, Dictionary init) {
		if (this.verbose) {
			String s = "";
			if (init != null) {
				Enumeration keys = init.keys();
				Enumeration vals = init.elements();
				while (keys.hasMoreElements()) {
					s += keys.nextElement() + "=" + vals.nextElement() + ",";
				}
			}
			log.debug(
				"Registering: '"
					+ className
					+ "' as: '"
					+ name
					+ "', with "
					+ "args: '"
					+ s
					+ "'");
		}
		ServletStubImpl sb = new ServletStubImpl(name, className, init, this);

		registerServletStub(name, sb);
	}

	public synchronized void registerServletStub(String name, ServletStubImpl stub) {
		@SuppressWarnings("unchecked")
		Dictionary copy = (Dictionary) ((UnsyncHashtable)servletStubs).clone();
		copy.put(name, stub);
		servletStubs = copy;
	}


	/** Register a Servlet for a URL pattern.
	@param name Name to identify the servlet.
	@param pattern URL pattern mapping the URL to the servlet.
	*/
	public synchronized void registerServletMap(String name, String pattern) {
		if ((pattern == null) || pattern.length() == 0) {
			throw new IllegalArgumentException("emtpty string registration name");
		}
		
		if (pattern.equals("/") || pattern.equals("/*")) {
			 setDefaultServletName(name);
			 return;
		}
		
		@SuppressWarnings("unchecked")
		Dictionary copy = (Dictionary) ((UnsyncHashtable)this.servletMaps).clone();
		if (pattern.charAt(0) != '/') {
			pattern = '/' + pattern;
		}

		URLMatchHelper help = new URLMatchHelper();
		help.name = name;

		if (pattern.endsWith("/*")) {
			int length = pattern.length();
			if (length > 2) {
				pattern = pattern.substring(0, length - 2);
			} else {
				pattern = "/";
			}
			help.byExt = false;
			help.exact = false;
		} else if (pattern.startsWith("/*.")) {
			help.byExt = true;
			help.exact = false;
		} else {
			help.byExt = false;
			help.exact = true;
		}

		help.pattern = pattern;

		copy.put(pattern, help);
		this.servletMaps = copy;
	}

	/** Register a Servlet load sequence .
	@param servletName Name to identify the servlet.
	@param sequence The sequence of servlet processing
	*/
	public synchronized void registerServletLoadSequence(String servletName, int sequence) {
		if (preloadComplete) {
			preloadServlet(servletName);
			return;
		}
		
		Integer is = new Integer(sequence);
		Object o = servletLoadSequences.get(is);
		if (o == null) {
			servletLoadSequences.put(is, servletName);
		} else if (o instanceof String) {
				Vector v = new Vector();
				v.addElement(o);
				v.addElement(servletName);
				servletLoadSequences.put(is, v);
		} else if (o instanceof Vector) {
			((Vector)o).addElement(servletName);		
		}
	}
	
	
	
	
	public synchronized void preloadServlets() {
		// sort servletSequences..
		int[] sequence = new int[servletLoadSequences.size()];
		Enumeration keys = servletLoadSequences.keys();
		int idx = 0;
		while (keys.hasMoreElements()) {
			sequence[idx] = ((Integer)keys.nextElement()).intValue();	
			idx++;
		}
		qsort(sequence, 0, sequence.length - 1);//sort
		
		for (int i=0; i < sequence.length; i++) {
			if (sequence[i] < 0)
				continue;
			Object o = servletLoadSequences.get(new Integer(sequence[i]));
			if (o instanceof Vector) {
				preloadServlets((Vector)o);
			} else {
				preloadServlet((String)o);
			}
		}
		preloadComplete = true;
	}
	
	private void preloadServlets(Vector servlets) {
		for (int i = 0; i < servlets.size(); i++) {
			preloadServlet((String)servlets.elementAt(i));	
		}	
	}
	
	private void preloadServlet(String servletName) {
		ServletStubImpl stub = getStubByName(servletName);
		log.info("Pre-Loading servlet "+servletName);
		try{
			stub.prepareServlet();	
		} catch (javax.servlet.UnavailableException ue) {
			ue.printStackTrace();
		} catch (javax.servlet.ServletException se) {
				se.printStackTrace();	
		} catch (java.io.IOException ioe) {
			ioe.printStackTrace();	
		}
	}
	
	  // quicksort with the first element as pivot
	  void qsort(int[] sequence, int low, int hi) {
		 if (low >= hi) {
			return;
		 }
		 int pivot = sequence[low];
		 int lo = low;
		 int hih = hi + 1;
		 while (true) {
			while (++lo <= hi && sequence[lo] < pivot) {
			}
			do {
				hih--;
			} while (sequence[hih] > pivot);
			if (lo > hih) {
				swap(sequence, low, hih);
				qsort(sequence, low, hih - 1);
				qsort(sequence, hih + 1, hi);
				return;
			}
			swap(sequence, lo, hih);
		 }
	  }
	
	  void swap(int[] sequence, int a, int b) {
	  	int tmp = sequence[a];	
	  	sequence[a] = sequence[b];
	  	sequence[b] = tmp;
	  }
	
	public ServletStubImpl getStubByName(String name) {
		return (ServletStubImpl) servletStubs.get(name);
	}

	ServletStubImpl getServletStub(
		String virtualPath,
		boolean exact,
		boolean extension) {
		ServletStubImpl s = null;
		URLMatchHelper h = (URLMatchHelper) servletMaps.get(virtualPath);

		if (h != null
			&& (!h.byExt || extension) && (!h.exact || exact)) {
			if (this.verbose) {
				log.debug("Getting servlet stub for " + h);
			}
			s = (ServletStubImpl) servletStubs.get(h.name);
		}
		if (this.verbose) {
			if (s == null)
				log.debug("Couldn't find servlet for Virtual Path: '" + virtualPath + "'");
			else
				log.debug("Found servlet for Virtual Path: '" + virtualPath + "'");
		}
		return s;
	}


	/** Return an enumeration of the servlet stubs of this servlet context
	*/
	public Enumeration getServletStubs() {
		return servletStubs.elements();
	}

	/** Remove a servlet stub.
	*/
	public synchronized void removeServletStub(String servletName) {
		if (this.verbose)
			log.debug("Removing ServletStub: '" + servletName + "'");

		@SuppressWarnings("unchecked")
		Dictionary copy = (Dictionary) ((UnsyncHashtable)servletStubs).clone();
		ServletStubImpl sb = (ServletStubImpl) copy.remove(servletName);
		servletStubs = copy;

		if (sb != null) {
			sb.destroyServlet();
		}
		
		Dictionary copyMap = (Dictionary) ((UnsyncHashtable)servletMaps).clone();

		// also remove any references from the servletMaps.
		Enumeration keys = copyMap.keys();
		while (keys.hasMoreElements()) {
			URLMatchHelper helper = (URLMatchHelper) copyMap.get(keys.nextElement());
			if (helper.name.equals(servletName)) {
				copyMap.remove(helper.pattern);
			}
		}
		
		servletMaps = copyMap;
	}


	/** Used by HttpServer to invoke a servlet.
	@param req ServletRequestImpl encapsulating this HTTP request.
	@param res ServletResponseImpl encapsulating this HTTP response.
	*/
	public void invokeServlet(ServletRequestImpl req, ServletResponseImpl res)
		throws IOException {

		ServletStubImpl servlet = resolveRequest(req);
		if (HttpServer.httpClusteringProp.getValue()) {
			String sessionPersistStoreType = (String) SessionContext.persistentStoreTypeProp.getValue();
			if ("replicated".equals(sessionPersistStoreType)) {
				// session replication: reject requests whose session's primary is another server
				HttpSession hs = req.getSession(false);
				if (hs == null) {
					String id = req.getRequestedSessionId();
					if (id != null) {
						RSID rsid = new RSID(id);
						if (rsid.primaryID != null
							&& !rsid.primaryID.equals(JVMID.localID().objectToString())
							&& !"true".equalsIgnoreCase(req.getHeader("X-WebLogic-Force-Cookie"))) {
							res.sendError(999, "Inconsistent cookie, primary != me");
							return;
						}
					}

				}
			}
		}
		
		

		invokeServlet(req, res, servlet);

	}

	/** Used by HttpServer to invoke a servlet.
	@param req ServletRequestImpl encapsulating this HTTP request.
	@param res ServletResponseImpl encapsulating this HTTP response.
	@param servlet ServletStubImpl that should receive this invocation.
	*/
	public void invokeServlet(ServletRequestImpl req, ServletResponseImpl res, ServletStubImpl servlet)
		throws IOException {

		HttpSession httpsess = null;
			if (verbose)
				log.debug("Invoking servlet");
			try {
				if (req.doWeSendRedirect()) {
					res.sendRedirect(req.getRedirectURI());
					return;
				}

				if (servlet == null) {
					res.sendError(HttpServletResponse.SC_NOT_FOUND);
					return;
				} else {
					req.setServletStub(servlet);
				}

				// Check access
				if (checkAccess(req, res, servlet)) {
					servlet.invokeServlet(req, res);
				}
			}
			catch (Throwable t) {
				/* If the connection is reset or closed, it would result
				 * in Exceptions being thrown. These should be ignored.
				 */
				if (!isResetException(t)) {
					// For a ServletException, print root cause if given
					if (t instanceof ServletException) {
						ServletException se = (ServletException) t;
						if (se.getRootCause() != null) {
							log.error("Root cause of ServletException", se.getRootCause());
						} else {
							log.error("Servlet failed with ServletException", t);
						}
					} else {
						log.error("Servlet failed with Exception", t);
					}
					// If we have not committed the response, send it to location
					if (!res.isCommitted()) {
						String loc = getExceptionLocation(t.getClass().getName());
						if (loc != null) {
							res.sendException(t, loc);
						} else {
							/* Send an error with an HTTP status code
							 * that matches the kind of Throwable.
							 */
							handleDefaultException(req, res, t);
						}
					}
				}
			} finally {
				// update the session's access time and sync it
				httpsess = req.getSession(false);
				if (httpsess != null) {
					SessionData sess = (SessionData) httpsess;
					sess.setLastAccessedTime(req.getInvokeTime());
					sess.setNew(false);
				}
				req.syncSession();
			}
	}

	static public boolean LOG_RESET_EXCEPTIONS = false;
	static public boolean isResetException(Throwable t) {
	
		if (LOG_RESET_EXCEPTIONS) return false;
		String error = t.getMessage();
		if (error == null)
			return false;
		error = error.toLowerCase();
		if (error.indexOf("connection reset") != -1 || error.indexOf("socket write error") != -1 || error.indexOf("socket closed") != -1 || error.indexOf("by peer") != -1 || error.indexOf("broken pipe") != -1 || error.indexOf("network name is no longer available") != -1) {
			return true;
		}
		return false;
	}

	private void handleDefaultException(
		ServletRequestImpl req,
		ServletResponseImpl res,
		Throwable t) {
		int statusCode = -1;

		try {
			throw t;
		} catch (UnavailableException ue) {
			statusCode = HttpServletResponse.SC_SERVICE_UNAVAILABLE;
		} catch (ServletException se) {
			statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		} catch (FileNotFoundException fnfe) {
			statusCode = HttpServletResponse.SC_NOT_FOUND;
		} catch (ThreadDeath th) {
			throw th;
		} catch (Throwable tx) {
			statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		}

		try {
			if (getServletDebug()) {
				res.sendError(
					statusCode,
					ErrorMessages.getErrorPage(
						statusCode,
						"<pre>" + StackTraceUtils.throwable2StackTrace(t) + "</pre>"));
			} else {
				res.sendError(statusCode);
			}
		} catch (Exception wlioe) {
			/* If we could not send an error, ignore it */
			return;
		}

	}

	/** Resolve the request URI to a servlet
	@return A ServletStubImpl to invoke.
	*/
	public ServletStubImpl resolveRequest(ServletRequestImpl req) {
		return resolveRequest(req, true);
	}

	/** Resolve the request URI to a servlet
	@param set If set is true, then call setServletPath(), else call setIncludeServletPath()
	@return A ServletStubImpl to invoke.
	*/
	public ServletStubImpl resolveRequest(
		ServletRequestImpl req,
		boolean set) {
		ServletStubImpl servlet = null;

		// Remove contextPath, and servletPath and pathInfo
		String virtualPath = null, servletPath = null;
		String requestURI = (String) req.getAttribute(REQUEST_URI_INCLUDE);
		int index = -1;

		if (requestURI == null) {
			requestURI = req.getRequestURI();
			if (requestURI == null) {
				return null;
			}
		}

		if (!defaultContextName) {
			// contextPath is never null.
			if (!requestURI.startsWith(contextPath)) {
				log.alert(
					"resolveRequest: request uri did not start with context path ("
						+ contextPath
						+ ")");
				return null;
			}
			virtualPath = requestURI.substring(contextPath.length());
		} else {
			virtualPath = requestURI;
		}

		if (virtualPath.equals("/")) {
			if (setRedirectURI(findIndexFile(requestURI), req) != null) {
				return null;
			} else {
				try {
					servlet = getStubByName(this.defaultServletName);
				} catch (NullPointerException npe) {
				}
				if (set) {
					req.setServletPath("/");
				} else {
					req.setIncludeServletPath("/");
				}
				return servlet;
			}
		}

		// Check exact match patterns
		servletPath = virtualPath;
		int i = 0;
		do {
			servlet = getServletStub(servletPath, (i == 0) ? true : false, false);
			if (servlet != null) {
				break;
			}
			i = servletPath.lastIndexOf('/');
			if (i > 0) {
				servletPath = servletPath.substring(0, i);
			} else {
				break;
			}
		} while (true);

		if (servlet != null) {
			if (set) {
				req.setServletPath(servletPath);
			} else {
				req.setIncludeServletPath(servletPath);
			}
			return servlet;
		}

		// Check extension mappings
		index = requestURI.lastIndexOf('.');

		if (index > -1) {
			servletPath = new UnsyncStringBuffer("/*").append(requestURI.substring(index)).toString();
			
			if (!this.caseSensitiveExtension) {
				if (this.verbose) {
					log.debug("Treating servlet mappings of extensions as lower case");
				}
				if (!servletPath.equals("/*.html")) {
					if (this.verbose) {
						log.debug("Lowering extension '" + servletPath + "'");
					}
					servletPath = StringUtils.toLowerCase(servletPath);
				}
			}
			
			servlet = getServletStub(servletPath, false, true);

			if (servlet != null) {
				if (set) {
					req.setServletPath(virtualPath);
				} else {
					req.setIncludeServletPath(virtualPath);
				}
				return servlet;
			}
		}

		/** If we get here, redirect to an index file if there
		   is one, otherwise use the default servlet */

		if (setRedirectURI(findIndexFile(requestURI), req) != null) {
			return null;
		}

		try {
			servlet = getStubByName(defaultServletName);
		} catch (NullPointerException npe) {
		}
		if (set) {
			req.setServletPath("/");
		} else {
			req.setIncludeServletPath("/");
		}

		return servlet;

	}
	private String findIndexFile(String partial) {
		if (indexFiles == null)
			return null;
		String path = null;
		File f;

		int max = partial.length();
		if (max > 0 && partial.charAt(max - 1) != '/') {
			partial += '/';
		}
		max = indexFiles.length;
		if (isArchived) {
			// do same thing but with context Paths
			String ppartial = partial;
			if (!defaultContextName && partial.startsWith(contextPath)) {
				ppartial = partial.substring(contextPath.length());
			}
			for (int i = 0; i < max; i++) {
				String name = ppartial + indexFiles[i];
				Source s = resourceFinder.getSource(name, true);
				if (s != null) {
					return partial + indexFiles[i];
				}
			}
			return null;
		}

		path = getRealPath(partial);
		if (path == null) {
			return null;
		} else {
			f = new File(path);
			if (!f.isDirectory()) {
				return null;
			}
		}

		for (int i = 0, j = max; i < j; i++) {
			if (new File(f, indexFiles[i]).canRead()) {
				return partial + indexFiles[i];
			}
		}
		return null;
	}

	private String setRedirectURI(String indexFile, ServletRequestImpl req) {

		if (indexFile == null) {
			return null;
		}

		String uri = indexFile;
		String qs = req.getQueryString();

		if (qs != null) {
			uri += '?' + qs;
		}
		req.setRedirectURI(uri);
		if (this.verbose) {
			log("changed uri to " + uri);
		}
		return uri;
	}



	/** Register an error page to use instead.
	@param status Status code to be reset.
	@param location URI mapping to use in the event of this status.
	*/
	public synchronized void registerError(String status, String location) {
		try {
			int statusCode = Integer.parseInt(status);
			statusErrors[(statusCode - 400)] = location;
		} catch (NumberFormatException nfe) {
			log.critical("Unsupported error status code", nfe);
		} catch (ArrayIndexOutOfBoundsException aioobe) {
			log.critical("Unsupported error status code", aioobe);
		}
	}

	/** Look up where we should send to get an error page.
	@param status Provided status.
	@return mapped-to location, or null if none
	*/
	public String getErrorLocation(String status) {
		try {
			int statusCode = Integer.parseInt(status);

			return statusErrors[(statusCode - 400)];
		} catch (NumberFormatException nfe) {
			return null;
		} catch (ArrayIndexOutOfBoundsException aioobe) {
			return null;
		}
	}

	/** Register an error page for an exception class.
	@param exception Name of the exception class.
	@param location URI mapping to use in the event of this exception.
	*/
	public synchronized void registerException(String exception, String location) {
		if (exceptionMap == null) {
			exceptionMap = new UnsyncHashtable();
		}
		
		exceptionMap.put(exception, location);
	}

	/** Look up where we should send to get an error page.
	@param exceptionStr Name of the exception class.
	@return mapped-to location, or null if none
	*/
	private String getExceptionLocation(String exceptionStr) {
		if (exceptionMap == null) {
			return null;
		}
		return (String) exceptionMap.get(exceptionStr);
	}

	/**
	@return Dictionary of URLMatchHelper keyed by URL pattern.
	*/
	public Dictionary getServletMaps() {
		return servletMaps;
	}

	/**
	@param servletName name of servlet
	@return Array of URL patterns for this servlet.
	*/
	public String[] getURlsForServlet(String servletName) {
		Vector urls = new Vector();

		Enumeration keys = servletMaps.keys();
		while (keys.hasMoreElements()) {
			URLMatchHelper helper = (URLMatchHelper) servletMaps.get(keys.nextElement());
			if (helper.name.equals(servletName)) {
				urls.addElement(helper.pattern);
			}
		}

		String[] urlArray = new String[urls.size()];
		urls.copyInto(urlArray);

		return urlArray;
	}

	public boolean getServletDebug() {
		return servletDebug;
	}

	public void setServletDebug(boolean servletDebug) {
		this.servletDebug = servletDebug;
	}

	public String getClasspath() {
		return this.classpath;
	}
	
	public SessionContext getSessionContext() {
		return this.sessionContext;	
	}

	public void setCaseSensitiveExtension(boolean s) {
		this.caseSensitiveExtension = s;
	}
	
	public boolean getCaseSensitiveExtension() {
		return this.caseSensitiveExtension;
	}
	
	public void setParentContext(ServletContextImpl contextImpl) {
		this.parentContext = contextImpl;	
	}

	public String getDefaultServletName() {
		return defaultServletName;
	}

	public void setDefaultServletName(String name) {
		defaultServletName = name;
	}

	public void setIndexFiles(String names) {
		if (names == null || ((names = names.trim()).length() == 0)) {
			this.indexFiles = null;
		} else {
			this.indexFiles = StringUtils.splitCompletely(names, ",");
			if (indexFiles == null) return;
			for (int i = 0; i < indexFiles.length; i++) {
				indexFiles[i] = indexFiles[i].trim();
				if (indexFiles[i].length() > 0 && indexFiles[i].charAt(0) == '/') {
					indexFiles[i] = indexFiles[i].substring(1);
				}
			}
		}
	}
	
	public void precompileJSPs() throws Exception{
		File rootDir = new File(this.docroot);
		Precompiler pc = new Precompiler(this,rootDir);
		pc.compile();
	}
	
	public void setDocroot(String docrootStr) {
		if (docrootStr == null) {
			log.alert("Document root is null.");
			return;
		}
		String resolved = docrootStr.replace('/', File.separatorChar);
		File docrootFile = new File(resolved);
		if (!docrootFile.isAbsolute() && !docrootFile.exists()) {
			if (this.verbose) {
				log.debug(
					"Document root: '"
						+ resolved
						+ "' doesn't exist as an absolute path, trying it as a path relative to the per-server directory.");
			}
			String serverName = T3Srvr.getT3Srvr().clusterName();
			if (serverName == null) {
				serverName = T3Srvr.getT3Srvr().serverName();
			}
			resolved = T3Srvr.getT3Srvr().home() + File.separator + serverName + File.separator + resolved;
			docrootFile = new File(resolved);
		}
		this.docroot = docrootFile.getAbsolutePath();
		if (!docrootFile.exists()) {
			log.alert("Document root: '" + resolved + "' doesn't exist.");
			return;
		} else {

			ZipFile zf = null;
			try {
				zf = getZipFile(docrootFile);

				if (zf != null) {
					this.isArchived = true;
				} else if (!docrootFile.isDirectory()) {
					log.alert("Document root: '" + resolved + "' isn't a directory.");
					return;
				}

				File parent = docrootFile;
				if (this.isArchived) {
					parent = new File(this.docroot.substring(0, this.docroot.lastIndexOf(File.separatorChar)));
				}
				File tmp = new File(parent, WAR_TEMP_PATH + getName());
				if (!tmp.exists() && !tmp.mkdirs()) {
					log.error("cannot make temp directory '" + tmp.getAbsolutePath() + "', will not be able to compile JSPs");
				}
				addAttribute("javax.servlet.context.tempdir", tmp);
				try {
					this.docroot = docrootFile.getCanonicalPath();
					resourceFinder = new WarClassFinder(this.docroot);
				} catch (IOException ioe1) {
					log.alert("Document root: '" + resolved + "' doesn't resolve to a canonical name.", ioe1);
					return;
				}

				if (this.isArchived) {
					// extract WEB-INF/classes and the jars in WEB-INF/lib
					// to the tmp directory and add them to the classpath
					if (!extractClassFiles(zf, tmp))
						log.error("failed to extract classfiles");
					addClassPath(tmp.getAbsolutePath());
				} else {
					// at this point we have a directory;
					// add all jars in WEB-INF/lib to the classpath
					File libDir =
						new File(
							docrootFile,
							"WEB-INF" + File.separatorChar + "lib");
					if (libDir.isDirectory()) {
						String[] jars = libDir.list();
						for (int i = 0; jars != null && i < jars.length; i++) {
							if (jars[i].endsWith(".jar") || jars[i].endsWith(".JAR"))
								addClassPath(
									new File(libDir, jars[i]).getAbsolutePath());
						}
					}
				}
			} finally {
				if (zf != null) {
					try {
						zf.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	private boolean extractClassFiles(ZipFile zf, File outdir) {
		byte[] buf = new byte[4096];
		try {
			for (Enumeration e = zf.entries(); e.hasMoreElements();) {
				ZipEntry ze = (ZipEntry) e.nextElement();
				String name = ze.getName();
				String extractAs = null;
				boolean addToCP = false;
				if (name.endsWith("/"))
					continue;
				if (name.startsWith("WEB-INF/classes/") && name.endsWith(".class")) {
					extractAs = name.substring("WEB-INF/classes/".length());
					addToCP = false;
				} else if (name.startsWith("WEB-INF/lib/") && (name.endsWith(".jar")|| name.endsWith(".JAR"))) {
					extractAs = name.substring("WEB-INF/lib/".length());
					addToCP = true;
				}

				if (extractAs != null) {
					// extract this file
					File outFile = new File(outdir, extractAs.replace('/', File.separatorChar));
					new File(outFile.getParent()).mkdirs();
					java.io.InputStream in = zf.getInputStream(ze);
					try {
						java.io.OutputStream out = new java.io.FileOutputStream(outFile);
						try {
							int len;
							while ((len = in.read(buf)) > 0) {
								out.write(buf, 0, len);
							}
						} finally {
							out.close();
						}
					} finally {
						in.close();
					}
					if (addToCP)
						addClassPath(outFile.getAbsolutePath());
				}

			}
			return true;
		} catch (Exception e) {
			log.error("failure extracting WAR classes", e);
			return false;
		}

	}

	private ZipFile getZipFile(File docrootFile) {
		ZipFile zf = null;
		if ((!docrootFile.isDirectory())
			&& docrootFile.canRead()
			&& docrootFile.exists()) {
			try {
				zf = new ZipFile(docrootFile);
			} catch (Exception e) {
				zf = null;
			}
		}
		return zf;
	}

	public String getDocroot() {
		return docroot;
	}

	public void setName(String name) {
		if ("General".equals(name) || "".equals(name)) {
			contextName = "";
			defaultContextName = true;
			contextPath = "";
		} else {
			contextName = name;
			defaultContextName = false;
			contextPath = '/' + contextName;
		}
	}

	public String getContextPath() {
		return contextPath;
	}

	public boolean isDefaultContext() {
		return defaultContextName;
	}

	/** Get this Servlet Context's name.
	*/
	public String getName() {
		if (defaultContextName)
			return DEFAULT_SERVLET_CONTEXT_NAME;
		else
			return contextName;
	}

	/**
	 * returns the set of a list of jar files that
	 * this context uses. Jar file names can
	 * be used to index the Dictionary of jar files
	 * 
	 * @return A dictionary mapping of jar file names to jar file paths
	 */

	public synchronized Dictionary getJarFiles() {
		return (UnsyncHashtable) jarFiles.clone();
	}


	private static final String WAR_TEMP_PATH = "WEB-INF" + File.separatorChar + "_tmp_war_";
	private static final String WL_HTTPD = "weblogic.httpd.";
	private static final String WL_RELOADCHECKSECS = "servlet.reloadCheckSecs";
	private static final String WL_CLASSPATH = "servlet.classpath";
	private static final String WL_EXTENSIONCS = "servlet.extensionCaseSensitive";
	private static final String WL_DOCROOT = "documentRoot";
	private static final String WL_DEFAULTSERVLET = "defaultServlet";
	public static final String SESSION_AUTH_USER = "_wl_authuser_";

	// Special attributes for forms login
	public static final String SESSION_POST_COOKIE = "_wl_formauth_POST_cookie_";
	public static final String SESSION_FORM_METHOD = "_wl_formauth_method_";

	public static final String REQUEST_AUTH_RESULT = "weblogic.auth.result";
	public static final int REQUEST_PRE_AUTH = -1;

	public static final String REQUEST_AUTH_USER = "weblogic.httpd.user";

	public static final String DEFAULT_SERVLET_CONTEXT_NAME = "General";

	// Request attributes set on included requests
	public static final String REQUEST_URI_INCLUDE = "javax.servlet.include.request_uri";
	public static final String CONTEXT_PATH_INCLUDE = "javax.servlet.include.context_path";
	public static final String SERVLET_PATH_INCLUDE = "javax.servlet.include.servlet_path";
	public static final String PATH_INFO_INCLUDE = "javax.servlet.include.path_info";
	public static final String QUERY_STRING_INCLUDE = "javax.servlet.include.query_string";
	
	
	/**
	 * Set the WL-specific servlet container attributes
	 * @param verbose True to turn on verbose logging
	 */
	private void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	public boolean getVerbose() {
		return this.verbose;
	}

	/**
	 * Set the WL-specific servlet container attributes
	 * @param reloadCheckSeconds reloadCheckIntervalValue 
	 */
	public synchronized void setReloadCheckSeconds(int reloadCheckSeconds) {
		this.reloadCheckSeconds = reloadCheckSeconds;
		if (classLoader != null) {
			classLoader.setCheckInterval(reloadCheckSeconds);
		}
	}

	public int getReloadCheckSeconds() {
		return this.reloadCheckSeconds;
	}

	/**
	 * Set the session timeout of this context's session context
	 * @param sessionTimeoutSeconds sessionTimeoutSeconds
	 */
	public void setSessionTimeout(int sessionTimeoutSeconds) {
		this.sessionContext.setTimeOut(sessionTimeoutSeconds);
	}

	public int getSessionTimeout() {
		return this.sessionContext.getTimeOut();
	}


	private void setClassLoader(String classpath) {

		classFinder = new WarClassFinder(classpath);

		if (classLoader == null) {
			synchronized (this) {
				if (classLoader == null) {
					classLoader = new RecursiveReloadOnModifyClassLoader.SingleSlave(classFinder);
					classLoader.setCheckInterval(getReloadCheckSeconds());
					classLoader.setParent(getClass().getClassLoader());
				}
			}
		}
		classLoader.setClassFinder(classFinder);

	}

	/** Get a class loader that this servlet context makes available to its 
	 * children. This allows child servlets to get access to any class loaded by
	 * the WAR classloader, including JARs under WEB-INF/lib.
	 */
	public ClassLoader getServletClassLoader() {
		return classLoader;
	}

	/**
	 * Add java classpath to servlet container
	 */
	public synchronized void addClassPath(String classpath) {
		classpath = classpath.replace('/', File.separatorChar);
		boolean newEntry = true;

		if (this.classpath != null) {
			String[] cpEntries =
				StringUtils.splitCompletely(this.classpath, File.pathSeparator);

			for (int i = 0; i < cpEntries.length; i++) {
					// windows is case insensitive
				if (cpEntries[i].equals(classpath) ||
					(File.pathSeparator.equals(";") && 
					cpEntries[i].equalsIgnoreCase(classpath))) {
					newEntry = false;
					break;
				}
			}
		}

		if (newEntry) {
			if (this.classpath == null) {
				this.classpath = classpath;
			} else {
				this.classpath += File.pathSeparator + classpath;
			}
			setClassLoader(this.classpath);
			if (classpath.endsWith(".jar") || classpath.endsWith(".JAR")) {
				String jar = classpath;
				int i = classpath.lastIndexOf(File.separatorChar);
				if (i >= 0) {
					jar = classpath.substring(i + 1);
				}
				jarFiles.put(jar, classpath);
			}
		}
	}



	/** Setup this servlet container's environment.
	* @param environments Environment entries.
	* @param myRefs Resource references.
	* @param ejbRefs EJB references.
	*/
	public void setupEnvironmentContext(
		Collection environments,
		Collection myRefs,
		Collection ejbRefs) throws NamingException, EnvironmentException {
		EnvironmentBuilder eb =
			new EnvironmentBuilder(
				(new TransientNamingStore()).getContext(null));

		eb.addEnvironmentEntries(environments);
		eb.addResourceReferences(myRefs);
		eb.addEJBReferences(ejbRefs);
		environmentCtx = eb.getContext();
	}

	/** Get this servlet container's per-request environment.
	* @return A Naming Context with this Servlet Container-specific Environment.
	*/
	public Context getEnvironmentContext() {
		return environmentCtx;
	}

	/** Get a proper ObjectInputStream to deserialize session data
	*/
	public ObjectInputStream getSessionObjectInputStream(InputStream in)
		throws java.io.IOException {
		return new SessionObjectInputStream(in, classLoader);
	}



	boolean checkAccess(
		ServletRequestImpl req,
		ServletResponseImpl res,
		ServletStubImpl servlet)
		throws IOException {

		// check if there's an ACL at the root
		Realm realm = Realm.getRealm("weblogic");
		if (realm.getAcl("weblogic.url")!= null) {
			String uri = req.getRequestURI();
			boolean passed = false;
			
			if (Security.hasPermission("ServletContext", HttpServer.everyone, "weblogic.url", uri, '.')) {
				passed = true;	
			} 
			
			if (passed) {
				if (verbose)
					log.debug("Checking URL: " + uri + " passed for Everyone");
			} else {
				if (verbose)
					log.debug("Checking URL: " + uri + " failed for Everyone");
					if (!checkABasic("weblogic.url", uri, req, res))
					return false;
			}
		}

		if (this.webAppSecurity != null) {
			HttpSession session = req.getSession(false);

			if (session != null) {
				// if this is a forms based login
				if (session.getAttribute(SESSION_POST_COOKIE) != null) {
					session.removeAttribute(SESSION_FORM_METHOD);
					session.removeAttribute(SESSION_POST_COOKIE);
					req.method = "POST";

					QueryParams params = (QueryParams)session.getAttribute("_wl_formauth_queryparams");
					if (params != null) {
						session.removeAttribute("_wl_formauth_queryparams");
						req.setQueryParams(params);
					}

					byte[] bytes = (byte[]) session.getAttribute("_wl_formauth_bytearray");
					if (bytes != null) {
						session.removeAttribute("_wl_formauth_bytearray");
						req.setInputStream(new ServletInputStreamImpl(new ByteArrayInputStream(bytes)));
					}

					List headerNames = (List) session.getAttribute("_wl_formauth_reqheadernames");
					if (headerNames != null) {
						List headerValues = (List) session.getAttribute("_wl_formauth_reqheadervalues");
						session.removeAttribute("_wl_formauth_reqheadernames");
						session.removeAttribute("_wl_formauth_reqheadervalues");
						req.setHeaderNamesArrayList(headerNames);
						req.setHeaderValuesArrayList(headerValues);
					}
				} else {
					String currentMethod = (String) session.getAttribute(SESSION_FORM_METHOD);
					if (currentMethod != null && currentMethod.equals("GET")) {
						session.removeAttribute(SESSION_FORM_METHOD);
					}
				}
			}
		}

		String stubName = servlet.getName();

		// NO auth is required for "drp-exports" and "drp-publish"

		if (!(stubName.startsWith("drp-exports") || stubName.startsWith("drp-publish"))) {
			boolean authenticated = checkA(servlet, req, res);
			HttpSession session = req.getSession(false);

			if (!authenticated) {
				/*
				 * Unregister the session, unless this is the
				 * form login request itself
				 */
				if (!req.getRequestURI().endsWith("/j_security_check")) {
					if (session != null) {
						HttpServer hs = T3Srvr.getT3Srvr().httpServer();
						hs.unregister(((SessionData) session).getInternalId(), getContextPath());
					}
				}
				return false;
			}

			if (session != null) {
				HttpServer hs = T3Srvr.getT3Srvr().httpServer();
				hs.register(((SessionData) session).getInternalId(), getContextPath());
			}
		}

		return true;
	}

	/**
	 * Checks the session, and in-param name and password
	 * @return the new user object, null if no user object was created
	 * for some reason.
	 * @param name Name to authenticate against.
	 * @param password password to authenticate against (name).
	 * @param req ServletRequestImpl encapsulating this HTTP request.
	 * @param session HttpSession encapsulating this HTTP session.
	 */
	public static AuthenticatedUser checkAuthenticate(
		String name,
		Object password,
		HttpServletRequest req,
		HttpSession session,
		boolean verbose,
		LogOutputStream log,
		X509[] certChain) {
		AuthenticatedUser au = null;
		ServletRequestImpl sreq = (ServletRequestImpl)req;

		try {
			// First, look for a user in the session
			HttpServer hs = T3Srvr.getT3Srvr().httpServer();
			au = hs.getAuthUser(sreq.getRequestedSessionId());
			if (session != null) {
				if (au == null) {
					au = (AuthenticatedUser) session.getValue(SESSION_AUTH_USER);
					if (au != null) {
						hs.setAuthUser(((SessionData) session).getInternalId(), au);
					}
				} else {
					session.putValue(SESSION_AUTH_USER, au);
				}
			}

			if (au instanceof AuthenticatedUser) {
				// If the current user name matches the supplied one,
				// just return it, do not try to re-authenticate.
				if (name == null) {
					au = weblogic.security.acl.internal.Security.verify(au);
					if (au != null) {
						if (verbose)
							log.debug("Got an authenticated user from session: " + au);
						return au;
					}
				} else if (name.equals(au.toString())) {

					au = weblogic.security.acl.internal.Security.verify(au);
					if (au != null) {
						if (verbose)
							log.debug("Got an authenticated user from session: " + au);
						return au;
					}
				} else {
					// If user is different, clear the key for re-auth on new user
					au = null;
					hs.removeAuthUser(sreq.getRequestedSessionId());
					if (session != null) {
						session.removeValue(SESSION_AUTH_USER);
					}
				}
			}

			// Seems the session does not contain a usable user, let's try to auth
			if (au == null) {
				if (name == null && certChain == null) {
					if (verbose)
						log.debug("Null username and null certchain, nothing to authenticate");
					return null;
				} else { // Try to authenticate
					if (verbose)
						if (certChain == null) {
							log.debug(
								"No previous user object is found in session, new authentication of "
									+ name);
						} else {
							log.debug(
								"No previous user object is found in session, new authentication based on certificate chain");
						}
					// Create something for the authenticate() call to use
					DefaultUserInfoImpl dui = new DefaultUserInfoImpl(name, password);
					UserInfo ui = null;
					ui = dui;

					// If there was a certificate chain, replace with special UserInfo
					if (certChain != null) {
						SSLUserInfo userinfo = new SSLUserInfo(dui);

						Vector certChainVector = new Vector(certChain.length);

						for (int i = 0; i < certChain.length; i++) {
							certChainVector.addElement(certChain[i]);
						}
						userinfo.setSSLCertificates(certChainVector);
						ui = userinfo;
					}

					// Do the real authentication...
					au =
						weblogic.security.acl.internal.Security.authenticate(
							ui);

					// Save the user object in the session
					if (session != null) {
						hs.setAuthUser(((SessionData) session).getInternalId(), au);
						session.putValue(SESSION_AUTH_USER, au);
					}
					if (verbose)
						log.debug("Authenticated new user: " + au);
				}

			} else {
				// Clear the stored user
				au = null;
				hs.removeAuthUser(sreq.getRequestedSessionId());
				if (session != null) {
					session.removeValue(SESSION_AUTH_USER);
				}
			}

		} catch (SecurityException se) {
			au = null;
		} catch (ClassCastException e) {
			au = null;
		}

		return au;
	}

	boolean checkA(
		ServletStubImpl servlet,
		HttpServletRequest req,
		HttpServletResponse res)
		throws IOException {


		String bundle = servlet.getAclName();
		req.getRequestURI();
		ServletRequestImpl sreq = (ServletRequestImpl) req;
		X509[] certChain = (X509[]) req.getAttribute("javax.net.ssl.peer_certificates");
		AuthenticatedUser au = checkAuthenticate(null, null,  (ServletRequestImpl) req,
			sreq.getSession(false),
			verbose,
			log,
			certChain);

		if (au != null) {
			ThreadStorage.current().setUser(au);
			sreq.setAttribute(REQUEST_AUTH_USER, au.getName());
		}

		if (Security.hasPermission("ServletContext", HttpServer.everyone, bundle, HttpServer.execute, '.')) { 
			if (verbose)
				log.debug("Checking Acl: " + bundle + " for Everyone, passed"); 
			return true; 
		} 
		return checkABasic(bundle, HttpServer.execute, req, res); 
	}

	/**
	 * Check permission for given user.
	 */
	boolean checkPerm(AuthenticatedUser su, String bundle, Object perm) throws IOException
	{
		boolean permit = true;
		String principal =  "ServletContext";

		User user = Security.getRealm().getUser(su.getName());

		//  Now check permission for bundle specified by acl attribute
		if (perm instanceof Permission)
			permit = Security.hasPermission(principal, user, bundle, (Permission)perm, '.');
		else if (perm instanceof String)
			permit = Security.hasPermission(principal, user, bundle, (String)perm, '.');
		else
			throw new IOException("Incorrect servlet permission type: " + perm.getClass().getName());

		if (verbose) {
				if (permit)
					log.debug("Checking ACL: " + bundle + " for user "+su+", passed");
				else
					log.debug("Checking ACL: " + bundle + " for user "+su+", failed");
			}
		return permit;
	}



	boolean checkABasic(
		String bundle,
		Object perm,
		HttpServletRequest req,
		HttpServletResponse res)
		throws IOException {
		ServletRequestImpl sreq = (ServletRequestImpl) req;
		AuthenticatedUser su = null;
		X509[] certChain = (X509[]) req.getAttribute("javax.net.ssl.peer_certificates");
		su = checkAuthenticate(
			null,
			null,
			sreq,
			sreq.getSession(false),
			verbose,
			log,
			certChain);

		if (su == null) {
			/*
			 * Anonymous authentication is not OK, so we
			 * need to ask for another user identity.  A basic challenge
			 * is appropriate.
			 */
			String hdr = req.getHeader("Authorization");
			if (hdr == null) {
				// If no authorization header, then challenge client.
				res.setHeader(
					"WWW-Authenticate",
					"Basic realm=\"" + this.authRealmName + "\"");
				res.sendError(
					HttpServletResponse.SC_UNAUTHORIZED,
					"No credentials supplied");
				return false;
			}


			String s[] = StringUtils.split(hdr, ' ');

			// check that we got with "Basic" scheme
			if (!s[0].equals("Basic")) {
				// If not "Basic", then challenge client with "Basic"
				res.setHeader(
					"WWW-Authenticate",
					"Basic realm=\"" + this.authRealmName + "\"");
				res.sendError(
					HttpServletResponse.SC_UNAUTHORIZED,
					"Only Basic authentication credentials accepted");
				return false;
			}

			CharacterDecoder dc = new BASE64Decoder();
			byte[] b = dc.decodeBuffer(s[1]);
			String credentials = new String(b, 0);
			String up[] = StringUtils.split(credentials, ':');

			int port = T3Srvr.getT3Srvr().getAdministrationPort();

			/*
			 * Reject the system user when the request came in over
			 * HTTP on the administration port.
			 */
	
			if (port != 0 && T3Srvr.getT3Srvr().getSystemUser().equals(up[0])) {
				int localPort = ((ServletResponseImpl)res).getSocket().getLocalPort();
				if ( localPort == port) {
					res.setHeader(
						"WWW-Authenticate",
						"Basic realm=\"" + this.authRealmName + "\"");
					res.sendError(
						HttpServletResponse.SC_UNAUTHORIZED,
						"Admin access allowed only through admin port with admin protocol");
					return false;
				}
			}

			
			su =
				checkAuthenticate(
					up[0],
					up[1],
					sreq,
					sreq.getSession(false),
					verbose,
					log,
					certChain);
		}

		if (su == null) {
			/*
			 * The user could not be authenticated.
			 * Challenge the client again.
			 */
			res.setHeader(
				"WWW-Authenticate",
				"Basic realm=\"" + this.authRealmName + "\"");
			res.sendError(
				HttpServletResponse.SC_UNAUTHORIZED,
				"Invalid credentials - User unknown");
			return false;
		}

		// Check permission for the user - if one existed in the Authorization header or session
		//   then set the user as the request principal, otherwise just fail.
		if (!checkPerm(su, bundle,perm))
		{
			res.setHeader(
				"WWW-Authenticate",
				"Basic realm=\"" + this.authRealmName + "\"");
			res.sendError(
				HttpServletResponse.SC_UNAUTHORIZED,
				"Supplied credentials don't grant adequate privileges");
			return false;
		}


		ThreadStorage.current().setUser(su);
		sreq.setAttribute(REQUEST_AUTH_USER, su.getName());
		
		if (verbose)
			log.debug(su
				+ " has permission to execute "
				+ bundle);
		return true;
	}

	public void setAuthRealmName(String authRealmName) {
		this.authRealmName = authRealmName;
	}

	public WebAppSecurity getWebAppSecurity() {
		return this.webAppSecurity;
	}

	/*
	 * WebApp Security based interface
	 */
	public void setLoginConfig(LoginDescriptor loginDesc) {
		if (webAppSecurity == null) {
			webAppSecurity = new WebAppSecurity(this);
		}
		webAppSecurity.setLoginConfig(loginDesc);
		String realmName = loginDesc.getRealmName();
		if (realmName != null) {
			setAuthRealmName(realmName);
		}
	}

	public void setWASecurityRoles(List roles) {
		if (webAppSecurity == null) {
			webAppSecurity = new WebAppSecurity(this);
		}
		webAppSecurity.setRoles(roles);
	}


	public void setWASecurityRoleMapping(List roleMapping) {
		if (webAppSecurity == null) {
			webAppSecurity = new WebAppSecurity(this);
		}
		webAppSecurity.setRoleMapping(roleMapping);
	}

	public void setWASecurityConstraints(List constraints) {
		if (webAppSecurity == null) {
			webAppSecurity = new WebAppSecurity(this);
		}
		webAppSecurity.setConstraints(constraints);
	}


	boolean isUserInRole(
		java.security.Principal principal,
		String roleName) {
		if (webAppSecurity != null) {
			return webAppSecurity.isPrincipalInRole(principal, roleName);
		} else {
			BasicRealm realm = Security.getRealm();
			if (realm != null) {
				Group group = realm.getGroup(roleName);
				if (group != null) {
					if (group.isMember(principal)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public Class loadClass(String classname) throws ClassNotFoundException {
		return classLoader.loadClass(classname);
	}

	public void setWebAppDescriptor(WebAppDescriptor wad) {
		this.webAppDescriptor = wad;
	}

	public WebAppDescriptor getWebAppDescriptor() {
		return this.webAppDescriptor;
	}

	public synchronized void destroyServlets() {
		// shut down the sessions before destroying servlets
		this.getSessionContext().shutdown();
		
		Dictionary oldServletStubs = this.servletStubs;
		this.servletStubs = new UnsyncHashtable();
		this.servletMaps = new UnsyncHashtable();

		// Iterate through the old servlet stubs, and call their
		// destroyServlet methods.
		Enumeration e = oldServletStubs.elements();
		while (e.hasMoreElements()) {
			((ServletStubImpl) e.nextElement()).destroyServlet();
		}
	}

	public Enumeration getServletMOs() {
		return new MappingEnumerator(servletStubs.elements()) {
			public Object map(Object o) {
				((ServletStubImpl) o).isAvailable(); // called for its effect on the stub
				return new ServletMO((ServletStubImpl) o);
			}
		};
	}

	public ServletMO createServletMO(String name) {
		ServletStubImpl s = getStubByName(name);
		return new ServletMO(s);
	}

	public void setManagedObject(ServletContextMO mo) {
		this.mo = mo;
	}

	public ServletContextMO getManagedObject() {
		return this.mo;
	}

	public void setTaglibs(List taglibs) {
		this.taglibs = taglibs;
	}

	public List getTaglibs() {
		return this.taglibs;
	}

	/**
	 * Add a mime-mapping to the mimeTypes table.  If the extension
	 * contains '=', the part before the last '=' is appended to the
	 * type after a '=', and the part after it is used as the extension.
	 * @param extension File extension to map.
	 * @param provided MIME type for the extension.
	 */
	public synchronized void addMimeMapping(String extension, String provided) {

		int idx = -1;
		String type = provided;
		if ((idx = extension.lastIndexOf('=')) != -1) {
			type += ('=' + extension.substring(0, idx));
			extension = extension.substring(idx + 1);
		}
		@SuppressWarnings("unchecked")
		Dictionary copy = (Dictionary) ((UnsyncHashtable)mimeTypes).clone();
		copy.put(extension, type);
		mimeTypes = copy;
	}

	public void setDefaultMimeType(String defaultMimeType) {
		this.defaultMimeType = defaultMimeType;
	}

	public String getDefaultMimeType() {
		if (this.defaultMimeType == null) {
			this.defaultMimeType =
				(String) HttpServer.defaultMimeTypeProp.getValue();
			if (this.defaultMimeType == null)
				return (parentContext != null) ? parentContext.defaultMimeType : null;
		}
		return this.defaultMimeType;
	}

	/**
	 * Adds an attribute; same as setAttribute().
	 */
	public void addAttribute(String name, Object attrib) {
		attributes.put(name, attrib);
	}

	/*
	 * Adds a general servlet container init parameter.
	 * Parameters with the weblogic.httpd. prefix also configure this context.
	 */
	public void addInitParameter(String name, String value){
		initParams.put(name, value);

		if (name.startsWith(WL_HTTPD)) {
			name = name.substring(WL_HTTPD.length());
			switch (name.length()) {

				case 12 : // documentRoot
				{
					if (WL_DOCROOT.regionMatches(true, 0, name, 0, 12)) {
						setDocroot(value);
						return;
					}
					break;
				}
					
				case 14 : // defaultServlet 
				{
					if (WL_DEFAULTSERVLET.regionMatches(true, 0, name, 0, 14)) {
						setDefaultServletName(value);
						return;
					}
					break;	
				}

				case 17 : // servlet.classpath
				{
					if (WL_CLASSPATH.regionMatches(true, 0, name, 0, 17)) {
						addClassPath(value);
						return;
					}
					break;
				}

				case 23 : // servlet.reloadCheckSecs
				{
					if (WL_RELOADCHECKSECS.regionMatches(true, 0, name, 0, 23)) {
						try {
							setReloadCheckSeconds(Integer.parseInt(value));
						} catch (NumberFormatException nfe) {
							log.error("Error trying to set "+WL_HTTPD+WL_RELOADCHECKSECS, nfe);
						}
						return;
					}
					break;
				}
				
					case 30 : //	servlet.extensionCaseSensitive
				{
					if (WL_EXTENSIONCS.regionMatches(true, 0, name, 0, 30)) {
						setCaseSensitiveExtension((new Boolean(value)).booleanValue());
						return;
					}
					break;
				}
				
				default : {
				} // unrecognized parameter - ignore	
					
			}	
		}
	}
	
	public boolean isResourceStale(String uri, long timestamp, String jspBuildVersion) {
		if(verbose) {
			log.debug(
				"Comparing BUILD_VERSION(s):\n"
					+ "JSP :"
					+ jspBuildVersion
					+ "\n"
					+ "WLS :"
					+ version.BUILD_VERSION);
		}

		
				
		if (version.BUILD_VERSION.equals(jspBuildVersion)) {

			return isResourceStale(uri, timestamp);
		} else {
			return true;
		}	
	}

	public boolean isResourceStale(String uri, long timestamp) {
		Source source = getResourceAsSource(uri);

		if (source == null) {
			if (verbose)
				log.debug("isResourceStale (" + uri + ") = true (Servlet was null)");
			return true;
		}

		boolean stale = (timestamp < source.lastModified());
		if (verbose)
			log.debug("isResourceStale (" + uri + ") == " + stale + " (Due to timestamp)");
		return stale;
	}

	public ClassFinder getClassFinder() {
		return classFinder;
	}

	public ClassFinder getResourceFinder() {
		return resourceFinder;
	}

	public Source getResourceAsSource(String name) {
		return getResourceAsSource(name, false);
	}
	public Source getResourceAsSource(String uri, boolean searchJarFiles) {
		if (this.resourceFinder == null) {
			log.alert("getResource is called when document root is not set");
			return null;
		}

		Source source = this.resourceFinder.getSource(uri, searchJarFiles);

		if (source == null && verbose) {
			String errorMsg =
				"Cannot find resource '"
					+ uri
					+ "' in document root '"
					+ this.docroot
					+ "'";
			log.error(errorMsg);
			return null;
		}

		return source;
	}

}
