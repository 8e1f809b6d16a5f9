package weblogic.utils.expressions;

import java.io.Serializable;
import java.util.List;

/**
 * A parsed message selector: a tree of operators over literals and identifiers, evaluated in
 * SQL's three-valued logic against the values a Variables gives by name. Null is unknown (a
 * missing value, or an operation on values of the wrong types); only TRUE matches. Numbers are
 * Long or Double.
 */
public final class Expression implements Serializable {

  /** The values of the identifiers a selector names; null when there is none. */
  public interface Variables {
    Object getVariable(String name);
  }

  final String op;
  final Object value;
  final Expression[] args;

  Expression(String op, Object value, Expression... args) {
    this.op = op;
    this.value = value;
    this.args = args;
  }

  /** Whether the selector is true of the values; an error in the evaluation is no match. */
  public boolean matches(Variables v) {
    try {
      return Boolean.TRUE.equals(eval(v));
    } catch (RuntimeException e) {
      return false;
    }
  }

  Object eval(Variables v) {
    switch (op) {
    case "literal": return value;
    case "identifier": return number(v.getVariable((String) value));
    case "not": return not(args[0].eval(v));
    case "and": return and(args[0].eval(v), args[1].eval(v));
    case "or": return not(and(not(args[0].eval(v)), not(args[1].eval(v))));
    case "is null": return Boolean.valueOf(args[0].eval(v) == null);
    case "between": {
      Object a = args[0].eval(v);
      return and(binary(">=", a, args[1].eval(v)), binary("<=", a, args[2].eval(v)));
    }
    case "in": {
      Object a = args[0].eval(v);
      return a instanceof String ? Boolean.valueOf(((List) value).contains(a)) : null;
    }
    case "like": {
      Object a = args[0].eval(v);
      return a instanceof String ? Boolean.valueOf(((String) a).matches((String) value)) : null;
    }
    case "negate": {
      Object a = args[0].eval(v);
      return a instanceof Long ? (Object) Long.valueOf(-(Long) a) : a instanceof Double ? Double.valueOf(-(Double) a) : null;
    }
    default: return binary(op, args[0].eval(v), args[1].eval(v));
    }
  }

  private static Object not(Object a) {
    return a instanceof Boolean ? Boolean.valueOf(!(Boolean) a) : null;
  }

  private static Object and(Object a, Object b) {
    if (Boolean.FALSE.equals(a) || Boolean.FALSE.equals(b)) return Boolean.FALSE;
    return Boolean.TRUE.equals(a) && Boolean.TRUE.equals(b) ? Boolean.TRUE : null;
  }

  /** Integral values as Long, floating ones as Double; others as they are. */
  private static Object number(Object o) {
    if (o instanceof Byte || o instanceof Short || o instanceof Integer) return Long.valueOf(((Number) o).longValue());
    return o instanceof Float ? Double.valueOf(((Float) o).doubleValue()) : o;
  }

  private static Object binary(String op, Object a, Object b) {
    if (a == null || b == null) return null;
    if (a instanceof Number && b instanceof Number) {
      boolean exact = a instanceof Long && b instanceof Long;
      long x = ((Number) a).longValue(), y = ((Number) b).longValue();
      double dx = ((Number) a).doubleValue(), dy = ((Number) b).doubleValue();
      int c = exact ? Long.compare(x, y) : Double.compare(dx, dy);
      switch (op) {
      case "+": return exact ? (Object) Long.valueOf(x + y) : Double.valueOf(dx + dy);
      case "-": return exact ? (Object) Long.valueOf(x - y) : Double.valueOf(dx - dy);
      case "*": return exact ? (Object) Long.valueOf(x * y) : Double.valueOf(dx * dy);
      case "/": return exact ? (y == 0 ? null : (Object) Long.valueOf(x / y)) : Double.valueOf(dx / dy);
      case "=": return Boolean.valueOf(c == 0);
      case "<>": return Boolean.valueOf(c != 0);
      case "<": return Boolean.valueOf(c < 0);
      case ">": return Boolean.valueOf(c > 0);
      case "<=": return Boolean.valueOf(c <= 0);
      default: return Boolean.valueOf(c >= 0);
      }
    }
    // strings and booleans compare for equality only, and with their own kind
    if (a.getClass() != b.getClass() || !(a instanceof String || a instanceof Boolean)) return null;
    if (op.equals("=")) return Boolean.valueOf(a.equals(b));
    return op.equals("<>") ? Boolean.valueOf(!a.equals(b)) : null;
  }
}
