package weblogic.jms.common;

import javax.jms.JMSException;
import javax.jms.TemporaryQueue;

/**
 * A queue that lives as long as the connection that made it, or until it is deleted through
 * the session that made it (a remote reference when it travels).
 */
public class TemporaryQueueImpl extends DestinationImpl implements TemporaryQueue {

  private final JMSQueueSessionRemote session;

  public TemporaryQueueImpl(String name, JMSQueueSessionRemote session) {
    super(name);
    this.session = session;
  }

  public JMSQueueSessionRemote getSession() {
    return session;
  }

  public void delete() throws JMSException {
    if (session == null) throw new JMSException("Only its own connection deletes the temporary queue " + this);
    session.deleteTemporaryQueue(this);
  }
}
