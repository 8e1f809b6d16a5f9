/*
 * Runs the server's JMS when the enable property is set, keeping the queue registry, the store of
 * persistent messages and the id counters that connections, sessions and temporary queues share.
 * start registers the three properties, returns early when JMS is disabled, resolves the store
 * directory, then binds a ConnectionFactoryImpl wrapping the manager in the server's naming tree.
 * Clients reach it through createConnection.
 */
package weblogic.jms.server;

import java.io.File;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.naming.NamingException;

import weblogic.common.internal.LogOutputStream;
import weblogic.jms.client.ConnectionFactoryImpl;
import weblogic.jms.common.JMSConnectionFactoryRemote;
import weblogic.jms.common.JMSConnectionRemote;
import weblogic.jndi.WLInitialContextFactory;
import weblogic.t3.services.BooleanProperty;
import weblogic.t3.services.Config;
import weblogic.t3.services.ConfigurationException;
import weblogic.t3.services.StringProperty;

/**
 * The server's JMS: its queues, their store of persistent messages, and the queue connection
 * factory it binds in the naming tree, through which clients in the server and over t3 make
 * connections.
 */
public final class JMSManager implements JMSConnectionFactoryRemote {

  static final LogOutputStream log = new LogOutputStream("JMS");

  static final BooleanProperty enableProp = new BooleanProperty(
    "weblogic.jms.enable", "Starts the JMS server", false);
  static final StringProperty storeDirProp = new StringProperty(
    "weblogic.jms.storeDir", "Directory of the persistent messages, relative to the server's directory", "jmsstore");
  static final StringProperty factoryNameProp = new StringProperty(
    "weblogic.jms.connectionFactoryName", "Name of the queue connection factory in the naming tree",
    "weblogic.jms.QueueConnectionFactory");

  private final JMSPersistentStore store;
  private final JMSRegistry registry = new JMSRegistry(this);
  /**
   * The counter starts at the start time in milliseconds times 1000: a start at 1,000 ms gives
   * 1,000,000, and the first id is 1,000,001. This keeps ids above an earlier run's while it made
   * fewer than 1000 per millisecond.
   */
  private long lastMessageId = System.currentTimeMillis() * 1000;
  private long lastConnection;
  private int lastTemporary;

  private JMSManager(JMSPersistentStore store) {
    this.store = store;
  }

  /** Starts JMS when it is enabled, with its store in or below the server's directory. */
  public static void start(Config config, File serverDir) throws ConfigurationException, JMSException, NamingException {
    // The properties are added before the enable check, so they are known even when JMS stays off.
    config.addProperty(enableProp);
    config.addProperty(storeDirProp);
    config.addProperty(factoryNameProp);
    if (!enableProp.getValue()) return;
    File dir = new File(storeDirProp.getValue());
    // A relative directory, such as the default jmsstore, is placed under serverDir.
    if (!dir.isAbsolute()) dir = new File(serverDir, storeDirProp.getValue());
    JMSManager manager = new JMSManager(new JMSPersistentStore(dir));
    // rebind replaces any earlier binding under the same name.
    WLInitialContextFactory.serverRoot().rebind(factoryNameProp.getValue(), new ConnectionFactoryImpl(manager));
    log.info("JMS is up: queue connection factory " + factoryNameProp.getValue() + ", persistent messages in " + dir);
  }

  public synchronized JMSConnectionRemote createConnection() {
    // Synchronized pre-increment, so the first connection gets id 1 and no two share one.
    return new JMSConnection(this, ++lastConnection);
  }

  Queue findOrCreateQueue(String name) throws JMSException {
    return (Queue) registry.find(new weblogic.jms.common.DestinationImpl(name), true).getDestination();
  }

  synchronized int nextTemporaryDestId() {
    // Temporary ids start at 1, counted across all connections.
    return ++lastTemporary;
  }

  synchronized long nextMessageId() {
    return ++lastMessageId;
  }

  JMSRegistry getRegistry() {
    return registry;
  }

  JMSPersistentStore getStore() {
    return store;
  }
}
