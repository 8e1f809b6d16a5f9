package weblogic.security.SSL;

import COM.rsa.jsafe.JSAFE_InvalidParameterException;
import COM.rsa.jsafe.JSAFE_InvalidUseException;
import COM.rsa.jsafe.JSAFE_KeyPair;
import COM.rsa.jsafe.JSAFE_UnimplementedException;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Hashtable;

import weblogic.common.internal.ThreadStorage;
import weblogic.jndi.Environment;
import weblogic.kernel.Kernel;
import weblogic.logging.LogOutputStream;
import weblogic.math.Bignum;
import weblogic.rjvm.LocalRJVM;
import weblogic.security.AuthenticationException;
import weblogic.security.KeyManagementException;
import weblogic.security.RSAKey;
import weblogic.security.RSAPrivateKey;
import weblogic.security.RandomBitsSource;
import weblogic.security.X500Name;
import weblogic.security.X509;
import weblogic.t3.srvr.SSLListenThread;
import weblogic.t3.srvr.T3Srvr;
import weblogic.utils.NestedError;

public class SSLParams
{
	static final boolean haveRSALicense = true;
	static final boolean forExport = true;

	public static final short SSL_NULL_WITH_NULL_NULL=0;
	public static final short SSL_RSA_WITH_NULL_MD5=1;
	public static final short SSL_RSA_WITH_NULL_SHA=2;
	public static final short SSL_RSA_EXPORT_WITH_RC4_40_MD5=3;
	public static final short SSL_RSA_WITH_RC4_128_MD5=4;
	public static final short SSL_RSA_WITH_RC4_128_SHA=5;
	public static final short SSL_RSA_EXPORT_WITH_DES_40_CBC_SHA=8;
	public static final short SSL_RSA_WITH_DES_CBC_SHA=9;
	public static final short SSL_RSA_WITH_3DES_EDE_CBC_SHA=10;

	protected boolean debug = false;

	protected boolean useV2Hello = true;
	protected boolean requestClientCert = false;
	protected boolean enforceClientCert = false;

	private final static short[] minimalCipherSuites = {SSL_RSA_EXPORT_WITH_RC4_40_MD5, SSL_NULL_WITH_NULL_NULL};
	private final static short[] exportCipherSuites = {SSL_RSA_EXPORT_WITH_RC4_40_MD5, SSL_RSA_WITH_DES_CBC_SHA, SSL_RSA_EXPORT_WITH_DES_40_CBC_SHA};
	private final static short[] normalCipherSuites = {
		SSL_RSA_WITH_RC4_128_MD5,
		SSL_RSA_WITH_RC4_128_SHA,
		SSL_RSA_EXPORT_WITH_RC4_40_MD5,
		SSL_RSA_WITH_DES_CBC_SHA,
		SSL_RSA_EXPORT_WITH_DES_40_CBC_SHA
	};

	protected short[] clientCipherSuites = exportCipherSuites;
	protected short[] serverCipherSuites = exportCipherSuites;

	protected SSLCertificate serverCert;
	protected RSAKey exportableKey;
	protected int exportableKeyUsage;
	public int exportableKeyUsageMaximum = 500;
	protected SSLCertificate clientCert;
	protected byte[][] rootCAfingerprints;
	private X500Name[] clientRootCANames;
	private X509[] clientRootCAs;
	protected String expectedName;
	protected Hashtable sessionCache;
	protected boolean resumableSessions;
	protected SessionParams sessionParams;
	protected RandomBitsSource rng;
	protected String proxyHost;
	protected int proxyPort = -1;

	public RSAKey getExportableKey (
	) throws IOException {

		if ( exportableKey == null ||
		     exportableKeyUsage == 0 ||
		     exportableKeyUsage > exportableKeyUsageMaximum ) {

			// generate a fresh 512-bit key; it is reused for up to
			// exportableKeyUsageMaximum calls

			try {
				JSAFE_KeyPair kp = JSAFE_KeyPair.getInstance("RSA", "Java");
				RandomBitsSource rr = LocalRJVM.getLocalRJVM().getSecureRandom();
				byte[] randombytes = new byte[56];
				rr.randomBytes(randombytes);
				kp.generateInit(null,new int[]{512,65537},new SecureRandom(randombytes));
				kp.generate();
				byte[][] keydata = kp.getPrivateKey().getKeyData("RSAPrivateKeyCRT");
				exportableKey = new RSAPrivateKey(new Bignum(keydata[0]),
					new Bignum(keydata[1]),
					new Bignum(keydata[2]),
					new Bignum(keydata[3]),
					new Bignum(keydata[4]),
					new Bignum(keydata[5]),
					new Bignum(keydata[6]),
					new Bignum(keydata[7]));
				exportableKeyUsage = 0;
			} catch (JSAFE_UnimplementedException u1) {
				throw new IOException("Unable to create low-strength keypair");
			} catch (JSAFE_InvalidParameterException u2) {
				throw new IOException("Unable to create low-strength keypair");
			} catch (JSAFE_InvalidUseException u3) {
				throw new IOException("Unable to create low-strength keypair");
			}
	
		}

		exportableKeyUsage++;
		return exportableKey;
	}

	public SSLParams() {
		try {
			proxyHost = System.getProperty("ssl.proxyHost", null);
			proxyPort = Integer.getInteger("ssl.proxyPort", -1).intValue();
		} catch (SecurityException x) {
			/* ignore */
		}
		Environment env = ThreadStorage.current().getEnvironment();
		if (env!=null) {
			// client side, take the SSL settings from the JNDI environment
			rootCAfingerprints = env.getSSLRootCAFingerprints();
			expectedName = env.getSSLServerName();
			try {
				clientCert = objectToCertificate(env.getSSLClientCertificate());
			} catch ( IOException oops ) {
				throw new NestedError("Unexpected problem setting SSL params: ",oops);
			}

		} else if ( clientCert == null && Kernel.isServer()) {
			try {
				SSLListenThread slt = (SSLListenThread) T3Srvr.getT3Srvr().getSSLListener();
				if (slt == null)
				{
					return;
				}
				setClientCert(SSLListenThread.getServerCert());
			} catch (NullPointerException npe) {
				npe.printStackTrace();
			}
		}
	}

	private SSLCertificate objectToCertificate(Object obj) throws IOException {
		if (obj == null) {
			return null;
		} else if ( "SERVER".equals(obj)) {
			return SSLListenThread.getServerCert();
		} else if (obj instanceof InputStream[]) {
			InputStream[] tmpcert = (InputStream[])obj;
			if (tmpcert.length < 2)
				throw new IOException("SSL_CLIENT_CERTIFICATE does not contain key and at least one certificate");
			SSLCertificate tmpSSLCert = new SSLCertificate();
			tmpSSLCert.privateKey = new RSAPrivateKey(tmpcert[0]);
			X509 des509cert = new X509();
			des509cert.input(tmpcert[1]);
			if (!des509cert.verifyDate())
				throw new IOException("Certificate expired or not yet valid: "+des509cert);
			tmpSSLCert.certificateList.addElement(des509cert);
			for (int i=2; i<tmpcert.length; i++) {
				X509 parent509cert = new X509();
				parent509cert.input(tmpcert[i]);
				if (!parent509cert.verifyDate())
					throw new IOException("Issuer certificate expired or not yet valid: "+parent509cert);
				des509cert.setIssuerCertificate(parent509cert);
				try {
					if (!des509cert.verifySignature())
						throw new IOException("Failed to verify signature for certificate "+des509cert);
				} catch (AuthenticationException ae) {
					throw new IOException("Failed to verify signature for certificate "+des509cert+
						": "+ae);
				} catch (KeyManagementException ke) {
					throw new IOException("Failed to verify signature for certificate "+des509cert+
						": "+ke);
				}
				des509cert = parent509cert;
				tmpSSLCert.certificateList.addElement(des509cert);
			}
			return tmpSSLCert;
		} else {
			throw new IOException("SSL_CLIENT_CERTIFICATE is neither SERVER nor an array of InputStreams containing DER encoded X.509 certificates");
		}
	}

public static boolean getForExport() { 
  return true;
}


	/**
	 *	Turn debugging on or off for this SSL session
	 */
	public void setDebug( boolean state ) {
		debug = state;
	}

	/**
	 *	Set debugging values from System Properties
	 */
	public void setDebugFromProperties() {
		debug = Boolean.getBoolean("ssl.debug") ||
		    Boolean.getBoolean("weblogic.security.SSL.verbose") ||
		    Boolean.getBoolean("weblogic.security.ssl.verbose");
	}

	/**
	 *	Debugging status
	 */
	public boolean getDebug() {
		return debug;
	}

	/**
	 *	Set the X.509 certificate used by a server running SSL
	 */
	public void setServerCert( SSLCertificate serverCert ) {
		this.serverCert = serverCert;
	}

	/**
	 *	Get the X.509 certificate used by a server running SSL
	 */
	public SSLCertificate getServerCert() {
		return serverCert;
	}


	/**
	 *	Set the X.509 certificate used by a client connecting to SSL
	 */
	public void setClientCert( SSLCertificate clientCert ) {
		this.clientCert = clientCert;
	}

	/**
	 *	Get the X.509 certificate used by a client connecting to SSL
	 */
	public SSLCertificate getClientCert() {
		return clientCert;
	}

	/**
	 *	Set the cipher suites allowed by a client connecting to SSL.
	 */
	public void setClientCipherSuites( short[] suites ) {
		clientCipherSuites=suites;
	}

	/**
	 *	Get the cipher suites allowed by a client connecting to SSL.
	 */
	public short[] getClientCipherSuites() {
		return clientCipherSuites;
	}

	/**
	 *	Set the cipher suites allowed by a server accepting SSL connections.
	 */
	public void setServerCipherSuites( short[] suites ) {
		serverCipherSuites=suites;
	}

	/**
	 * Sets the cipher suites to be used by the SSL sessions. The names of the cipher suites are given in an array of
	 * Strings. If any name is not found the cipher suite is ignored.
	 */
	public void setServerCipherSuites(String names[]) {
		if (names == null || names.length <= 0)
			return;

		Hashtable ht = new Hashtable();
		ht.put("SSL_NULL_WITH_NULL_NULL", new Short(SSL_NULL_WITH_NULL_NULL));
		ht.put("SSL_RSA_WITH_NULL_MD5", new Short(SSL_RSA_WITH_NULL_MD5));
		ht.put("SSL_RSA_WITH_NULL_SHA", new Short(SSL_RSA_WITH_NULL_SHA));
		ht.put("SSL_RSA_EXPORT_WITH_RC4_40_MD5", new Short(SSL_RSA_EXPORT_WITH_RC4_40_MD5));
		ht.put("SSL_RSA_WITH_RC4_128_MD5", new Short(SSL_RSA_WITH_RC4_128_MD5));
		ht.put("SSL_RSA_WITH_RC4_128_SHA", new Short(SSL_RSA_WITH_RC4_128_SHA));
		ht.put("SSL_RSA_EXPORT_WITH_DES_40_CBC_SHA", new Short(SSL_RSA_EXPORT_WITH_DES_40_CBC_SHA));
		ht.put("SSL_RSA_WITH_DES_CBC_SHA", new Short(SSL_RSA_WITH_DES_CBC_SHA));
		ht.put("SSL_RSA_WITH_3DES_EDE_CBC_SHA", new Short(SSL_RSA_WITH_3DES_EDE_CBC_SHA));

		short cipherSuites[] = new short[names.length];
		int found = 0;
		for (int i=0; i<names.length; i++) {
			Short shortValue = (Short)ht.get(names[i].trim());
			if (shortValue != null)
			cipherSuites[found++] = shortValue.shortValue();
			else {
			   LogOutputStream logStream = new LogOutputStream("Security SSL");
			   logStream.debug("Could not find: "+names[i]+", ignoring.");
			}
		}
		setServerCipherSuites(java.util.Arrays.copyOf(cipherSuites, found));
	}

	/**
	 *	Get the cipher suites allowed by a server accepting SSL connections.
 	 */
	public short[] getServerCipherSuites() {
		return serverCipherSuites;
	}

	/***
	 *	Set to 'true' if SSL is supposed to use the old SSL v2.0 (export)
	 *	client_hello format.
	 */
	public void setUseV2Hello( boolean msg ) {
		useV2Hello = msg;
	}

	/***
	 *	Returns whether or not SSL uses SSL v2.0 (export)
	 *	client_hello format.
	 */
	public boolean getUseV2Hello() {
		return useV2Hello;
	}

	/**
	 *	Should a server running SSL request a client certificate?
	 */
	public void setRequestClientCert( boolean requestClientCert ) {
		this.requestClientCert=requestClientCert;
	}		

	/**
	 *	Does a server running SSL request a client certificate?
	 */
	public boolean getRequestClientCert() {
		return requestClientCert;
	}

	/**
	 *	Should a server running SSL require a client certificate?
	 */
	public void setEnforceClientCert( boolean enforceClientCert ) {
		this.enforceClientCert=enforceClientCert;
	}		

	/**
	 *	Does a server running SSL require a client certificate? 
	 */
	public boolean getEnforceClientCert() {
		return enforceClientCert;
	}

	/**
	 *	Should we ask for a client certificate?
	 */
	boolean needClientCert() {
		return requestClientCert || enforceClientCert;
	}

	/**
	 *	Set a list of SHA fingerprints for the Root CAs that can
	 *	issue certificates that will be trusted.
	 */
	public void setRootCAFingerprints( byte[][] rootCAfingerprints ) {
		this.rootCAfingerprints=rootCAfingerprints;
	}

	/**
	 *	Get the fingerprints of the trusted Root CAs.
	 */
	public byte[][] getRootCAFingerprints() {
		return rootCAfingerprints;
	}

	/**
	 *	Set a list of Root CA certificates (in X509 formata) that a
	 *	client connecting to a server can trust.
	 */
	public void setClientRootCAs( X509[] roots ) {
		clientRootCAs=roots;
		clientRootCANames=new X500Name[roots.length];
		for (int i=0;i<roots.length;i++) {
			clientRootCANames[i]=roots[i].getHolder();
		}
	}

	/**
	 *	Get the list of Root CAs (in X.500 name format) that a
	 *	client connecting to a server can trust.
	 */
	public X500Name[] getClientRootCAs() {
		return clientRootCANames;
	}

	/**
	 *	Set a session cache that can be used to hold resumable session IDs
	 *	that are either received from a server (if a client) or generated by
	 *	a server (if a server).
	 */
	public void setSessionCache( Hashtable sessionCache ) {
	     this.sessionCache=sessionCache;
	}

	/**
	 *	Get the session cache.
	 */
	public Hashtable getSessionCache() {
		return sessionCache;
	}

	/**
	 *	Set whether SSL should attempt to generate resumable session IDs and
	 *	store them in the session cache.
	 */
	public void setResumableSessions( boolean resumableSessions	) {
		this.resumableSessions=resumableSessions;
	}

	/**
	 *	Did the session support resumable session IDs?
	 */
	public boolean getResumableSessions(	) {
		return resumableSessions;
	}

	public void setSessionParams(SessionParams s) {
		sessionParams = s;
		clientCipherSuites = new short[1];
		clientCipherSuites[0] = s.cipherSuite;
	}

	public SessionParams getSessionParams() {
		return sessionParams;
	}

	/**
	 *	Set the random number generator that will be used
	 */
	public void setRNG(RandomBitsSource rng) {
		this.rng = rng;
	}

	/**
	 *	Return the random number generator that is used
	 */
	public RandomBitsSource getRNG() {
		return rng;
	}

	void checkServerCert(SSLCertificate sc) throws IOException {
		if (rootCAfingerprints!=null) {
			if (!sc.rootCAvalid(rootCAfingerprints)) {
				X509 root = sc.rootCA();
				throw new IOException("Untrusted Root CA '"+
					root.getHolder().getName()+
					"' with "+root);
			}
		}
		if (expectedName!=null) {
			String name = sc.leafCert().getHolder().getName();
			if (!expectedName.equals(name)) {
				throw new IOException(
				"Certificate holder's name '" +
				name + "' does not match " +
				"the expected name: " + expectedName);
			}
		}
	}

	SSLCertificate patchChain(SSLCertificate sc) throws IOException {
		X509 ca = sc.rootCA();
		X500Name issuer = ca.getIssuer();
		if (issuer.equals(ca.getHolder())) {
			return sc;
		}
		X509[] rootCAs = clientRootCAs;
		for (int i=0; i<rootCAs.length; i++) {
			if (issuer.equals(rootCAs[i].getHolder())) {
				ca.setIssuerCertificate(rootCAs[i]);
				try {
					if (ca.verifySignature()) {
						sc.certificateList.addElement(rootCAs[i]);
						return sc;
					} else {
						ca.setIssuerCertificate(null);
					}
				} catch (AuthenticationException ae) {
					throw new weblogic.utils.AssertionError(ae);
				} catch (KeyManagementException ke) {
					throw new weblogic.utils.AssertionError(ke);
				}
			}
		}
		throw new IOException("Certificate "+ca+
			" not issued from configured client root CAs");
	}
}
