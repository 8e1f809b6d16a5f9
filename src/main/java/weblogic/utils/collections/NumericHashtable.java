package weblogic.utils.collections;

import java.util.Hashtable;

/**
 * A synchronized hash table keyed by int; its copies (clone) are NumericHashtables too.
 */
public class NumericHashtable extends Hashtable {

  public Object get(int key) {
    return get(Integer.valueOf(key));
  }

  public Object put(int key, Object value) {
    return put(Integer.valueOf(key), value);
  }

  public Object remove(int key) {
    return remove(Integer.valueOf(key));
  }
}
