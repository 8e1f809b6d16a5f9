/*
 * Sets up the SSL listener: it declares the SSL configuration properties, checks the SSL licences,
 * loads the server key, certificate chain and client root CAs into an SSLParams, and opens SSL
 * server sockets with those params. The constructor runs the licence check and then configure(),
 * so params and fullStrengthLicense are set before newServerSocket uses them. A port argument of 0
 * gives the named SSL listener on the configured port, and any other port gives an admin listener.
 * Each successful configure() stores its certificate in the static serverCert, which every
 * instance shares.
 */
package weblogic.t3.srvr;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.Vector;

import weblogic.common.LicenseException;
import weblogic.common.internal.ServerUtil;
import weblogic.logging.LogOutputStream;
import weblogic.net.http.Handler;
import weblogic.security.PEMInputStream;
import weblogic.security.RSAKey;
import weblogic.security.RSAPrivateKey;
import weblogic.security.SSL.CipherSpec;
import weblogic.security.SSL.SSLCertificate;
import weblogic.security.SSL.SSLParams;
import weblogic.security.SSL.SSLServerSocket;
import weblogic.security.X509;
import weblogic.t3.services.BooleanProperty;
import weblogic.t3.services.Config;
import weblogic.t3.services.ConfigurationException;
import weblogic.t3.services.InputFileProperty;
import weblogic.t3.services.IntegerProperty;
import weblogic.t3.services.Property;
import weblogic.t3.services.StringListProperty;

/**
 * The listen thread for T3S - T3 connections using SSL.
 * See {@link ListenThread} for more details.
 */
public class SSLListenThread
	extends ListenThread 
{
    /**
     * The thread name, should be "SSLListenThread".
     */
    public static final String SSL_LISTEN_THREAD_NAME = 
	"SSLListenThread";

    /**
     * The thread name, should be "AdminListenThread".
     */
    public static final String ADMIN_LISTEN_THREAD_NAME = 
	"AdminListenThread";

    /**
     * Off by default; the constructor throws a SocketException while this is false.
     */
    static BooleanProperty SSLEnableProp = 
	new BooleanProperty
	("weblogic.security.ssl.enable", 
	 "True to enable listening for SSL connections", false);

    /**
     * Used as the listen port only when the constructor gets port 0; accepted values run from 0 to
     * Integer.MAX_VALUE, default 7002.
     */
    static IntegerProperty SSLPortProp = new IntegerProperty(
                        "weblogic.system.SSLListenPort", 
		"TCP port at which the WebLogic " +
		"Server listens for SSL connection requests",
		                7002, 0, Integer.MAX_VALUE);

    /**
     * Returned by getLoginTimeout; default 25000 ms, range 0 to 100000.
     */
    private static IntegerProperty readTimeoutPropSSL = new IntegerProperty(
	"weblogic.login.readTimeoutMillisSSL",
	"Interval (milliseconds) to wait for a read to fail on login; " +
	"0 to disable.",
	25000, 0, 100000);

    /**
     * Loaded as mandatory in configure(), so a missing file aborts configuration.
     */
    static InputFileProperty 
	serverCertProp = new InputFileProperty
	("weblogic.security.certificate.server", 
	 "SSL server certificate file", 
	 "server-cert.der", (byte)0x1);

    /**
     * The three CA files are optional and are loaded in the order authority3, authority2,
     * authority, so each one's issuer is the file loaded before it.
     */
    static  InputFileProperty 
	caCertProp = new InputFileProperty
	("weblogic.security.certificate.authority", 
	 "SSL certificate authority file", 
	 "implicit", (byte)0x1);

    static  InputFileProperty 
	caCertProp2 = new InputFileProperty
	("weblogic.security.certificate.authority2", 
	 "SSL certificate authority authority file", 
	 "none", (byte)0x1);
    static  InputFileProperty 
	caCertProp3 = new InputFileProperty
	("weblogic.security.certificate.authority3", 
	 "SSL certificate authority authority authority file", 
	 "none", (byte)0x1);
    /**
     * Mandatory: the RSA private key is read from this file before any certificate.
     */
    static InputFileProperty 
	serverKeyProp = new InputFileProperty
	("weblogic.security.key.server", 
	 "SSL server encryption Key", 
	 "server-key.der", (byte)0x1);

    /**
     * Maximum number of uses for an exportable key (default 500, range 0 to 5000), applied only
     * when a full strength key is accepted.
     */
    static IntegerProperty serverExportKeyLifespanProp = new IntegerProperty(
		"weblogic.security.key.export.lifespan",
		"SSL server encryption Key",
		500, 0, 5000);

    /**
     * Client root CAs are read in order 1 to 4, and reading stops at the first one that is absent.
     */
    static  InputFileProperty 
	clientCACertProp = new InputFileProperty
	("weblogic.security.clientRootCA", 
	 "SSL certificate authority for clients", "none", (byte)0x1);

    static  InputFileProperty 
	clientCACertProp2 = new InputFileProperty
	("weblogic.security.clientRootCA2", 
	 "SSL certificate authority for clients - number 2", 
	 "none", (byte)0x1);

    static  InputFileProperty 
	clientCACertProp3 = new InputFileProperty
	("weblogic.security.clientRootCA3", 
	 "SSL certificate authority for clients - number 3", 
	 "none", (byte)0x1);

    static  InputFileProperty 
	clientCACertProp4 = new InputFileProperty
	("weblogic.security.clientRootCA4", 
	 "SSL certificate authority for clients - number 4", 
	 "none", (byte)0x1);

    /**
     * When true the constructor calls Handler.init(); anything it throws is printed to standard
     * output and not rethrown.
     */
    static BooleanProperty SSLHandlerProp =
	new BooleanProperty("weblogic.security.SSLHandler.enable", 
	    "enable the WebLogic implementation of HTTPS for SSL", true);

    /**
     * If true, clientRootCA must resolve to a file, or configure() fails.
     */
    static BooleanProperty enforceClientCertProp =
	new BooleanProperty("weblogic.security.enforceClientCert", 
	    "All clients must present certificates from the " +
	    "configured client root CA", false);


    /**
     * Applied to params only when it yields at least one name.
     */
    static StringListProperty cipherSuites = 
	new StringListProperty("weblogic.security.SSL.ciphersuites", 
	    "a string list of preferred cipher suites to use in SSL", null);

    /**
     * Registers all sixteen property objects declared above with the given config.
     */
    static void declareProperties(Config config) throws ConfigurationException {
	config.addProperty(SSLEnableProp);
	config.addProperty(SSLPortProp);
	config.addProperty(readTimeoutPropSSL);
	config.addProperty(serverCertProp);
	config.addProperty(caCertProp);
	config.addProperty(caCertProp2);
	config.addProperty(caCertProp3);
	config.addProperty(serverKeyProp);
	config.addProperty(serverExportKeyLifespanProp);
	config.addProperty(clientCACertProp);
	config.addProperty(clientCACertProp2);
	config.addProperty(clientCACertProp3);
	config.addProperty(clientCACertProp4);
	config.addProperty(enforceClientCertProp);
	config.addProperty(SSLHandlerProp);
	config.addProperty(cipherSuites);
    }

    protected static int getPortFromProp() {
	return SSLPortProp.getValue();
    }

    /**
     * Tells connection what to set their login timeout at.
     * (According to the value of <code>weblogic.login.readTimeoutMillisSSL</code>.)
     */
    public int getLoginTimeout() {
	return readTimeoutPropSSL.getValue();
    }

    private boolean checked = false;
    /**
     * Set by the constructor's licence check and read by configure() to decide which key strengths
     * are allowed.
     */
    private boolean fullStrengthLicense = false;

    private int administrationPort;

    /**
     * Returns null for an optional property whose file value is null, and throws for a mandatory
     * one. The suffix test ignores case, so "key.PEM" is also wrapped in a PEMInputStream. The
     * caller owns the returned stream.
     */
    final static InputStream resolveProperty(
	InputFileProperty prop, boolean mandatory) 
	throws Exception
    {
	File f = prop.getValue();

	if (f == null) {
	    // null is a special value meaning don't try to load
	    // this cert
	    if (mandatory) {
		// The message adds "default value of" only when the file name equals the property's
		// default.
		String nm = prop.getFileNameValue(0);
		throw new Exception(
		    "Required file " + nm +
		    ", which is specified by " +
		    (nm.equals(prop.getDefault())
			? " default value of "
			: "") +
			prop.getName() +
		    ", was not found");
	    }

	    return null;
	}

	InputStream result = new FileInputStream(f);
	if (f.getPath().toLowerCase().endsWith(".pem")) {
	    result = new PEMInputStream(result);
	}

	return result;
    }


    /**
     * Pushes the certificate read from is onto the front of cert.certificateList and makes the
     * previous front element its issuer. Called root-first, this leaves the list as server,
     * authority, authority2, authority3. A null stream is ignored.
     */
    private void insertIntoCAChain(SSLCertificate cert, InputStream is) 
    throws Exception
    {
	if (is != null) {
	    X509 c = new X509(is);
	    try {
		Vector v = cert.certificateList;
		if (v.size() > 0)
		    c.setIssuerCertificate( (X509)v.elementAt(0));
		cert.certificateList.insertElementAt(c, 0);
		// Checks the validity dates even for a root CA; only certificates with an issuer get the
		// signature check below.
		if (!c.verifyDate()) {
		    throw new Exception(
                        "Certificate expired or not yet valid: " + c);
                }

                // Verify the certs that are backed up by an 
                // issuer. The root CA need not be verified.

                if (c.getIssuerCertificate() != null) {
                    if (!c.verifySignature()) {
                        throw new Exception(
                            "Invalid issuer signature in certificate: " + c);
		    }
		}
                // Example: a certificate ending 10 days from now has tt - now = 10 × ONE_DAY,
                // which is inside WARNING_PERIOD, so "expires in 10 days" is logged. Integer
                // division rounds the day count down.
                long tt = c.getNotAfterDate().getTime();
                long now = System.currentTimeMillis();
                if (now+WARNING_PERIOD < tt) 
                    return;
		((LogOutputStream)log).warning("Notice - certificate expires in " + (tt-now)/ONE_DAY + " days: "+c);
	    }
	    catch (Exception e) {
		// Every failure inside the try, including the date and signature exceptions above, is
		// rewrapped with the certificate text.
		throw new Exception(
                    "Problem with X509 certificate: " + c + ", " + e);
            }
	}
    }
    /**
     * 86,400,000 milliseconds; WARNING_PERIOD is thirty of these.
     */
    private static final long ONE_DAY = 1000*60*60*24;
    private static final long WARNING_PERIOD = ONE_DAY*30;


    /**
     * Null until some instance's configure() reaches its assignment.
     */
    public static SSLCertificate getServerCert() {
	return serverCert;
    }

    SSLListenThread(ThreadGroup tg) throws IOException {
	this(tg, 0);
    }

    SSLListenThread(ThreadGroup tg, int port) throws IOException {
	// The port argument selects both the thread name and, below, the listen port.
	super(tg, (port == 0)?SSL_LISTEN_THREAD_NAME:ADMIN_LISTEN_THREAD_NAME);

        // Runs before the SSL-enable check, so the handler is initialised even when the
        // constructor then throws.
        if (SSLHandlerProp.getValue()) {
           try { 
                Handler.init();
           } catch (Throwable t) {
              System.out.println("SSLListenThread.<> just caught - ");
              System.out.println(t.getMessage());
              t.printStackTrace();
              }
	    }

	if (!SSLEnableProp.getValue()) {
	    throw new SocketException("SSL disabled by " 
				      + SSLEnableProp.getName() + "=false");
	}


	if (port == 0)	    
	    this.port = SSLPortProp.getValue();
	else
	    this.port = port;

	params = new SSLParams();
	// A null bind address makes newServerSocket listen without a specific address.
	bindAddr = T3Srvr.getT3Srvr().getListener().getBindAddress();

	if (!checked) { 
	    // Skipped when the Java vendor string starts with "Novell". Otherwise three licence names
	    // are tried in turn; if all fail, the first LicenseException is rethrown.
	    if (! System.getProperty("java.vendor").startsWith("Novell")) {
		try {
		    ServerUtil.findFile("WebLogic/SSL" + T3Srvr.logSuffix()).
			checkAccess(0, T3Srvr.logVal());
		} catch (LicenseException e) {
		    try {
			ServerUtil.findFile("Tengah/SSL" + T3Srvr.logSuffix()).
			    checkAccess(0, T3Srvr.logVal());
		    } catch (LicenseException e1) {
			try {
			    ServerUtil.findFile("SecureT3" + T3Srvr.logSuffix()).
				checkAccess(0, T3Srvr.logVal());
			} catch (LicenseException e2) {
			    throw e;
			}
		    }
		}
	    }

	    try {
		// Assumed true first and cleared only if both 128-bit licence names fail.
		fullStrengthLicense=true;
		ServerUtil.findFile("WebLogic/SSL128" + T3Srvr.logSuffix()).
		    checkAccess(0, T3Srvr.logVal());
	    } catch (LicenseException e) {
		try {
		    ServerUtil.findFile("Tengah/SSL128" + T3Srvr.logSuffix()).
			checkAccess(0, T3Srvr.logVal());
		} catch (LicenseException e1) {
		    fullStrengthLicense = false;
		}
	    }

	    checked = true;
	}

	// Runs only after the licence checks; any configuration error comes out of it as an
	// IOException.
	configure();
    }

    /**
     * What the listener does after its licence check: loads the server key, the server certificate
     * with its CA chain and the client root CAs, applies the export-strength rule and fills params.
     */
    void configure() throws IOException {
	// Holds the property being loaded, so the error handler can name its file; it is reset to null
	// once file loading ends.
	InputFileProperty prop = null;

	try {
	    SSLCertificate cert = new SSLCertificate(null);

	    prop = serverKeyProp;
	    cert.privateKey = 
		new RSAPrivateKey(resolveProperty(serverKeyProp, true));

	    // Root-first order matters: insertIntoCAChain links each new certificate to the one loaded
	    // just before it.
	    prop = caCertProp3;
	    insertIntoCAChain(cert, resolveProperty(caCertProp3, false));

	    prop = caCertProp2;
	    insertIntoCAChain(cert, resolveProperty(caCertProp2, false));

	    prop = caCertProp;
	    insertIntoCAChain(cert, resolveProperty(caCertProp, false));

	    prop = serverCertProp;
	    insertIntoCAChain(cert, resolveProperty(serverCertProp, true));

	    // prop is no longer in use here
	    // If you update this code make sure you don't abuse prop

	    prop = null;

	    log.security(cert.toString());

	    serverCert = cert;

	    String [] st = cipherSuites.getStringListValue();
	    if (st != null && st.length > 0) params.setServerCipherSuites(st);

	    // Only logs; the key-strength checks below decide whether startup goes ahead.
	    if (fullStrengthLicense && SSLParams.getForExport())
	      log.security("WARNING: Exportable (weak) WebLogic Server build running and domestic (full) strength SSL license detected. Only exportable strength SSL connections will be accepted.");


	    // only set flag if all ciphersuites are exportable
	    boolean certifiedForExportOnly = true;
	    // certifiedForExportOnly stays true unless some server suite is not exportable, with suite
	    // 9 not counted. For example, the suites {9, e} with e exportable leave it true.
	    short [] css = params.getServerCipherSuites();
	    for (int i=0; i < css.length && certifiedForExportOnly; i++) {
		CipherSpec ci = new CipherSpec(css[i]);
		if (! ci.isExportable) {
		  // suite 9 does not count as a full strength suite here
		  if (css[i] == 9) { continue; }
		  certifiedForExportOnly = false;
		  }
            }

	    // The branch compares the private key's modulusLength() with 128. A full strength key
	    // needs the full strength licence and a non-export build, while a shorter key needs the
	    // full licence or export-only suites.
	    if (cert == null) {
		throw new Exception("No certificates have been specified");
	    } else if ( ((RSAKey)cert.privateKey).modulusLength() >= 128) {
              // full strength certificates
		if (!fullStrengthLicense)
		    throw new Exception("Attempting to use domestic (full) strength certificates without a domestic (full) strength license.");
		else if (SSLParams.getForExport())
		    throw new Exception("Using a domestic (full) strength certificate with an exportable (weak) strength WebLogic Server build.");
		else {
                  // On this path the export lifespan is set and logged; on the exportable path it
                  // is not touched.
                  if (certifiedForExportOnly)
		    log.security("WARNING: Using only exportable (weak) strength cipher suites with a domestic (full) strength WebLogic build and certificates.");

		  params.exportableKeyUsageMaximum = serverExportKeyLifespanProp.getValue();
		  log.security("Exportable key maximum lifespan set to " +
		  params.exportableKeyUsageMaximum + " uses");
	  
		  ((LogOutputStream)log).info( "Using full strength SSL.");
		}
	    } else {
                // exportable strength certificates
		if (fullStrengthLicense || certifiedForExportOnly) {
		    // Either way startup goes on, and in a non-export build the low strength use is logged
		    // as a warning.
		    if (SSLParams.getForExport()) {
			((LogOutputStream)log).info("Using exportable strength SSL.");
		    } else {
	      	((LogOutputStream)log).info( "WARNING: Using an exportable (low) strength certificate with a domestic (full) strength WebLogic build.");
	      	((LogOutputStream)log).info(  "   ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
	      	((LogOutputStream)log).info(  "   ~~~~~~~  Using low strength SSL  ~~~~~~");
	      	((LogOutputStream)log).info(  "   ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
		    }
		} else {
		    throw new Exception("Attempting to use a domestic (full) strength cipher suite without a domestic (full) strength license.");
		}
	    }

	    // Resumable sessions are on for every configuration that reaches this point.
	    params.setServerCert(cert);
	    params.setResumableSessions(true);

	    X509 [] trustedCAs = null;
	    byte[][] fp = null;


	    // Client CA handling: without clientRootCA, no client certificates are requested.
	    prop = clientCACertProp;
	    InputStream is = resolveProperty(clientCACertProp, false);
	    if (is == null) {
		if (enforceClientCertProp.getValue()) {
		    throw new Exception("Cannot require " +
			"certificates for all clients without " +
			"specifying a valid value for clientRootCA");
		}
	    } else {
		X509 c = new X509(is);
		X509 c2;
		
		prop = clientCACertProp2;
		
		is = resolveProperty(clientCACertProp2, false);

		// trustedCAs and fp are built in parallel, with fp[i] being the fingerprint of
		// trustedCAs[i], for one to four CAs.
		if (is == null) {
		    trustedCAs = new X509[] { c };
		    fp = new byte[1][];
		    fp[0] = c.getFingerprint();
		} else {
		    c2 = new X509(is);
		    
		    prop = clientCACertProp3;
		    is = resolveProperty(clientCACertProp3, false);
		
		    if (is == null){
			trustedCAs = new X509[] { c, c2 };
			fp = new byte[2][];
			fp[0] = c.getFingerprint();
			fp[1] = c2.getFingerprint();
		    } else {
			X509 c3 = new X509(is);
			
			prop = clientCACertProp4;
			is = resolveProperty(clientCACertProp4, false);
		
			if (is == null){
			    trustedCAs = new X509[] { c, c2, c3 };
			    fp = new byte[3][];
			    fp[0] = c.getFingerprint();
			    fp[1] = c2.getFingerprint();
			    fp[2] = c3.getFingerprint();
			} else {
			    X509 c4 = new X509(is);
			    trustedCAs = new X509[] { c, c2, c3, c4 };
			    fp = new byte[4][];
			    fp[0] = c.getFingerprint();
			    fp[1] = c2.getFingerprint();
			    fp[2] = c3.getFingerprint();
			    fp[3] = c4.getFingerprint();
			}
		    }
		}

		// prop is no longer in use here
		// If you update this code make sure you don't abuse prop

		prop = null;

		// Both counts are always equal here.
		log.security("Using " + trustedCAs.length +
		    " client CAs - " + fp.length + " fingerprints");
		params.setClientRootCAs(trustedCAs);
		params.setRootCAFingerprints(fp);
		// Client certificates are requested whenever at least one client CA is set;
		// enforceClientCert decides whether they are required.
		params.setRequestClientCert(true);
		params.setEnforceClientCert(enforceClientCertProp.getValue());
	    }
	}
	catch (Throwable e) {
	    // Builds the message that is logged and thrown as an IOException. For a file error it
	    // names the property's description and adds the file name in parentheses unless the
	    // exception text already contains it; otherwise it reports an inconsistent configuration.
	    String errMsg;
	    if (prop != null) {
		String filePart;
		try {
		    String filenm = prop.getFileNameValue(0);
		    if (filenm.length()>0 && e.toString().indexOf(filenm)>=0) 
                           filePart = "";
		    else filePart = " (" + filenm + ")";
		}
		catch (Exception e2) {
		    // Used when even the file name cannot be read, so that this handler does not fail
		    // itself.
		    filePart = "<filename unavailable>";
		}

		errMsg = "Security Configuration Problem with " +
			prop.getDescription() +
			filePart + ", " + 
			e;
		e.printStackTrace();
	    }
	    else {
		errMsg = "Inconsistent Security Configuration, " +
	            e;
		}
	    log.error(errMsg);
	    // Only the message is carried; the original throwable is not attached as the cause.
	    throw new IOException(errMsg);
	}

	// Reached only when configuration succeeded.
	params.setDebugFromProperties();

    }
    
    private static SSLCertificate serverCert = null;
    /**
     * Filled by configure() and passed to every SSLServerSocket this instance opens.
     */
    SSLParams params;
    /**
     * Binds to bindAddr when one was found, else without an address. getWhenBound().done() is
     * signalled only after the socket has been created, so a failed bind throws without
     * signalling.
     */
    ServerSocket newServerSocket(int port) throws IOException {
	SSLServerSocket sSocket;
	if(bindAddr == null) 
      	    sSocket = new SSLServerSocket(port, params);
	else 
      	    sSocket = new SSLServerSocket(port, params, bindAddr);
	getWhenBound().done();
	return sSocket;
    }
}
