/*
 * A font element holding escaped text; setFontFace appends a face attribute and returns this
 * element.
 */
package weblogic.html;

/**
 * Text in a font.
 */
public class FontElement extends HtmlElement {
  public FontElement(String text) {
    super("font", text);
  }

  public HtmlElement setFontFace(String face) {
    return setAttribute("face", face);
  }
}
