package weblogic.rmi.extensions;

/**
 * The operation ids of the calls every remote object answers, outside its method table.
 */
public interface OperationConstants {
  /** Whether the object is of the type a repository id names. */
  int IS_A = -4;
  /** Whether the object is gone. */
  int NON_EXISTENT = -5;
  /** The object's interface definition. */
  int GET_INTERFACE = -6;
}
