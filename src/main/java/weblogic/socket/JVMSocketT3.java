/*
 * Carries one T3 connection: connect runs the client login handshake and acceptConnect the server
 * side, after which sendMsg writes each outgoing message whole under a send lock. Incoming bytes
 * are pushed in by the socket muxer through getBuffer, getBufferOffset and incrementBufferOffset
 * into a linked list of Chunks; dispatch then cuts complete length-prefixed messages off the front
 * and hands each to the MessageDispatcher as a ChunkedInputStream, then asks the muxer to read
 * again through reRegisterMX. Read errors and end of stream notify the dispatcher and then close.
 * The socket counts as closed from construction until a handshake succeeds.
 */
package weblogic.socket;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

import weblogic.common.T3Exception;
import weblogic.kernel.Kernel;
import weblogic.utils.Debug;
import weblogic.utils.StringUtils;

public class JVMSocketT3 implements JVMSocket, MuxableSocket

   {

	/**
	 * Applied in both handshakes, in milliseconds (60 seconds), before waiting for the peer's
	 * first line.
	 */
	protected static final int INITIAL_SO_TIMEOUT = 60000;

    protected Socket sock;
	protected InputStream sis;
	protected OutputStream sos;
	/**
	 * Last timeout applied, so setSoTimeout skips repeated identical calls.
	 */
	protected int soto;
	/**
	 * Passed as the starting offset of every ChunkedInputStream; the constructor sets 4, the same
	 * size as the length header each message carries.
	 */
	protected int initOffSet;

	protected MessageDispatcher dispatcher;
	protected boolean closed;
	Throwable closeTrace;

	private int sendNum;
	private int recvNum;

	/**
	 * Set to PRT_ADMIN by the manager for admin connections; getProtocol maps it back to a name.
	 */
	byte protocolNumber = JVMSocketManager.PRT_T3;  // Anyone with t3 tag
	public byte getProtocolNumber() {return protocolNumber;}


	public void setProtocolNumber(byte prt) {protocolNumber = prt;}


	public String getProtocol()
	{
		return JVMSocketManager.PROTOCOLS[protocolNumber];
	}

	public InetAddress getLocalAddress()
	{
		return sock.getLocalAddress();
	}

	public int getLocalPort()
	{
		return sock.getLocalPort();
	}

	/**
	 * Serializes sendMsg so concurrent writers cannot interleave the bytes of two messages.
	 */
	private Object sendlock = new Object();

	public void setDispatcher(MessageDispatcher md)
	{
		dispatcher = md;
	}

    public void connect(InetAddress addr, int port) throws UnrecoverableConnectException, IOException, UnknownHostException
	{
		sock = newSocketWithRetry(addr, port);
		sock.setTcpNoDelay(true);
		sos = sock.getOutputStream();
		sis = sock.getInputStream();
		setSoTimeout(INITIAL_SO_TIMEOUT);

		DataOutputStream dout = new DataOutputStream(
        new BufferedOutputStream(sos));


		// send a login request
		dout.writeBytes(getProtocol() + " dummy WLREQS " + Kernel.releaseVersion() + " dummy \n");

		dout.flush();

		// wait for the login reply
        DataInputStream dis = new DataInputStream(sock.getInputStream());
		String r = dis.readLine();
		// A null result means the login reply was accepted; any other value is the error text
		// thrown to the caller.
		String msg = Login.checkLoginSuccess(r);
		if (msg == null) {
		closed = false;
		} else {
		closed = false; // close() passes over a socket still marked closed
		close();
		throw new IOException(msg);
		}

   	}


	public static boolean claimSocket(ResettableSocket s) throws IOException

    {
		return claimSocket(JVMSocketManager.PROTOCOLS[JVMSocketManager.PRT_T3], s);
	}


	protected static boolean claimSocket(String protName, ResettableSocket s) throws IOException

    {
		int protNameLen = protName.length();
        // Peeks at the name length plus one bytes, because the name must be followed by a space:
        // for "t3" the prefix "t3 " matches while "t3s " does not.
        byte [] pb = s.getPrefix(protNameLen+1);

		// This test does not depend on protName, so a "t3u" prefix is refused whichever protocol
		// is being probed; the client gets a reply and the connection is closed before the
		// exception.
		if ( pb[0] == 't' &&
			  pb[1] == '3' &&
			  pb[2] == 'u'
			  ) {
			// prefix of an older, incompatible client: reply and disconnect
			Socket soc = s.getSocket();
			String msg = "Incompatible versions - client version precedes "
				+ Kernel.releaseVersion();
			Login.connectReply(soc, 6, msg);
			try {
			  soc.close();
			} catch (IOException e) {}
			throw new T3Exception(msg);

		}
		for (int i = 0; i < protNameLen; i++) {
			if (pb[i] != protName.charAt(i)) {
				return false;
			}
		}

		if (pb[protNameLen] != ' ')

       {
			return false;
		}

		return true;
	}

	public void acceptConnect(ResettableSocket s) throws IOException

    {

		// The prefix already consumed must be exactly the protocol name and its space; anything
		// longer means an earlier claimSocket read bytes of this protocol's login line.
		if (s.getPrefix(0).length != getProtocol().length()+1) {
			throw new weblogic.utils.AssertionError ("A previous protocol discriminated too far");
        }

		sock = s.getSocket();
		sock.setTcpNoDelay(true);
		sos = sock.getOutputStream();
		sis = sock.getInputStream();

		setSoTimeout(INITIAL_SO_TIMEOUT);

        DataInputStream dis = new DataInputStream(sock.getInputStream());
		String ln = dis.readLine();
		if (ln == null) {
			rejectConnection(1, "No version information");
        }

		// A bare version or a full login line is accepted; for the line connect sends, the tokens
		// after the protocol prefix are dummy, WLREQS, the version and dummy, so index 2 holds the
		// version. Exactly two tokens is rejected, and since rejectConnection always throws,
		// version is never null when checked.
		String[] tokens = StringUtils.splitCompletely(ln, " \t");
		String version  = null;

		if(tokens.length==1) {
			// only the version was sent
			version = tokens[0];
		}
		else if(tokens.length>2) {
			// normal login request line
			version = tokens[2];
		}
		else {
			rejectConnection(1,
			"Malformed first line\n" +
			"Are you trying to connect to a standard port using SSL or vice versa?");
		}

		if (!Kernel.compatible(version)) {
			rejectConnection(6,
				"Incompatible versions - this server:" +
				Kernel.releaseVersion()
				+" client:"+version);
		}

		// Reply code 0 is sent, and closed cleared, only after every check passes.
		Login.connectReply(sock, 0, "");
		closed = false;

   }




	/**
	 * Sends the reply, closes, and always throws, so callers never continue past it.
	 */
	private void rejectConnection(int messageId, String msg) throws T3Exception, IOException
    {
		Login.connectReply(sock, messageId, msg);
		close();
		throw new T3Exception(msg);
	}


	// sendMsg takes the send lock and then sends the message.

	public void sendMsg(OutgoingMessage msg) throws IOException
    {
		synchronized(sendlock) {
			if (isClosed())
				throw new IOException("Attempt to send message on closed socket");
			msg.writeTo(sos);
		}
	}

	public Socket getSocket() { return sock; }

	public Socket getRawSocket() { return getSocket(); }


	public InputStream getSocketInputStream() { return sis; }

	public void setSoTimeout(int timeout) throws SocketException
    {
		if (timeout == soto)
			return;

		soto=timeout;
		sock.setSoTimeout(timeout);
	}

	private boolean eofSent = false;
	private boolean inclose = false;

	/**
	 * True only once close has finished; while close runs, inclose makes this false.
	 */
	public synchronized boolean isClosed() { return closed & !inclose; }


	public void close()
    {
		// An unlocked check, then a second one under the lock, so concurrent closers do the work
		// once.
		if (isClosed()) return;
		synchronized (this) {
		if (!isClosed()) {
		try {
		inclose = true;
		dispatcher=null;


		// The muxer cleans up whatever it reads through, which is the SSL filter for SSL sockets.
		SocketMuxer.getMuxer().cleanup(reRegisterMX);

		// Records the stack of whoever closed the socket.
		closeTrace = new Throwable("Stack Trace");
		sis = null;
		sos = null;
		closed = true;
		} finally {
		inclose = false;
		}
		}
		}
	}


	static void p(String s)
    {
		System.err.println("<JVMSock> "+s);
	}

	protected Socket newSocket(InetAddress address, int port)
		throws IOException
		{
		return new Socket(address, port);
		}

	private static final int CONNECT_MAX_RETRY = 1;
	private static final int BACKOFF_INTERVAL = 1000;

	private static boolean debug;

	/**
	 * CONNECT_MAX_RETRY of 1 gives two attempts: after the first SocketException it sleeps a
	 * random 0 to 1000 ms (BACKOFF_INTERVAL shifted by 0) and tries once more, and a second
	 * failure is rethrown. Other IOExceptions propagate at once, and an interrupted sleep is
	 * ignored.
	 */
	protected Socket newSocketWithRetry(InetAddress address, int port)
		throws IOException
		{
		int rty = 0;
        while (true)

          {
			try
				{
				return newSocket(address, port);
				}
			catch (SocketException se)
				{

				if (rty == CONNECT_MAX_RETRY) throw se;
				try
                  {
					Thread.sleep( (long)(Math.random() * (BACKOFF_INTERVAL << rty)));
                  }
            catch (InterruptedException ie) { };
				}
			rty++;
			}
		}


	/**
	 * Target of muxer reads and cleanup; the manager swaps in the SSL filter for SSL sockets,
	 * otherwise it is this socket.
	 */
	MuxableSocket reRegisterMX = this;

	public JVMSocketT3()
    {
		initOffSet = 4;
		closed = true;
    }


	static private final int SIZE_OF_INT = 4;
    protected static final int CHUNK_SIZE      = 4096;
	protected int availBytes;
	/**
	 * -1 means the 4-byte length of the next message has not been parsed yet.
	 */
	protected int msgLength = -1;

	protected Chunk head  = Chunk.getChunk();

	private void dump()
    {
		System.out.println("availBytes=" + availBytes+ ", msgLength=" + msgLength);
		System.out.println("closed=" + isClosed()+ ", head=" + head);
	}

	/**
	 * Linear walk to the last chunk; there is always at least the head.
	 */
	private Chunk getTail()
    {
        Chunk r = head;
		while (r.next != null)
          {
          r = r.next;
          }
        Debug.assert_(r != null);
		return r;
	}



	/** Returns the maximum number of seconds that the connection will remain
	 * open over an idle connection.
	 * A value of 0 indicates never to close the connection
	 * due to inactivity.
	 */
	public int getIdleTimeoutSecs()
    {
		return 0;
	}

	public void dispatch()
    {
		// md is read once, so a concurrent close that clears dispatcher cannot leave the loop
		// calling through null; every complete message already buffered goes out before the next
		// read is requested.
		MessageDispatcher md = dispatcher;
		while (md!=null && isMessageComplete())
          {
          md.dispatch(this, makeChunkedInputStream());
          }
		SocketMuxer.getMuxer().read(reRegisterMX);
	}



	// SHARED CHUNKS --------------------------------------------------------------

    public byte[] getBuffer()
      {
        // Appends a fresh chunk when the tail is full, so getBuffer must be called before
        // getBufferOffset, which then reports the new chunk's offset of 0.
        Chunk tail = getTail();
		if (tail.end == tail.buf.length) {
			tail.next = Chunk.getChunk();
	        tail = tail.next;
			tail.end = 0;
		}

		return tail.buf;
	}

    public int getBufferOffset()
     {
         return getTail().end;
    }


	public void incrementBufferOffset(int bytesRead)
     {

	       // availBytes counts bytes across all chunks; only the tail's end moves, since the muxer
	       // always writes into the tail.
	       availBytes += bytesRead;
	       getTail().end += bytesRead;
    }


	public boolean isMessageComplete()
    {
		if (msgLength != -1) {
			if (debug) {
            p("haveNextMsg: avail=" + availBytes + " len=" + msgLength);
			}
	    	return (availBytes >= msgLength);
		}
		// Parsed once per message and kept until makeChunkedInputStream cuts the message off.
		if (availBytes >= SIZE_OF_INT)
          {
          // the 4-byte big-endian length may straddle the head chunk and the next one
          Chunk t = head.next;
		      // When head.end is 0, as after an exact split in makeChunkedInputStream, all four
		      // bytes come from t.buf[0..3]; with head.end 2, bytes 0 and 1 come from head and
		      // bytes 2 and 3 from t.buf[0] and t.buf[1]. Bytes 00 00 01 00 give 256.
		      msgLength =
				(
				(head.end > 0 ? (head.buf[0] & 0xFF): (t.buf[-head.end] & 0xFF)) << 24 |
				(head.end > 1 ? (head.buf[1] & 0xFF): (t.buf[1 - head.end] & 0xFF)) << 16 |
				(head.end > 2 ? (head.buf[2] & 0xFF): (t.buf[2 - head.end] & 0xFF)) << 8 |
				( (head.end > 3 ) ? (head.buf[3] & 0xFF): (t.buf[3 - head.end] & 0xFF))
				);

			if (msgLength < SIZE_OF_INT) {
				// the length covers its own 4-byte header, so anything shorter is malformed
				int badLength = msgLength;
				msgLength = -1;
				// hasException also closes the socket, so no later message is parsed on this
				// connection.
				hasException(new IOException("Invalid message length: " + badLength));
				return false;
			}

			if (debug) {
				p("haveNextMsg: avail=" + availBytes + " len=" + msgLength);
			}
	    	return (availBytes >= msgLength);
		}

		if (debug) {
			p("haveNextMsg: availBytes only "+availBytes);
		}
		return false;
    }


	private ChunkedInputStream makeChunkedInputStream()
     {
         //  0  2 <- head
         //  1  2
         //  2  2       chunks linked to head, with buffer fully utilized
         //  3  2
         //  4  2
         //  5  2
         //  6  2
         //  7  2
         //  8  2
         //  9  2
         // 10 39 <- newHead
       totalCases++;
       Debug.assert_(msgLength<=availBytes && msgLength!=-1);
       // All buffered bytes form this one message, so the whole chain is handed over and a new
       // empty head replaces it.
       if(availBytes==msgLength)
               {
               // case I, msg ends exactly at head of queue.
               caseI++;
           				Chunk prevHead = head;
                 int mlen = msgLength;
           				head = Chunk.getChunk();
           				availBytes -= msgLength;
           				msgLength = -1;

                   return
                     ChunkedInputStream.newChunkedInputStream().
                     init(prevHead, mlen, initOffSet);
               }

       // case II, msg partially in chunk
       caseII++;
       int i = 0;
       Chunk prevHead = head;
       // Sums chunk ends until the total reaches msgLength, leaving head on the chunk that holds
       // the message's last byte. For chunks ending at 4096, 4096 and 100 with msgLength 5000, the
       // walk stops on the second chunk with i at 8192.
       while(i<msgLength) {
         i+=head.end;
         if(i<msgLength) head = head.next;
       }
       // Bytes in that chunk past the message move to a new chunk: here 3192 bytes from offset
       // 904, leaving the second chunk at end 904 so the message is 4096 + 904 = 5000 bytes, the
       // third chunk follows the new head, and availBytes falls from 8292 to 3292. With overShoot
       // 0 the new head is empty, which isMessageComplete handles.
       int overShoot = i-msgLength;
       Chunk ac = Chunk.getChunk();
       System.arraycopy(head.buf, head.end-overShoot, ac.buf, 0, overShoot);

       head.end -= overShoot; // finish last chunk we were taking from.
       ac.end = overShoot;

       // link remaining chunks to new chunk
       ac.next = head.next;
       head.next = null;
       // set chunk to new head
       head = ac;
       int mlen = msgLength;
       availBytes -= msgLength;
       msgLength = -1;

	   return ChunkedInputStream.newChunkedInputStream().
		   init(prevHead, mlen, initOffSet);
	}


   public void hasException(Throwable t)
    {
		// The dispatcher is notified only when both it and the socket are set, checked under the
		// lock but called outside it; close then runs in every case and clears dispatcher, so a
		// later call does not notify again.
		MessageDispatcher d = dispatcher;
		boolean notify = false;

		synchronized(this) {
			if (d!=null && sock!=null) {
				eofSent=true;
				notify = true;
			}
		}

		if  (notify)
          {
            d.gotExceptionReceiving(this, t);
          }
		close();
	}

	static int totalCases = 0;
	static int caseI = 0;
	static int caseII = 0;

   public void endOfStream()
    {
		// The same as hasException, reporting an EOFException instead.
		MessageDispatcher d = dispatcher;
		boolean notify = false;

		synchronized(this) {
			if (d!=null && sock!=null) {
				eofSent=true;
				notify = true;
			}
		}

		if (notify) {
			d.gotExceptionReceiving(this, new EOFException());
		}

		close();
	}
}
