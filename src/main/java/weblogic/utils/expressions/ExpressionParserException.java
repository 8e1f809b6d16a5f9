package weblogic.utils.expressions;

/**
 * A selector that does not follow the grammar.
 */
public class ExpressionParserException extends Exception {

  public ExpressionParserException(String msg) {
    super(msg);
  }
}
