package weblogic.jms.common;

import java.rmi.Remote;

import javax.jms.JMSException;

/**
 * The server's side of a connection factory.
 */
public interface JMSConnectionFactoryRemote extends Remote {

  JMSConnectionRemote createConnection() throws JMSException;
}
