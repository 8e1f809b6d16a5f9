/*
 * Reports fixed JMS 1.1 values and a provider version taken from the kernel's release string. The
 * major and minor numbers are the first and second dot-separated fields of that string, parsed as
 * integers. No JMSX property names are declared.
 */
package weblogic.jms.client;

import java.util.Collections;
import java.util.Enumeration;

import javax.jms.ConnectionMetaData;

import weblogic.kernel.Kernel;

/**
 * What a connection tells of the provider: JMS 1.1, and the server's release.
 */
public final class ConnectionMetaDataImpl implements ConnectionMetaData {

  public String getJMSVersion() { return "1.1"; }
  public int getJMSMajorVersion() { return 1; }
  public int getJMSMinorVersion() { return 1; }
  public String getJMSProviderName() { return "Application server JMS"; }
  public String getProviderVersion() { return Kernel.releaseVersion(); }
  public int getProviderMajorVersion() { return Integer.parseInt(Kernel.releaseVersion().split("\\.")[0]); }
  public int getProviderMinorVersion() { return Integer.parseInt(Kernel.releaseVersion().split("\\.")[1]); }
  public Enumeration getJMSXPropertyNames() { return Collections.emptyEnumeration(); }
}
