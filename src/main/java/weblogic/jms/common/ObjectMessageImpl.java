package weblogic.jms.common;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;

/**
 * A message whose body is a serializable object, kept serialized: set, it is a copy of the
 * object as it was then.
 */
public class ObjectMessageImpl extends MessageImpl implements ObjectMessage {

  private byte[] object;

  public void setObject(Serializable o) throws JMSException {
    checkWritable();
    object = o == null ? null : toBytes(o);
  }

  public Serializable getObject() throws JMSException {
    return object == null ? null : (Serializable) fromBytes(object);
  }

  public void clearBody() throws JMSException {
    super.clearBody();
    object = null;
  }
}
