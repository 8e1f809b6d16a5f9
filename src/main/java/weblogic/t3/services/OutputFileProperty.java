package weblogic.t3.services;

import java.io.File;

/**
 * The name of a file the server writes. A relative name is taken from the server's home; the
 * caller creates the parent directory.
 */
public class OutputFileProperty extends Property {

  private String fileName;

  public OutputFileProperty(String name, String description, String dflt, boolean append) {
    super(name, description, dflt);
    fileName = dflt;
  }

  public File getValue() {
    return file(fileName);
  }

  public void setStringValue(String s, int level) {
    fileName = s;
  }
}
