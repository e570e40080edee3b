/*
 * Builds the demo inputs the java2com tests share: a temporary folder where SOURCES is compiled
 * once per JVM into classes/, plus jars, name zips and settings files written into the same
 * folder. Every helper goes through dir(), so whichever helper runs first compiles the classes and
 * puts their folder on GenNetClassLoader. runMain starts Main in a child JVM and returns its
 * stdout, stderr and exit code, while captureOut swaps System.out for in-process runs.
 */
package com.lantelio.java2com;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

/**
 * Test inputs: demo classes (plain classes, and one listener interface) compiled once per run,
 * jars, settings files, and starts of Main in a child JVM.
 */
class DemoInput
{
  /**
   * Each row holds a simple class name and a class body. dir() prefixes "package demo; " to each
   * body, so the classes compile as demo.Foo, demo.Point and demo.BarListener. jar() depends on
   * these names matching the class files javac writes, and Foo's field of type Point makes Point
   * reachable from Foo.
   */
  static final String[][] SOURCES = {
    { "Foo", "public class Foo { public static final int MAX = 5; public static final String NAME = \"n\";"
      + " public int count; public Point origin; public int add(int a, int b) { return a + b; } }" },
    { "Point", "public class Point { public int x; }" },
    { "BarListener", "public interface BarListener extends java.util.EventListener { void fired(); }" } };

  /**
   * Stays null until the first dir() call. After that the same folder is reused for the rest of
   * the JVM, so a later file with the same name overwrites an earlier one.
   */
  private static File dir;

  /** The folder with src/, classes/ and the jars; the classes are on the tool's class loader. */
  static synchronized File dir () throws IOException
  {
    // The method is synchronized, so two threads calling it first still compile only once.
    if (dir != null)
      return dir;
    dir = Files.createTempDirectory ("j2c-demo").toFile ();
    File src = new File (dir, "src/demo");
    src.mkdirs ();
    // The javac arguments are "-d" and the output folder in slots 0 and 1, then one source path
    // per SOURCES row, which is why the array is two longer than SOURCES.
    String[] args = new String[SOURCES.length + 2];
    args[0] = "-d";
    args[1] = new File (dir, "classes").getPath ();
    for (int i = 0; i < SOURCES.length; i++)
    {
      File f = new File (src, SOURCES[i][0] + ".java");
      Files.write (f.toPath (), ("package demo; " + SOURCES[i][1]).getBytes (StandardCharsets.UTF_8));
      args[i + 2] = f.getPath ();
    }
    // The three null streams leave javac's messages on the console; any non-zero status is a
    // compile error.
    if (ToolProvider.getSystemJavaCompiler ().run (null, null, null, args) != 0)
      throw new IOException ("demo classes do not compile");
    // classes() calls dir() again, which returns at once because the field is already set, so the
    // call does not recurse.
    GenNetClassLoader.createClassLoader (new String[] { classes () });
    return dir;
  }

  static String classes () throws IOException
  {
    return new File (dir (), "classes").getPath ();
  }

  /** A jar of the demo class files, as javac leaves them. */
  static String jar () throws IOException
  {
    // The jar is written fresh on every call under the same file name; classes() makes sure the
    // class files exist first.
    File jar = new File (dir (), "demo.jar");
    ZipOutputStream zip = new ZipOutputStream (new FileOutputStream (jar));
    for (int i = 0; i < SOURCES.length; i++)
    {
      zip.putNextEntry (new ZipEntry ("demo/" + SOURCES[i][0] + ".class"));
      zip.write (Files.readAllBytes (new File (classes (), "demo/" + SOURCES[i][0] + ".class").toPath ()));
      zip.closeEntry ();
    }
    zip.close ();
    return jar.getPath ();
  }

  /**
   * A zip whose entries are named as the classes themselves: with the class
   * suffix hidden (empty), this is what the tool takes as class names.
   */
  static String nameZip (String name, String[] classNames) throws IOException
  {
    File zipFile = new File (dir (), name);
    ZipOutputStream zip = new ZipOutputStream (new FileOutputStream (zipFile));
    for (int i = 0; i < classNames.length; i++)
    {
      // The entries carry no data, only names, with dots turned into slashes: "demo.Foo" becomes
      // the entry "demo/Foo".
      zip.putNextEntry (new ZipEntry (classNames[i].replace ('.', '/')));
      zip.closeEntry ();
    }
    zip.close ();
    return zipFile.getPath ();
  }

  /** A settings file: input, typelib, options, names, classes (one entry), class path. */
  static File settings (String name, String input, String classPath) throws IOException
  {
    File file = new File (dir (), name);
    // The elements are always in the order input, typelib, options, names, classes, classpath,
    // because the settings reader takes them by position. input and classPath are inserted as
    // given, without escaping.
    String xml = "<?xml version=\"1.0\"?>\n<settings>\n<input>" + input + "</input>\n"
      + "<typelib uuid=\"u\" path=\"p\" name=\"n\"/>\n<options/>\n<names></names>\n"
      + "<classes><entry key=\"demo.Foo\"/></classes>\n<classpath>" + classPath + "</classpath>\n</settings>\n";
    Files.write (file.toPath (), xml.getBytes (StandardCharsets.UTF_8));
    return file;
  }

  /** Runs Main in a child JVM (it calls System.exit); returns stdout, stderr and the exit code. */
  static String[] runMain (File cwd, String... args) throws Exception
  {
    // Four fixed words come before the arguments: the running JDK's java launcher, -cp with this
    // JVM's class path, and Main's class name, so the child loads the same classes as the tests.
    String[] command = new String[args.length + 4];
    command[0] = new File (System.getProperty ("java.home"), "bin/java").getPath ();
    command[1] = "-cp";
    command[2] = System.getProperty ("java.class.path");
    command[3] = Main.class.getName ();
    System.arraycopy (args, 0, command, 4, args.length);
    ProcessBuilder pb = new ProcessBuilder (command).directory (cwd);
    // Stderr goes to a file rather than a pipe, so the child cannot stall on a full stderr pipe
    // while this thread drains only stdout.
    File err = File.createTempFile ("j2c-err", ".txt");
    pb.redirectError (err);
    Process p = pb.start ();
    // Stdout is read to its end before waitFor, so a child that writes more than a pipe holds can
    // still finish.
    String out = read (p.getInputStream ());
    int code = p.waitFor ();
    String errText = new String (Files.readAllBytes (err.toPath ()), StandardCharsets.UTF_8);
    err.delete ();
    // The exit code is turned into a string so all three results fit in one array: [stdout,
    // stderr, code].
    return new String[] { out, errText, "" + code };
  }

  private static String read (InputStream in) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
    in.transferTo (bytes);
    return bytes.toString (StandardCharsets.UTF_8);
  }

  /**
   * Works like Runnable, except that run may throw checked exceptions, so lambdas that click
   * buttons or read files can be passed to captureOut.
   */
  interface Action
  {
    void run () throws Exception;
  }

  /** Runs an action and returns what it printed to System.out. */
  static String captureOut (Action action) throws Exception
  {
    PrintStream old = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
    // Autoflush makes each println reach the buffer at once. The finally block puts the old stream
    // back even when the action throws.
    System.setOut (new PrintStream (bytes, true));
    try {
      action.run ();
    } finally {
      System.setOut (old);
    }
    // Decodes with the default charset, the same one the PrintStream above encodes with, since
    // neither names a charset.
    return bytes.toString ();
  }

  static String readFile (File file) throws IOException
  {
    return new String (Files.readAllBytes (file.toPath ()), StandardCharsets.UTF_8);
  }
}
