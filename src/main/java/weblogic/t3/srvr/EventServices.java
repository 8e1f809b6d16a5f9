package weblogic.t3.srvr;

import java.util.Hashtable;
import java.util.Vector;

import weblogic.common.ParamSet;
import weblogic.event.common.EventGenerationException;

/**
 * The server's events: each message submitted on a topic goes to the listeners registered for
 * that topic, in this JVM.
 */
public final class EventServices {

  /** Hears the events of a topic. */
  public interface Listener {
    void event(String topic, ParamSet params);
  }

  private final Hashtable listeners = new Hashtable();  // topic to Vector of Listener

  public void addListener(String topic, Listener l) {
    synchronized (listeners) {
      Vector v = (Vector) listeners.get(topic);
      if (v == null) listeners.put(topic, v = new Vector());
      v.addElement(l);
    }
  }

  public Message getEventMessage(String topic, ParamSet params) {
    return new Message(topic, params);
  }

  /** An event to submit. */
  public final class Message {
    private final String topic;
    private final ParamSet params;

    Message(String topic, ParamSet params) {
      this.topic = topic;
      this.params = params;
    }

    public void submit() throws EventGenerationException {
      Vector v = (Vector) listeners.get(topic);
      Object[] ls = v == null ? new Object[0] : v.toArray();
      for (int i = 0; i < ls.length; i++) {
        try {
          ((Listener) ls[i]).event(topic, params);
        } catch (RuntimeException e) {
          throw new EventGenerationException("A listener of " + topic + " failed", e);
        }
      }
    }
  }
}
