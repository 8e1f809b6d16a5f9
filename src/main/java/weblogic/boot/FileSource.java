/*
 * Wraps one file as a Source. Each call to getInputStream opens a new stream, which the caller
 * must close. lastModified follows File, so a missing file gives 0, and the path stands for the
 * file when printed.
 */
package weblogic.boot;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A resource that is a file.
 */
public class FileSource implements Source {

  private final File file;

  public FileSource(File file) {
    this.file = file;
  }

  public URL getURL() {
    try {
      return file.toURI().toURL();
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException(file.toString());
    }
  }

  public InputStream getInputStream() throws IOException {
    return new FileInputStream(file);
  }

  public long lastModified() {
    return file.lastModified();
  }

  public String toString() {
    return file.getPath();
  }
}
