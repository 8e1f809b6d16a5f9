/*
 * Defines classes from raw bytes, with two paths chosen by the package-visible `java2` flag. When
 * the flag is off, `secureDefineClass` calls the plain `ClassLoader.defineClass`. When it is on,
 * it builds a `CodeSource` for the class's URL and asks `getProtectionDomain` for a
 * `ProtectionDomain`, creating and caching one per code source from the current `Policy`. It then
 * calls the five-argument protected `defineClass` through reflection. The constructor, methods and
 * domains found by reflection are cached in fields on first use. Any reflective failure other than
 * a `LinkageError` prints the stack trace, clears `java2` for all later calls and falls back to
 * the plain path.
 */
package weblogic.boot;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Hashtable;

/**
 * Abstract ClassLoader superclass that supports the secure
 * classloading used by the WebLogic server.
 */

public abstract class ServerSecureClassLoader extends ClassLoader {

  // default to 1.1 behavior (java2 = false)
  boolean java2 = false;
  /**
   * The five-argument `defineClass` taking a `ProtectionDomain`, found on first use of the
   * reflective path and reused afterwards.
   */
  private Method defineClassMethod = null;

  // Java 2 specific methods, looked up through reflection
  private Method getPermissionsMethod       = null;
  /**
   * Both Policy methods are looked up together; `getProtectionDomain` repeats the lookup whenever
   * either is still null.
   */
  private Method getPolicyMethod            = null;
  /**
   * The `ProtectionDomain(CodeSource, PermissionCollection)` constructor, shared by every domain
   * the cache builds.
   */
  private Constructor protDomainConstructor = null;
  /**
   * The `CodeSource(URL, Certificate[])` constructor, found by comparing parameter type names.
   */
  private Constructor codeSourceConstructor = null;

  /**
   * Every new loader starts on the plain `defineClass` path.
   */
  public ServerSecureClassLoader() {

    java2 = false;

  }


  /**
   * Allow derived classes to support new Java2 secure classloading
   */

  public Class secureDefineClass(String name, byte[] b, int off, int len,
                                 Source src)
    throws ClassFormatError {

    // Stays null only on the early return at the missing-constructor check.
    Class result = null;

    if (this.java2) {

      try {

        //  build the protection domain for this class
        
        if (this.codeSourceConstructor == null) {
          // Checking the array type by its binary name avoids loading the Certificate class just
          // to compare it.
          Class cSource = Class.forName("java.security.CodeSource");
          Constructor[] arrayOfConstructors = cSource.getConstructors();
          // find the (URL, Certificate[]) constructor
          for (int i=0; i<arrayOfConstructors.length; i++) {
            Class[] cArray = arrayOfConstructors[i].getParameterTypes();
            if (cArray.length == 2 && 
                cArray[0].getName().equals("java.net.URL") &&
                cArray[1].getName().equals("[Ljava.security.cert.Certificate;"))
            {
              this.codeSourceConstructor = arrayOfConstructors[i];
            }
          }
        }

        // When no constructor matched, the method returns null rather than defining the class.
        if (this.codeSourceConstructor == null) {
          System.out.println("codeSourceConstructor is null?");
          return null;
        }

        URL urlObj      = src.getURL();
        // The code source gets no certificates, so equal URLs give equal code sources and share
        // one cached domain.
        Object codeSrc = this.codeSourceConstructor.newInstance(urlObj,null);
        Object pd       = getProtectionDomain(codeSrc);

        //  classes created by this classloader get put into this
        //  protection domain

        // look up the defineClass method taking a ProtectionDomain
        if (this.defineClassMethod == null) {
          // Loading `ProtectionDomain` here makes an environment without it fail into the
          // `ClassNotFoundException` fallback before any method search.
          Class.forName("java.security.ProtectionDomain");
          Method[] arrayOfMethods = 
            getClass().getSuperclass().getSuperclass().getDeclaredMethods();
          for (int i=0; i<arrayOfMethods.length; i++) {
            if (arrayOfMethods[i].toString().indexOf("defineClass") != -1 &&
                arrayOfMethods[i].toString().indexOf("protected")!=-1) {
              Class cArray[] = arrayOfMethods[i].getParameterTypes();
              if (cArray.length ==5 &&
                  cArray[4].getName().
                  equalsIgnoreCase("java.security.ProtectionDomain")) {
                // Of the protected `defineClass` overloads, only the five-parameter one ending in
                // `ProtectionDomain` is kept.
                this.defineClassMethod = arrayOfMethods[i];
              }
            }
          }
        }
        
        result = (Class)defineClassMethod.invoke(this, new Object[]
          {name, b, new Integer(off), new Integer(len), pd} );
        
        if (result == null) {
          // A null result from the reflective call is reported as a format error for this class
          // name.
          throw new ClassFormatError(name);
        }

      } catch (NoSuchMethodException exc) {
        exc.printStackTrace();
        // Clearing the flag makes this and every later call on this loader skip reflection
        // entirely.
        this.java2 = false;
        return defineClass(name, b, off, len);
      } catch (IllegalAccessException exc) {
        exc.printStackTrace();
        this.java2 = false;
        return defineClass(name, b, off, len);
      } catch (InstantiationException exc) {
        exc.printStackTrace();
        this.java2 = false;
        return defineClass(name, b, off, len);
      } catch (InvocationTargetException exc) {
        // The class itself could not be defined (malformed bytes, a missing superclass): that is
        // this class's failure, and the Java 2 path stays on for the others.
        if (exc.getTargetException() instanceof LinkageError)
          throw (LinkageError) exc.getTargetException();
        // Any other target exception falls back to the plain path like the other reflective
        // failures.
        exc.printStackTrace();
        this.java2 = false;
        return defineClass(name, b, off, len);
      } catch (ClassNotFoundException exc) {
        exc.printStackTrace();
        this.java2 = false;
        return defineClass(name, b, off, len);
      }

    } else {

      result = defineClass(name, b, off, len);

    }

    return result;

  }


  /**
   * Maps each `CodeSource` to its `ProtectionDomain`, so classes from the same URL share one
   * domain; lookups rely on `CodeSource.equals`.
   */
  private Hashtable pdcache = new Hashtable();

  /**
   * Returns null for a null code source; otherwise it returns the cached domain or builds one from
   * the permissions the current Policy grants that source.
   */
  private Object getProtectionDomain(Object codeSource)
    throws
    ClassNotFoundException,
    IllegalAccessException,
    NoSuchMethodException, 
    InstantiationException, 
    InvocationTargetException 
  {

    if (codeSource == null) 
      return null;

    Object pd = pdcache.get(codeSource);

    if (pd == null) {

      // The second lookup inside the lock ensures that two threads missing the cache for the same
      // source build only one domain.
      synchronized (pdcache) {

        pd = pdcache.get(codeSource);

        if (pd == null) {

          if (this.getPermissionsMethod == null ||
              this.getPolicyMethod == null)
            {
              Class policy = Class.forName("java.security.Policy");
              // The parameter type is the code source's runtime class, matching
              // `Policy.getPermissions(CodeSource)`.
              this.getPermissionsMethod = policy.getMethod("getPermissions",
                                                           new Class[] { 
                                                             codeSource.getClass() 
                                                           } );
              this.getPolicyMethod      = policy.getMethod("getPolicy", 
                                                           new Class[] {});
            }

          // `getPolicy` is static and takes no arguments, so both the target and the argument
          // array are null.
          Object currPolicy = this.getPolicyMethod.invoke(null,null);
          Object allPerms = this.getPermissionsMethod.invoke(
                              currPolicy, new Object[] { codeSource });

          Class protDomainClass = Class.forName("java.security.ProtectionDomain");

          if (this.protDomainConstructor == null) {
            this.protDomainConstructor = protDomainClass.getConstructor(
              new Class[] { 
                codeSource.getClass(), 
                Class.forName("java.security.PermissionCollection")
              } );
          }
          
          pd = protDomainConstructor.newInstance(new Object[] { codeSource,
                                                                allPerms });

          // Only non-null domains are cached, so a null result would be rebuilt on the next
          // request.
          if (pd != null)
            pdcache.put(codeSource, pd);

        }
      }
    }
    return pd;

  }


}
