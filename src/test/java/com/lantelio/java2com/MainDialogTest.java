/*
 * Starts the GUI the way a user does, by calling Main.main with no arguments, then finds the
 * visible MainDialog among the frames and works its fields and buttons. doClick runs each button's
 * action on this thread, and captureOut records what Main prints. The tests then assert on the
 * files written, the exception lines printed and the windows left open. Static state in Main, such
 * as typelibUuid and license, carries over between tests in this JVM.
 */
package com.lantelio.java2com;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.time.Duration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Main with no argument opens MainDialog (needs a display: xvfb-run). */
class MainDialogTest
{
  MainDialog dialog;

  @BeforeEach
  void open () throws Exception
  {
    Main.main (new String[0]);
    // The search relies on main having shown the dialog before it returns.
    Frame[] frames = Frame.getFrames ();
    for (int i = 0; i < frames.length; i++)
      if (frames[i] instanceof MainDialog && frames[i].isVisible ())
        dialog = (MainDialog) frames[i];
    assertTrue (dialog != null);
  }

  @AfterEach
  void close ()
  {
    // Disposes every window, including the licence frame and any dialog a test opened, so the next
    // search finds only the new MainDialog.
    Window[] windows = Window.getWindows ();
    for (int i = 0; i < windows.length; i++)
      windows[i].dispose ();
  }

  @Test
  void generateWritesTheTypeLibrary (@TempDir File out) throws Exception
  {
    // The input is a zip of class names; demo.Foo is then loaded from the class path set two lines
    // below.
    dialog.inputField.setText (DemoInput.nameZip ("foo.zip", new String[] { "demo.Foo" }));
    dialog.nameField.setText ("Demo");
    dialog.outputField.setText (out.getPath ());
    dialog.classPathField.setText (DemoInput.classes ());
    String printed = DemoInput.captureOut (() -> dialog.generateButton.doClick ());
    // The type library is written into the output folder under the name typed in nameField.
    String idl = DemoInput.readFile (new File (out, "Demo"));
    assertTrue (idl.contains (Main.typelibUuid));
    // Point, the type of a field of Foo, is analysed and written with it
    assertTrue (idl.contains ("demo.Foo") && idl.contains ("demo.Point"));
    // the header's file name is hidden: it names the output folder itself
    assertTrue (printed.contains ("java.io.FileNotFoundException: " + out.getPath ()), printed);
  }

  @Test
  void namesStopsAtAHiddenLayoutConstraint () throws Exception
  {
    dialog.inputField.setText (DemoInput.nameZip ("foo.zip", new String[] { "demo.Foo" }));
    dialog.nameField.setText ("Demo");
    dialog.classPathField.setText (DemoInput.classes ());
    // The preemptive timeout stops the test if namesButton blocks, for example in a modal dialog.
    // The outer capture still keeps whatever was printed.
    String printed = DemoInput.captureOut (() ->
      assertTimeoutPreemptively (Duration.ofSeconds (30), () -> dialog.namesButton.doClick ()));
    // ClassMappingPanel (in ClassPropertyPanel) adds its table under a hidden BorderLayout constraint
    assertTrue (printed.contains ("java.lang.IllegalArgumentException: cannot add to layout"), printed);
    Window[] windows = Window.getWindows ();
    for (int i = 0; i < windows.length; i++)
      assertFalse (windows[i] instanceof Dialog && windows[i].isVisible ());
  }

  @Test
  void licenceButtonOpensTheLicenceDialog ()
  {
    // Main.license is the licence dialog held in Main's static field. Since no code has been
    // typed, saving stays disabled.
    dialog.licenseButton.doClick ();
    assertTrue (Main.license.frame.isVisible ());
    assertTrue (!Main.license.saveButton.isEnabled ());
  }

  @Test
  void loadingSettingsFillsTheFields () throws Exception
  {
    File settings = DemoInput.settings ("window.xml", "in.jar", DemoInput.classes ());
    // loadSettings fills the fields from the file. It also sets Main.typelibUuid and the class
    // name cache, and other tests in this JVM will see those values.
    dialog.loadSettings (settings);
    assertEquals ("in.jar", dialog.inputField.getText ());
    assertEquals (DemoInput.classes (), dialog.classPathField.getText ());
    // uuid, path and name are read under hidden (empty) keys
    assertEquals ("null", Main.typelibUuid);
    assertEquals ("null", dialog.outputField.getText ());
    assertEquals ("null", dialog.nameField.getText ());
    assertTrue (ComWrapperGenerator.getClassNameCache ().containsKey ("null"));
  }
}
