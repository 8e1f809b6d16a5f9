/*
 * Maps protocol names to byte codes and back, resolves quality-of-service codes (any, secure,
 * admin) to concrete protocols through two configurable default properties, and builds the
 * concrete socket object for each protocol, both for outgoing connections (create) and for
 * incoming ones (accept). Each path ends in one of three ways: the socket is registered with the
 * SocketMuxer and given a first read, it is handed to an SSL filter that becomes the muxer's
 * target, or it is run as a task through Kernel.execute. declareProperties must run before
 * defaultProtocol or defaultSecureProtocol is first called, because those read the property
 * objects it sets.
 */
package weblogic.socket;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import weblogic.common.T3Exception;
import weblogic.common.internal.LogOutputStream;
import weblogic.common.internal.ThreadStorage;
import weblogic.iiop.MessageDispatcherFactory;
import weblogic.jndi.Environment;
import weblogic.kernel.Kernel;
import weblogic.rjvm.ConnectionManager;
import weblogic.security.SSL.SSLSocket;
import weblogic.security.net.ConnectionEvent;
import weblogic.security.net.ConnectionFilterImpl;
import weblogic.security.net.FilterException;
import weblogic.t3.services.ConfigDef;
import weblogic.t3.services.ConfigurationException;
import weblogic.t3.services.StringPropertyDef;
import weblogic.t3.srvr.T3Srvr;

// This adds two layers on top of JVMSocket:
//  1. Management/selection/creation of JVMSocket* based on protocol name
//  2. Registration of the newly created socket w/ the muxer and thread
//     allocator.


public class JVMSocketManager
{

   private static final boolean DEBUG = false;

   /**
    * The six concrete protocols, codes 0 to 5, index port arrays and the PROTOCOLS table; codes
    * from NUM_PROTOCOLS up (local and the three QOS codes) only name things and have no slot in a
    * port array. NUM_PROTOCOL_NAMES is the number of names protocolNumber searches, and
    * PRT_UNKNOWN, equal to it, is what that search returns when nothing matches.
    */
   public static final byte NUM_PROTOCOLS      = 6,

                            // Default connection protocols - these are concrete
                            // protocols for in/outgoing communications:
                            PRT_T3             = 0,
                            PRT_HTTP           = 1,
                            PRT_T3S            = 2,
                            PRT_HTTPS          = 3,
                            PRT_IIOP           = 4,
                            PRT_ADMIN          = 5,

                            NUM_PROTOCOL_NAMES = 10,

                            // A special protocol name for local communications
                            PRT_LOCAL          = 6,

                            // Quality-of-service protocols whose mapping onto
                            // actual protocols is determined by admin
                            // settings:
                            QOS_ANY            = (byte)7,

                            QOS_SECURE         = (byte)8,

                            QOS_ADMIN          = (byte)9,

                            PRT_UNKNOWN        = (byte)10,

                            IMP_PRT_ADMIN      = 2;

   // We provide a pre-defined ordering of protocols, which is used for
   // computing a protocol ID based on a protocol string, and for retrieving
   // a protocol name string for display to clients based on the ID.

   // This array is indexed by the protocol number, to get the human-readable
   // string, and that's why the QOS_* entries, for which no numbers exist,
   // must be >= NUM_PROTOCOLS
   public final static String[] PROTOCOLS =
            { "t3", "http", "t3s", "https", "GIOP", "admin", "local",
              // Special protocols; beyond normal range; for getting
              // protocol number, not string:
              "any", "secure", "adminQOS" };

   /**
    * Assigned by declareProperties and null until then.
    */
   private static StringPropertyDef defaultProtocolProp,
                                    defaultSecureProtocolProp;


   /**
    * Case-insensitive linear search over all ten names, so QOS names resolve too: "T3S" gives 2,
    * "secure" gives 8, and "ftp" falls through to PRT_UNKNOWN (10).
    */
   public static byte protocolNumber(String p)
      {
      for (byte i = 0; i < NUM_PROTOCOL_NAMES; i++)
         {
         if (p.equalsIgnoreCase(PROTOCOLS[i]))
            return i;
         }
      return PRT_UNKNOWN;
      }


   /**
    * Any code at or past the table length, including PRT_UNKNOWN, yields the literal
    * "PRT_UNKNOWN".
    */
   public static String protocolString(byte p)
      {
      if (p < PROTOCOLS.length)
         return PROTOCOLS[p];
      else
         return "PRT_UNKNOWN";
      }


   /**
    * Arguments arrive in code order 0 to 5, and each lands at its PRT_* index, so callers read a
    * port back with the same constants.
    */
   public static int[] makePortArray(int t3Port, int httpPort,
      int t3sPort, int httpsPort, int iiopPort, int adminPort)
         {
         int[] ret = new int[NUM_PROTOCOLS];
         ret[PRT_T3] = t3Port;
         ret[PRT_T3S] = t3sPort;
         ret[PRT_HTTP]  = httpPort;
         ret[PRT_HTTPS] = httpsPort;
         ret[PRT_IIOP]  = iiopPort;
         ret[PRT_ADMIN] = adminPort;
         return ret;
         }

   public static boolean satisfiesQOS(byte actualProtocol, byte qualityOfService)
      {
      // Codes at or beyond NUM_PROTOCOLS, such as PRT_LOCAL or a QOS code passed as the actual
      // protocol, satisfy no QOS at all.
      if (actualProtocol >= NUM_PROTOCOLS)
         return false;

      // Does the actual protocol correspond to the provided
      // quality-of-service value?

      switch (qualityOfService)
         {
         case QOS_ANY:
            return true;

         case QOS_SECURE:
            // Admin counts as secure exactly when T3S does; the recursive call matches the first
            // test and returns true, so PRT_ADMIN satisfies QOS_SECURE.
            if ((actualProtocol == JVMSocketManager.PRT_T3S) ||
               (actualProtocol == JVMSocketManager.PRT_HTTPS) ||
               (actualProtocol == JVMSocketManager.PRT_ADMIN && satisfiesQOS(JVMSocketManager.PRT_T3S, QOS_SECURE)))
               return true;
            else
               return false;

         case QOS_ADMIN:
            if ((actualProtocol == JVMSocketManager.PRT_ADMIN))
               return true;
            else
               return false;

         case PRT_UNKNOWN:
            return false;

         default:
            return false;
         }
      }

   // Given the actual protocol, what's the QOS value that it satisfies?
   public static byte actualToQOS(byte actualProto)
      {
      switch (actualProto)
         {
         case PRT_T3:
         case PRT_HTTP:
         case PRT_IIOP:
            return QOS_ANY;

         case PRT_T3S:
         case PRT_HTTPS:
            return QOS_SECURE;

         case PRT_ADMIN:
            return QOS_ADMIN;

         // PRT_LOCAL, QOS codes and unknown codes come back unchanged, so a QOS code maps to
         // itself.
         default:
            return actualProto;
         }
      }

   // Given a QOS value like, QOS_SECURE_PROTOCOL, to what actual protocol /
   // ports should the connections be opened?
   public static byte qosToActual(byte qualityOfService)
      {
      switch (qualityOfService)
         {
         // Resolved through the configured default properties, so this depends on
         // declareProperties having run.
         case QOS_ANY:
            return defaultProtocol();

         case QOS_SECURE:
            return defaultSecureProtocol();

         case QOS_ADMIN:
            return PRT_ADMIN;

         // Concrete codes pass through unchanged, so callers may pass either a QOS or an actual
         // code.
         default:
            return qualityOfService;
         }
      }

   //
   // Protocol property management:
   //
   static public void declareProperties(ConfigDef bs)
      throws ConfigurationException
      {
      // Both defaults are stored as names; defaultProtocol and defaultSecureProtocol turn them
      // into codes on first use.
      defaultProtocolProp         = Kernel.getStringProperty(
         "weblogic.system.defaultProtocol",
         "Protocol to use for connections when none is otherwise specified.",
         PROTOCOLS[PRT_T3]);
      defaultSecureProtocolProp   = Kernel.getStringProperty(
         "weblogic.system.defaultSecureProtocol",
         "Protocol to use for secure connections when none is otherwise specified.",
         PROTOCOLS[PRT_T3S]);

      bs.addProperty(defaultProtocolProp);
      bs.addProperty(defaultSecureProtocolProp);
      }

   /**
    * PRT_UNKNOWN marks a default not yet resolved; the first call to the matching getter replaces
    * it with a code below NUM_PROTOCOLS, and the property is not read again after that.
    */
   static private byte defaultProtocolNum = PRT_UNKNOWN;
   static private byte defaultSecureProtocolNum = PRT_UNKNOWN;

   public static byte defaultProtocol()
      {
      if (defaultProtocolNum == PRT_UNKNOWN)
         {
         // Haven't computed that mapping from the property, yet
         String p = defaultProtocolProp.getValue();
         if (p != null)
            defaultProtocolNum = protocolNumber(p);
         // Names that parse to a non-concrete code fall back to T3: "local" (6), "any" (7) or an
         // unknown name (10) all give PRT_T3, as does a null value that leaves the sentinel in
         // place.
         if (defaultProtocolNum >= NUM_PROTOCOLS)
            defaultProtocolNum = PRT_T3;
         }
      return defaultProtocolNum;
      }


   public static byte defaultSecureProtocol()
      {
      if (defaultSecureProtocolNum == PRT_UNKNOWN)
         {
         // Haven't computed that mapping from the property, yet
         String p = defaultSecureProtocolProp.getValue();
         if (p != null)
            defaultSecureProtocolNum = protocolNumber(p);
         // The same fallback for the secure default, to T3S.
         if (defaultSecureProtocolNum >= NUM_PROTOCOLS)
            defaultSecureProtocolNum = PRT_T3S;
         }
      return defaultSecureProtocolNum;
      }


   private static LogOutputStream log = new LogOutputStream("JVMSockMgr");

   /**
    * Loaded by name inside the static block, so any failure to load or instantiate the
    * implementation leaves this null rather than stopping the class from loading.
    */
   private static MessageDispatcherFactory iiopMDFactory = null;

   static
      {
      try
         {
         iiopMDFactory = (MessageDispatcherFactory)
            Class.forName("weblogic.iiop.MessageDispatcherFactoryImpl").newInstance();
         }
      catch (Throwable th)
         {
         iiopMDFactory = null;
         }
      }

   /**
    * Builds and connects a client socket for a concrete protocol code; QOS codes are not resolved
    * here and reach the default branch.
    */
   public static JVMSocket create(byte protocol, InetAddress address,
                                  int port)
      throws UnrecoverableConnectException, IOException, UnknownHostException
      {
      JVMSocket ret;
      switch (protocol)
         {
         case PRT_T3:
            {
               JVMSocketT3 t3sock = new JVMSocketT3();
               // The wrapper is what connects and is returned, but the inner T3 socket is what the
               // muxer reads from, so that is what gets registered.
               ret = new JVMAbbrevSocket(t3sock);
               MuxableSocket mux = t3sock;
               ret.connect(address,port);
               // Registration and the first read come after connect, so the muxer only sees a
               // connected socket.
               SocketMuxer.getMuxer().register(mux);
               SocketMuxer.getMuxer().read(mux);
               break;
            }
         case PRT_IIOP:
            {
            JVMSocketIIOP iiopSock = new JVMSocketIIOP();
            ret = iiopSock;
            MuxableSocket mux = iiopSock;
            ret.connect(address,port);
            SocketMuxer.getMuxer().register(mux);
            SocketMuxer.getMuxer().read(mux);
            break;
            }

         case PRT_HTTP:
            {
            JVMSocketHTTPClient httpcSock = new JVMSocketHTTPClient();
            httpcSock.connect(address, port);
            System.out.println ("Connected successfully using "+
                                PROTOCOLS[protocol]+
                                " to "+address+":"+port);
            // HTTP client sockets are not registered with the muxer; they run as a kernel task and
            // are wrapped afterwards.
            Kernel.execute(httpcSock);
            ret = new JVMAbbrevSocket(httpcSock);
            break;
            }

         case PRT_T3S:
            {
               JVMSocketT3S t3ssock = new JVMSocketT3S();
               ret = new JVMAbbrevSocket(t3ssock);
               MuxableSocket mux = t3ssock;
               ret.connect(address,port);

               // For SSL the muxer reads through the SSL filter rather than the socket:
               // reRegisterMX makes dispatch and close target the filter, the filter forwards to
               // the socket as its delegate, and activate starts it.
               SSLFilter f = ((SSLSocket)mux.getSocket()).getSSLFilter();
               t3ssock.reRegisterMX = f;
               f.setDelegate(mux);
               f.activate();
               break;
            }

         case PRT_HTTPS:
            {
            JVMSocketHTTPSClient httpsSock = new JVMSocketHTTPSClient();
            ret =  new JVMAbbrevSocket(httpsSock);
            httpsSock.connect(address, port); // use http connect (not https)

            // Any Throwable while reading or applying these settings is ignored, so the socket is
            // still started on the kernel.
            try {
              // Set authentication values from Environment or JVM properties:

              Environment env = ThreadStorage.current().getEnvironment();
              httpsSock.setRootCAfingerprints(env.getSSLRootCAFingerprints());
              httpsSock.setExpectedName(env.getSSLServerName());
              // setSSLCertificate takes an array of InputStreams containing cert.:
              httpsSock.setSSLCertificate((InputStream[]) env.getSSLClientCertificate());
            } catch (Throwable t) {
            }

            Kernel.execute(httpsSock);

            break;
            }


         case PRT_ADMIN:
            {
            // Use SSL and change the protocol number, afterwards:
            ret = JVMSocketManager.create(JVMSocketManager.PRT_T3S, address, port);
            ret.setProtocolNumber(JVMSocketManager.PRT_ADMIN);
            break;
            }

         default:
            {
            log.error("Attempt to create socket with unknown protocol number " + protocol);
            // Unknown codes, including QOS codes, are logged and reported as UnknownHostException.
            throw new UnknownHostException("Unknown protocol number " + protocol);
            }
         }

      return ret;
      }

   // This is the method that manages incoming connections on any registered
   // listening sockets waiting to accept protocol-prefixed connections.
   public static void accept(Socket incoming)
      throws T3Exception, IOException
      {
      // Wrapping lets each claimSocket peek at the first bytes; the checks run in order and the
      // first match takes the socket. T3 is tried before T3S, but "t3s" cannot match T3 because T3
      // needs a space right after "t3".
      ResettableSocket s = new ResettableSocket(incoming);
      if (JVMSocketT3.claimSocket(s))
         {
         // The connection filter runs before any handshake; a rejection throws FilterException and
         // no socket object is built.
         maybeFilter(incoming, PROTOCOLS[PRT_T3]);

         JVMSocketT3 t3sock = new JVMSocketT3();
         JVMAbbrevSocket as = new JVMAbbrevSocket(t3sock);
         as.acceptConnect(s);

         // The dispatcher is set before the muxer starts reading, so the first complete message
         // already has a target.
         MessageDispatcher dispatcher = ConnectionManager.create(null);
         as.setDispatcher(dispatcher);

         MuxableSocket mux = t3sock;
         SocketMuxer.getMuxer().register(mux);
         SocketMuxer.getMuxer().read(mux);
         // Connections arriving on the server's administration port are relabelled as admin,
         // whatever their prefix.
         if (as.getLocalPort() == T3Srvr.getT3Srvr().getAdministrationPort())
            as.setProtocolNumber(JVMSocketManager.PRT_ADMIN);

         }
      else if (JVMSocketT3S.claimSocket(s))
         {
         maybeFilter(incoming, PROTOCOLS[PRT_T3S]);

         JVMSocketT3 t3sock  = new JVMSocketT3S();
         JVMAbbrevSocket as = new JVMAbbrevSocket(t3sock);
         as.acceptConnect(s);

         MessageDispatcher dispatcher = ConnectionManager.create(null);
         as.setDispatcher(dispatcher);
         if (as.getLocalPort() == T3Srvr.getT3Srvr().getAdministrationPort())
            as.setProtocolNumber(JVMSocketManager.PRT_ADMIN);

         // No direct muxer registration here: the SSL filter becomes the muxer's target and
         // forwards to the socket, as in create.
         SSLFilter f = ((SSLSocket)incoming).getSSLFilter();
         t3sock.reRegisterMX = f;
         f.setDelegate(t3sock);
         f.activate();

         }
      else if (JVMSocketIIOP.claimSocket(s))
         {
         maybeFilter(incoming, PROTOCOLS[PRT_IIOP]);

         // The four prefix bytes already peeked are handed to the IIOP socket.
         JVMSocketIIOP iiopSock = new JVMSocketIIOP(s.getPrefix(4));
         iiopSock.acceptConnect(s);

         MessageDispatcher dispatcher = iiopMDFactory.findOrCreateDispatcher();

         // Without a dispatcher the connection is closed and never registered.
         if (dispatcher == null)
           s.getSocket().close();
         else
         {
           iiopSock.setDispatcher(dispatcher);
           MuxableSocket mux = iiopSock;

           SocketMuxer.getMuxer().register(mux);
           SocketMuxer.getMuxer().read(mux);
         }
         }
      else if (MuxableSocketHTTP.claimSocket(s))
         {
         MuxableSocketHTTP mhttp;

         incoming.setTcpNoDelay(true);
         if (incoming instanceof SSLSocket)
            {
            maybeFilter(incoming, "HTTPS");

            SSLFilter f = ((SSLSocket)incoming).getSSLFilter();
            // Seven prefix bytes go to the HTTP socket; over SSL the filter is activated in place
            // of direct muxer registration, as on the T3S path.
            mhttp = new MuxableSocketHTTP(incoming, s.getPrefix(7));
            f.setDelegate(mhttp);
            mhttp.reRegisterMX = f;
            f.activate();
            }
         else
            {
             maybeFilter(incoming, "HTTP");

             mhttp = new MuxableSocketHTTP(incoming, s.getPrefix(7));
             SocketMuxer.getMuxer().register(mhttp);
             SocketMuxer.getMuxer().read(mhttp);
            }
         }
      else
         {
         // No protocol claimed the prefix, so the caller gets an IOException naming the socket.
         throw new IOException("Incoming socket: '" + s +
                               "' has unknown protocol prefix");
         }
      }

    /**
     * If a filter is set, build a ConnectionEvent, and pass it to the
     * filter, which should either allow it, or throw an Exception.
     * @throws FilterException if the filter rejects the connection
     */
    private static final void maybeFilter(Socket socket, String prot)
        throws FilterException
    {
        if (ConnectionFilterImpl.filterEnabled())
        {
            ConnectionEvent evt;
            evt = new ConnectionEvent(socket.getInetAddress(),
                                      socket.getPort(),
                                      socket.getLocalPort(),
                                      prot);

            // The filter rejects only by throwing; a normal return lets the connection proceed.
            ConnectionFilterImpl.getFilter().accept(evt);
        }
    }

}
