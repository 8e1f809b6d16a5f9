package weblogic.socket;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketException;

import javax.servlet.ServletException;

import weblogic.common.internal.LogOutputStream;
import weblogic.kernel.ExecuteRequest;
import weblogic.kernel.ExecuteThread;
import weblogic.kernel.Kernel;
import weblogic.servlet.internal.ServletContextManager;
import weblogic.servlet.internal.ServletOutputStreamImpl;
import weblogic.servlet.internal.ServletRequestImpl;
import weblogic.t3.srvr.HttpServer;
import weblogic.utils.Debug;

/**
 * Buffers the bytes of one HTTP connection until the header block is complete, then parses the
 * headers and hands the request to the servlet layer.
 */
public class MuxableSocketHTTP implements MuxableSocket, ExecuteRequest {
	private static final boolean ASSERT = true;

	private byte buf[];

	private Chunk chunk;
	
	private int count;
	
	// begin to point at the first character of the content data run
	private int postDataOffset;

	// number of content bytes following postDataOffset
	private int postDataLen;
	
	private Socket sock;
	
	private InputStream sis;

	private int soto;

	private PostInputStream his;

	private ServletOutputStreamImpl sos;

	private ServletContextManager contextManager;

	private static LogOutputStream log = new LogOutputStream("HTTP");

	private boolean verbose = HttpServer.verboseProp.getValue();
	
	MuxableSocket reRegisterMX;
	
	public MuxableSocketHTTP(Socket sock, byte b[]) throws IOException {
		super();
		
		this.sock = sock;
		sis = this.sock.getInputStream();
		sos = new ServletOutputStreamImpl(sock.getOutputStream());
		
		soto = this.sock.getSoTimeout();

		// count is still 0 here, so this borrows a fresh pooled chunk. The bytes already read
		// before this object existed become the start of the request and count toward the header
		// size limit.
		buf = getBuffer();
		System.arraycopy(b, 0, buf, 0, b.length);
		incrementBufferOffset(b.length);

		// Whenever this field refers to another object, that object must be an SSLFilter, because
		// requeue and execute cast it.
		reRegisterMX = this;

		contextManager = HttpServer.getServletContextManager();
	}
	
	public String toString() {
		return super.toString() + " - idle timeout: '" +
			getIdleTimeoutSecs() + "', socket timeout: '" + soto + "'";
	}

	/**
	 * @return idle timeout in seconds
	 */
	public int getIdleTimeoutSecs() {
		return HttpServer.httpTimeoutPropSecs.getValue();
	}

	// doubles the buffer once it is full
	public byte[] getBuffer() {
		// The first call borrows a pooled Chunk, which blowChunks returns. Growth keeps the filled
		// bytes: a full 100-byte buffer becomes 200 bytes with the same first 100.
		if (buf != null) {
			if (count < buf.length)
				return buf;
			
			byte[] new_bytes = new byte[buf.length << 1];
			System.arraycopy(buf, 0, new_bytes, 0, buf.length);
			buf = new_bytes;
		} else {
			chunk = Chunk.getChunk();

			Debug.assert_(chunk != null, "Chunk.getChunk returned null");
			
			buf = chunk.buf;
		}

		return buf;
	}

	public int getBufferOffset() {
		return count;
	}

	public void incrementBufferOffset(int i)
		throws MaxMessageSizeExceededException
	{
		// count is raised before the check, so after the exception it already includes the
		// rejected bytes. Only the headers count: past the limit, the end of the headers must lie
		// within its first bytes, so body bytes that arrived with the headers are not counted.
		count += i;

		int all = count;
		count = Math.min(count, HttpServer.maxHttpHeaderSize.getValue());
		boolean headersFit = count == all || isMessageComplete();
		count = all;
		if (!headersFit)
			throw new MaxMessageSizeExceededException("Incoming HTTP request headers of size " + count + " bytes exceeds the configured maximum of " + HttpServer.maxHttpHeaderSize.getValue() + " bytes");
	}

	public boolean isClosed() {
		// Closed means hasException or endOfStream has already dropped the socket.
		if (sock != null)
			return false;
		
		return true;
	}
		
	private Object closeLock = new Object();

	public static final String PROTOCOL = "HTTP";

	/**
	 *	when failures are caused by a reset, we try and prevent excessive
	 *	noise in the log. verbose mode turns them on again.
	 */
	private boolean isResetException(Throwable t) {
		String msg = t.getMessage();
		// A missing message matches none of the phrases, so the failure is logged as a real one.
		if (msg == null) {
			msg = "";
		}
		String errmsg = msg.toLowerCase();
		return ((errmsg.indexOf("connection reset") != -1) ||
			(errmsg.indexOf("broken pipe") != -1) ||
			(errmsg.indexOf("jvm_recv in socket input stream read") != -1) ||
			((t instanceof SocketException) &&
				(errmsg.indexOf("fd=") != -1)));
	}

	public void hasException(Throwable t) {
		// Both close paths share this lock, so the muxer cleanup runs once per connection. sock is
		// cleared only after cleanup, because cleanup returns early for a socket that already
		// reports closed.
		synchronized (closeLock) {
			if (verbose || ! isResetException(t)) {
				log.error("Connection failure", t);
			}
			if (sock != null) {
				SocketMuxer.getMuxer().cleanup(reRegisterMX);
				sock = null;
				sis = null;
			}
		}
	}

	public void endOfStream() {
		synchronized (closeLock) {
			if (sock != null) {
				SocketMuxer.getMuxer().cleanup(reRegisterMX);
				sock = null;
				sis = null;
			}
		}
	}

	public void requeue() {
		// An SSL filter's async mode is turned back on before the muxer waits for the next
		// request.
		if (reRegisterMX != this)
			((SSLFilter) reRegisterMX).asyncOn();
		
		SocketMuxer.getMuxer().read(reRegisterMX);
	}
		
	private static final char METHODS[][] = {
		{'T','R','A','C','E'}
		,{'D','E','L','E','T','E'}
		,{'O','P','T','I','O','N','S'}
		,{'P','U','T'}
		,{'H','E','A','D'}
		,{'P','O','S','T'}
		,{'G','E','T'}
	};

	private static final int NUM_METHODS = METHODS.length;

	// "options" is longest
	public static final int MAX_METHOD_LENGTH = 7;
	
	/**
	 * Results of invokeServlet, acted on by execute.
	 */
	public static final int CLOSE = 0,
		CONTINUE = 1,
		PERSISTENT = 2;

	/**
	 *	check if this socket warrants this socket type.
	 */
	public static boolean claimSocket(ResettableSocket sock)
		throws IOException
	{
		// Every socket is accepted.
		return true;
	}

	public boolean isMessageComplete() {
		
		if (buf == null)
			return false;

		// scan backwards for the blank line ending the headers
		int c = count;
		byte b[] = buf;
		
		// Accepted endings are LF LF, CR LF CR LF and CR CR LF, and the match may sit anywhere in
		// the buffer, not only at the end. Example: "GET / HTTP/1.0\r\n\r\n" has count 18 and
		// matches on bytes 14 to 17.
		while (--c >= 0) {
			if (b[c] == '\n') { 
				if (--c < 0)
					continue;
				
				if (b[c] == '\n')
				{
					return true;
				}

				if(b[c] == '\r')
				{
					if((--c >=0 && b[c] == '\n'))
					{
						if( (--c >=0 && b[c] == '\r'))
						{
							return true;
						}
						//extra skipped cr follow by lf,so we check again
						else
							continue;
					}

					//extra skipped cr, we print warnings
					if(c >=0 && b[c] == '\r')
					{
						log.error("extra '\\r' is used in the request header");
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	public void execute(ExecuteThread et) {
		try {
			// The SSL filter leaves async mode while the servlet runs on this thread; requeue
			// turns it back on.
			if (reRegisterMX != this)
				((SSLFilter) reRegisterMX).asyncOff();

			switch (invokeServlet()) {
			case PERSISTENT:
				if (verbose)
					log.debug("Awaiting asynchronous response");
				break;

			case CLOSE:
				if (verbose)
					log.debug("Closing non Keep-Alive connection");
				endOfStream();
				break;

			case CONTINUE:
				if (verbose)
					log.debug("Requeuing Keep-Alive connection");
				// Clearing the body stream keeps the previous request's content length from
				// applying to the next request on the kept-alive connection.
				if (his != null)
					his.clear();

				requeue();
				break;

			default:
				throw new weblogic.utils.AssertionError(
					"Unknown return code from invokeServlet()");
			}
		} catch (ThreadDeath td) {
			// ThreadDeath is rethrown after the connection is torn down, so the thread still
			// stops.
			hasException(td);
			throw td;
		} catch (Throwable t) {
			hasException(t);
		}  
	}

	/**
	 * Called by the socket muxer once a complete message has arrived.
	 */
	public void dispatch() {
		// requests whose path starts with "HTTPClnt" run on the current
		// thread; everything else goes to the servlet thread pool
		if (getBufferOffset() > 20) {
			// Index 4 fits a three-letter method plus a space, as in "GET /", and index 5 a
			// four-letter one, as in "POST /". Requiring more than 20 buffered bytes keeps every
			// read here, up to index 13, inside the request.
			int i =0;
			if (buf[4] == '/') {
				i = 4;
			} else if (buf[5] == '/') {
				i = 5;
			} else {
				Kernel.getServletExecuteThreadManager().execute(this);
				return;
			}
			if (buf[++i] == 'H') {
				if (buf[++i] == 'T') {
					if (buf[++i] == 'T') {
						if (buf[++i] == 'P') {
							if (buf[++i] == 'C') {
								if (buf[++i] == 'l') {
									if (buf[++i] == 'n') {
										if (buf[++i] == 't') {
											// Running inline casts the caller's thread, so this
											// path needs dispatch to be called on an
											// ExecuteThread.
											execute(
												(ExecuteThread)
													Thread.currentThread());
											return;
										}
									}
								}
							}
						}
					}
				}
			}
			Kernel.getServletExecuteThreadManager().execute(this);
		} else {
			// bail
			Kernel.getServletExecuteThreadManager().execute(this);
		}
	}
	
	public Socket getSocket() {
		return sock;
	}

	public Socket getRawSocket() {
		return getSocket();
	}

	public InputStream getSocketInputStream() {
		return sis;
	}

	public ServletOutputStreamImpl getServletOutputStream() {
		return sos;
	}

	public void setSoTimeout(int soto)
		throws SocketException
	{
		// The cached value starts as the socket's own timeout, so an unchanged value skips the
		// socket call.
		if (this.soto == soto) {
			return;
		}

		this.soto = soto;
		sock.setSoTimeout(soto);
	}

	public void blowChunks() {
		if (chunk != null) {
			Chunk.releaseChunk(chunk);
			buf = null;
			chunk = null;
		}

		// The offset goes back to 0 even when no chunk was held.
		count = 0;
	}

	public String getProtocol() {
		return PROTOCOL;
	}

	public int invokeServlet()
		throws IOException, ServletException
	{
		// The three specific types extend IOException, so they must be caught first. Every
		// IOException closes the connection, but only the generic case logs outside verbose mode,
		// and only for non-reset failures.
		try {
			Debug.assert_(count > 0, "Attempt to invoke 0 byte request");
			return contextManager.invokeServlet(this);
		} catch (java.io.InterruptedIOException iioe) {
			if (verbose) {
				log.error("Squelching InterruptedIOException: ", iioe);
			}
			return CLOSE;
		} catch (EOFException eofe) {
			if (verbose) {
				log.error("Squelching EOFException: ", eofe);
			}
			return CLOSE;
		} catch (SocketException se) {
			if (verbose) {
				log.error("Squelching SocketException: ", se);
			}
			return CLOSE;
		} catch (IOException ioe) {
			if (verbose || ! isResetException(ioe)) {
				log.error("Servlet request terminated with IOException: ", ioe);
			}
			return CLOSE;
		}
	}

	public InputStream getPostInputStream(int len)
		throws IOException
	{
		// One stream serves every request on the connection. Each call gives it the body bytes
		// that arrived with the headers before it reads from the socket.
		if (his == null) {
			his = new PostInputStream(sock.getInputStream());
		}
		his.setContentLength(len, buf, postDataOffset, postDataLen);
		return his;
	}

	public String getFirstLine() {
		int off = 0;
		String firstLine = null;

		int len = count;
		byte b[] = buf;
		// A single leading CRLF is skipped. The line ends at LF, CR LF or CR CR LF, and null means
		// no terminator has been buffered yet. Each byte becomes one char with a zero high byte.
		if (len > 2 && b[0] == '\r' && b[1] == '\n') {
			off = 2;
		}
	
		int i;
		for (i = off; i < len; i++) {
			int c = b[i];
			
			//allow multiple \n for compatibility
			if (c == '\n') {
				firstLine = new String(buf, 0, off, i - off);
				break;
			} else if (c == '\r') {
				if (i + 1 < len && b[i+1] == '\r') {
					i++;
				}
				// Example: for "GET / HTTP/1.0\r\n" the CR is at 14, i moves to the LF at 15, and
				// the line is the first 14 bytes.
				if (++i < len && b[i] == '\n' && i > 2) {
					firstLine = new String(buf, 0, off, i - 1 - off);
				}
				break;
			}
		}
		
		return firstLine;
	}

	/**
	 *	parses the header lines into the request and records where the
	 *	post data begins. returns the first line, or null for bad headers.
	 */
	public String parseHttpHeaders(ServletRequestImpl req)
		throws IOException
	{
		String firstLine = getFirstLine();
		int off = 0;

		int len = count;
		byte b[] = buf;
	
		//if the first line doesn't ends with "\r" and is not null,
		// we process, otherwise, we return null and print error message
		if (firstLine == null || firstLine.endsWith("\r")) {
			if (verbose) {
				log.error("Bad request headers from IP address: " +
					req.getRemoteAddr());
			}
			return null;
		}
		
		// Headers are read as "name: value" lines. Any line without a colon, including the blank
		// line after the headers, ends the loop. They start after the first line and the leading
		// CRLF getFirstLine skipped, if any.
		int i = (b[0] == '\r' ? 2 : 0) + firstLine.length();
		
		//skip over multiple new line which are at the start of header if any
		for (; i < len; i++) {
			if(b[i] != '\n' && b[i] != '\r')
				break;
		}
		
		for (;;) {
			String key = null;
			
			int start = i;
			for (; i < len; i++) {
				if (b[i] == '\n') {
					break;
				} else if (b[i] == '\r') {
					i++;
					
					if (i >= len)
						break;
					
					if (b[i] == '\n')
						break;
				}

				if (b[i] != ':') {
					continue;
				}
				
				i++;
				// last token
				if (i >= len)
					throw new ProtocolException("malformed HTTP headers");
				
				key = new String(b, off, start - off, i - start - 1);
				
				// Exactly one space after the colon is dropped. If the next byte is not a space,
				// stepping back lets the following increment land on the first value byte.
				if (b[i] != ' ')
					i--;
				
				break;
			}
			
			i++;
			
			if (key == null)
				break;
			
			start = i;
			
			String val = null;
			for (; i < len; i++) {
				if (b[i] == '\n') {
					val = new String(b, off, start-off, i-start);
					break;
				} else if (b[i] == '\r') {
					i++;
					if (i < len && b[i] == '\n') {
						// A trailing CR is left out of the value.
						val = new String(b, off, start-off, i-start-1);
						break;
					}
				} 
			}
			
			i++;
			
			if (val == null) {
				throw new ProtocolException("malformed HTTP headers");
			}
			
			req.setField(key, val);
		}
		
		// Example: with 40 header bytes and 10 body bytes buffered, count is 50, postDataOffset is
		// 40 and postDataLen is 10.
		if (i < len) {
			postDataOffset = i;
			postDataLen = len - i;
		} else {
			postDataOffset = 0;
			postDataLen = 0;
		}
		
		return firstLine;
	}

}
