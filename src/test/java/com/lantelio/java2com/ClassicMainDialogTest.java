/*
 * Drives ClassicMainDialog through its fields and buttons with synthetic ActionEvents. Before each
 * test Main.main opens the dialog, which is then found among the visible frames. After each test
 * every AWT window is disposed, so no test can find another's dialog. DemoInput supplies the demo
 * classes, zipped name lists and settings files, and captureOut records what a click prints.
 */
package com.lantelio.java2com;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.time.Duration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Main with its classic flag opens ClassicMainDialog; the flag is hidden,
 * so the empty argument is it (needs a display: xvfb-run).
 */
class ClassicMainDialogTest
{
  ClassicMainDialog dialog;

  @BeforeEach
  void open () throws Exception
  {
    // The single empty argument selects the classic dialog.
    Main.main (new String[] { "" });
    Frame[] frames = Frame.getFrames ();
    // If several visible ClassicMainDialog frames exist, the last one found is used.
    for (int i = 0; i < frames.length; i++)
      if (frames[i] instanceof ClassicMainDialog && frames[i].isVisible ())
        dialog = (ClassicMainDialog) frames[i];
    assertTrue (dialog != null);
  }

  @AfterEach
  void close ()
  {
    Window[] windows = Window.getWindows ();
    for (int i = 0; i < windows.length; i++)
      windows[i].dispose ();
  }

  private static void click (Button button)
  {
    // dispatchEvent delivers the event to the button's listeners on the calling thread, so the
    // handler has finished when click returns.
    button.dispatchEvent (new ActionEvent (button, ActionEvent.ACTION_PERFORMED, ""));
  }

  @Test
  void generateWritesTheTypeLibrary (@TempDir File out) throws Exception
  {
    dialog.inputField.setText (DemoInput.nameZip ("foo.zip", new String[] { "demo.Foo" }));
    dialog.nameField.setText ("Foos");
    dialog.outputField.setText (out.getPath ());
    dialog.classPathField.setText (DemoInput.classes ());
    String printed = DemoInput.captureOut (() -> click (dialog.generateButton));
    String idl = DemoInput.readFile (new File (out, "Foos"));
    assertTrue (idl.contains ("demo.Foo") && idl.contains ("demo.Point"));
    // Generation writes the Foos IDL yet also prints a FileNotFoundException naming the output
    // directory, so both are asserted.
    assertTrue (printed.contains ("java.io.FileNotFoundException: " + out.getPath ()), printed);
  }

  @Test
  void namesStopsAtAHiddenLayoutConstraint () throws Exception
  {
    dialog.inputField.setText (DemoInput.nameZip ("point.zip", new String[] { "demo.Point" }));
    dialog.nameField.setText ("Points");
    dialog.classPathField.setText (DemoInput.classes ());
    // The preemptive timeout fails the test instead of letting it hang if the names action blocks.
    String printed = DemoInput.captureOut (() ->
      assertTimeoutPreemptively (Duration.ofSeconds (30), () -> click (dialog.namesButton)));
    assertTrue (printed.contains ("java.lang.IllegalArgumentException: cannot add to layout"), printed);
    // After the layout failure, no dialog may be left showing.
    Window[] windows = Window.getWindows ();
    for (int i = 0; i < windows.length; i++)
      assertFalse (windows[i] instanceof Dialog && windows[i].isVisible ());
  }

  @Test
  void licenceButtonOpensTheLicenceDialog ()
  {
    click (dialog.licenseButton);
    // Main.license is set up by Main.main; the click must make its frame visible.
    assertTrue (Main.license.frame.isVisible ());
  }

  @Test
  void loadingSettingsFillsTheFields () throws Exception
  {
    dialog.loadSettings (DemoInput.settings ("classic.xml", "a.jar", DemoInput.classes ()));
    assertEquals ("a.jar", dialog.inputField.getText ());
    // The settings give no name, so the field shows the text "null".
    assertEquals ("null", dialog.nameField.getText ());
    assertEquals (DemoInput.classes (), dialog.classPathField.getText ());
  }
}
