package weblogic.cluster;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.Collection;

import weblogic.cluster.replication.ReplicationManager;
import weblogic.rjvm.JVMID;

/**
 * The members of this server's cluster. Each member sends a heartbeat, the cluster's name and its
 * MemberInfo, to the cluster's multicast group and port every HEARTBEAT_MILLIS from the interface
 * the settings name. A member joins when its first heartbeat is heard, and leaves when none has
 * come for TIMEOUT_MILLIS; its listeners then hear of it. Heartbeats of another cluster, or with
 * other credentials, are ignored.
 */
public final class ClusterManager {

  static final int HEARTBEAT_MILLIS = 1000;
  static final int TIMEOUT_MILLIS = 5000;

  /** Hears of the members that leave. */
  public interface Listener {
    void memberLeft(MemberInfo member);
  }

  private static ClusterManager theOne;

  private final String name;
  private final InetAddress group;
  private final int port;
  private final MulticastSocket socket;
  private final MemberInfo local;
  private final Hashtable members = new Hashtable(); // JVMID to MemberInfo, this one left out
  private final Vector listeners = new Vector();
  private volatile boolean running;

  private ClusterManager(String name, InetAddress group, int port, MulticastSocket socket, MemberInfo local) {
    this.name = name;
    this.group = group;
    this.port = port;
    this.socket = socket;
    this.local = local;
  }

  /**
   * Joins the multicast group on the cluster's multicast port (the listen port when none is set),
   * from the interface given, unless it is empty.
   */
  public static void initialize(String clusterName, String multicastAddr, String interfaceAddr, int t3Port,
                         byte ttl, MemberAttributes attributes) throws IOException {
    int port = ClusterMain.getMulticastPort() == -1 ? t3Port : ClusterMain.getMulticastPort();
    InetAddress group = InetAddress.getByName(multicastAddr);
    MulticastSocket s = new MulticastSocket(port);
    try {
      if (interfaceAddr.length() > 0) s.setInterface(InetAddress.getByName(interfaceAddr));
      s.setTimeToLive(ttl & 0xff);
      s.joinGroup(group);
    } catch (IOException e) {
      s.close();
      throw e;
    }
    theOne = new ClusterManager(clusterName, group, port, s, new MemberInfo(JVMID.localID(), attributes));
  }

  public static ClusterManager theOne() {
    return theOne;
  }

  public String getName() {
    return name;
  }

  public String getAddress() {
    return group.getHostAddress() + ":" + port;
  }

  /** The other members, as they are now. */
  public Collection getClusterMembers() {
    ArrayList l = new ArrayList();
    l.addAll(members.values());
    return l;
  }

  public void addListener(Listener l) {
    listeners.addElement(l);
  }

  /** Starts the heartbeats and the replication services. */
  public void start() {
    running = true;
    Thread t = new Thread("ClusterManager " + name) {
      public void run() {
        heartbeats();
      }
    };
    t.setDaemon(true);
    t.start();
    ReplicationManager.services();
  }

  public void shutdown() {
    running = false;
    socket.close();
  }

  private void heartbeats() {
    byte[] buf = new byte[65536];
    long next = 0;
    while (running) {
      try {
        long now = System.currentTimeMillis();
        if (now >= next) {
          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          ObjectOutputStream out = new ObjectOutputStream(bytes);
          out.writeUTF(name);
          out.writeObject(local);
          out.close();
          socket.send(new DatagramPacket(bytes.toByteArray(), bytes.size(), group, port));
          next = now + HEARTBEAT_MILLIS;
        }
        socket.setSoTimeout((int) Math.max(1, next - now));
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        socket.receive(p);
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(p.getData(), 0, p.getLength()));
        if (in.readUTF().equals(name)) heard((MemberInfo) in.readObject());
      } catch (SocketTimeoutException e) {
        // time for the next heartbeat
      } catch (Exception e) {
        if (running) ClusterMain.log.error("Failure in the heartbeats of cluster " + name, e);
      }
      expire(System.currentTimeMillis());
    }
  }

  private void heard(MemberInfo m) {
    if (m.jvmid().equals(local.jvmid()) || !m.attributes().sameCredentials(local.attributes())) return;
    m.heard = System.currentTimeMillis();
    if (members.put(m.jvmid(), m) == null) ClusterMain.log.info("Member " + m + " joined cluster " + name);
  }

  private void expire(long now) {
    for (Enumeration e = members.elements(); e.hasMoreElements(); ) {
      MemberInfo m = (MemberInfo) e.nextElement();
      if (now - m.heard > TIMEOUT_MILLIS && members.remove(m.jvmid()) != null) {
        ClusterMain.log.info("Member " + m + " left cluster " + name + ": no heartbeat for "
                             + (now - m.heard) + " ms");
        for (int i = 0; i < listeners.size(); i++) ((Listener) listeners.elementAt(i)).memberLeft(m);
      }
    }
  }
}
