/*
 * Swing main window whose buttons drive the static analyze and generate helpers, which
 * ClassicMainDialog also uses. Both helpers first call setClassPath, which rebuilds the loader
 * only when the path text differs from the last one, then hand the work to Main. Names analyzes
 * the input and opens NameMappingDialog with the generators and this window's table. Load settings
 * refills every field, and any exception reaches the status field through report.
 */
package com.lantelio.java2com;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Main window of the tool (Swing): the input classes, the type library,
 * the output folder and the class path; Generate, Names, settings and licence.
 */
class MainDialog extends JFrame implements ActionListener
{
  JTextField inputField = new JTextField (40);
  JTextField nameField = new JTextField (40);
  JTextField outputField = new JTextField (40);
  JTextField classPathField = new JTextField (40);
  /** Status feedback of the analysis and generation */
  TextField statusField = new TextField ();
  JButton generateButton = new JButton (Messages.GENERATE);
  JButton namesButton = new JButton (Messages.NAMES);
  JButton loadButton = new JButton (Messages.LOAD_SETTINGS);
  JButton licenseButton = new JButton (Messages.LICENSE_INFORMATION);
  /** Name mappings edited by the names dialog */
  Hashtable nameMappings = new Hashtable ();
  /** Class path last given to the class loader */
  static String classPath = "";

  MainDialog ()
  {
    super (Messages.MAIN_DIALOG_TITLE);
    JPanel fields = new JPanel (new GridBagLayout ());
    addRow (fields, Messages.JAVA_CLASSES_AND_INTERFACES, inputField);
    addRow (fields, Messages.NAME_OF_GENERATED_IDL_FILE, nameField);
    addRow (fields, Messages.OUTPUT_DIRECTORY, outputField);
    addRow (fields, "", classPathField);
    JPanel buttons = new JPanel (new GridLayout (1, 4, 4, 4));
    buttons.add (generateButton);
    buttons.add (namesButton);
    buttons.add (loadButton);
    buttons.add (licenseButton);
    JPanel bottom = new JPanel (new BorderLayout ());
    bottom.add (buttons, BorderLayout.NORTH);
    bottom.add (statusField, BorderLayout.SOUTH);
    getContentPane ().add (fields, BorderLayout.CENTER);
    getContentPane ().add (bottom, BorderLayout.SOUTH);
    generateButton.addActionListener (this);
    namesButton.addActionListener (this);
    loadButton.addActionListener (this);
    licenseButton.addActionListener (this);
    // Closing the window ends the JVM.
    setDefaultCloseOperation (EXIT_ON_CLOSE);
    pack ();
  }

  private void addRow (JPanel panel, String label, JTextField field)
  {
    GridBagConstraints gbc = new GridBagConstraints ();
    // Column 0 holds the label and column 1 the field. Only the field gets horizontal weight, so
    // any extra width goes to it.
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridx = 0;
    panel.add (new JLabel (label), gbc);
    gbc.gridx = 1;
    gbc.weightx = 1;
    panel.add (field, gbc);
  }

  public void actionPerformed (ActionEvent e)
  {
    try {
      // Output and name are trimmed, while input and class path go as typed; setClassPath compares
      // that raw text.
      if (e.getSource () == generateButton)
        generate (inputField.getText (), outputField.getText ().trim (), nameField.getText ().trim (),
          classPathField.getText (), statusField, nameMappings);
      else if (e.getSource () == namesButton)
      {
        // If analysis throws, the dialog never opens and the error goes to the status field.
        Hashtable classMappings = analyze (inputField.getText (), nameField.getText ().trim (),
          classPathField.getText (), statusField, nameMappings);
        new NameMappingDialog (this, classMappings, nameMappings).setVisible (true);
      }
      else if (e.getSource () == loadButton)
      {
        // The chooser starts in whatever output folder has been typed so far.
        JFileChooser chooser = new JFileChooser (outputField.getText ());
        chooser.setDialogTitle (Messages.LOAD_SETTINGS_DIALOG_TITLE);
        if (chooser.showOpenDialog (this) == JFileChooser.APPROVE_OPTION)
          loadSettings (chooser.getSelectedFile ());
      }
      else if (e.getSource () == licenseButton)
        Main.license.show ();
    } catch (Exception ex) {
      report (ex, statusField);
    }
  }

  /**
   * Fills the fields from a settings file, as Main does in batch.
   */
  void loadSettings (File file) throws IOException
  {
    SettingsDocument settingsDocument = Main.readSettings (new FileInputStream (file));
    String[] typelib = Main.applySettings (settingsDocument);
    // A settings file without a classPath element gives an empty path. This static value is what
    // setClassPath compares against next.
    classPath = settingsDocument.classPath != null ? settingsDocument.classPath.text : "";
    inputField.setText (settingsDocument.input.text);
    outputField.setText (typelib[0]);
    nameField.setText (typelib[1]);
    classPathField.setText (classPath);
    // Replaces the table, so a names dialog opened before this keeps the old one.
    nameMappings = settingsDocument.valueMap;
    statusField.setText (Messages.translate (Messages.SETTINGS_LOADED_FROM, file));
  }

  /**
   * Analyzes the input for the names dialogs.
   * @return The class generators.
   */
  static Hashtable analyze (String input, String name, String path, TextField status, Hashtable nameMappings)
    throws ClassNotFoundException, IOException
  {
    // Must come before analysis, so the classes load through the loader for this path.
    setClassPath (path);
    return Main.analyzeClasses (input, status, name, nameMappings);
  }

  /**
   * Writes the type library and the wrappers.
   */
  static void generate (String input, String output, String name, String path, TextField status,
    Hashtable nameMappings) throws ClassNotFoundException, IOException
  {
    setClassPath (path);
    Main.writeTypeLibrary (output, input, name, status, nameMappings);
  }

  /** Gives a changed class path to the class loader. */
  static void setClassPath (String path)
  {
    // The same text as last time keeps the current loader and the classes it has already loaded.
    // For example, pressing Generate twice with an unchanged path builds the loader only once.
    if (path.equals (classPath))
      return;
    classPath = path;
    Vector entries = new Vector ();
    // Splits on the platform separator, ';' on Windows and ':' elsewhere. StringTokenizer drops
    // empty entries, so "a.jar;;b.jar" yields two entries.
    StringTokenizer tokens = new StringTokenizer (path, File.pathSeparator);
    while (tokens.hasMoreTokens ())
      entries.addElement (tokens.nextToken ());
    // createClassLoader chains onto the previous loader, so entries from earlier paths stay
    // loadable.
    GenNetClassLoader.createClassLoader ((String[]) entries.toArray (new String[0]));
  }

  static void report (Exception e, TextField status)
  {
    // The status line gets a translated one-line message, and the full stack trace goes to the
    // console.
    status.setText (Messages.translate (Messages.UNEXPECTED_EXCEPTION, e));
    System.out.println (e);
    e.printStackTrace ();
  }

  public static void main (String[] args)
  {
    new MainDialog ().setVisible (true);
  }
}
