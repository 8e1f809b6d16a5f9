package weblogic.html;

/**
 * The vertical alignments of a table cell.
 */
public final class AlignType {
  public static final String top = "top";

  private AlignType() {}
}
