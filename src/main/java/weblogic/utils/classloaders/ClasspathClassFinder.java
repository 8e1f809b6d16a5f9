package weblogic.utils.classloaders;

import weblogic.servlet.internal.WarClassFinder;

/**
 * Finds classes and resources along a class path: directories and archives separated by
 * File.pathSeparator.
 */
public class ClasspathClassFinder extends WarClassFinder {

  public ClasspathClassFinder(String classpath) {
    super(classpath);
  }
}
