/*
 * Writes and reads the request ID and locate status as CORBA longs, in the same order.
 */
package weblogic.iiop;

class LocateReplyHeader_1_0 extends SequencedMessage {
  int locate_status;

  public int locate_status() { return locate_status; }
  
  public void write(IIOPOutputStream out) {
    out.write_long(request_id);
    out.write_long(locate_status);
    
  }

  public void read(IIOPInputStream in) {
    request_id = in.read_long();
    locate_status = in.read_long();
    
  }
}
