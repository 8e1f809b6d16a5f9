/*
 * A table element with no attributes; content is added through addElement.
 */
package weblogic.html;

/**
 * A table.
 */
public class TableElement extends HtmlElement {
  public TableElement() {
    super("table");
  }
}
