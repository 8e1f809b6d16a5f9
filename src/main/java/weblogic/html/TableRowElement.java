package weblogic.html;

/**
 * A row of a table.
 */
public class TableRowElement extends HtmlElement {
  public TableRowElement() {
    super("tr");
  }
}
