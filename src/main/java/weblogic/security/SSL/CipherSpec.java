package weblogic.security.SSL;

/**
 * What a cipher suite of SSLParams' numbering is allowed: exportable suites encrypt with 40-bit
 * keys or not at all.
 */
public class CipherSpec {

  public boolean isExportable;

  public CipherSpec(short suite) {
    switch (suite) {
    case SSLParams.SSL_NULL_WITH_NULL_NULL:
    case SSLParams.SSL_RSA_WITH_NULL_MD5:
    case SSLParams.SSL_RSA_WITH_NULL_SHA:
    case SSLParams.SSL_RSA_EXPORT_WITH_RC4_40_MD5:
    case SSLParams.SSL_RSA_EXPORT_WITH_DES_40_CBC_SHA:
      isExportable = true;
    }
  }
}
