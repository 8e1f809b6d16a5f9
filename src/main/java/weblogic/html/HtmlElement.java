/*
 * Builds HTML markup: a subclass names the tag, attributes pile up in a buffer in call order, and
 * content items (escaped text or child elements) are written in order by toString, which renders
 * each child through its own toString.
 */
package weblogic.html;

import java.util.Vector;

/**
 * An element of an HTML page: its tag, attributes and content, written out by toString.
 */
public class HtmlElement {

  private final String tag;
  private final StringBuffer attributes = new StringBuffer();
  private final Vector content = new Vector();

  protected HtmlElement(String tag) {
    this.tag = tag;
  }

  protected HtmlElement(String tag, String text) {
    this(tag);
    // The & is replaced first, so the & inside the later &lt; and &gt; is not escaped a second
    // time.
    content.addElement(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
  }

  public HtmlElement addElement(HtmlElement e) {
    content.addElement(e);
    return this;
  }

  protected HtmlElement setAttribute(String name, String value) {
    attributes.append(' ').append(name).append("=\"").append(value).append('"');
    return this;
  }

  public String toString() {
    StringBuffer b = new StringBuffer("<").append(tag).append(attributes).append('>');
    for (int i = 0; i < content.size(); i++) b.append(content.elementAt(i));
    return b.append("</").append(tag).append('>').toString();
  }
}
