/*
 * Keeps one static class loader, which getClassForName uses once it is set. Each createClassLoader
 * call wraps the previous loader in a new URLClassLoader, so class path entries only accumulate,
 * and the new loader is also passed to ThreadContextLoader.
 */
package com.lantelio.java2com;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;

/**
 * Loads the classes to analyze, from the class path of the settings file or
 * the window and from the jar being analyzed.
 */
class GenNetClassLoader
{
  /** Control flag; stays 0. */
  static int controlFlag = 0;

  private static ClassLoader loader = null;

  /**
   * Finds a class by name, with the tool's own loader until a class path is given.
   */
  static Class getClassForName (String name) throws ClassNotFoundException
  {
    // Until a class path has been given, lookup goes through plain Class.forName.
    if (loader == null)
      return Class.forName (name);
    return Class.forName (name, true, loader);
  }

  /**
   * Adds the entries of a class path to the classes already loadable.
   * @param classPath Folders and jar files.
   */
  static void createClassLoader (String[] classPath)
  {
    Vector urls = new Vector();
    for (int i = 0; i < classPath.length; i++)
    {
      // Blank entries are skipped, and entries that cannot form a URL are dropped without notice.
      if (classPath[i].trim ().length() == 0) continue;
      try {
        urls.addElement (new File (classPath[i].trim ()).toURI ().toURL ());
      } catch (MalformedURLException e) {}
    }
    // Chaining to the previous loader keeps classes from earlier class paths visible.
    ClassLoader parent = loader != null ? loader : GenNetClassLoader.class.getClassLoader ();
    loader = new URLClassLoader ((URL[]) urls.toArray (new URL[0]), parent);
    ThreadContextLoader.setContextClassLoader (loader);
  }
}
