package weblogic.boot;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * One loadable resource.
 */
public interface Source {
  /** Where the resource comes from; for a class, the code source it is defined in. */
  URL getURL();
  InputStream getInputStream() throws IOException;
  long lastModified();
}
