package weblogic.iiop;

/**
 * The GIOP message types, byte 7 of a message's header.
 */
public interface MessageTypeConstants {
  int REQUEST = 0;
  int REPLY = 1;
  int CANCEL_REQUEST = 2;
  int LOCATE_REQUEST = 3;
  int LOCATE_REPLY = 4;
  int CLOSE_CONNECTION = 5;
  int MESSAGE_ERROR = 6;
}
