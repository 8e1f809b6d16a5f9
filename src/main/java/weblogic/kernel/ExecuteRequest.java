package weblogic.kernel;

/**
 * A piece of work queued for an execute thread.
 */
public interface ExecuteRequest {
  void execute(ExecuteThread thd) throws Exception;
}
