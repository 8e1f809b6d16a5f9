/*
 * Parses selectors with ExpressionParser and evaluates them against a fixed set of variables. It
 * checks TRUE, FALSE and unknown (null) results, and that each malformed selector throws
 * ExpressionParserException.
 */
package weblogic.utils.expressions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.HashMap;

import org.junit.Test;

/**
 * The selector grammar, and its three-valued logic: TRUE, FALSE or unknown (null).
 */
public class ExpressionParserTest {

  /**
   * i is an Integer 5, f a Float 2.5, s "a_b%c" and t true. Any other name, such as nothing or
   * JMSX, looks up to null.
   */
  static Object eval(String selector) throws Exception {
    HashMap vars = new HashMap();
    vars.put("i", 5);
    vars.put("f", 2.5f);
    vars.put("s", "a_b%c");
    vars.put("t", true);
    return new ExpressionParser().parse(selector).eval(vars::get);
  }

  @Test
  public void operatorsAndPrecedence() throws Exception {
    // For example, "-i + 2 * 3 = 1" is -5 + 6, and "i / 2 = 2" is integer division 5/2 while 2.0
    // gives 2.5. In the LIKE with ESCAPE, '!' makes _ and % literal and the last _ matches c. A
    // true left side makes OR TRUE even though 1/0 is unknown.
    String[] trueOnes = {"i = 5", "i <> 4 AND f < 3", "-i + 2 * 3 = 1", "i / 2 = 2", "i / 2.0 = 2.5", "(i - 1) * 2 >= 8",
      "i BETWEEN 5 AND 6", "f NOT BETWEEN 3 AND 4", "s IN ('x', 'a_b%c')", "s NOT IN ('x')", "s LIKE 'a!_b!%_'ESCAPE'!'",
      "s LIKE '%c' and s not like 'b%'", "nothing IS NULL", "i IS NOT NULL", "t = TRUE", "s = 'a_b%c' OR 1 / 0 = 1",
      "NOT t = false", "'it''s' = 'it''s'", "7E-1 < 1.", "JMSX <> 'y' or true"};
    for (String s : trueOnes) assertEquals(s, Boolean.TRUE, eval(s));
    assertEquals(Boolean.FALSE, eval("i > 5 OR f = 2.4"));
    // A blank selector parses to null, not to an error.
    assertNull(new ExpressionParser().parse("  "));
  }

  @Test
  public void unknownValues() throws Exception {
    // Comparing with null, ordering strings, mixing types and dividing by zero all give unknown,
    // and TRUE AND unknown stays unknown.
    String[] unknown = {"nothing = 1", "nothing > 1 OR i < 0", "NOT nothing LIKE 'x'", "s > 'a'", "s = 5", "t = 1",
      "i IN ('5')", "nothing BETWEEN 1 AND 2", "i / 0 = 1", "TRUE AND nothing = 1"};
    for (String s : unknown) assertNull(s, eval(s));
    // FALSE AND unknown is FALSE, and unknown OR TRUE is TRUE.
    assertEquals(Boolean.FALSE, eval("nothing = 1 AND i = 0"));
    assertEquals(Boolean.TRUE, eval("nothing = 1 OR i = 5"));
  }

  @Test
  public void malformedSelectorsAreRefused() {
    // Among them: IN takes only string literals, ESCAPE takes one character, and "1e" has no
    // exponent digits.
    for (String s : new String[] {"color = ", "i LIKE 5", "(i = 1", "i IN ()", "i IN (5)", "i BETWEEN 1", "'open",
                                  "i NOT 5", "i = 1 2", "i # 2", "s LIKE 'x' ESCAPE 'ab'", "AND i = 1", "1e"}) {
      try {
        new ExpressionParser().parse(s);
        fail(s);
      } catch (ExpressionParserException e) {
        // refused
      }
    }
  }
}
