package weblogic.utils.jar;

import java.io.File;
import java.io.IOException;

/**
 * A jar file the server deploys from.
 */
public class JarFile extends java.util.jar.JarFile {
  public JarFile(File f) throws IOException {
    super(f);
  }
}
