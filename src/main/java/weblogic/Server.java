package weblogic;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This class is used to load the <code>weblogic.t3.srvr.T3Srvr</code>
 * class, and call its <code>main</code> method. It uses a special
 * class loader to load the server classes. The server classes are taken
 * from the system property <code>weblogic.class.path</code>, unless it is
 * undefined. If it is undefined this class assumes that the classes are in the 
 * CLASSPATH and will load them in the usual manner.
 * <p>
 * When these classes are found to be in the the system property
 * <code>weblogic.class.path</code>, the class loader to be used can be
 * specified with the <code>-Dweblogic.class.loader=loader.class.name</code>
 * option. Default class loader class is <code>ServerClassLoader</code>.
 */

public final class Server {
  
  private final static boolean debug = false;
  private final static boolean verbose = false;
  private static ClassLoader loader = null;
  private static Object t3Srvr = null;
  private static Thread deathThread;

  static Class stringArrayClass;
  static Class stringClass;

  public Server() {
  }

  //---------------------------------------------------------------------
  // getLoader
  //
  // Return the server class loader if it is a ServerClassLoader.
  //---------------------------------------------------------------------

  public static weblogic.boot.ServerClassLoader getLoader()
  {
    if (loader instanceof weblogic.boot.ServerClassLoader)
      return (weblogic.boot.ServerClassLoader)loader;
    else
      return null;
  }

  /**
   * Without a ServerClassLoader, including when a different loader type was configured, classes
   * come from the caller's loader via Class.forName.
   */
  public static Class loadClass(String cls) throws ClassNotFoundException
  {
    if (getLoader() != null)
      return getLoader().loadClass(cls);
    else
      return Class.forName(cls);
  }

  //---------------------------------------------------------------------
  // main
  //---------------------------------------------------------------------

  public static void main(String[] args) {
    main(args, "t3.log", "");
  }

  /**
   * The security manager is installed before anything else. Without weblogic.class.path the server
   * classes are used from the normal classpath; with it they go through a separate loader.
   */
  public static void main(String[] args, String dblog, String dbOptions) {

    // Start the appropriate security manager
    System.setSecurityManager(new weblogic.boot.ServerSecurityManager());

    // Get system properties
    Properties prop = System.getProperties();
    String webLogicClassPath = (String) prop.get("weblogic.class.path");

    if(webLogicClassPath == null) {
      // weblogic.class.path is not set at command line,
      // this means the server is coming up as a regular server
      // so start the server statically 
      startServerStatically(args, dblog, dbOptions);
      return;
    }

    // weblogic.class.path was found, will have to load
    // server dynamically.

    // check if server is trying to load a file
    // if file, get the contents of the file and set it as 
    // the weblogic.class.path

    if(webLogicClassPath.trim().startsWith("@")) {       
      try {
        BufferedReader inputStream = null;
        // Drops the leading '@' and the last character, so the value must end with ';'. For
        // example, "@foo.classpath;" reads the file "foo.classpath".
        String path = webLogicClassPath.substring(1, (webLogicClassPath.length() - 1));
        
        inputStream = new BufferedReader(new FileReader(path));
        String str = "";
        String tmp;
        // Lines are joined with no separator, so entries split across lines must still be
        // separated by ';' in the file.
        while ((tmp = inputStream.readLine()) != null)
          str += tmp;
        inputStream.close();
            
        if (str.trim().length()==0) {
          startupFailure("File is empty. No server class path specified.");
        }
        
        // replace the value of weblogic.class.path with the 
        // contents of the file
        prop.put("weblogic.class.path", str);
        // The file contents replace the property, so getClassPathURLs later reads the path list
        // rather than the "@file" form.
        System.setProperties(prop);
      }
      catch (Throwable e) {
        startupFailure("weblogic.class.path associated file doesn't seem " +
                       "to exist. Make sure the filename and path are " +
                       "correct. Use only one file for loading weblogic " +
                       "class path. Start with '@' and end with ';' . " +
                       "Eg: -Dweblogic.class.path=@foo\\bar.classpath;",e);
      }
    }
    
    startServerDynamically(args, dblog, dbOptions);
  }

  // weblogic.class.path is ON, so try and start the server
  // dynamically
  public static void startServerDynamically(Object [] args, String dblog, String dbOptions) {
    
    Class serverMain = null;

    try {
      // check if there are server classes in the same classpath.
      // if so, we're doomed - we'll have two sets of the classes
      // loaded (ambiguity between which gets used).
      
      serverMain = Class.forName("weblogic.t3.srvr.T3Srvr");
      // Finding T3Srvr on the system classpath is fatal here, because two copies of the server
      // classes would be loaded. startupFailure exits, so the normal path is the
      // ClassNotFoundException below.
      startupFailure("Trying to start the server dynamically, " +
                     "specifying weblogic.class.path, but regular (non-boot) " +
                     "server classes found in Java -classpath.");
  
    }
    catch (ClassNotFoundException e1)
      {
        // expected: no server classes in the system class path
      }
  
    String serverClass = "weblogic.t3.srvr.T3Srvr";
  
    try {

      // Get system properties
      System.getProperties();
      
      // Use the weblogic.class.loader system property to
      // find the name of a class loader class
      loader = getServerClassLoader();

      // Load the server main class
      serverMain = loader.loadClass(serverClass);

      // Arguments go in the order of main(String[], String, String). Although declared Object[],
      // args must be a real String[] for the reflective call to match the first parameter.
      getMainMethod(serverMain).invoke(null, args, dblog, dbOptions);
    }
    catch (Throwable t)
      {
        startupFailure(t);
      }
    
    try
      {
        // Blocks in waitForDeath until the server stops. An explicit exit follows because
        // non-daemon threads may still keep the VM alive.
        t3Srvr = getGetT3SrvrMethod(serverMain).invoke(null);
        // Wait for normal death
        getWaitForDeathMethod(serverMain).invoke(t3Srvr);
        // There must be some non-daemon threads running, like
        // in the debugger, so exit with a 0 status code to indicate that
        // all is well
        System.exit(0);
      }
    catch (Throwable t)
      {
        t.printStackTrace();
        System.exit(1);
      }
  } // end startServerDynamically

  
  // weblogic.class.path is OFF,
  // so start the server statically
  private static void startServerStatically(String[] args, String dblog, String dbOptions) {
    // Here we perform a check to make sure that the property
    // weblogic.system.disableWeblogicClassPath is set.  Only when this
    // property is set can we know that the user has a copy of weblogic.jar
    // (or an equivalent) in his CLASSPATH
    boolean disableWeblogicClassPath =
        Boolean.getBoolean("weblogic.system.disableWeblogicClassPath");
    if(disableWeblogicClassPath)
      ; /* OK, do nothing */
    else
      startupFailure(
          "\n" +
          "Cannot start server because weblogic.class.path is enabled and the\n" +
          "Weblogic classes are not in the weblogic.class.path.  Please alter\n" +
          "the weblogic.class.path to include the Weblogic classes or set\n" +
          "weblogic.system.disableWeblogicClassPath=true to allow classes to\n" +
          "be loaded from the java CLASSPATH.\n" +
          "NOTE:  Doing so will disable EJB hot deploy and should only be\n" +
          "done on platforms as specified in the documentation."
        );
  
    try {
      weblogic.t3.srvr.T3Srvr.main(args, dblog, dbOptions);
    } catch (Throwable t) {
      startupFailure(t);
    }
    ( weblogic.t3.srvr.T3Srvr.getT3Srvr() ).waitForDeath();
    System.exit(0);
  }

  private static java.net.URL [] getClassPathURLs()
  {

    String classPath = System.getProperty("weblogic.class.path");

    // Entries are split on ';' only, not on the platform path separator.
    StringTokenizer st = new StringTokenizer(classPath, ";");

    // Get the java.class.path so we can append it to this new property...
    String javaClassPath = System.getProperty("java.class.path");

    // Each entry is appended after the existing classpath, e.g. java.class.path "a.jar" with
    // weblogic.class.path "b;c" becomes "a.jar;b;c;".
    String newClassPath = javaClassPath+";";

      java.net.URL []array = new java.net.URL[st.countTokens()];
      int n = 0;

      while (st.hasMoreTokens()) {
        String target = st.nextToken();

        java.io.File theFile = new java.io.File(target);
        
        try {
          // File.toURL is called reflectively. Any failure prints a message and skips the entry,
          // and n does not advance for it.
          java.lang.reflect.Method method = theFile.getClass().getMethod("toURL", null);
          Object object = method.invoke(theFile, null);
          array[n++] = (java.net.URL)object;
        } catch (Exception e) {
          System.out.println("<ClassLoader><E>Reflection problem or not an URL, " + 
                             "skipping --- " + e.getMessage() + " --- " + target);
        }


        // Tack each weblogic.class.path entry onto java.class.path so that
        // when we replace java.class.path, we have the base application
        // plus the server class path pieces.

        newClassPath += target+";";


      System.out.println("<SecurityManager><I> ClassPath URL '" + array[n-1] + "'");
      }

      // Force the creation of a property set if it doesn't exist...
      Properties p = System.getProperties();
      // replace java.class.path with the original + the CLASSPATH
      p.put("java.class.path", newClassPath);

      System.setProperties( p );

      Properties pp = System.getProperties();
      System.out.println("<ClassLoader><I> java.class.path now = " + pp.getProperty("java.class.path"));

      return array;
  }

  /**
   * Returns the public constructor taking a single URL[]. When none exists it prints the stack
   * trace and returns null.
   */
  private static java.lang.reflect.Constructor findURLConstructor(Class loaderClass) {
    java.lang.reflect.Constructor constructor = null;
    java.net.URL [] urls;
    
    try {
      Class [] cons = new Class[1];
      urls = new java.net.URL[1];
      cons[0] = urls.getClass();
      constructor = loaderClass.getConstructor(cons);
    }catch (NoSuchMethodException nse) {
      nse.printStackTrace();
    }
    return constructor;
  }

  // General routine to instantiate a ClassLoader.

  private static ClassLoader getServerClassLoader() {
    ClassLoader loader = null;
    String loaderClassName =
      System.getProperty("weblogic.class.loader",
			 "weblogic.boot.ServerClassLoader");
    
    // Load the specified loader
    Class loaderClass = null;
    try {
      // Once a server loader exists, the loader class is resolved through it rather than the
      // system classpath.
      if (Server.loader != null)
	{
	  loaderClass = Server.loader.loadClass(loaderClassName);
	}
      else
	{
	  loaderClass = Class.forName(loaderClassName);
	}
    } catch (ClassNotFoundException e) {
      System.err.println("<ClassLoader><E>Class Loader class " + loaderClassName +
			  " not found.");
    } catch (NoClassDefFoundError e) {
      System.err.println("<ClassLoader><E>Class Loader class " + loaderClassName +
			  " not found: " + e);
    }

    if (loaderClass != null) {
      try {
        Object loaderInstance = null;

        // URLClassLoader has no no-argument constructor, so it is built from the
        // weblogic.class.path URLs. Any other loader class needs a public no-argument constructor.
        if (loaderClass.getName().equals("java.net.URLClassLoader")) {
          java.net.URL [] urls = getClassPathURLs();

          java.lang.reflect.Constructor cons = findURLConstructor(loaderClass);
          if (cons != null) {
            Object [] vargs = new Object[1];
            vargs[0] = urls;

            loaderInstance = cons.newInstance(vargs);
          }
          
        } else {
          loaderInstance = loaderClass.newInstance();
        }

	if (loaderInstance instanceof java.lang.ClassLoader) {
	  loader = (java.lang.ClassLoader)loaderInstance;
	} else {
	  System.err.println("<ClassLoader><E>Class Loader class " + loaderClassName +
			      " not a subclass of ClassLoader");
	}
      } catch (Throwable t) {
	System.err.println("<ClassLoader><E>Error instantiating class loader class " +
			    loaderClassName);
	t.printStackTrace();
      }
    }

    // The result is never null: any failure above falls back to a new ServerClassLoader.
    if (loader == null)
      loader = new weblogic.boot.ServerClassLoader();

    return loader;
  }


  // General routine to instantiate a SecurityManager.

  private static SecurityManager getSecurityManager() {
    return getSecurityManager(null);
  }

  private static SecurityManager getSecurityManager(ClassLoader loader) {
    SecurityManager sm = null;
    String smClassName = null; 
     smClassName = "weblogic.boot.ServerSecurityManager";

    // Load the specified loader
    Class smClass = null;
    try {
      smClass = (loader != null) ? loader.loadClass(smClassName) :
                                   Class.forName(smClassName);
    } catch (ClassNotFoundException e) {
      System.err.println("<SecurityManager><E>Security manager class " + smClassName +
			  " not found.");
    } catch (NoClassDefFoundError e) {
      System.err.println("<SecurityManager><E>Security manager class " + smClassName +
			  " not found: " + e);
    }

    if (smClass != null) {
      try {
	Object smInstance = smClass.newInstance();
	if (smInstance instanceof SecurityManager) {
	  sm = (java.lang.SecurityManager)smInstance;
	} else {
	  System.err.println("<SecurityManager><E>Security manager class " + smClassName +
			      " not a subclass of SecurityManager");
	}
      } catch (Throwable t) {
	System.err.println("<SecurityManager><E>Error instantiating security manager class " +
			    smClassName);
	t.printStackTrace();
      }
    } 

    // Like the class loader, this always returns a manager and falls back to ServerSecurityManager
    // on any failure.
    if (sm == null)
      sm = new weblogic.boot.ServerSecurityManager();

    return sm;
  }

  private static Method getGetT3SrvrMethod(Class serverMain)
    throws NoSuchMethodException {
    
    return serverMain.getMethod("getT3Srvr", null);
  }
  
  private static Method getMainMethod(Class serverMain)
    throws NoSuchMethodException {
    
    // Matches main(String[], String, String). The Class objects are cached in static fields after
    // the first lookup.
    Class [] classes = new Class[3];
    classes[0] = stringArrayClass != null 
      ? stringArrayClass : (stringArrayClass = classForName("[Ljava.lang.String;"));
    classes[1] = stringClass != null 
      ? stringClass : (stringClass = classForName("java.lang.String"));
    classes[2] = stringClass != null 
      ? stringClass : (stringClass = classForName("java.lang.String"));
    return serverMain.getMethod("main", classes);
  }
  
  private static Method getWaitForDeathMethod(Class serverMain)
    throws NoSuchMethodException {
    return serverMain.getMethod("waitForDeath", null);
  }

  private static Method getRequestShutdownMethod(Class serverMain, Class [] parameters)
    throws NoSuchMethodException {
    return serverMain.getMethod("requestShutdown", parameters);
  }

  private static Method getGetSystemUserMethod(Class serverMain)
    throws NoSuchMethodException {
    return serverMain.getMethod("getSystemUser", null);
  }

  private static Method getGetRealmMethod(Class serverMain)
    throws NoSuchMethodException {
    Class [] classes = new Class[1];
    classes[0] = stringClass != null
      ? stringClass : (stringClass = classForName("java.lang.String"));
    return serverMain.getMethod("getRealm", classes);
  }

  private static Method getGetUserMethod(Class serverMain)
    throws NoSuchMethodException {
    Class [] classes = new Class[1];
    classes[0] = stringClass != null
      ? stringClass : (stringClass = classForName("java.lang.String"));
    return serverMain.getMethod("getUser", classes);
  }
  
  /**
   * The start and stop methods are only for use on NT systems.
   *
   * This is the way that the NT service will instantiate the server.
   *
   */
  public static void start(String [] args) throws Exception {
    deathThread = new Thread(new NTServiceHelper(args), "Wait For Death");
    deathThread.start();
  }     
  
  /**
   * With no loader the server classes are called directly. Otherwise every class, including
   * Principal, is loaded through the loader so the reflective parameter types match the server's
   * own classes.
   */
  public static void stop() throws Exception {
    if (loader == null) {
      stopStatically();
    } else {
      Object serverMain = null;
      Object systemUser = null;
      Object realm = null;
      Object user = null;
      try {
	serverMain = loader.loadClass("weblogic.t3.srvr.T3Srvr");
	systemUser = getGetSystemUserMethod((Class)serverMain).invoke(t3Srvr);
	// The realm is looked up by the fixed name "weblogic", and the system user's Principal is the
	// one passed to requestShutdown.
	realm = getGetRealmMethod(loader.loadClass("weblogic.security.acl.Realm")).invoke(null, "weblogic");
	user = getGetUserMethod(loader.loadClass("weblogic.security.acl.BasicRealm")).invoke(realm, new Object [] {systemUser });
	Class [] principalClasses = new Class[1];
	principalClasses[0] = loader.loadClass("java.security.Principal");
	getRequestShutdownMethod((Class)serverMain, principalClasses).invoke(t3Srvr, new Object [] { user });
      } catch (Throwable t) {
	t.printStackTrace();
	// A failed shutdown request returns at once, without waiting on deathThread.
	return;
      }
    }
    //Wait for death to finish before leaving the stop method
    deathThread.join(5000);
  }

  
  public static void stopStatically() throws Exception {
    
    weblogic.t3.srvr.T3Srvr.getT3Srvr().requestShutdown(weblogic.security.acl.Realm.getRealm("weblogic").getUser(weblogic.t3.srvr.T3Srvr.getT3Srvr().getSystemUser()));
  }
  
  public String toString() {
    return "WebLogic Server";
  }
  
  private static void startupFailure(String msg) {
    startupFailure(msg, null);
  }
  
  private static void startupFailure(Throwable t) {
    startupFailure(null, t);
  }
  
  /**
   * Always ends the VM with status 1. It prints the message after any stack traces and unwraps one
   * level of ExceptionInInitializerError and InvocationTargetException.
   */
  private static void startupFailure(String msg, Throwable t) {
    System.err.println("***************************************************************************");
    System.err.println("The WebLogic Server did not start up properly.");
    Throwable targetException = null;
    if (t != null) {
      System.err.println("Exception raised: " + t);
      t.printStackTrace();
      if (t instanceof ExceptionInInitializerError) {
	t = ((ExceptionInInitializerError)t).getException();
	System.err.println("With nested exception: " + t);
	t.printStackTrace();
      }
      if (t instanceof java.lang.reflect.InvocationTargetException) {
	targetException = ((java.lang.reflect.InvocationTargetException)t).getTargetException();
	if (targetException != null) {
	  targetException.printStackTrace();
	  if (targetException instanceof ExceptionInInitializerError) {
	    Throwable t2 = ((ExceptionInInitializerError)targetException).getException();
	    System.err.println("With nested exception: " + t2);
	    t2.printStackTrace();
	  }
	} else {
	  System.err.println("no target exception");
	}
      } 
    }
    if (msg != null) {
      System.err.println("Reason: " + msg);
    }
    System.err.println("***************************************************************************");
    System.exit(1);
  }

  /**
   * Looks up a class by name, turning a missing class into an error.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
