package weblogic.socket;

/**
 * Takes the messages a JVM connection receives.
 */
public interface MessageDispatcher {
  void dispatch(JVMSocket s, ChunkedInputStream in);
  void gotExceptionReceiving(JVMSocket s, Throwable t);
}
