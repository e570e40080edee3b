package com.lantelio.java2com;

import com.lantelio.jintegra.Uuid;
import com.lantelio.jintegra.Version;

import java.awt.TextField;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PushbackReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * <p>Main class of the Java to COM converter.
 *
 * <p>With no parameter, {@link MainDialog} is shown. With one parameter,
 * either {@link ClassicMainDialog} is shown or the parameter is taken as
 * a settings file, which is processed without any dialog.
 */
public class Main
{

  private static final String EMPTY = "";

  /**
   * Help message for usage of this program.
   */
  private final static String USAGE_MESSAGE = Messages.translate (Messages.MAIN_HELP_MESSAGE, Version.getVersion ());

  public static Vector classesToAnalyze;
  public static Hashtable classesAnalyzed;

  /**
   * Generated typelib uuid.
   */
  public static String typelibUuid = new StringBuffer().append(new Uuid()).append("").toString();

  /**
   * Classes that are written as structs.
   */
  public static Vector structClasses = new Vector();

  /**
   * Licence data, written into the generated header.
   */
  static LicenseDialog license = new LicenseDialog();

  /**
   * Whether the name mappings of all analyzed classes are saved.
   */
  public static boolean mapAll = false;

  /**
   * Reads the list of struct classes, separated by ';', from a system property.
   */
  static {
  	try {
  		mapAll = System.getProperty (decodeString (""))!=null;
  		String structClassesList = System.getProperty (decodeString (""));
  		if (structClassesList!=null)
  		{
	  		int pos = structClassesList.indexOf (';');
	  		for (boolean done = false; !done;)
	  			if (pos == -1)
	  			{
	  				try {
			  			Class structClass = GenNetClassLoader.getClassForName (structClassesList);
				  		structClasses.addElement (structClass);
			  		} catch (ClassNotFoundException e) {}
	  				done = true;
	  			} else {
	  				String className = structClassesList.substring (0, pos);
	  				try {
			  			Class structClass = GenNetClassLoader.getClassForName (className);
				  		structClasses.addElement (structClass);
			  		} catch (ClassNotFoundException e) {}
	  				structClassesList = structClassesList.substring (pos+1);
	  				pos = structClassesList.indexOf (';');
	  			}
  		}
  	} 
  	catch (Exception e) {}
  }
  
  /**
   * Main method.
   * @param args Argument list.
   */
  public static void main (final String[] args) throws ClassNotFoundException, IOException
  {
  	if (args.length==0) // no parameter
    {
      MainDialog.main(args);
    } else
    if (args.length==1)
    {
      if (args [0].equals (decodeString ("")))
        ClassicMainDialog.main(args);
      else
      {
        try {
          File file = new File (args [0]);
          if (!file.exists ())
          {
            System.err.println (Messages.SETTINGS_FILE_NOT_EXIST);
            System.exit(1);
          }
          String fileName = file.getPath();
          FileInputStream inputStream = new FileInputStream (file);
          String lowerName = fileName.toLowerCase ();
          if (lowerName.endsWith (decodeString ("")))
          {
            // it is a settings file
            SettingsDocument settingsDocument = readSettings (inputStream);
            if (settingsDocument.input.text.length() == 0)
            {
           		System.err.println (Messages.SETTINGS_FILE_NOT_EXIST_OR_CORRUPTED);
           		System.exit(1);
            }

            String[] typelib = applySettings (settingsDocument);
            writeTypeLibrary(
              typelib[0],
              settingsDocument.input.text,    // jar file
              typelib[1],
              null,  // text field for status feedback
              settingsDocument.valueMap);
          } else {
            return;
          }
        } catch (Exception e) {
          System.out.println (e);
          e.printStackTrace();
          System.exit (1);
        }
        System.exit (0);
      }
    } 
    else System.out.println (USAGE_MESSAGE);
  }

  /**
   * Reads a settings file.
   * @param inputStream The settings file.
   * @return The settings document.
   */
  static SettingsDocument readSettings (InputStream inputStream) throws IOException
  {
    PushbackReader pReader = new PushbackReader (new InputStreamReader (inputStream), 2);
    XmlElement xmlDocument = new XmlElement (pReader);
    pReader.close ();
    return new SettingsDocument (xmlDocument);
  }

  /**
   * Takes the typelib uuid, the class path and the entry map of a settings document.
   * @param settingsDocument The settings document.
   * @return Output path and name of the type library.
   */
  static String[] applySettings (SettingsDocument settingsDocument)
  {
    typelibUuid = new StringBuffer().append(settingsDocument.typelib.attributes.get (decodeString (""))).append("").toString();

    if (settingsDocument.classPath != null)
    {
   		Vector entries = new Vector ();
      StringTokenizer tokens = new StringTokenizer (settingsDocument.classPath.text, "");

      while (tokens.hasMoreTokens())
      	entries.add (tokens.nextToken());
      GenNetClassLoader.createClassLoader ((String[]) entries.toArray(new String[0]));
    }
    // mapping tab
    ComWrapperGenerator.setClassNameCache (settingsDocument.entryMap);
    return new String[] {
      new StringBuffer().append(settingsDocument.typelib.attributes.get (decodeString (""))
      ).append("").toString(),
      new StringBuffer().append(settingsDocument.typelib.attributes.get (decodeString ("")))
      .append("").toString()
    };
  }


  /**
   * Analyze classes for building the type library.
   * @param jarFileName Name of jar file to analyze.
   * @param statusField The text field for status feedback.
   * @param typelibName Name of type library.
   * @param valueMap Hash table with internal values from mapping pane.
   * @return Hash table with created wrapper class generators.
   */
  static Hashtable analyzeClasses (final String jarFileName,
         final TextField statusField,
         final String typelibName,
         final Hashtable valueMap)
    throws ClassNotFoundException, IOException
  {
    // set the value map in the generator
    ComWrapperGenerator.setNameMappings (valueMap);
    // do the analysis
    classesToAnalyze = new Vector();
    classesAnalyzed = new Hashtable();
    if (jarFileName.trim ().equals (EMPTY))
    {
      String[] fileList = new File(EMPTY).getAbsoluteFile().list();
      if (fileList != null)
        for (int i = 0; i < fileList.length; i++)
          if (fileList[i].endsWith (decodeString ("")))
            ComWrapperGenerator.queueType (GenNetClassLoader.getClassForName (fileList[i].substring (0,
            	fileList[i].length() - decodeString ("").length())));
    } else
    if (!jarFileName.trim ().endsWith (decodeString ("")))
    {
      // it is a list of class names
	    StringTokenizer tokens = new StringTokenizer (jarFileName, decodeString (""));
      while (tokens.hasMoreTokens())
      {
        String className = tokens.nextToken();
        Class theClass = GenNetClassLoader.getClassForName (className);
        ComWrapperGenerator.queueType (theClass);
      }
    } else
    {
      ZipFile jarFile = new ZipFile (jarFileName);
      GenNetClassLoader.createClassLoader (new String[] {jarFileName});
      Enumeration entries = jarFile.entries ();
      while (entries.hasMoreElements())
      {
        ZipEntry entry = (ZipEntry) entries.nextElement();
        if (entry.isDirectory()) continue;
        String className = entry.getName ().replace ('/', '.');
        if (className.endsWith (decodeString ("")))
        {
          className = className.substring (0, className.length() - decodeString ("")
          	.length());
          Class theClass = GenNetClassLoader.getClassForName (className);
          ComWrapperGenerator.queueType (theClass);
        }
      }
      jarFile.close ();
    }
    // analyze queued classes
    for (int i = 0; i < classesToAnalyze.size(); )
    {
      // take the next queued class
      Class theClass = (Class) classesToAnalyze.firstElement();
      classesToAnalyze.removeElementAt (0);
      // feedback
      if (statusField!=null)
      {
        statusField.setText (Messages.translate (Messages.ANALYZING_CLASS, theClass));
        if (GenNetClassLoader.controlFlag != 0)
        	System.out.println (Messages.translate (Messages.ANALYZING_CLASS, theClass));
      } else {
          System.out.println (Messages.translate (Messages.ANALYZING_CLASS, theClass));
      }
      // analyze
      try {
        classesAnalyzed.put (theClass, new ComWrapperGenerator (theClass, typelibName));
      } catch (ExceptionInInitializerError eiie) {
        if (statusField!=null)
        {
          statusField.setText (Messages.translate (Messages.UNEXPECTED_EXCEPTION, eiie.getException()));
	        if (GenNetClassLoader.controlFlag != 0)
            System.out.println (
              Messages.translate (Messages.UNEXPECTED_EXCEPTION, eiie.getException()));
        } else {
          System.out.println (
            Messages.translate (Messages.UNEXPECTED_EXCEPTION, eiie.getException()));
        }
        throw eiie;
      }
      i = 0;
    }
    return classesAnalyzed;
  }


  /**
   * Write type library for given jar file.
   * @param typelibPath Path of type library to create.
   * @param jarFileName Name of jar file to analyze.
   * @param typelibName Name of type library.
   * @param statusField The text field for status feedback.
   * @param valueMap Hash table with internal values from mapping pane.
   */
  static void writeTypeLibrary (
    String typelibPath, 
    String jarFileName, 
    final String typelibName,
    final TextField statusField,
    final Hashtable valueMap) throws ClassNotFoundException, IOException
  {
    ComWrapperGenerator.hasUnusableMethods = false;
    // analyze classes
    classesAnalyzed = analyzeClasses (jarFileName, statusField, typelibName, valueMap);
    // get generator classes for analyzed classes, but sort them first
    Vector orderedClasses = new Vector();
    for (Enumeration e = classesAnalyzed.elements(); e.hasMoreElements(); )
    {
      ComWrapperGenerator cwg = (ComWrapperGenerator) e.nextElement();

      String className = cwg.sourceClass.getName();
      int i = 0;
      for (int n = orderedClasses.size(); i < n; ++i)
      {
        ComWrapperGenerator cwg2 =
          (ComWrapperGenerator) orderedClasses.elementAt (i);
        if (className.compareTo (cwg2.sourceClass.getName()) < 0)
        {
          orderedClasses.insertElementAt (cwg, i);
          break;
        }
      }
      if (i == orderedClasses.size()) orderedClasses.addElement (cwg);

    }
    if (mapAll)
    {
      // save the name mappings of all classes
      Enumeration e;
	    for (e = orderedClasses.elements(); e.hasMoreElements(); )
	    {
	      ComWrapperGenerator cwg = (ComWrapperGenerator) e.nextElement();
	      cwg.saveNameMappings ();
	    }
    }

    // feedback
    if (statusField != null) {
      statusField.setText (Messages.translate (Messages.CREATING_TYPE_LIB, typelibName));
      if (GenNetClassLoader.controlFlag != 0)
        System.out.println (Messages.translate (Messages.CREATING_TYPE_LIB, typelibName));
    } else System.out.println (Messages.translate (Messages.CREATING_TYPE_LIB, typelibName));
    // open file typelib
    String fileName = typelibName;
    if (!typelibName.endsWith (decodeString (""))) fileName +=
    	decodeString ("");
    File idlFile = new File (typelibPath, fileName);
    PrintStream ps = new PrintStream (new FileOutputStream (idlFile));
    ps.println (EMPTY);
    ps.println (new StringBuffer().append(decodeString ("")).append(typelibUuid)
      .append(decodeString ("")).toString());
    ps.println (decodeString (""));
    String helpfile = new StringBuffer().append(typelibName).append(decodeString (""))
    .append(jarFileName).append(decodeString ("")).toString();
    // keep the help string below 255 characters by shortening the jar file name
    if (helpfile.length() >= 255)
    {
      int gap = helpfile.length() - 240;
      if ((jarFileName.length() - gap) > 0)
      {
        String shortJarName = new StringBuffer().append(jarFileName.substring(0, jarFileName.length() - gap))
          .append(decodeString ("")).toString();
        helpfile = new StringBuffer().append(typelibName).append(decodeString (""))
          .append(shortJarName).append(decodeString ("")).toString();
      }
    }
    ps.println (new StringBuffer().append(decodeString ("")).append(helpfile)
      .append(decodeString ("")).toString());
    ps.println (EMPTY);
    ps.println (new StringBuffer().append(decodeString (""))
      .append(typelibName).append(decodeString ("")).toString());
    ps.println (decodeString (""));
    ps.println (EMPTY);
    ps.println (decodeString (""));

    for (Enumeration e = orderedClasses.elements(); e.hasMoreElements(); )
    {
      ComWrapperGenerator cwg = (ComWrapperGenerator) e.nextElement();
      cwg.writeIdlHeader (ps);
    }
    ps.println (EMPTY);

    for (Enumeration e = orderedClasses.elements(); e.hasMoreElements(); )
    {
      ComWrapperGenerator cwg = (ComWrapperGenerator) e.nextElement();
      cwg.writeIdlInterface (ps);
    }
    for (Enumeration e = orderedClasses.elements(); e.hasMoreElements(); )
    {
      ComWrapperGenerator cwg = (ComWrapperGenerator) e.nextElement();
      cwg.writeConstants (ps);
    }

    // second output file
    File headerFile = new File (typelibPath, decodeString (""));
    PrintStream headerPs = new PrintStream (new FileOutputStream (headerFile));
    if (ComWrapperGenerator.headerComment.length () != 0)
      headerPs.println (new StringBuffer().append(decodeString ("")).append(ComWrapperGenerator.headerComment).append("").toString());
    headerPs.println (decodeString (""));
    headerPs.println (decodeString (""));
    headerPs.println (EMPTY);
    headerPs.println (decodeString (""));
    headerPs.println (decodeString (""));
    headerPs.println (decodeString (""));

    for (Enumeration e = orderedClasses.elements(); e.hasMoreElements(); )
    {
      ComWrapperGenerator cwg = (ComWrapperGenerator) e.nextElement();
      if (structClasses.contains (cwg.sourceClass)) continue;
      headerPs.println (new StringBuffer().append(decodeString (""))
        .append(cwg.sourceClass.getName())
        .append(decodeString (""))
        .append(ComWrapperGenerator.formatUuid (cwg.getIid()))
        .append(decodeString ("")).toString());
    }

    if (structClasses.size() > 0)
      for (Enumeration e = orderedClasses.elements(); e.hasMoreElements(); )
      {
        ComWrapperGenerator cwg = (ComWrapperGenerator) e.nextElement();
        if (structClasses.contains (cwg.sourceClass))
          cwg.writeFieldDeclarations (headerPs, ps, typelibUuid);
      }
    license.writeLicense (headerPs, jarFileName);

    headerPs.println (decodeString (""));
    headerPs.println (decodeString (""));
    headerPs.println (decodeString (""));
    headerPs.println (decodeString (""));
    headerPs.println (EMPTY);
    headerPs.println (decodeString (""));
    headerPs.println (decodeString (""));
    headerPs.println (decodeString (""));
    headerPs.println (EMPTY);
    headerPs.println (decodeString (""));
    headerPs.println (decodeString (""));
    headerPs.println (decodeString (""));
    headerPs.println (decodeString (""));
    headerPs.println (decodeString (""));
    headerPs.println (EMPTY);
    headerPs.println (decodeString (""));
    headerPs.println (decodeString (""));
    headerPs.println (decodeString (""));
    headerPs.println (decodeString (""));
    headerPs.println (decodeString (""));
    headerPs.println (EMPTY);
    headerPs.close ();
    ps.println (EMPTY);
    ps.close ();

    for (Enumeration e = orderedClasses.elements (); e.hasMoreElements (); )
    {
      ComWrapperGenerator cwg = (ComWrapperGenerator) e.nextElement ();
      cwg.generate (statusField, typelibPath);
    }

    String result = new StringBuffer().append(typelibName).append(decodeString ("")).toString();
    if (ComWrapperGenerator.hasUnusableMethods)
    {
      String withSeparator = new StringBuffer().append(result).append(decodeString ("")).toString();
      result = new StringBuffer().append(withSeparator).append(Messages.THERE_WERE_WARNINGS).toString();
    }
    if (statusField != null) {
      statusField.setText (result);
    } else
      System.out.println (result);
  }
  
  // each character is xored with a key that repeats every five characters
  private static String decodeString(String s) {
    char ac[] = s.toCharArray();
    int i = ac.length;
    for(int j = 0; j < i; j++)
    {
      switch (j % 5) {
      case 0:
        ac[j] ^= 0x36;
         break;
      case 1:
        ac[j] ^= 0x6b;
         break;
      case 2:
        ac[j] ^= 0x35;
         break;
      case 3:
        ac[j] ^= 0x4d;
         break;
      default:
        ac[j] ^= 0x2c;
      }
    }

    return new String(ac);
  }
  
}
