package weblogic.servlet.internal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ProtocolException;

import javax.servlet.ServletOutputStream;

import weblogic.socket.Chunk;
import weblogic.t3.srvr.HttpServer;

/**
 * This is the implementation of the ServletOutputStream. Buffers output in
 * Chunks
 * 
 */

public class ServletOutputStreamImpl extends ServletOutputStream {
	private static final boolean DEBUG = false;

	// initial chunk size and also the unit by which we grow
	private static final int CHUNK_SIZE = 4096;
	// our chunk size for writes over sockets
	private static final int WRITE_CHUNK_SIZE = HttpServer.writeChunkBytes.getValue();
	// size of output buffer in bytes
	private static final int DEFAULT_BUFFER_SIZE = 8192;

	// do we flush when the buffer size is exceeded? true default
	private boolean autoFlush = true;
	// have the headers been sent?
	private boolean headersSent;
	// buffers to hold data, and headers
	private Chunk contentBuf, hbuf;
	// content length and total bytes written
	private int clen, total;
	// true if we want to enforce a content-length
	private boolean enforceCL;
	// reference to output stream to write to
	private OutputStream out;
	// reference to response object
	private ServletResponseImpl impl;
	// size of output buffer
	private int bufferSize;
	// do we do finish
	private boolean doFinish = true;

	public void flush() throws IOException {
		// headers not sent yet, send them
		if (!headersSent) {
			impl.writeHeaders();
			headersSent = true;
			// we've sent the headers, free off additional header buffers
			synchronized (this) {
				// The head chunk is kept, so hbuf is never null after a flush; only the extra
				// chunks are released.
				freeChunks(hbuf.next);
				hbuf.next = null;
				hbuf.end = 0;
			}
			// For HEAD, the flush that commits the headers writes no body.
			if ("HEAD".equals(impl.getMethod()))
				return;
		}
		// if we don't have any data, then there is nothing to write
		if (contentBuf == null)
			return;
		// write the remaining data; a HEAD response's body is dropped
		if (!"HEAD".equals(impl.getMethod()))
			ChunkUtils.writeChunks(contentBuf, out);
		// free off additional data buffers
		synchronized (this) {
			// The head chunk stays so later writes still have a buffer to append to.
			freeChunks(contentBuf.next);
			contentBuf.next = null;
			contentBuf.end = 0;
		}
	}

	/**
	 * Writes a byte to the buffer, checking the stated content-length if it
	 * is enforced
	 * 
	 * @param b
	 *            byte to write
	 */
	public void write(int b) throws IOException {
		// total is raised before the check and lowered again on rejection, so a refused byte is
		// neither counted nor buffered.
		if (++total > clen && enforceCL) {
			total--;
			try {
				// A missing response or request makes the URI lookup throw NullPointerException;
				// the catch throws the same error without the URI.
				throw new ProtocolException("Exceeded stated content-length for URI: " + impl.getRequest().getRequestURI() + " of: " + clen + " bytes");
			} catch (NullPointerException npe) { // no response or request set,
				// so the URI is not available
				throw new ProtocolException("Exceeded stated content-length of: " + clen + " bytes");
			}
		}
		// iterate to the end of the chunk, add a byte
		ChunkUtils.byte2chunk(contentBuf, (byte) b);
		checkForFlush();
	}

	public void write(byte b[], int off, int len) throws IOException {
		// For example, with clen 100, total 95 and len 10, total reaches 105, is set back to 95,
		// and nothing is buffered.
		if ((total += len) > clen && enforceCL) {
			total -= len;
			try {
				throw new ProtocolException("Exceeded stated content-length for URI " + impl.getRequest().getRequestURI() + " of: " + clen + " bytes");
			} catch (NullPointerException npe) { // no response or request set,
				// so the URI is not available
				throw new ProtocolException("Exceeded stated content-length of: " + clen + " bytes");
			}
		}
		// add the bytes to the chunks
		ChunkUtils.bytes2chunk(contentBuf, b, off, len);
		checkForFlush();
	}

	/**
	 * Writes a String
	 * 
	 * @param s
	 *            the String to write to stream
	 */
	public void print(String s) throws IOException {
		if (s == null)
			return;
		int strLen = s.length();
		// The limit is checked against the number of chars in s.
		if ((total += strLen) > clen && enforceCL) {
			total -= strLen;
			try {
				throw new ProtocolException("Exceeded stated content-length for URI " + impl.getRequest().getRequestURI() + " of: " + clen + " bytes");
			} catch (NullPointerException npe) { // no response or request set,
				// so the URI is not available
				throw new ProtocolException("Exceeded stated content-length of: " + clen + " bytes");
			}
		}
		// add the string to the chunks
		ChunkUtils.str2chunk(contentBuf, s);
		checkForFlush();
	}

	// checks the flags
	private final void checkForFlush() throws IOException {
		// if the headers have been sent, then see if there is any data, if so
		// flush it to the client
		if (!headersSent) {
			// if the total written is greater than the buffer size flush the
			// data
			if (total > bufferSize) {
				flushWithCheck();
			}
		} else if (contentBuf.next != null) { // if the contentBuf
			// has more data, write it
			// out
			flush();
		}
	}

	/**
	 * flushes the data out to the client
	 */
	void flushBuffer() throws IOException {
		flush();
	}

	/**
	 * have the headers been written out?
	 * 
	 * @return boolean true if the headers have been written out
	 */
	boolean isCommitted() {
		return headersSent;
	}

	/**
	 * resets the buffer, and enforcecl flag; cannot reset headers
	 */
	void reset() throws java.lang.IllegalStateException {
		clearBuffer();
		enforceCL = false;
		clen = -1;
	}

	/**
	 * Returns the size of the buffer used by the response
	 * 
	 * @return int the buffer size
	 */
	int getBufferSize() {
		return bufferSize;
	}

	/**
	 * Sets the preferred buffer size for the body of the response.
	 * 
	 * @param size
	 *            int requested size, rounded up to a multiple of the chunk
	 *            size
	 */
	void setBufferSize(int size) {
		// Only allowed while total is 0, which clearBuffer restores.
		if (getTotal() > 0) {
			throw new IllegalStateException("cannot modify buffer size after content has been written");
		}
		// round up to chunk size;
		int numPieces = size / CHUNK_SIZE;
		if (size % CHUNK_SIZE != 0) {
			numPieces++;
		}
		// For example, 5000 gives 2 pieces, so 8192; 4096 stays 4096.
		bufferSize = numPieces * CHUNK_SIZE;
	}

	// Weblogic Specific APIs

	/**
	 * set the autoflush flag - a flag used by JSP-based servlets for checking
	 * during output to the client jsp servlets check for this status
	 * 
	 * @param flag
	 *            a boolean flag set to true for autoflushing
	 */
	public void setAutoFlush(boolean flag) {
		autoFlush = flag;
	}

	/**
	 * clear the output stream's buffer
	 * 
	 * throws IllegalStateException - if the response has been committed
	 * 
	 */
	public void clearBuffer() {
		// A committed response cannot be cleared, so reset then also leaves enforceCL and clen
		// unchanged.
		if (isCommitted()) {
			throw new IllegalStateException("already committed response");
		}
		clearCurrentBuffer();
		total = 0;
	}

	/**
	 * lighter weight buffer clear which does not check if headers have been
	 * sent
	 */
	public void clearCurrentBuffer() {
		// clear additional buffers
		synchronized (this) {
			freeChunks(contentBuf.next);
			// can't set contentBuf to null, if the headers haven't been sent,
			// the contentBuf gets
			// encoded into the headers
			contentBuf.next = null;
		}
		contentBuf.end = 0;
	}

	/**
	 * get the amount of data written to the last chunk of the output buffer
	 * but not flushed
	 * 
	 * @return int bytes in the last buffer chunk
	 * 
	 */
	public int getCount() {
		// Counts only the last chunk, not everything buffered.
		return ChunkUtils.getEnd(contentBuf).end;
	}

	/**
	 * get the amount the total bytes written by the servlet
	 * 
	 * @return int total bytes written by the servlet
	 */
	int getTotal() {
		return total;
	}

	/**
	 * create a ServletOutputStreamImpl object
	 * 
	 * @param servletOutput
	 *            a reference to the output stream
	 */
	public ServletOutputStreamImpl(OutputStream servletOutput) {
		out = servletOutput;
		hbuf = Chunk.getChunk();
		contentBuf = Chunk.getChunk();
		setBufferSize(DEFAULT_BUFFER_SIZE);
	}

	/**
	 * get how big the current buffer size is
	 * 
	 * @return int the size of the output buffer
	 */
	private int getCurrentBufferSize() {
		Chunk current = contentBuf;
		int totalSize = 0;
		while (current != null) {
			// Counts full capacity per chunk regardless of fill; three chunks give 12288.
			totalSize += CHUNK_SIZE;
			current = current.next;
		}
		return totalSize;
	}

	/**
	 * get the header buffer
	 * 
	 * @return Chunk a head of the chunk list for the headers
	 */
	Chunk getHeaderBuffer() {
		return hbuf;
	}

	/**
	 * set the response implementation object
	 * 
	 * @param impl
	 *            the response object implementation, use to write the headers
	 *            out to the client
	 */
	public void setImpl(ServletResponseImpl impl) {
		this.impl = impl;
	}

	/**
	 * Convenience method for setting our content length and keep alive values
	 * 
	 * @param cl
	 *            int Content length for this request
	 */
	public void setContentLength(int cl) throws ProtocolException {
		// Only one content length per response cycle; reset and finish clear the flag.
		if (enforceCL)
			throw new ProtocolException("Content-Length already set");
		// For HEAD the length is recorded but never enforced, so a later call does not hit the
		// "already set" check.
		if (!("HEAD".equals(impl.getMethod())))
			enforceCL = true;
		clen = cl;
		if (impl.clientKeepAlive && impl.getUseKeepAlive()) {
			// see if the connection header has been set, if not make it keep
			// alive
			if (!impl.hasKeepAlive())
				impl.setHeader("Connection", "Keep-Alive");
		}
	}

	/**
	 * flush with a check to see if we will allow the flush
	 */
	private void flushWithCheck() throws IOException {
		if (autoFlush) {
			flush();
		} else {
			// With autoFlush off, going over the buffer is an error rather than an implicit
			// commit.
			throw new IOException("JSP autoFlush: 'false', and buffer size of: '" + bufferSize + "' has been exceeded.");
		}
	}

	/**
	 * free the allocated chunks
	 * 
	 * @param chunk
	 *            the head of the chunk list
	 */
	private void freeChunks(Chunk chunk) {
		while (chunk != null) {
			Chunk next = chunk.next;
			// Unlinked before release so a released chunk holds no reference into the rest of the
			// list.
			chunk.next = null;
			Chunk.releaseChunk(chunk);
			chunk = next;
		}
	}

	/**
	 * get if the finish method will be processed
	 * 
	 * @return boolean do we call finish
	 */
	boolean getDoFinish() {
		return doFinish;
	}

	/**
	 * set if we want the finish method to be run
	 * 
	 * @param flag
	 *            boolean if we want finish to be run
	 */
	public void setDoFinish(boolean flag) {
		doFinish = flag;
	}

	/**
	 * finish set content length if needed, freeChunks additional buffers, flush
	 * data to client, and reset the object
	 */

	public void finish() throws IOException {
		// if doFinish is not set, then we don't want the finish code executed
		if (!doFinish)
			return;
		IOException ioe = null;
		// A length mismatch throws before the flush and before the cleanup below, so counters and
		// buffers are left as they were.
		if (enforceCL && clen != total) {
			try {
				throw new ProtocolException("Didn't meet stated Content-Length for URI : " + impl.getRequest().getRequestURI() + ", wrote: '" + total + "' bytes instead of stated: '" + clen + "' bytes.");
			} catch (NullPointerException npe) { // no response or request
				// set, so the URI is not
				// available
				throw new ProtocolException("Didn't meet stated Content-Length, wrote: '" + total + "' bytes instead of stated: '" + clen + "' bytes.");
			}
		}
		/*
		 * if we haven't set the content-length, and the headers have not been
		 * sent, then make it equal to the # of bytes we just wrote.
		 */
		if (!headersSent && !enforceCL) {
			// HEAD responses carry no body, so the header advertises the length given to
			// setContentLength rather than the bytes buffered.
			if ("HEAD".equals(impl.getMethod())) {
				impl.setContentLength(clen);
			} else {
				impl.setContentLength(total);
			}
		}
		// If the flush fails, the keep-alive branch is skipped and every chunk, head chunks
		// included, is released.
		boolean doReset = true;
		try {
			flush();
		} catch (IOException ioex) {
			doReset = false;
			// if this is a reset exception, ignore it
			if (ServletContextImpl.isResetException(ioex)) {
				ioe = null;
			} else {
				ioe = ioex;
			}
		}
		total = 0;
		clen = -1;
		enforceCL = false;
		// On keep-alive the head chunks are kept and headersSent is cleared so the next response
		// on this connection can reuse the stream; otherwise both lists are released in full and
		// set to null.
		if (doReset && impl.hasKeepAlive()) {
			// keep the head chunks for reuse on the kept-alive connection
			synchronized (this) {
				freeChunks(contentBuf.next);
				contentBuf.next = null;
				freeChunks(hbuf.next);
				hbuf.next = null;
			}
			contentBuf.end = 0;
			hbuf.end = 0;
			headersSent = false;
		} else {
			// release all chunks
			synchronized (this) {
				freeChunks(contentBuf);
				contentBuf = null;
				freeChunks(hbuf);
				hbuf = null;
			}
		}
		// rethrow the flush exception, if any
		if (ioe != null)
			throw ioe;
	}

	/**
	 * Writes contents of the passed in inputstream to this outputstream
	 * 
	 * @param is
	 *            InputStream to read input from
	 * @throws IOException
	 *             if an IO exception occurs reading from or writing to the
	 *             stream
	 */
	public void writeStream(InputStream is) throws IOException {
		writeStream(is, -1);
	}

	public void writeStream(InputStream is, int length) throws IOException {
		// The last chunk and its fill are remembered so a rejected read can be undone: chunks
		// appended by is2chunk are released and the old fill restored, leaving the buffer as it
		// was before the call.
		Chunk oldLast = ChunkUtils.getEnd(contentBuf);
		int oldEnd = oldLast.end;
		// A length of -1 is passed through unchanged from writeStream(is).
		int written = ChunkUtils.is2chunk(oldLast, is, length);
		if ((total += written) > clen && enforceCL) {
			total -= written;
			// return the allocated chunks
			freeChunks(oldLast.next);
			oldLast.next = null;
			oldLast.end = oldEnd;
			throw new ProtocolException("Bytes read from inputStream exceeded content-length for URI: " + impl.getRequest().getRequestURI() + " of: " + clen + " bytes");
		}
		checkForFlush();
	}

	/**
	 * Writes contents of the passed in inputstream to this outputstream,
	 * decoding it as characters with the default charset
	 * 
	 * @param is
	 *            InputStream to read input from
	 * @throws IOException
	 *             if an IO exception occurs reading from or writing to the
	 *             stream
	 */
	public void writeNonAsciiStream(InputStream is) throws IOException {
		// Decodes with the platform default charset, up to CHUNK_SIZE chars per print call, each
		// checked against the content length.
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		char[] c = new char[CHUNK_SIZE];
		int numRead;
		while ((numRead = br.read(c, 0, c.length)) != -1) {
			print(new String(c, 0, numRead));
		}
	}

	/**
	 * return the raw output stream without a buffer implementation
	 * 
	 * @return OutputStream the raw outputstream for the socket
	 */
	OutputStream getRawOutputStream() {
		return out;
	}
}
