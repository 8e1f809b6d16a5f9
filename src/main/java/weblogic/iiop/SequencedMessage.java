package weblogic.iiop;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The header of a GIOP message that belongs to a request, after the GIOP header: read from and
 * written to the message's CDR stream. Service contexts are kept by id, their data unread.
 */
abstract class SequencedMessage {

  int request_id;

  abstract void write(IIOPOutputStream out);

  abstract void read(IIOPInputStream in);

  public int getRequestID() {
    return request_id;
  }

  static Map readServiceContexts(IIOPInputStream in) {
    Map contexts = new LinkedHashMap();
    for (int n = in.read_long(); n > 0; n--) contexts.put(Integer.valueOf(in.read_long()), in.read_octet_sequence());
    return contexts;
  }

  static void writeServiceContexts(IIOPOutputStream out, Map contexts) {
    out.write_long(contexts.size());
    for (Iterator i = contexts.entrySet().iterator(); i.hasNext(); ) {
      Map.Entry e = (Map.Entry) i.next();
      out.write_long(((Integer) e.getKey()).intValue());
      out.write_octet_sequence((byte[]) e.getValue());
    }
  }
}
