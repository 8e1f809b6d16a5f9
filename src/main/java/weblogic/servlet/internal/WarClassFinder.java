package weblogic.servlet.internal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import weblogic.boot.ClassFinder;
import weblogic.boot.FileSource;
import weblogic.boot.Source;
import weblogic.utils.io.FilenameEncoder;

/**
 * Finds resources in a path of directories and archives (jar, war, zip): a context's document
 * root, or its class path. A name never leads out of the directory it is looked up in.
 */
public class WarClassFinder implements ClassFinder {

  private final Vector entries = new Vector();   // File
  private final Vector archives = new Vector();  // ZipFile, or null for a directory

  /** The path's entries are separated by File.pathSeparator; null is an empty path. */
  public WarClassFinder(String path) {
    for (StringTokenizer st = new StringTokenizer(path == null ? "" : path, File.pathSeparator); st.hasMoreTokens(); ) {
      File f = new File(st.nextToken());
      ZipFile zip = null;
      if (f.isFile()) {
        try {
          zip = new ZipFile(f);
        } catch (IOException e) {
          continue;
        }
      }
      entries.addElement(f);
      archives.addElement(zip);
    }
  }

  public Source getSource(String name) {
    return getSource(name, false);
  }

  /**
   * The file or archive entry of that name, relative to the path's entries; null when none has
   * it or the name is unsafe. searchJarFiles is for the archives of a web application's
   * WEB-INF/lib, which are on its class path already.
   */
  public Source getSource(String name, boolean searchJarFiles) {
    while (name.startsWith("/")) name = name.substring(1);
    for (int i = 0; i < entries.size(); i++) {
      File entry = (File) entries.elementAt(i);
      ZipFile zip = (ZipFile) archives.elementAt(i);
      try {
        if (zip == null) {
          File f = FilenameEncoder.getSafeFile(entry.getPath(), name);
          if (f.isFile()) return new FileSource(f);
        } else {
          ZipEntry ze = zip.getEntry(name);
          if (ze != null && !ze.isDirectory()) return new ZipSource(entry, zip, ze);
        }
      } catch (IOException e) {
        return null;
      }
    }
    return null;
  }

  private static final class ZipSource implements Source {
    private final File archive;
    private final ZipFile zip;
    private final ZipEntry entry;

    ZipSource(File archive, ZipFile zip, ZipEntry entry) {
      this.archive = archive;
      this.zip = zip;
      this.entry = entry;
    }

    public URL getURL() {
      try {
        return new URL("jar:" + archive.toURI().toURL() + "!/" + entry.getName());
      } catch (MalformedURLException e) {
        throw new IllegalArgumentException(entry.getName());
      }
    }

    public InputStream getInputStream() throws IOException {
      return zip.getInputStream(entry);
    }

    public long lastModified() {
      return archive.lastModified();
    }

    public String toString() {
      return archive + "!/" + entry.getName();
    }
  }
}
