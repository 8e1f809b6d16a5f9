package weblogic.utils;

/**
 * A throwable that carries the one that caused it.
 */
public interface NestedThrowable {

  Throwable getNested();

  final class Util {
    private Util() {}

    /** The first cause down the chain of nested throwables that carries none of its own. */
    public static Throwable getOriginalException(NestedThrowable t) {
      Throwable n = t.getNested();
      return n instanceof NestedThrowable && ((NestedThrowable) n).getNested() != null
        ? getOriginalException((NestedThrowable) n) : n;
    }
  }
}
