package weblogic.utils.expressions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a message selector, the conditional expressions of SQL-92 that select messages:
 * <pre>
 *   or        := and {OR and}
 *   and       := not {AND not}
 *   not       := NOT not | predicate
 *   predicate := sum [ (= | &lt;&gt; | &lt; | &gt; | &lt;= | &gt;=) sum | [NOT] BETWEEN sum AND sum
 *                | [NOT] IN ('s' {, 's'}) | [NOT] LIKE 'pattern' [ESCAPE 'c'] | IS [NOT] NULL ]
 *   sum       := product {(+ | -) product}
 *   product   := unary {(* | /) unary}
 *   unary     := (+ | -) unary | ( or ) | 'string' | number | TRUE | FALSE | identifier
 * </pre>
 * Keywords are case-insensitive, identifiers are not; '' in a string is one quote. A blank
 * selector selects every message: it parses to null.
 */
public class ExpressionParser {

  private static final List KEYWORDS = Arrays.asList(
    "NULL", "TRUE", "FALSE", "NOT", "AND", "OR", "BETWEEN", "LIKE", "IN", "IS", "ESCAPE");

  /** A string, a number, an identifier or keyword, an operator, or the end. */
  private static final Pattern TOKEN = Pattern.compile("\\s*(?:('(?:[^']|'')*')|((?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][+-]?\\d+)?[lLfFdD]?)"
    + "|(\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*)|(<>|<=|>=|[=<>+\\-*/(),])|$)");

  private String s;
  private int pos;
  private char kind; // i identifier, k keyword, s string, n number, o operator, e end
  private Object token;

  public Expression parse(String selector) throws ExpressionParserException {
    s = selector;
    pos = 0;
    next();
    if (kind == 'e') return null;
    Expression e = or();
    if (kind != 'e') throw error();
    return e;
  }

  private Expression or() throws ExpressionParserException {
    Expression e = and();
    while (accept('k', "OR")) e = new Expression("or", null, e, and());
    return e;
  }

  private Expression and() throws ExpressionParserException {
    Expression e = not();
    while (accept('k', "AND")) e = new Expression("and", null, e, not());
    return e;
  }

  private Expression not() throws ExpressionParserException {
    return accept('k', "NOT") ? new Expression("not", null, not()) : predicate();
  }

  private Expression predicate() throws ExpressionParserException {
    Expression e = sum();
    if (kind == 'o' && Arrays.asList("=", "<>", "<", ">", "<=", ">=").contains(token)) {
      String op = (String) token;
      next();
      return new Expression(op, null, e, sum());
    }
    if (accept('k', "IS")) {
      boolean not = accept('k', "NOT");
      expect('k', "NULL");
      return negate(not, new Expression("is null", null, e));
    }
    boolean not = accept('k', "NOT");
    if (accept('k', "BETWEEN")) {
      Expression low = sum();
      expect('k', "AND");
      e = new Expression("between", null, e, low, sum());
    } else if (accept('k', "IN")) {
      expect('o', "(");
      List values = new ArrayList();
      do {
        values.add(string());
      } while (accept('o', ","));
      expect('o', ")");
      e = new Expression("in", values, e);
    } else if (accept('k', "LIKE")) {
      String pattern = string();
      String escape = accept('k', "ESCAPE") ? string() : null;
      if (escape != null && escape.length() != 1) throw error();
      e = new Expression("like", regex(pattern, escape), e);
    } else if (not) {
      throw error();
    }
    return negate(not, e);
  }

  private static Expression negate(boolean not, Expression e) {
    return not ? new Expression("not", null, e) : e;
  }

  /** The LIKE pattern as a regular expression: _ is any character, % any characters. */
  private static String regex(String pattern, String escape) {
    StringBuilder b = new StringBuilder("(?s)");
    for (int i = 0; i < pattern.length(); i++) {
      char c = pattern.charAt(i);
      if (escape != null && c == escape.charAt(0) && i + 1 < pattern.length()) c = pattern.charAt(++i);
      else if (c == '%' || c == '_') {
        b.append(c == '%' ? ".*" : ".");
        continue;
      }
      b.append(Character.isLetterOrDigit(c) ? "" : "\\").append(c);
    }
    return b.toString();
  }

  private Expression sum() throws ExpressionParserException {
    Expression e = product();
    while (kind == 'o' && (token.equals("+") || token.equals("-"))) {
      String op = (String) token;
      next();
      e = new Expression(op, null, e, product());
    }
    return e;
  }

  private Expression product() throws ExpressionParserException {
    Expression e = unary();
    while (kind == 'o' && (token.equals("*") || token.equals("/"))) {
      String op = (String) token;
      next();
      e = new Expression(op, null, e, unary());
    }
    return e;
  }

  private Expression unary() throws ExpressionParserException {
    if (accept('o', "+")) return unary();
    if (accept('o', "-")) return new Expression("negate", null, unary());
    if (accept('o', "(")) {
      Expression e = or();
      expect('o', ")");
      return e;
    }
    Object t = token;
    if (kind == 's' || kind == 'n') {
      next();
      return new Expression("literal", t);
    }
    if (accept('k', "TRUE") || accept('k', "FALSE")) return new Expression("literal", Boolean.valueOf(t.equals("TRUE")));
    if (kind != 'i') throw error();
    next();
    return new Expression("identifier", t);
  }

  private String string() throws ExpressionParserException {
    if (kind != 's') throw error();
    String v = (String) token;
    next();
    return v;
  }

  private boolean accept(char k, String t) throws ExpressionParserException {
    if (kind != k || !token.equals(t)) return false;
    next();
    return true;
  }

  private void expect(char k, String t) throws ExpressionParserException {
    if (!accept(k, t)) throw error();
  }

  private ExpressionParserException error() {
    return new ExpressionParserException("Syntax error at " + pos + " in the selector: " + s);
  }

  /** Reads the next token. */
  private void next() throws ExpressionParserException {
    Matcher m = TOKEN.matcher(s).region(pos, s.length());
    if (!m.lookingAt()) throw error();
    pos = m.end();
    String t = m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
    kind = m.group(1) != null ? 's' : m.group(2) != null ? 'n' : m.group(3) != null ? 'i' : m.group(4) != null ? 'o' : 'e';
    token = t == null ? "" : t;
    if (kind == 's') token = t.substring(1, t.length() - 1).replace("''", "'");
    if (kind == 'i' && KEYWORDS.contains(t.toUpperCase())) {
      kind = 'k';
      token = t.toUpperCase();
    }
    try {
      if (kind == 'n') token = t.matches("\\d+[lL]?") ? (Object) Long.valueOf(t.replaceAll("[lL]", "")) : Double.valueOf(t);
    } catch (NumberFormatException e) {
      throw error();
    }
  }
}
