package weblogic.security.SSL;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketImpl;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509ExtendedTrustManager;

import weblogic.security.X509;
import weblogic.socket.SSLFilter;

/**
 * A socket that speaks SSL over a plain one, through the JDK's SSLEngine. Its streams carry the
 * plaintext; the handshake runs at their first use. The socket muxer reads the ciphertext itself,
 * into this socket's buffer, through the socket's SSLFilter.
 */
public class SSLSocket extends Socket {

  private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

  private final Socket raw;
  private final SSLEngine engine;
  private final InputStream rawIn;
  private final OutputStream rawOut;
  private final Object readLock = new Object();
  private final Object writeLock = new Object();
  private ByteBuffer netIn; // ciphertext read and not yet unwrapped: from 0 to its position
  private ByteBuffer appIn; // plaintext unwrapped and not yet read: from its position to its limit
  private ByteBuffer netOut;
  private volatile boolean handshaken;
  private boolean closed;
  private SSLFilter filter;

  /** A client's connection to the port of the host, with the parameters' certificates and checks. */
  public SSLSocket(InetAddress host, int port, SSLParams params) throws IOException {
    this(new Socket(host, port), clientEngine(getContext(params, false, false), host, port));
  }

  SSLSocket(Socket raw, SSLEngine engine) throws IOException {
    super((SocketImpl) null);
    this.raw = raw;
    this.engine = engine;
    rawIn = raw.getInputStream();
    rawOut = raw.getOutputStream();
    SSLSession s = engine.getSession();
    netIn = ByteBuffer.allocate(s.getPacketBufferSize());
    netOut = ByteBuffer.allocate(s.getPacketBufferSize());
    appIn = ByteBuffer.allocate(s.getApplicationBufferSize());
    appIn.flip();
  }

  private static SSLEngine clientEngine(SSLContext context, InetAddress host, int port) {
    SSLEngine e = context.createSSLEngine(host.getHostAddress(), port);
    e.setUseClientMode(true);
    return e;
  }

  /**
   * The SSL context of the parameters: its own key and chain (a server's, or a client's when it
   * has one) and the checks of the peer's chain. A server takes only client chains from its client
   * root CAs; a client checks the server's chain with the root CA fingerprints and the expected
   * name of the parameters and, when verifyHost is set, with HostnameVerification.
   */
  public static SSLContext getContext(final SSLParams params, final boolean server, final boolean verifyHost)
      throws IOException {
    final SSLCertificate own = server ? params.getServerCert() : params.getClientCert();
    X509ExtendedKeyManager keys = new X509ExtendedKeyManager() {
      public String[] getClientAliases(String type, Principal[] issuers) {
        return own == null ? null : new String[] {"own"};
      }

      public String[] getServerAliases(String type, Principal[] issuers) {
        return getClientAliases(type, issuers);
      }

      public String chooseClientAlias(String[] types, Principal[] issuers, Socket s) {
        return own == null ? null : "own";
      }

      public String chooseServerAlias(String type, Principal[] issuers, Socket s) {
        return "RSA".equals(type) ? chooseClientAlias(null, issuers, s) : null;
      }

      public String chooseEngineClientAlias(String[] types, Principal[] issuers, SSLEngine e) {
        return chooseClientAlias(types, issuers, null);
      }

      public String chooseEngineServerAlias(String type, Principal[] issuers, SSLEngine e) {
        return chooseServerAlias(type, issuers, null);
      }

      public X509Certificate[] getCertificateChain(String alias) {
        return own.chain();
      }

      public PrivateKey getPrivateKey(String alias) {
        try {
          return own.privateKey.getPrivateKey();
        } catch (GeneralSecurityException e) {
          return null;
        }
      }
    };
    X509ExtendedTrustManager trust = new X509ExtendedTrustManager() {
      public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
        check(params, chain, true, null);
      }

      public void checkClientTrusted(X509Certificate[] chain, String type, Socket s) throws CertificateException {
        check(params, chain, true, null);
      }

      public void checkClientTrusted(X509Certificate[] chain, String type, SSLEngine e) throws CertificateException {
        check(params, chain, true, null);
      }

      public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
        check(params, chain, false, null);
      }

      public void checkServerTrusted(X509Certificate[] chain, String type, Socket s) throws CertificateException {
        check(params, chain, false, verifyHost ? s.getInetAddress() : null);
      }

      public void checkServerTrusted(X509Certificate[] chain, String type, SSLEngine e) throws CertificateException {
        check(params, chain, false, null);
      }

      public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
      }
    };
    try {
      SSLContext c = SSLContext.getInstance("TLS");
      c.init(new KeyManager[] {keys}, new TrustManager[] {trust}, null);
      return c;
    } catch (GeneralSecurityException e) {
      throw new IOException("SSL is not available: " + e);
    }
  }

  /**
   * Checks the chain a peer presented: each certificate valid now and signed by the next; then a
   * client's chain issued from the client root CAs, or a server's as the client expects it.
   */
  static void check(SSLParams params, X509Certificate[] chain, boolean client, InetAddress host)
      throws CertificateException {
    SSLCertificate sc = new SSLCertificate(chain);
    try {
      Vector v = sc.certificateList;
      for (int i = 0; i < v.size(); i++) {
        X509 c = (X509) v.elementAt(i);
        if (!c.verifyDate()) throw new IOException("Certificate expired or not yet valid: " + c);
        if (i + 1 < v.size()) {
          c.setIssuerCertificate((X509) v.elementAt(i + 1));
          if (!c.verifySignature()) throw new IOException("Invalid issuer signature in certificate: " + c);
        }
      }
      if (!client) {
        params.checkServerCert(sc);
      } else if (!params.patchChain(sc).rootCAvalid(params.getRootCAFingerprints())) {
        throw new IOException("Certificate " + sc.rootCA() + " not issued from configured client root CAs");
      }
      if (host != null && !HostnameVerification.verify(host, sc.leafCert())) {
        throw new IOException("The certificate " + sc.leafCert() + " is not the host " + host.getHostName() + "'s");
      }
    } catch (Exception e) {
      throw new CertificateException(e.getMessage(), e);
    }
  }

  /** The one filter through which the socket muxer reads this socket. */
  public synchronized SSLFilter getSSLFilter() {
    if (filter == null) filter = new SSLFilter(this);
    return filter;
  }

  /** The plain socket the ciphertext travels on. */
  public Socket getRawSocket() {
    return raw;
  }

  /** The buffer the muxer reads ciphertext into, with room from getNetOffset on. */
  public byte[] getNetBuffer() {
    if (!netIn.hasRemaining()) netIn = grow(netIn, netIn.capacity());
    return netIn.array();
  }

  public int getNetOffset() {
    return netIn.position();
  }

  /** Takes n more bytes of ciphertext that the muxer read into the buffer. */
  public void addNetBytes(int n) {
    netIn.position(netIn.position() + n);
  }

  /** Plaintext of the whole records already read, without reading more; 0 when there is none. */
  public int readDecrypted(byte[] b, int off, int len) throws IOException {
    return read(b, off, len, false);
  }

  /** The chain the peer presented, leaf first; null when it presented none. */
  public X509[] getPeerCertificates() {
    try {
      return (X509[]) new SSLCertificate(engine.getSession().getPeerCertificates()).certificateList.toArray(new X509[0]);
    } catch (SSLPeerUnverifiedException e) {
      return null;
    }
  }

  private int read(byte[] b, int off, int len, boolean block) throws IOException {
    if (len == 0) return 0;
    if (!handshaken) handshake();
    synchronized (readLock) {
      while (!appIn.hasRemaining()) {
        if (!unwrap(block)) return block ? -1 : 0;
      }
      int n = Math.min(len, appIn.remaining());
      appIn.get(b, off, n);
      return n;
    }
  }

  private void write(byte[] b, int off, int len) throws IOException {
    if (!handshaken) handshake();
    synchronized (writeLock) {
      wrap(ByteBuffer.wrap(b, off, len));
    }
  }

  private void handshake() throws IOException {
    synchronized (readLock) {
      synchronized (writeLock) {
        try {
          if (!handshaken) engine.beginHandshake();
          while (!handshaken) {
            switch (engine.getHandshakeStatus()) {
            case NEED_WRAP:
              wrap(EMPTY);
              break;
            case NEED_UNWRAP:
            case NEED_UNWRAP_AGAIN:
              if (!unwrap(true)) throw new SSLException("Connection closed during the SSL handshake");
              break;
            case NEED_TASK:
              runTasks();
              break;
            default:
              handshaken = true;
            }
          }
        } catch (SSLException e) {
          try {
            wrap(EMPTY); // the alert that tells the peer why
          } catch (IOException x) {
            // the peer is gone
          }
          throw e;
        }
      }
    }
  }

  /**
   * Unwraps one record into appIn. Where the bytes read hold no whole record, it reads more when
   * block is set, else returns false; false also at the end of the stream. The caller holds
   * readLock.
   */
  private boolean unwrap(boolean block) throws IOException {
    while (true) {
      netIn.flip();
      appIn.compact();
      SSLEngineResult r;
      try {
        r = engine.unwrap(netIn, appIn);
      } finally {
        netIn.compact();
        appIn.flip();
      }
      switch (r.getStatus()) {
      case BUFFER_OVERFLOW:
        ByteBuffer bigger = ByteBuffer.allocate(appIn.remaining() + engine.getSession().getApplicationBufferSize());
        appIn = bigger.put(appIn).flip();
        continue;
      case BUFFER_UNDERFLOW:
        if (!netIn.hasRemaining()) netIn = grow(netIn, engine.getSession().getPacketBufferSize());
        if (!block) return false;
        int n = rawIn.read(netIn.array(), netIn.position(), netIn.remaining());
        if (n < 0) return false;
        netIn.position(netIn.position() + n);
        continue;
      case CLOSED:
        return false;
      default:
        runTasks();
        // after the handshake: the answer to a key update or to the peer's close
        if (handshaken && engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
          synchronized (writeLock) {
            wrap(EMPTY);
          }
        }
        return true;
      }
    }
  }

  /** Wraps all of src (or, when it is empty, one handshake message) and sends the records. */
  private void wrap(ByteBuffer src) throws IOException {
    while (true) {
      netOut.clear();
      SSLEngineResult r = engine.wrap(src, netOut);
      if (r.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
        netOut = ByteBuffer.allocate(netOut.capacity() * 2);
        continue;
      }
      rawOut.write(netOut.array(), 0, netOut.position());
      runTasks();
      if (!src.hasRemaining()) return;
      if (r.getStatus() == SSLEngineResult.Status.CLOSED) throw new SocketException("Socket closed");
    }
  }

  private void runTasks() {
    for (Runnable task; (task = engine.getDelegatedTask()) != null; ) task.run();
  }

  /** A buffer of twice the room (at least min more), holding what b held, in b's mode of writing. */
  private static ByteBuffer grow(ByteBuffer b, int min) {
    b.flip();
    return ByteBuffer.allocate(b.capacity() + Math.max(min, b.capacity())).put(b);
  }

  private final InputStream in = new InputStream() {
    public int read() throws IOException {
      byte[] b = new byte[1];
      return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
      return SSLSocket.this.read(b, off, len, true);
    }

    public void close() throws IOException {
      SSLSocket.this.close();
    }
  };

  private final OutputStream out = new OutputStream() {
    public void write(int b) throws IOException {
      write(new byte[] {(byte) b}, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
      SSLSocket.this.write(b, off, len);
    }

    public void close() throws IOException {
      SSLSocket.this.close();
    }
  };

  public InputStream getInputStream() {
    return in;
  }

  public OutputStream getOutputStream() {
    return out;
  }

  /** Sends the close message, then closes the plain socket. */
  public void close() throws IOException {
    synchronized (this) {
      if (closed) return;
      closed = true;
    }
    try {
      if (handshaken) {
        synchronized (writeLock) {
          engine.closeOutbound();
          wrap(EMPTY);
        }
      }
    } catch (IOException e) {
      // the peer is gone
    } finally {
      raw.close();
    }
  }

  public synchronized boolean isClosed() {
    return closed || raw.isClosed();
  }

  public boolean isConnected() {
    return raw.isConnected();
  }

  public InetAddress getInetAddress() {
    return raw.getInetAddress();
  }

  public int getPort() {
    return raw.getPort();
  }

  public InetAddress getLocalAddress() {
    return raw.getLocalAddress();
  }

  public int getLocalPort() {
    return raw.getLocalPort();
  }

  public void setTcpNoDelay(boolean on) throws SocketException {
    raw.setTcpNoDelay(on);
  }

  public void setSoTimeout(int timeout) throws SocketException {
    raw.setSoTimeout(timeout);
  }

  public int getSoTimeout() throws SocketException {
    return raw.getSoTimeout();
  }

  public String toString() {
    return "SSL" + raw;
  }
}
