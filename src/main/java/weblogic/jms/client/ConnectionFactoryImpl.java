package weblogic.jms.client;

import java.io.Serializable;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;

import weblogic.jms.common.JMSConnectionFactoryRemote;

/**
 * The queue connection factory the server binds in its naming tree. Looked up in the server,
 * its connections call the server directly; looked up over t3, they call it over the JVM
 * connection, as the naming context's user.
 */
public final class ConnectionFactoryImpl implements QueueConnectionFactory, Serializable {

  private final JMSConnectionFactoryRemote factory;

  public ConnectionFactoryImpl(JMSConnectionFactoryRemote factory) {
    this.factory = factory;
  }

  public QueueConnection createQueueConnection() throws JMSException {
    return new ConnectionImpl(factory.createConnection());
  }

  /** The same; the user is the one of the naming context the factory came from. */
  public QueueConnection createQueueConnection(String user, String password) throws JMSException {
    return createQueueConnection();
  }

  public Connection createConnection() throws JMSException {
    return createQueueConnection();
  }

  public Connection createConnection(String user, String password) throws JMSException {
    return createQueueConnection();
  }
}
