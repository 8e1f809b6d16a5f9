package weblogic.utils;

import java.util.Hashtable;

/**
 * A hash table the callers guard themselves; they copy it, change the copy and publish it.
 */
public class UnsyncHashtable extends Hashtable {
}
