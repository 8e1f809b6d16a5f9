/*
 * Picks and lazily creates one process-wide hostname verifier that checks a peer certificate's
 * subject common name against the connected host. declareProperties registers the configured
 * class-name property and, for clients or when it has no value, captures the system property.
 * setup then instantiates that class by reflection, or falls back to a case-insensitive string
 * comparison, under double-checked locking on sync. Both static verify methods trigger setup on
 * first use, and the certificate overload calls declareProperties first.
 */
package weblogic.security.SSL;

import java.net.InetAddress;

import weblogic.kernel.Kernel;
import weblogic.security.X500Name;
import weblogic.security.X509;
import weblogic.t3.services.ConfigDef;
import weblogic.t3.services.ConfigurationException;
import weblogic.t3.services.PropertyClient;
import weblogic.t3.services.StringPropertyDef;
import weblogic.utils.NestedRuntimeException;

public class HostnameVerification {

	private static StringPropertyDef hostnameVerifierProp;

	private static String verifierClassName;

	private static String PROP_NAME = "weblogic.security.SSL.hostnameVerifier";

	private static String PROP_DESC = "SSL client class to perform hostname verificate between server url and server certificate";

	public static void declareProperties(ConfigDef cd) throws ConfigurationException {

		hostnameVerifierProp = Kernel.getStringProperty(PROP_NAME, PROP_DESC, null);
		if (hostnameVerifierProp != null) {
			hostnameVerifierProp.setPrivate(true);
			cd.addProperty(hostnameVerifierProp);
		}
		// a client's property is the system property itself, which setup() takes from verifierClassName
		if (hostnameVerifierProp == null || hostnameVerifierProp instanceof PropertyClient || hostnameVerifierProp.getValue() == null) {
			verifierClassName = System.getProperty(PROP_NAME);
		}
	}

	private static class HostVerifyStringEquals implements HostnameVerifier {
		public boolean verify(InetAddress host, X509 peerCertificate) {
			if (peerCertificate == null || host == null)
				return false;
			X500Name holder = peerCertificate.getSubject();
			if (holder == null) {
				return false;
			}
			// Goes through the shared verifier rather than this instance's string overload; it is
			// only reached after setup has assigned verifier.
			return HostnameVerification.verifier.verify(host.getHostName(), holder.getCommonName());
		}

		public boolean verify(String hostnameInURL, String hostnameInCertificate) {
			// "Example.com" against "example.com" passes; no wildcard or subdomain matching is
			// done.
			if (hostnameInCertificate == null || hostnameInURL == null || !hostnameInCertificate.equalsIgnoreCase(hostnameInURL))
				return false;
			return true;
		}
	}

	private static HostnameVerifier verifier = null;

	private static final Object sync = new Object();

	public static void setup() {
		// avoid pounding the sync object if we already have a verifier
		if (verifier == null) {
			synchronized (sync) {
				// Re-checked inside the lock so two threads racing past the first check create
				// only one verifier.
				if (verifier == null) {
					HostnameVerifier hverifier = null;
					String verifierClass;
					if (hostnameVerifierProp == null || hostnameVerifierProp instanceof PropertyClient)
						verifierClass = verifierClassName;
					else
						// property setting overrides the system property
						verifierClass = hostnameVerifierProp.getValue();
					if (verifierClass != null) {
						try {
							// The class needs a public no-argument constructor; on failure
							// verifier stays null, so the next call retries.
							verifier = (HostnameVerifier) Class.forName(verifierClass).newInstance();
						} catch (Exception ex) {
							throw new NestedRuntimeException("could not create certificate hostname verifier", ex);
						}
					} else {
						verifier = new HostVerifyStringEquals();
					}
				}
			}

		}
	}

	public static boolean verify(String hostnameURL, String hostnameInCertificate) {
		// Unlike the certificate overload, this skips declareProperties, so without an earlier
		// call setup finds no class name and installs the string comparison.
		if (verifier == null) {
			setup();
		}
		return verifier.verify(hostnameURL, hostnameInCertificate);
	}

	public static boolean verify(InetAddress host, X509 peerCertificate) {
		if (verifier == null) {
			try {
				declareProperties(Kernel.getConfig());
			} catch (ConfigurationException ce) {
				// ignored; setup() falls back to the system property or the default verifier
			}
			setup();
		}
		return verifier.verify(host, peerCertificate);
	}
}
