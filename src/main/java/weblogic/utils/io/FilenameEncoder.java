package weblogic.utils.io;

import java.io.File;
import java.io.IOException;

public final class FilenameEncoder {

  private FilenameEncoder() {}

  /** A name that would lead out of its directory. */
  public static class UnsafeFilenameException extends IOException {
    public UnsafeFilenameException(String msg) {
      super(msg);
    }
  }

  /** The file at the relative path under the directory; refused when it would lie outside. */
  public static File getSafeFile(String dir, String relPath) throws IOException {
    if (relPath.indexOf('\0') >= 0) throw new UnsafeFilenameException(relPath);
    File root = new File(dir).getCanonicalFile();
    File f = new File(root, relPath);
    String canonical = f.getCanonicalPath();
    if (!canonical.equals(root.getPath()) && !canonical.startsWith(root.getPath() + File.separator)) {
      throw new UnsafeFilenameException(relPath + " lies outside " + root);
    }
    return f;
  }
}
