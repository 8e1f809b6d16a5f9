package weblogic.ejb.deployment.dd;

import weblogic.deployment.descriptors.IllegalValueException;

/**
 * A bean's caching-descriptor in weblogic-ejb-jar.xml. Each value is checked when it is read.
 */
public class CacheDescriptor {

  String maxBeansInCache;
  String idleTimeoutSeconds;
  String cacheStrategy;
  String cacheType;

  /** How many beans stay in memory, at least 1; 1000 by default. */
  public int getMaxBeansInCache() throws IllegalValueException {
    return parse("max-beans-in-cache", maxBeansInCache, 1000, 1);
  }

  /** Seconds a bean may stay unused in memory, and how often that is looked at; 0 never, 600 by default. */
  public int getIdleTimeoutSeconds() throws IllegalValueException {
    return parse("idle-timeout-seconds", idleTimeoutSeconds, 600, 0);
  }

  /** 0 for Read-Only, 1 for Read-Write (the default). */
  public int getCacheStrategy() throws IllegalValueException {
    return choose("cache-strategy", cacheStrategy, new String[] {"Read-Only", "Read-Write"}, 1);
  }

  /** 1 for LRU (least recently used goes first), 0 for NRU (not recently used, the default). */
  public int getCacheType() throws IllegalValueException {
    return choose("cache-type", cacheType, new String[] {"NRU", "LRU"}, 0);
  }

  static int parse(String name, String value, int dflt, int min) throws IllegalValueException {
    if (value == null) return dflt;
    try {
      int i = Integer.parseInt(value);
      if (i >= min) return i;
    } catch (NumberFormatException e) {
      // refused below
    }
    throw new IllegalValueException(name + " must be a number of at least " + min + ", not " + value);
  }

  static int choose(String name, String value, String[] choices, int dflt) throws IllegalValueException {
    if (value == null) return dflt;
    for (int i = 0; i < choices.length; i++) {
      if (choices[i].equalsIgnoreCase(value)) return i;
    }
    throw new IllegalValueException(name + " must be one of " + java.util.Arrays.asList(choices) + ", not " + value);
  }
}
