/*
 * Reads the ';'-separated weblogic.class.path once, at construction, into two parallel vectors:
 * the File of each entry kept and, at the same index, its open ZipFile, or null for a directory.
 * findClass and findResource search the entries in path order, and the first entry that holds the
 * name wins. A class's bytes are read whole and defined with a FileSource of its entry as code
 * source.
 */
package weblogic.boot;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Loads the server classes from the directories and jar files of the ';'-separated
 * weblogic.class.path, after asking the system class loader. Each class is defined in the
 * protection domain of the entry (its code source) it comes from.
 */
public class ServerClassLoader extends ServerSecureClassLoader {

  private final Vector entries = new Vector();  // File
  private final Vector jars = new Vector();     // ZipFile or null, by entry

  public ServerClassLoader() {
    java2 = true;
    String path = System.getProperty("weblogic.class.path", "");
    for (StringTokenizer st = new StringTokenizer(path, ";"); st.hasMoreTokens(); ) {
      String entry = st.nextToken().trim();
      // Empty pieces, as from ';;' or a trailing ';', are skipped.
      if (entry.length() == 0) continue;
      File f = new File(entry);
      ZipFile zip = null;
      // A regular file is opened as a zip, and one that fails to open is dropped from the path. A
      // directory, or a name that does not exist, is kept and searched as a directory.
      if (f.isFile()) {
        try {
          zip = new ZipFile(f);
        } catch (IOException e) {
          continue;
        }
      }
      // Both vectors grow together, so index i names the same entry in each.
      entries.addElement(f);
      jars.addElement(zip);
    }
  }

  protected Class findClass(String name) throws ClassNotFoundException {
    String res = name.replace('.', '/') + ".class";
    for (int i = 0; i < entries.size(); i++) {
      try {
        InputStream in = open(i, res);
        if (in == null) continue;
        byte[] b = readAll(in);
        return secureDefineClass(name, b, 0, b.length, new FileSource((File) entries.elementAt(i)));
      } catch (IOException e) {
        // A read failure in an entry that has the class ends the search instead of trying later
        // entries.
        throw new ClassNotFoundException(name, e);
      }
    }
    throw new ClassNotFoundException(name);
  }

  protected URL findResource(String name) {
    for (int i = 0; i < entries.size(); i++) {
      File entry = (File) entries.elementAt(i);
      ZipFile zip = (ZipFile) jars.elementAt(i);
      try {
        if (zip == null) {
          File f = new File(entry, name);
          if (f.exists()) return f.toURI().toURL();
        } else if (zip.getEntry(name) != null) {
          return new URL("jar:" + entry.toURI().toURL() + "!/" + name);
        }
      } catch (MalformedURLException e) {
        // not a resource this entry can name
      }
    }
    return null;
  }

  private InputStream open(int i, String res) throws IOException {
    ZipFile zip = (ZipFile) jars.elementAt(i);
    if (zip == null) {
      File f = new File((File) entries.elementAt(i), res);
      return f.isFile() ? new java.io.FileInputStream(f) : null;
    }
    ZipEntry ze = zip.getEntry(res);
    return ze == null ? null : zip.getInputStream(ze);
  }

  private static byte[] readAll(InputStream in) throws IOException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
      return out.toByteArray();
    } finally {
      in.close();
    }
  }
}
