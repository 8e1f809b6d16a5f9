package weblogic.ejb.internal;

import weblogic.common.managedobject.PropertyChangeException;
import weblogic.time.common.TimeTriggerException;

/**
 * The management view of the home of a stateful session or entity bean: also its cache, the
 * beans it may hold and does hold, and how often idle ones are passivated.
 */
public class EJBStatefulHomeMO extends EJBHomeMO {

  EJBStatefulHomeMO(EJBHomeImpl home) {
    super(home);
  }

  public int getMaxBeansInCache() {
    return home.getMaxBeansInCache();
  }

  public void setMaxBeansInCache(int max) throws PropertyChangeException {
    home.setMaxBeansInCache(max);
  }

  public int getCacheSize() {
    return home.getCacheSize();
  }

  public long getScrubInterval() {
    return home.getScrubInterval();
  }

  public void setScrubInterval(long millis) throws TimeTriggerException {
    home.setScrubInterval(millis);
  }
}
