/*
 * Keeps the body as one string, set only while the body is writable.
 */
package weblogic.jms.common;

import javax.jms.JMSException;
import javax.jms.TextMessage;

/**
 * A message whose body is a string.
 */
public class TextMessageImpl extends MessageImpl implements TextMessage {

  private String text;

  public void setText(String text) throws JMSException {
    checkWritable();
    this.text = text;
  }

  /**
   * No readable check here, so the text can be read in any state.
   */
  public String getText() {
    return text;
  }

  public void clearBody() throws JMSException {
    super.clearBody();
    text = null;
  }
}
