package weblogic.servlet.internal.session;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import weblogic.utils.StringUtils;

public class RSID
{
  public String id;
  public String primaryID;
  public String secondaryID;

  /**
   * Expects "id|primary|secondary". With fewer parts, the trailing fields stay null.
   */
  public RSID(String sessionID) {
    try {
      StringTokenizer st = new StringTokenizer(sessionID, "|");
      this.id = st.nextToken();
      this.primaryID = st.nextToken();
      this.secondaryID = st.nextToken();
    }
    catch (NoSuchElementException nse) {
      // fewer parts than expected: the missing fields stay null
    }
  }


  public String toString() {
    StringBuffer sb = new StringBuffer("[");
    sb.append("ID: ").append(id);
    sb.append(" PrimaryID: ").append(primaryID);
    sb.append(" SecondaryID: ").append(secondaryID).append("]");
    return sb.toString();
  }        


  /**
   * Returns the part before the first "|", e.g. "abc|p|s" gives "abc". Input without "|" comes
   * back unchanged.
   */
  public static String getID(String s) {
    if (s == null)
      return null;
    int idx = s.indexOf("|");
    if (idx != -1)
      return s.substring(0, idx);
    return s;
  }


  /* Get serverIP and replicationPort for primaryID.*/
  public String[] getPrimaryURL() {
    return getServerURL(primaryID);
  }
  
  /* Get the serverIP and replicationPort for secodaryID.
   */
  public String[] getSecondaryURL() {
    // "NONE" marks a session with no secondary, and null is returned for it, as for a missing one.
    if ("NONE".equals(secondaryID))
      return null;
    return getServerURL(secondaryID);
  }



  private String[] getServerURL(String id)
    throws IllegalArgumentException
  {
    if (id == null)
      return null;
    
    String[] retVal = new String[2];

    // Exactly five pieces are required. Only piece 1 (host) and piece 3 (replication port) are
    // used.
    String[] pieces = StringUtils.splitPartially(id, "/", 5);
    if (pieces.length != 5)
      // just punt
      throw new IllegalArgumentException("Bad VM ID [" + id + "]");

    for (int i = 0; i < 5; i++)
      if (pieces[i] == null)
	throw new IllegalArgumentException("Bad VM ID [" + id + "]");

    String ip;
    try {
      // the IP address may be given as a packed int
      int i = Integer.valueOf(pieces[1]).intValue();
      ip = ((i >> 24) & 0xff) + "." + ((i >> 16) & 0xff) + "." +
	((i >> 8) & 0xff)  + "." + (i & 0xff);
    }
    catch (NumberFormatException nfe) {
      // not numeric: use it as given
      ip = pieces[1];
    }
    // serverIP
    retVal[0] = ip;
    // replicationPort
    retVal[1] = (pieces[3]);

    return retVal;
  }

}
