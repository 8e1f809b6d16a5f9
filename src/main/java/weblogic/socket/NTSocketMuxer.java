/*
 * Multiplexes socket reads through a native I/O completion port. register allocates a native
 * record for each descriptor and files the socket and an IORecord under that descriptor in two
 * shared static tables. read marks the record pending and starts a native read, and reader threads
 * loop in processSockets: each completion is copied into the socket's buffer through memcpy and
 * incrementBufferOffset, then the socket is dispatched once isMessageComplete holds, or another
 * read is issued. cleanup and the periodic idle sweep in trigger close sockets; a record whose
 * read is still outstanding is left for its completion to free, and record flags change under a
 * lock on that record.
 */
package weblogic.socket;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;

import weblogic.common.internal.LogOutputStream;
import weblogic.kernel.Kernel;
import weblogic.t3.srvr.T3Srvr;
import weblogic.time.common.Schedulable;
import weblogic.time.common.TimeRepeat;
import weblogic.time.common.Triggerable;
import weblogic.utils.collections.NumericHashtable;

/**
 * <code>NTSocketMuxer</code> provides 'optimized' Socket IO for NT
 * platforms.
 */
public final class NTSocketMuxer extends SocketMuxer
	implements Triggerable
{
	private static final boolean DEBUG = false;
	private LogOutputStream log = new LogOutputStream("NT Performance Pack");
	
	private static NumericHashtable fd2Socket = new NumericHashtable();
	private static NumericHashtable fd2IORecord = new NumericHashtable();
	
	private static boolean initialized;
	private static boolean subtractOne;
	private static boolean gotthreads;
	private static final Object initLock = new Object();
		
	static {
		// A java.version below the bound, compared as strings, sets subtractOne, which every getFD
		// call passes on.
		String jv = System.getProperty("java.version");

		if (jv != null && jv.compareTo("1.1.6") < 0) {
			subtractOne = true;
		}
	}
	
	/**
	 * Runs every 5000 ms once the constructor schedules it. It enumerates clones of both tables,
	 * so register and cleanup on other threads cannot disturb the walk.
	 */
	public void trigger(Schedulable trigger) {
		NumericHashtable fd2SocketClone =
			(NumericHashtable) fd2Socket.clone();

		NumericHashtable fd2IORecordClone =
			(NumericHashtable) fd2IORecord.clone();

		Enumeration e = fd2IORecordClone.elements();
		long nowMillis = System.currentTimeMillis();

		while (e.hasMoreElements()) {
			IORecord ioRecord =
				(IORecord) e.nextElement();

			if (ioRecord == null) { 
				continue;
			}

			MuxableSocket mSock =
				(MuxableSocket) fd2SocketClone.get(ioRecord.fd);
			
			if (mSock == null) {
				continue;
			}
			
			long toSecs = mSock.getIdleTimeoutSecs();

			// 0 means no timeout
			if (toSecs == 0) {
				continue;
			}

			synchronized (ioRecord) {
				if (! ioRecord.ioPending) {
					continue;
				}

				// Whole seconds by integer division: with a 60 second timeout, 61500 ms idle gives
				// 61 and closes the socket, while 60999 ms gives 60 and leaves it open.
				long idleTime =
					(nowMillis - ioRecord.lastActive) / 1000;
				
				if (idleTime > toSecs) {
					// Set before closing, so the pending read's completion is taken by the
					// shouldBeDeleted branches of processSockets, which free the record without
					// reporting a reset.
					ioRecord.shouldBeDeleted = true;

					try {
						mSock.getSocket().close();
					} catch (Exception ex) {
						// ignore
					}
				}
				
			}
		}
	}
	
	static Class ntSocketMuxerClass;

	/**
	 * The Class object is resolved before the lock is taken; the static initialized flag makes
	 * loadLibrary, initializeIOPort and the sweep schedule happen once, not once per instance.
	 */
	public NTSocketMuxer() throws IOException {
		// synchronize on the class so the native library is loaded
		// and the IO port initialized only once
		synchronized (
			(ntSocketMuxerClass != null) ? ntSocketMuxerClass :
			(ntSocketMuxerClass = classForName("weblogic.socket.NTSocketMuxer"))) {

			if (! initialized) {

				System.loadLibrary("wlntio");
				
				initializeIOPort(10000);
				T3Srvr.getT3Srvr().getT3Services().time().getScheduledTrigger(
					new TimeRepeat(5000), this).schedule();
				
				initialized = true;
			}
		}
	}
	
	/**
	 * Started from the first register call; initLock and gotthreads keep the readers from being
	 * started twice.
	 */
	private void init() {
		synchronized (initLock) {
			if (gotthreads) {
				return;
			}

			setVerboseMallocs(verboseMallocProp.getValue());

			int defaultReaders = 2;

			try {
				// Two readers per CPU; if the native getCPUCount is absent the default stays 2.
				// The weblogic.NTSocketReaders system property overrides both.
				defaultReaders = getCPUCount() * 2;
			} catch (UnsatisfiedLinkError nosuchmethod) {
				log.error("cannot find getCPUCount() method", nosuchmethod);
			}
			
			int numReader = Integer.getInteger(
				"weblogic.NTSocketReaders",
				defaultReaders).intValue();

			// use at most half of the execute threads as readers
			int numExecThreads = Kernel.getExecuteThreadManager().getThreadCount();

			// Caps readers at half the execute threads, at least one: 15 threads and 8 requested
			// gives 8 >= 7, so 7; a single thread gives max(0, 1) = 1.
			if (numReader >= (numExecThreads / 2)) {
				numReader = Math.max(numExecThreads / 2, 1);
			}

			log.info("Allocating: '" + numReader + "' NT reader threads");

			for (int i = 0; i < numReader; i++) {
				Kernel.execute(new SocketReaderRequest());
			}

			gotthreads = true;
		}
	}

	public synchronized void register(MuxableSocket mSock) {

		// start the reader threads on first registration
		if (! gotthreads) {
			init();
		}

		int fd = getFD(mSock.getRawSocket(), subtractOne);

		if (fd == -1) {
			throw new RuntimeException(
				"Socket: '" + mSock + "' is invalid.");
		}

		int rawIORecordPtr = 0;

		// we have a native socket. allocate a native record
		// for it now so everything is cached.
		rawIORecordPtr = allocNativeRecord(fd);
		// A zero pointer is the native allocator's failure result.
		if (rawIORecordPtr == 0)
			throw new OutOfMemoryError("Native alloc returned null");
		
		fd2Socket.put(fd, mSock);

		IORecord ioRecord = new IORecord();
		ioRecord.fd = fd;
		ioRecord.ptr = rawIORecordPtr;

		try {
			registerSockInIoPort(ioRecord.ptr);
			// The record is filed only after the port accepts it; on failure both tables are
			// cleared and the native record freed before the RuntimeException.
			fd2IORecord.put(fd, ioRecord);
		} catch (IOException ioe) {
			fd2Socket.remove(fd);
			fd2IORecord.remove(fd);
			deleteIoRecord(ioRecord);
			log.error("Problem on fd: '" + fd + "', socket: '" + mSock + "'", ioe);
			throw new RuntimeException(ioe.toString());
		}
	}

	/**
	 * A socket with no raw socket is ignored; an unknown or invalid descriptor is reported to the
	 * socket as closed.
	 */
	public void read(MuxableSocket mSock) {
		Socket sock = mSock.getRawSocket();

		if (sock != null) {
			int fd = getFD(sock, subtractOne);
			
			if (fd == -1) {
				mSock.hasException(new SocketException("Socket closed."));
				return;
			}
			
			IORecord ioRecord = (IORecord) fd2IORecord.get(fd);
			
			if (ioRecord != null) {
				// Force LastActive to now.
				try {
					synchronized (ioRecord) {
						// Restarts the idle clock when a read is requested, so the sweep measures
						// time spent waiting for the peer.
						ioRecord.lastActive = System.currentTimeMillis();
						
						if (! ioRecord.isShutdown) {
							ioRecord.ioPending = true;

							initiateIO(ioRecord.ptr);
							
							// we will get the rest from the io
							// completion queue thread.
						} else {
							log.warning(
								"Attempt to read from socket: '" + mSock +
								"', that has been shutdown.");
						}
					}
				} catch (Exception ioe) {
					// On a failed initiateIO the record leaves both tables and is freed at once,
					// since no completion will follow.
					fd2IORecord.remove(ioRecord.fd);
					fd2Socket.remove(ioRecord.fd);
					ioRecord.isShutdown = true;

					ioRecord.shouldBeDeleted = true;
						
					deleteIoRecord(ioRecord);
					mSock.hasException(ioe);
				}
				return;
			} else {
				mSock.hasException(new SocketException("Socket closed."));
				return;
			}
		}
	}
	
	public void cleanup(MuxableSocket mSock) {
		int fd = -1;
		// The descriptor is read under the socket's lock; a NullPointerException from
		// getFDWithInfo means it has no descriptor, so nothing is left to release.
		synchronized (mSock) {
			if (mSock.isClosed()) {
				return;
			}
			
			Socket sock = mSock.getRawSocket();
			
			try {
				fd = getFDWithInfo(sock, subtractOne);
			} catch (NullPointerException nullPointerException) {
				log.warning("already cleaned up socket: " + sock);
				return;
			}
		}

		fd2Socket.remove(fd);
		
		IORecord ioRecord =
			(IORecord) fd2IORecord.get(fd);

		if (ioRecord != null) {
			synchronized (ioRecord) {
				ioRecord.isShutdown = true;
				ioRecord.shouldBeDeleted = true;

				// With no read outstanding no completion will come, so the record is freed here.
				// Otherwise the completion sees shouldBeDeleted and frees it.
				if (! ioRecord.ioPending) {
					fd2IORecord.remove(fd);
					deleteIoRecord(ioRecord);
				}
			}
		}

		// Closed outside the record's lock; an IOException or a missing socket is ignored here.
		try {
			mSock.getSocket().close();
		} catch (IOException t3sioe) {
			// the socket may already be gone
		} catch (NullPointerException noproxysock) {
			// no socket to close
		}
	}
	
	public void processSockets() {
		GetData notifyData = new GetData();

		for (;;) {
			
			// One GetData is reused by the reader thread and cleared before each wait.
			notifyData.clear();
			
			try {
				boolean success = getNextSocket(notifyData);
			
				// A failed completion: the socket is told of a reset only if it was not already
				// shut down and was not closed by cleanup or the sweep; the record is freed in
				// every case.
				if (! success) {

					// the remote peer killed the socket
					IORecord ioRecord =
						(IORecord) fd2IORecord.remove(notifyData.fd);

					if (ioRecord == null) {
						log.warning("WARNING: no IORecord present for fd=" + notifyData.fd);
						continue;
					}

					synchronized (ioRecord) {
						if (! ioRecord.isShutdown) {
							ioRecord.isShutdown = true;

							MuxableSocket sock =
								(MuxableSocket) fd2Socket.remove(ioRecord.fd);
						
							if ((sock != null) && (! ioRecord.shouldBeDeleted)) {
								sock.hasException(
									new SocketException("Connection reset by peer"));
							}
						}

						deleteIoRecord(ioRecord);
					}
				} else {
					// success
					//get IORecord for the given socket, there is one in
					// here already.

					IORecord ioRecord =
						(IORecord) fd2IORecord.get(notifyData.fd);

					if (ioRecord == null) {
						log.warning(
							"no MuxableSocket on record for " + notifyData);
						continue;
					}
				
					MuxableSocket sock = null;

					int remaining = notifyData.numBytes;
					int off = 0;
					boolean bytesConsumed;
				
					synchronized (ioRecord) {
						// we consumed all the io pending
						ioRecord.ioPending = false;

						if (ioRecord.shouldBeDeleted) {
							fd2IORecord.remove(ioRecord.fd);
							fd2Socket.remove(ioRecord.fd);

							deleteIoRecord(ioRecord);
							continue;
						}

						sock = (MuxableSocket) fd2Socket.get(ioRecord.fd);

						if (sock == null) {
							fd2IORecord.remove(ioRecord.fd);
							log.warning("WARNING: no muxableSocket for IORecord: " + ioRecord);
							deleteIoRecord(ioRecord);
							continue;
						}

						// update our last seen time.
						if (sock.getIdleTimeoutSecs() != 0) {
							ioRecord.lastActive = System.currentTimeMillis();
						}

						// A count of zero or less is taken as end of stream: both entries go and
						// endOfStream is called.
						if (remaining <= 0) {
							// a 0 or -1 byte notification closes the connection
							fd2Socket.remove(ioRecord.fd);
							fd2IORecord.remove(ioRecord.fd);

							deleteIoRecord(ioRecord);
							sock.endOfStream();
							continue;
						}

						// getBuffer may grow the array between passes: for MuxableSocketHTTP a
						// 4096-byte buffer at offset 4000 taking 300 bytes copies 96, then
						// getBuffer returns 8192 bytes and the remaining 204 follow.
						while (remaining > 0) {
							byte[] mData = sock.getBuffer();
							int mOff = sock.getBufferOffset();

							if (mOff >= mData.length) {
								throw new Error(
									"assertion failed off=" + mOff +
									", len=" + mData.length);
							}

							int chunk = Math.min(
								mData.length - mOff, remaining);

							memcpy(mData, mOff, chunk, ioRecord.ptr, off);

							// incrementBufferOffset may throw MaxMessageSizeExceededException; it
							// lands in the catch below, which drops the descriptor and calls
							// hasException.
							sock.incrementBufferOffset(chunk);

							remaining -= chunk;
							off += chunk;
						}

						// Until the socket reports a complete message, another read is issued for
						// the rest.
						bytesConsumed = sock.isMessageComplete();

						if (! bytesConsumed) {
							// we need more data.. we start by requesting io
							ioRecord.ioPending = true;
							initiateIO(ioRecord.ptr);
						}
					}

					// Dispatched after the record's lock is released, so the request is not
					// handled while holding it.
					if (bytesConsumed && sock != null) {
						sock.dispatch();
					}
				}
			} catch (Throwable t) {
				// Any Throwable in one pass removes that descriptor from both tables, frees its
				// record and notifies the socket; the loop then goes on.
				log.error("failure in processSockets() loop: " + notifyData, t);
				t.printStackTrace();

				MuxableSocket sock =
					(MuxableSocket) fd2Socket.remove(notifyData.fd);
				IORecord ioRecord =
					(IORecord) fd2IORecord.remove(notifyData.fd);

				if (ioRecord != null) {
					deleteIoRecord(ioRecord);
				}

				if (sock != null) {
					sock.hasException(t);
				}
			}
		}
	}

	private int getFDWithInfo(Socket sock, boolean subtract)
		throws NullPointerException
	{
		// getFD returns -1 when the socket has no descriptor; this variant turns that into a
		// NullPointerException carrying the socket's class, which cleanup catches.
		int fd = getFD(sock, subtract);
		
		if (fd != -1) {
			return fd;
		}

		// a missing descriptor is reported as a NullPointerException
		String exceptString =
			"Null FileDescriptor in Socket. nativeIO performance pack: " +
			nativeMuxerProp.getValue() + " socket=" + sock +
			" type=" + sock.getClass().getName();
		throw new NullPointerException(exceptString);
	}
	
	private void deleteIoRecord(IORecord ioRecord) {
		if (ioRecord != null) {
			// isShutdown makes a later read warn instead of starting I/O; ptr is zeroed after the
			// native free.
			ioRecord.isShutdown = true;
			deleteIoStructure(ioRecord.ptr);
			ioRecord.ptr = 0;
		}
	}

	/*
	 * Native methods
	 */
	private static native void initializeIOPort(int n)
		throws IOException;
	
	private static native int getFD(Socket s, boolean subtract)
		throws NullPointerException;
	
	private static native int allocNativeRecord(int sfd);
	
	private static native void initiateIO(int ioRecord)
		throws IOException;

	private static native void registerSockInIoPort(int rawIORecordPtr)
		throws IOException;

	private static native boolean getNextSocket(GetData g);
	
	private static native void memcpy(byte[] iobuffer, int dstOff, int len,
		int rawIORecordPtr, int rawDataOffset);

	private synchronized static native void deleteIoStructure(int rawIORecordPtr);
	
	public static native int getCPUCount();
	private static native void setVerboseMallocs(boolean on);
	private static native String getBuildTime();

	/**
	 * Turns the checked ClassNotFoundException into NoClassDefFoundError for use in the
	 * constructor's lock expression.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException cfn) {
			throw new NoClassDefFoundError(cfn.getMessage());
		}
	}

}
