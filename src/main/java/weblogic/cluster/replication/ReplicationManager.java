package weblogic.cluster.replication;

import java.io.IOException;
import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;

import weblogic.cluster.ClusterManager;
import weblogic.cluster.MemberInfo;
import weblogic.common.internal.LogOutputStream;
import weblogic.kernel.ExecuteRequest;
import weblogic.kernel.ExecuteThread;
import weblogic.kernel.Kernel;
import weblogic.rjvm.ConnectionManager;
import weblogic.rjvm.JVMID;
import weblogic.rmi.extensions.Descriptor;
import weblogic.rmi.extensions.InitialReferenceConstants;
import weblogic.rmi.extensions.RemoteRuntimeException;
import weblogic.rmi.internal.BasicRemoteRef;
import weblogic.rmi.internal.OIDManager;
import weblogic.rmi.internal.ProxyStub;

/**
 * The replication services of this server. An object registered here is its primary; a full
 * copy of it becomes its secondary on another member of the cluster, chosen in turn among those
 * that take it, and its changes follow over the t3 connection to that member. Every server
 * exports its manager under a known id, so that the members call each other's (ReplicationPeer). A
 * secondary becomes the primary when its primary leaves the cluster or cannot be reached; a
 * primary whose secondary is gone gets a new one.
 */
public final class ReplicationManager implements ReplicationServices, ReplicationPeer,
                                                 ClusterManager.Listener {

  /** A copy held here: the primary, with its secondary's JVM, or a secondary, with its primary's. */
  private static final class Copy {
    final Replicatable obj;
    volatile boolean primary;
    volatile JVMID other;

    Copy(Replicatable obj, boolean primary, JVMID other) {
      this.obj = obj;
      this.primary = primary;
      this.other = other;
    }
  }

  private static final LogOutputStream log = new LogOutputStream("Replication");
  private static ReplicationManager theOne;

  private final Hashtable copies = new Hashtable(); // ROID to Copy
  private final SecureRandom random = new SecureRandom();
  private int turn;

  private ReplicationManager() {}

  /** The services, exported to the other members from their first use on. */
  public static synchronized ReplicationServices services() {
    if (theOne == null) {
      theOne = new ReplicationManager();
      OIDManager.getOIDManager().export(theOne, InitialReferenceConstants.REPLICATION_MANAGER);
      if (ClusterManager.theOne() != null) ClusterManager.theOne().addListener(theOne);
    }
    return theOne;
  }

  public ROID register(Replicatable obj) {
    ROID roid = new ROID(random.nextLong() & Long.MAX_VALUE);
    Copy c = new Copy(obj, true, null);
    copies.put(roid, c);
    chooseSecondary(roid, c);
    return roid;
  }

  public JVMID getSecondaryJVMID(ROID roid) throws BadStatusException, NotFoundException {
    return primary(roid).other;
  }

  public void unregister(ROID roid) throws BadStatusException, NotFoundException {
    Copy c = primary(roid);
    copies.remove(roid);
    c.obj.becomeUnregistered();
    if (c.other != null) {
      try {
        peer(c.other).remove(roid);
      } catch (IOException e) {
        // the secondary's server is gone, and its copy with it
      }
    }
  }

  /**
   * Where the secondary fails, it drops its copy, and a new one gets a full copy, which holds the
   * change.
   */
  public void updateSecondary(ROID roid, Serializable change) throws BadStatusException, NotFoundException {
    Copy c = primary(roid);
    JVMID secondary = c.other;
    if (secondary != null) {
      try {
        peer(secondary).update(roid, change);
        return;
      } catch (IOException | NotFoundException e) {
        log.info("Secondary of " + roid + " on " + secondary.objectToString() + " failed: " + e);
        try {
          peer(secondary).remove(roid); // a copy left behind would be stale
        } catch (IOException gone) {
          // and its copy with it
        }
      }
    }
    chooseSecondary(roid, c);
    if (c.other == null) throw new RemoteRuntimeException("No secondary for " + roid, null);
  }

  public Object lookup(ROID roid) throws BadStatusException, NotFoundException {
    Copy c = find(roid);
    if (!c.primary) {
      try {
        peer(c.other);
        throw new BadStatusException("The primary of " + roid + " is " + c.other.objectToString());
      } catch (IOException e) {
        promote(roid, c);
      }
    }
    return c.obj;
  }

  public void create(ROID roid, JVMID primary, Replicatable copy) {
    copy.initializeSecondary(roid);
    copies.put(roid, new Copy(copy, false, primary));
    copy.becomeSecondary(roid);
  }

  public void update(ROID roid, Serializable change) throws BadStatusException, NotFoundException {
    Copy c = find(roid);
    if (c.primary) throw new BadStatusException("This server holds the primary of " + roid);
    c.obj.update(change);
  }

  public void remove(ROID roid) {
    Copy c = (Copy) copies.remove(roid);
    if (c != null) c.obj.becomeUnregistered();
  }

  /** The copies whose other side was on the member are promoted or get a new secondary. */
  public void memberLeft(final MemberInfo m) {
    Kernel.execute(new ExecuteRequest() {
      public void execute(ExecuteThread thd) {
        for (Enumeration e = copies.keys(); e.hasMoreElements(); ) {
          ROID roid = (ROID) e.nextElement();
          Copy c = (Copy) copies.get(roid);
          if (c == null || !m.jvmid().equals(c.other)) continue;
          if (c.primary) {
            chooseSecondary(roid, c);
          } else {
            promote(roid, c);
          }
        }
      }
    });
  }

  private Copy find(ROID roid) throws NotFoundException {
    Copy c = (Copy) copies.get(roid);
    if (c == null) throw new NotFoundException("No object " + roid + " is registered");
    return c;
  }

  private Copy primary(ROID roid) throws BadStatusException, NotFoundException {
    Copy c = find(roid);
    if (!c.primary) throw new BadStatusException("This server holds only the secondary of " + roid);
    return c;
  }

  private void promote(ROID roid, Copy c) {
    synchronized (c) {
      if (c.primary) return;
      log.info("Promoting " + roid + " to primary: its primary " + c.other.objectToString() + " is gone");
      c.primary = true;
      c.obj.becomePrimary();
      chooseSecondary(roid, c);
    }
  }

  /** The first member, from the next in turn, that takes a full copy becomes the secondary. */
  private void chooseSecondary(ROID roid, Copy c) {
    c.other = null;
    if (ClusterManager.theOne() == null) return;
    Object[] members = ClusterManager.theOne().getClusterMembers().toArray();
    int start = turn++;
    for (int i = 0; i < members.length; i++) {
      JVMID id = ((MemberInfo) members[Math.floorMod(start + i, members.length)]).jvmid();
      try {
        peer(id).create(roid, JVMID.localID(), c.obj);
        c.other = id;
        return;
      } catch (IOException e) {
        log.info("Member " + id.objectToString() + " takes no secondary of " + roid + ": " + e);
      }
    }
  }

  /** The manager of the JVM, over the connection to it, opened at the listen port in its id. */
  private static ReplicationPeer peer(JVMID id) throws IOException {
    try {
      ConnectionManager.forPeer(id);
    } catch (IOException none) {
      String[] pieces = id.objectToString().split("/");
      ConnectionManager.connect(null, id.address().getHostAddress(), Integer.parseInt(pieces[3]));
    }
    ProxyStub stub = (ProxyStub) Descriptor.forClass(ReplicationManager.class)
      .newStub(new BasicRemoteRef(id, InitialReferenceConstants.REPLICATION_MANAGER));
    return (ReplicationPeer) stub.newProxy();
  }
}
