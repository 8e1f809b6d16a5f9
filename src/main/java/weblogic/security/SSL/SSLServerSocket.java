package weblogic.security.SSL;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

/**
 * A listen socket whose connections speak SSL with the server certificate of the parameters,
 * asking for (or requiring) a client certificate from the configured client root CAs when the
 * parameters say so.
 */
public class SSLServerSocket extends ServerSocket {

  private final SSLParams params;
  private final SSLContext context;

  public SSLServerSocket(int port, SSLParams params) throws IOException {
    this(port, params, null);
  }

  public SSLServerSocket(int port, SSLParams params, InetAddress bindAddr) throws IOException {
    super(port, 50, bindAddr);
    this.params = params;
    context = SSLSocket.getContext(params, true, false);
  }

  /** The next connection; its handshake runs at its first read. */
  public Socket accept() throws IOException {
    Socket raw = super.accept();
    SSLEngine engine = context.createSSLEngine();
    engine.setUseClientMode(false);
    if (params.getEnforceClientCert()) {
      engine.setNeedClientAuth(true);
    } else {
      engine.setWantClientAuth(params.getRequestClientCert());
    }
    // TLS 1.3 signs with RSA-PSS, which a key under 528 bits cannot do
    if (params.getServerCert().privateKey.modulusLength() < 66) engine.setEnabledProtocols(new String[] {"TLSv1.2"});
    return new SSLSocket(raw, engine);
  }
}
