package utils;

/**
 * Prints version information.
 *
 */

public class version {

  // Whenever you add a new component to this list you must also add
  // a version string below. In the initializer follow the pattern of
  // labels[n] = componentName; versions[n] = version String
  static String[] labels = new String[1];
  /**
   * Order of the two arrays: labels and versions are parallel, so index n of each must describe
   * the same component.
   */
  static String[] iLabels = null;
  static String[] versions = new String[1];
  // Insert the value for each component here.
  public static String BUILD_VERSION = 
    "5.1.0 Service Pack 9 04/05/2001 14:59:53 #105983";

  static {
    labels[0] = "WebLogic Build";
    versions[0] = BUILD_VERSION;
  }

  public static int getMaxProducts() {
    // The length test is always true, so this returns labels.length whenever labels is non-null.
    if (labels != null && labels.length >= 0) {
      return labels.length;
    }
    else {
      return 0;
    }
  }

  /**
   * An exact case-insensitive match returns its version only when it is non-null; otherwise the
   * search continues. A case-sensitive prefix match, e.g. "WebLogic" for "WebLogic Build", returns
   * at once, even when the version is null.
   */
  public static String getProductVersion(String name) {
    String NOTINSTALLED = "Not installed";  
    int i;
    for (i = 0; i<labels.length; i++) {
      if (labels[i].equalsIgnoreCase(name)) {
	if (versions[i] != null) {
	  return versions[i];
	}
      }
      else if (labels[i].startsWith(name)) {
	 return versions[i];
      }
    }
    return NOTINSTALLED;
  }

  public static void main(String[] args) {
    try {
      System.out.println(getVersions());
      System.out.flush();
    }
    finally {
      System.exit(0);
    }
  }

  public static String getVersions() {
    String properties = "";
    int i;
    for (i = 0; i<labels.length; i++) {
      if (versions[i] != null) {
	properties += labels[i] + ": " + versions[i] + '\n';
      }
      else {
	properties += labels[i] + ": " + "Not installed\n";
      }
    }
    return properties;
  }

}
