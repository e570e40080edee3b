/*
 * Starts Main as a batch tool in a child JVM through DemoInput.runMain and checks its stdout,
 * stderr and exit code, found at r[0], r[1] and r[2]. The working folder is the demo folder or a
 * folder inside it, and that folder decides where a blank input looks for classes.
 */
package com.lantelio.java2com;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The batch starts of Main, each in a child JVM: Main ends with System.exit.
 * The settings keys, the class suffix and the header name are hidden (empty); the tests
 * show how far each start gets with them.
 */
class MainTest
{
  @Test
  void twoArgumentsPrintTheUsage () throws Exception
  {
    // Two arguments are not taken as a settings path: usage goes to stdout, stderr stays empty and
    // Main exits with 0.
    String[] r = DemoInput.runMain (DemoInput.dir (), "a", "b");
    // the usage text is hidden: one empty line
    assertEquals (System.lineSeparator (), r[0]);
    assertEquals ("", r[1]);
    assertEquals ("0", r[2]);
  }

  @Test
  void missingSettingsFileGivesItsMessageAndEnds () throws Exception
  {
    // For a settings path that does not exist, Main prints nothing on stdout, one line on stderr,
    // and exits with 1.
    String[] r = DemoInput.runMain (DemoInput.dir (), new File (DemoInput.dir (), "none.xml").getPath ());
    assertEquals ("", r[0]);
    assertEquals (System.lineSeparator (), r[1]);
    assertEquals ("1", r[2]);
  }

  @Test
  void settingsWithJarQueueTheEntriesWithTheirSuffix () throws Exception
  {
    // The jar holds demo/Foo.class, demo/Point.class and demo/BarListener.class, so each entry
    // becomes a dotted name that still ends in ".class".
    File settings = DemoInput.settings ("jar.xml", DemoInput.jar (), DemoInput.classes ());
    String[] r = DemoInput.runMain (DemoInput.dir (), settings.getPath ());
    // the hidden class suffix removes nothing: "demo.X.class" is not a class name
    assertTrue (r[0].matches ("(?s)java.lang.ClassNotFoundException: demo\\.\\w+\\.class\\R.*"), r[0]);
    assertEquals ("1", r[2]);
  }

  @Test
  void settingsWithBlankInputAnalyseTheCurrentFolder () throws Exception
  {
    // the class suffix is hidden, so each file of the folder is taken as a class name
    File folder = new File (DemoInput.dir (), "current");
    folder.mkdir ();
    Files.write (new File (folder, "demo.Foo").toPath (), new byte[0]);
    Files.write (new File (folder, "demo.Point").toPath (), new byte[0]);
    // A blank input of " " makes Main scan its working folder, which runMain sets to folder.
    File settings = DemoInput.settings ("blank.xml", " ", DemoInput.classes ());
    String[] r = DemoInput.runMain (folder, settings.getPath ());
    // both classes (found on the settings' class path) are analysed; the output path
    // read under a hidden key is "null", which does not exist
    assertFalse (r[0].contains ("Exception: demo"), r[0]);
    // their analysis prints (hidden, empty) lines before the one of the type library
    assertTrue (r[0].startsWith (System.lineSeparator () + System.lineSeparator ()), r[0]);
    // Building the path with File.separator makes the expected text match on any platform.
    assertTrue (r[0].contains ("java.io.FileNotFoundException: null" + File.separator + "null"), r[0]);
    assertEquals ("1", r[2]);
  }
}
