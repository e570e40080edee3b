/*
 * AWT frame that collects the input classes, library name, output folder and class path. It routes
 * each button to the static helpers of MainDialog, so both windows share the class path state and
 * the error reporting. Names first analyzes the input, then opens NameChangeDialog on the result
 * with this window's mapping table. Load settings replaces every field and that table from a
 * chosen file.
 */
package com.lantelio.java2com;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Classic main window of the tool (AWT), with the same fields as MainDialog;
 * Names opens NameChangeDialog.
 */
class ClassicMainDialog extends Frame implements ActionListener
{
  TextField inputField = new TextField (40);
  TextField nameField = new TextField (40);
  TextField outputField = new TextField (40);
  TextField classPathField = new TextField (40);
  TextField statusField = new TextField ();
  Button generateButton = new Button (Messages.GENERATE);
  Button namesButton = new Button (Messages.NAMES);
  Button loadButton = new Button (Messages.LOAD_SETTINGS);
  Button licenseButton = new Button (Messages.LICENSE_INFORMATION);
  /**
   * Passed by reference to analyze, generate and the names dialog. loadSettings replaces the whole
   * table, so a dialog opened earlier keeps the old one.
   */
  Hashtable nameMappings = new Hashtable ();

  ClassicMainDialog ()
  {
    super (Messages.MAIN_DIALOG_TITLE);
    Panel labels = new Panel (new GridLayout (4, 1));
    Panel fields = new Panel (new GridLayout (4, 1));
    labels.add (new Label (Messages.JAVA_CLASSES_AND_INTERFACES));
    fields.add (inputField);
    labels.add (new Label (Messages.NAME_OF_GENERATED_IDL_FILE));
    fields.add (nameField);
    labels.add (new Label (Messages.OUTPUT_DIRECTORY));
    fields.add (outputField);
    // The fourth row, the class path field, has an empty label.
    labels.add (new Label (""));
    fields.add (classPathField);
    Panel buttons = new Panel ();
    buttons.add (generateButton);
    buttons.add (namesButton);
    buttons.add (loadButton);
    buttons.add (licenseButton);
    Panel bottom = new Panel (new BorderLayout ());
    bottom.add (buttons, BorderLayout.NORTH);
    bottom.add (statusField, BorderLayout.SOUTH);
    add (labels, BorderLayout.WEST);
    add (fields, BorderLayout.CENTER);
    add (bottom, BorderLayout.SOUTH);
    generateButton.addActionListener (this);
    namesButton.addActionListener (this);
    loadButton.addActionListener (this);
    licenseButton.addActionListener (this);
    addWindowListener (new WindowAdapter () {
      public void windowClosing (WindowEvent e)
      {
        // Closing this window ends the JVM, whatever other windows are open.
        System.exit (0);
      }
    });
    pack ();
  }

  public void actionPerformed (ActionEvent e)
  {
    // Any Exception, checked or not, goes to the status line through MainDialog.report instead of
    // escaping the event thread.
    try {
      // Input and class path are passed as typed, while output and name are trimmed.
      if (e.getSource () == generateButton)
        MainDialog.generate (inputField.getText (), outputField.getText ().trim (), nameField.getText ().trim (),
          classPathField.getText (), statusField, nameMappings);
      else if (e.getSource () == namesButton)
      {
        // Analysis runs first, so a bad input or class path fails before the dialog opens.
        Hashtable classMappings = MainDialog.analyze (inputField.getText (), nameField.getText ().trim (),
          classPathField.getText (), statusField, nameMappings);
        new NameChangeDialog (this, classMappings, nameMappings).setVisible (true);
      }
      else if (e.getSource () == loadButton)
      {
        FileDialog fd = new FileDialog (this, Messages.LOAD_SETTINGS_DIALOG_TITLE, FileDialog.LOAD);
        fd.setVisible (true);
        // getFile returns null when the user cancels, so nothing is loaded.
        if (fd.getFile () != null)
          loadSettings (new File (fd.getDirectory (), fd.getFile ()));
      }
      else if (e.getSource () == licenseButton)
        Main.license.show ();
    } catch (Exception ex) {
      MainDialog.report (ex, statusField);
    }
  }

  /**
   * Fills the fields from a settings file, as Main does in batch.
   */
  void loadSettings (File file) throws IOException
  {
    SettingsDocument settingsDocument = Main.readSettings (new FileInputStream (file));
    String[] typelib = Main.applySettings (settingsDocument);
    // Sets the static class path that MainDialog.setClassPath compares against. A file without a
    // classPath element counts as an empty path.
    MainDialog.classPath = settingsDocument.classPath != null ? settingsDocument.classPath.text : "";
    inputField.setText (settingsDocument.input.text);
    // The result of applySettings is used here as the output folder at index 0 and the library
    // name at index 1.
    outputField.setText (typelib[0]);
    nameField.setText (typelib[1]);
    classPathField.setText (MainDialog.classPath);
    // Replaces the table rather than filling the existing one.
    nameMappings = settingsDocument.valueMap;
    statusField.setText (Messages.translate (Messages.SETTINGS_LOADED_FROM, file));
  }

  /**
   * Entry point for the AWT variant; the frame opens at its packed size.
   */
  public static void main (String[] args)
  {
    new ClassicMainDialog ().setVisible (true);
  }
}
