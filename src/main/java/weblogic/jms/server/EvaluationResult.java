package weblogic.jms.server;

import javax.jms.InvalidSelectorException;

import weblogic.jms.common.MessageImpl;
import weblogic.utils.expressions.Expression;
import weblogic.utils.expressions.ExpressionParser;
import weblogic.utils.expressions.ExpressionParserException;

/**
 * Whether a selector matches a message, worked out once for the consumers that share the
 * selector; no selector matches every message.
 */
final class EvaluationResult {

  private final Expression expr;
  private Boolean result;

  EvaluationResult(String selector) throws InvalidSelectorException {
    try {
      expr = selector == null ? null : new ExpressionParser().parse(selector);
    } catch (ExpressionParserException e) {
      throw new InvalidSelectorException(selector);
    }
  }

  boolean evaluate(MessageImpl m) {
    if (result == null) result = Boolean.valueOf(expr == null || expr.matches(m));
    return result.booleanValue();
  }
}
