package weblogic.jms.common;

import java.io.Serializable;

/**
 * A message on its way to a consumer: the consumer's id within its session and the delivery's
 * sequence number in the session, by which the client acknowledges it. The server's data (the
 * registration it was taken for) does not travel.
 */
public final class MessageWrapper implements Serializable {

  private final MessageImpl message;
  private final int subscriberID;
  private int sequence;
  private transient Object data;

  public MessageWrapper(MessageImpl message, int subscriberID, int sequence) {
    this.message = message;
    this.subscriberID = subscriberID;
    this.sequence = sequence;
  }

  public MessageImpl getMessage() {
    return message;
  }

  public int getSubscriberID() {
    return subscriberID;
  }

  public int getSequence() {
    return sequence;
  }

  public void setSequence(int sequence) {
    this.sequence = sequence;
  }

  public Object getData() {
    return data;
  }

  public void setData(Object data) {
    this.data = data;
  }
}
