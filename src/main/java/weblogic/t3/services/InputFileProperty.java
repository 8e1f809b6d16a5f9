package weblogic.t3.services;

import java.io.File;

/**
 * The name of a file the server reads. A relative name is taken from the server's home.
 */
public class InputFileProperty extends Property {

  private String fileName;

  public InputFileProperty(String name, String description, String dflt, byte flags) {
    super(name, description, dflt);
    fileName = dflt;
  }

  /** The file to read, or null when there is none to load (for example "none"). */
  public File getValue() {
    File f = file(fileName);
    return f.isFile() ? f : null;
  }

  /** The configured file name, even when no such file exists. */
  public String getFileNameValue(int index) {
    return fileName;
  }

  public void setStringValue(String s, int level) {
    fileName = s;
  }
}
