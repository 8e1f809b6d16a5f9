package weblogic.iiop;

/**
 * The status of a GIOP reply.
 */
public interface ReplyStatusConstants {
  int NO_EXCEPTION = 0;
  int USER_EXCEPTION = 1;
  int SYSTEM_EXCEPTION = 2;
}
