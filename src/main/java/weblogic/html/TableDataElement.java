package weblogic.html;

/**
 * A cell of a table row, holding text or another element.
 */
public class TableDataElement extends HtmlElement {
  public TableDataElement(String text) {
    super("td", text);
  }

  public TableDataElement(HtmlElement e) {
    super("td");
    addElement(e);
  }

  public HtmlElement setVAlign(String align) {
    return setAttribute("valign", align);
  }
}
