package weblogic.common.internal;

import weblogic.html.HtmlElement;

/**
 * An object that shows its state as HTML.
 */
public interface SupportsHtml {
  HtmlElement toHtml(LinkMaker lm);
}
