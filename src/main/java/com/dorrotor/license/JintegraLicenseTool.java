/*
 * Inspects, installs and removes a license entry inside jar files, and maintains a text license
 * file by merging product snippets into it. main builds an instance and hands the arguments to
 * dispatchCommand, which compares the first argument with decoded command words. From there it
 * routes to listing licenses (hasLicenseEntry, JintegraLicenseManager, printLicense), adding the
 * entry (addLicenseToJar, rewriteJar, copyFile) or stripping it (repackJar, copyFile). Both
 * jar-rewriting paths build a temporary jar beside the original, and copyFile then copies it back
 * over the original. Message texts, file names and entry names pass through decode before use, and
 * the static LicenseException.controlFlag, read at the start of several methods, selects an
 * alternate branch that often ends the process.
 */
package com.dorrotor.license;

import com.lantelio.jintegra.Version;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipException;

/**
 * Implements LicenseCommand; the constructor is protected, so instances come from main or from
 * subclasses.
 */
public class JintegraLicenseTool implements LicenseCommand {

	/**
	 * Twenty-four protected constants, each declared here as an empty string; no method in this
	 * class references any of them.
	 */
	protected static final String headerTextA = "";
	protected static final String headerTextB = "";
	protected static final String headerTextC = "";
	protected static final String headerTextD = "";
	protected static final String headerTextE = "";
	protected static final String headerTextF = "";
	protected static final String headerTextG = "";
	protected static final String headerTextH = "";
	protected static final String headerTextI = "";
	protected static final String headerTextJ = "";
	protected static final String headerTextK = "";
	protected static final String headerTextL = "";
	protected static final String headerTextM = "";
	protected static final String headerTextN = "";
	protected static final String headerTextO = "";
	protected static final String headerTextP = "";
	protected static final String headerTextQ = "";
	protected static final String headerTextR = "";
	protected static final String headerTextS = "";
	protected static final String headerTextT = "";
	protected static final String headerTextU = "";
	protected static final String headerTextV = "";
	protected static final String headerTextW = "";
	protected static final String headerTextX = "";
        
        /**
         * Set once in the constructor from a system property whose name comes from decode;
         * extractJarEntry writes its extracted entry into this directory.
         */
        protected String tempDirectory;

	/**
	 * Resolves tempDirectory up front, so any later extraction uses the property value as it stood
	 * when the tool was created.
	 */
	protected JintegraLicenseTool() {
          this.tempDirectory = System.getProperty(JintegraLicenseTool.decode(""));
	}

	/**
	 * Protected entry point used by main; it only forwards to dispatchCommand, so subclasses can
	 * hook in here without touching the routing.
	 */
	protected void runCommand(String args[]) {
          this.dispatchCommand(args);
	}

	/**
	 * With the flag clear, each if below compares args[0] with a decoded command word, and the
	 * first match handles the request and returns. A command that matches nothing falls through to
	 * the two closing lines, which echo args[0]. An empty argument list prints one line and stops
	 * before any comparison, so args[0] is never read in that case.
	 */
	private void dispatchCommand (String args[]) {
          boolean b = LicenseException.controlFlag;

          if (!b) {
            if (args.length == 0) {
              System.err.println(JintegraLicenseTool.decode(""));
              return;
            }

            // Listing command: it prints the version, checks that the target jar or jars carry the
            // license entry, and only then loads and prints every product license.
            if (args[0].equals(JintegraLicenseTool.decode(""))) {
              this.printVersion();

              // Exactly two arguments check the named jar. Any other count (one, or three or more)
              // checks two default jars in turn and stops at the first one that lacks the entry.
              if (args.length == 2) {
                System.err.println(JintegraLicenseTool.decode("") + args[1] + JintegraLicenseTool.decode(""));

                if (!this.hasLicenseEntry(args[1])) {
                  System.err.println(JintegraLicenseTool.decode("") + args[1] + "");
                  System.err.println(JintegraLicenseTool.decode(""));
                  return;
                } 
              } else {
                System.err.println(JintegraLicenseTool.decode(""));

                if (!this.hasLicenseEntry(JintegraLicenseTool.decode(""))) {
                  System.err.println(JintegraLicenseTool.decode(""));
                  System.err.println(JintegraLicenseTool.decode(""));
                  return;
                } 

                System.err.println(JintegraLicenseTool.decode(""));

                if (!this.hasLicenseEntry(JintegraLicenseTool.decode(""))) {
                  System.err.println(JintegraLicenseTool.decode(""));
                  System.err.println(JintegraLicenseTool.decode(""));
                  return;
                } 
              } 

              // loadLicenseData fills a shared Container value that is read back under a decoded
              // key as a SecureVector. Its size and elementAt take this as their first argument,
              // and each element is cast to JintegraProductSpecificLicenseImpl, so a wrong element
              // type lands in the catch below.
              try {
                JintegraLicenseManager licenseManagerInstance = new JintegraLicenseManager();
                licenseManagerInstance.loadLicenseData();

                SecureVector vector = (SecureVector) Container.getValue(JintegraLicenseTool.decode(""));

                System.err.println();
                System.err.println(JintegraLicenseTool.decode(""));
                System.err.println(JintegraLicenseTool.decode(""));

                for (int i = 0; i < vector.size(this); i++) {
                  printLicense((JintegraProductSpecificLicenseImpl) vector.elementAt(this, i));
                  System.err.println(JintegraLicenseTool.decode(""));
                } 

                return;
              } catch (Exception ex) {
                System.err.println(JintegraLicenseTool.decode(""));
                System.err.println(JintegraLicenseTool.decode(""));
                System.exit(0);
                return;
              } 
            } 

            // This command and the next only print two fixed lines and return.
            if (args[0].equals(JintegraLicenseTool.decode(""))) {
              System.err.println(JintegraLicenseTool.decode(""));
              System.err.println(JintegraLicenseTool.decode(""));
              return;
            } 

            if (args[0].equals(JintegraLicenseTool.decode(""))) {
              System.err.println(JintegraLicenseTool.decode(""));
              System.err.println(JintegraLicenseTool.decode(""));
              return;
            } 

            // Install command: with two arguments it installs into the named jar, otherwise into
            // two default jars in sequence, and then removes a temporary file through
            // deleteTempFile. A failure prints the message and stack trace and then returns, so
            // the unknown-command lines are not printed.
            if (args[0].equals(JintegraLicenseTool.decode(""))) {
              try {
                printVersion();
                System.err.println(JintegraLicenseTool.decode(""));

                if (args.length == 2) {
                  System.err.println(JintegraLicenseTool.decode("") + args[1] + JintegraLicenseTool.decode(""));
                  this.addLicenseToJar(args[1]);
                  this.deleteTempFile();
                  System.err.println(JintegraLicenseTool.decode(""));
                  return;
                } 

                System.err.println(JintegraLicenseTool.decode(""));
                this.addLicenseToJar(JintegraLicenseTool.decode(""));
                System.err.println(JintegraLicenseTool.decode(""));
                this.addLicenseToJar(JintegraLicenseTool.decode(""));
                this.deleteTempFile();
                System.err.println(JintegraLicenseTool.decode(""));
              } catch (Exception ex) {
                System.err.println(JintegraLicenseTool.decode("") + ex.getMessage());
                ex.printStackTrace();
              } 
              return;
            } 

            // Remove command: it strips the entry through repackJar, either from the named jar or
            // from the two default jars. Unlike the install path, it makes no deleteTempFile call.
            if (args[0].equals(JintegraLicenseTool.decode(""))) {
              try {
                printVersion();
                System.err.println(JintegraLicenseTool.decode(""));

                if (args.length == 2) {
                  System.err.println(JintegraLicenseTool.decode("") + args[1] + JintegraLicenseTool.decode(""));
                  this.repackJar(args[1]);
                  return;
                } 

                System.err.println(JintegraLicenseTool.decode(""));
                this.repackJar(JintegraLicenseTool.decode(""));
                System.err.println(JintegraLicenseTool.decode(""));
                this.repackJar(JintegraLicenseTool.decode(""));
              } catch (Exception ex) {
                System.err.println(JintegraLicenseTool.decode("") + ex.getMessage());
                ex.printStackTrace();
              } 
              return;
            } 
          } else {
            // With the flag set, any non-empty argument list installs into one default jar,
            // whatever the arguments say. Success returns; a failure is printed, and control
            // continues to the repack step below.
            if (args.length != 0) {
              try {
                printVersion();
                System.err.println(JintegraLicenseTool.decode(""));
                this.addLicenseToJar(JintegraLicenseTool.decode(""));
                this.deleteTempFile();
                System.err.println(JintegraLicenseTool.decode(""));
                return;
              } catch (Exception ex) {
                System.err.println(JintegraLicenseTool.decode("") + ex.getMessage());
                ex.printStackTrace();
              } 
            } 

            args[0].equals(JintegraLicenseTool.decode(""));

            // Repacks two default jars and returns on success; a failure is printed and then falls
            // through to the closing lines.
            try {
              System.err.println(JintegraLicenseTool.decode(""));
              this.repackJar(JintegraLicenseTool.decode(""));
              System.err.println(JintegraLicenseTool.decode(""));
              this.repackJar(JintegraLicenseTool.decode(""));
              return;
            } catch (Exception ex) {
              System.err.println(JintegraLicenseTool.decode("") + ex.getMessage());
              ex.printStackTrace();
            } 
          } 

          // Reached after an unmatched command when the flag is clear, or after a failed repack
          // when it is set.
          System.err.println(JintegraLicenseTool.decode("") + args[0]);
          System.err.println(JintegraLicenseTool.decode(""));
        }       

	/**
	 * Prints one license's fields. Only for one decoded license type is seatCount printed and
	 * passed to isExpired, where it is treated as a number of days. The timestamp is parsed again
	 * below without a catch, so a malformed value escapes to the caller instead of counting as
	 * expired.
	 */
	private void printLicense(JintegraProductSpecificLicenseImpl license) {

          System.err.println(JintegraLicenseTool.decode("") + license.productName);
          System.err.println(JintegraLicenseTool.decode("") + license.licenseData.maxVersion);
          System.err.println(JintegraLicenseTool.decode("") + Version.getVersion());
          System.err.println(JintegraLicenseTool.decode("") + license.productVersion);
          System.err.println(JintegraLicenseTool.decode("") + license.licenseEdition);
          System.err.println(JintegraLicenseTool.decode("") + license.licenseData.type);

          if (license.licenseData.type.equals(JintegraLicenseTool.decode("")))
          {
            System.err.println(JintegraLicenseTool.decode("") + license.seatCount + JintegraLicenseTool.decode(""));

            if (this.isExpired(license.licenseData.timeStamp, license.seatCount)) {
              System.err.println(JintegraLicenseTool.decode(""));
            }
          } 

          Date creationDate = new Date(Long.parseLong(license.licenseData.timeStamp));
          // Style 1 is DateFormat.LONG, formatted in the default locale.
          DateFormat format = DateFormat.getDateInstance(1);
          System.err.println(JintegraLicenseTool.decode("") + format.format(creationDate));
	}


	/**
	 * Prints the library version from Version.getVersion between two decoded texts; every command
	 * path calls this first.
	 */
	private void printVersion() {
          System.err.println(JintegraLicenseTool.decode("") + Version.getVersion() + JintegraLicenseTool.decode(""));
	}


	/**
	 * timeStamp holds epoch milliseconds as text, and _seats is read as a number of allowed days.
	 * Example: a stamp 10 days old gives 864000 seconds, which is more than 7 days (604800
	 * seconds), so the result is true. A stamp in the future gives negative seconds and false. The
	 * 24L literal makes the limit a long, so seat values above 24855 don't overflow int.
	 */
	private boolean isExpired(String _timeStamp, int _seats) {

          try {
            Date currentDate = new Date();
            long dateInMillis = Long.parseLong(_timeStamp);
            Date licenseDate = new Date(dateInMillis);

            // Seconds elapsed since the given date.
            long seconds = (currentDate.getTime()-licenseDate.getTime())/1000;
            
            // The allowed period in seconds (days * 24 hours * 60 minutes * 60 seconds).
            if (seconds > (_seats*24L*60*60))
              return true;
	  }
          catch (NumberFormatException _ex) {
            // An unparsable timestamp counts as expired.
            return true;
          } 

          return false;
	}

	
	/**
	 * Catches whatever escapes runCommand and prints it with a stack trace. The System.exit calls
	 * inside end the JVM before this catch can run.
	 */
	public static void main(String args[]) {
          try {
            JintegraLicenseTool instance = new JintegraLicenseTool();
            instance.runCommand(args);
            instance = null;
          } catch (Exception ex) {
            System.err.println(JintegraLicenseTool.decode(""));
            System.err.println(JintegraLicenseTool.decode("") + ex.getMessage());
            ex.printStackTrace();
          } 
	}

	/**
	 * Copies the license file line by line into a working file, leaving out the block that starts
	 * at the product's entry line. The working file is then renamed over the original. With the
	 * flag set, the method exits at once. When the directory is not found, it exits before any
	 * file is opened.
	 */
	private void removeLicenseEntry(String _productName) throws FileNotFoundException, IOException {

          boolean b = LicenseException.controlFlag;
          String v_pathName = JintegraHelpers.findPathDirectory(JintegraLicenseTool.decode(""));

          if (!b) {
            if (null == v_pathName) {
              System.err.println(JintegraLicenseTool.decode(""));
              System.err.println(JintegraLicenseTool.decode(""));
              System.exit(0);
            } 
          } else {
            System.exit(0);
          } 

          // The block start must equal this built line exactly, because the match below uses
          // equals, not a prefix test; any extra whitespace in the file means no match.
          String _entryLine = JintegraLicenseTool.decode("") + _productName + "" + JintegraLicenseTool.decode("");

          String v_licenseFileName = v_pathName + JintegraHelpers.fileSeparator + JintegraLicenseTool.decode("");
          File v_licenseFile = new File(v_licenseFileName);
          FileInputStream inputStream = new FileInputStream(v_licenseFile);
          BufferedInputStream inputBufferedStream = new BufferedInputStream(inputStream);
          BufferedReader inputReader = new BufferedReader(new InputStreamReader(inputBufferedStream));
          File workingLicenseFile = new File(v_pathName + JintegraHelpers.fileSeparator + JintegraLicenseTool.decode(""));

          // Clears a working file left over from an earlier run, so createNewFile starts from an
          // empty file.
          if (workingLicenseFile.exists()) {
            workingLicenseFile.delete();
          }

          workingLicenseFile.createNewFile();
 
          FileOutputStream outputStream = new FileOutputStream(workingLicenseFile);
          FilterOutputStream outputBufferedStream = new BufferedOutputStream(outputStream);
          BufferedWriter outputWriter = new BufferedWriter(new OutputStreamWriter(outputBufferedStream));

          boolean v_outputState = true;
          String currentLine = null;
          boolean found = false;

          // Copy every line except the entry of the given product, up to its end marker.
          do {
            currentLine= inputReader.readLine();

            if ((null == currentLine)) {
              break;
            } 

            // Once the entry line matches, nothing is written, the entry line included, until a
            // line equal to the decoded end marker. That marker is dropped as well, and copying
            // resumes with the line after it.
            if (currentLine.equals(_entryLine)) {
              found = true;
              v_outputState = false;
            } 

            if (v_outputState) {
              currentLine = currentLine + "\n";
              outputWriter.write(currentLine, 0,  currentLine.length());
            } else if (currentLine.equals(JintegraLicenseTool.decode(""))) {
              v_outputState = true;
            } 
          } while (true);

          // The flush matters because outputStream is closed before the buffered writer that wraps
          // it. Without the flush, lines still held in the buffers would never reach the file.
          outputWriter.flush();

          inputReader.close();
          inputReader = null;
          inputBufferedStream.close();
          inputBufferedStream = null;
          inputStream.close();
          inputStream = null;
          outputStream.close();
          outputStream = null;
          outputBufferedStream.close();
          outputBufferedStream = null;
          outputWriter.close();
          outputWriter = null;

          System.gc();

          // The original is deleted before the rename because File.renameTo may fail on some
          // platforms when the target exists. Neither result is checked.
          v_licenseFile.delete();

          workingLicenseFile.renameTo(v_licenseFile);

          // By this point the license file has already been replaced by an unchanged copy, so a
          // missing product still rewrites the file before the process exits.
          if (!found) {
            System.err.println(JintegraLicenseTool.decode("") + _productName + JintegraLicenseTool.decode("")); 
            System.err.println(JintegraLicenseTool.decode(""));
            System.exit(0);
            return;
          } 

          System.err.println(JintegraLicenseTool.decode("") + _productName + JintegraLicenseTool.decode(""));
	}

	/**
	 * Runs in two passes. The first reads a source file, keeps its third line as a header and
	 * groups prefixed lines into snippets that each end at a marker line. The second copies the
	 * license file into a working file, checks its ninth line against that header, puts matching
	 * snippets in place of existing blocks and appends the unmatched ones. The working file then
	 * replaces the license file. With the flag set, the method exits at once.
	 */
	private void rewriteLicenseFile() throws FileNotFoundException, IOException {
    
          boolean b = LicenseException.controlFlag;
 
          String v_pathName = JintegraHelpers.findPathDirectory(JintegraLicenseTool.decode(""));

          if (!b) {
            if (null == v_pathName) {
              System.err.println(JintegraLicenseTool.decode(""));
              System.err.println(JintegraLicenseTool.decode(""));
              System.exit(0);
            } 
          } else {
            System.exit(0);
          } 

          // Product snippets read from the source file.
          Vector<JintegraLicenseTool$ProdSnippetInfo> v_prodInfos = new Vector<JintegraLicenseTool$ProdSnippetInfo>();
          String _header = null;

          File v_sourceFile = new File(v_pathName + JintegraHelpers.fileSeparator + JintegraLicenseTool.decode(""));

          if (!v_sourceFile.exists()) {
            System.err.println(JintegraLicenseTool.decode(""));
            System.err.println(JintegraLicenseTool.decode(""));
            System.err.println(JintegraLicenseTool.decode(""));
            System.exit(0);
          } 
  
          FileInputStream inputStream = new FileInputStream(v_sourceFile);
          BufferedInputStream inputBufferedStream = new BufferedInputStream(inputStream);
          BufferedReader inputReader = new BufferedReader(new InputStreamReader(inputBufferedStream));

          // One-based line counter, so the test below captures the third line as the header.
          int _index = 1;
          boolean _copyEntry = true;
          JintegraLicenseTool$ProdSnippetInfo v_currentContent = new JintegraLicenseTool$ProdSnippetInfo(this);
          String currentLine = null;

          do {
            currentLine = inputReader.readLine();
            if ((null == currentLine)) {
              break;
            } 

            if (3 == _index) {
              _header = currentLine;
            } 

            // The four prefix tests are independent, so a line that matches several prefixes fills
            // several fields. Each stored field is a decoded text followed by the whole line.
            // Finding a key line clears _copyEntry.
            if (this.isPrefixOf(JintegraLicenseTool.decode(""), currentLine)) {
              v_currentContent.keyLine = JintegraLicenseTool.decode("") + currentLine;
              _copyEntry = false;
            } 

            if (this.isPrefixOf(JintegraLicenseTool.decode(""), currentLine)) {
              v_currentContent.secondLine = JintegraLicenseTool.decode("") + currentLine;
            } 

            if (this.isPrefixOf(JintegraLicenseTool.decode(""), currentLine)) {
              v_currentContent.thirdLine = JintegraLicenseTool.decode("") + currentLine;
            } 

            if (this.isPrefixOf(JintegraLicenseTool.decode(""), currentLine)) {
              v_currentContent.fourthLine = JintegraLicenseTool.decode("") + currentLine;
            } 

            // An end marker completes the current snippet.
            if (currentLine.equals(JintegraLicenseTool.decode(""))) {
              v_currentContent.endLine = JintegraLicenseTool.decode("") + currentLine;
              // Only a marker line adds the snippet to the list, so key, second, third or fourth
              // lines after the last marker are never used.
              v_prodInfos.addElement(v_currentContent);
              v_currentContent = new JintegraLicenseTool$ProdSnippetInfo(this);
            }

            _index++;
          } while (true);

          // If no key line was seen, the tool exits here, before the license file is opened or
          // changed.
          if (_copyEntry) {
            System.err.println(JintegraLicenseTool.decode(""));
            System.err.println(JintegraLicenseTool.decode("")); 
            System.err.println(JintegraLicenseTool.decode(""));
            System.exit(0);
          }

          // The license directory is looked up again under its own decoded name, so it need not be
          // the source file's directory.
          v_pathName = JintegraHelpers.findPathDirectory(JintegraLicenseTool.decode(""));

          if (null == v_pathName) {
            System.err.println(JintegraLicenseTool.decode(""));
            System.err.println(JintegraLicenseTool.decode(""));
            System.exit(0);
          }

          File v_licenseFile = new File(v_pathName + JintegraHelpers.fileSeparator + JintegraLicenseTool.decode(""));
          FileInputStream licenseInputStream = new FileInputStream(v_licenseFile);
          BufferedInputStream licenseBufferedStream = new BufferedInputStream(licenseInputStream);
          BufferedReader licenseInputReader = new BufferedReader(new InputStreamReader(licenseBufferedStream));
  
          File v_workingLicenseFile = new File(v_pathName + JintegraHelpers.fileSeparator + JintegraLicenseTool.decode(""));

          if (v_workingLicenseFile.exists()) {
            v_workingLicenseFile.delete();
          }

          v_workingLicenseFile.createNewFile();
  
          FileOutputStream outputStream = new FileOutputStream(v_workingLicenseFile);
          FilterOutputStream outputBufferedStream = new BufferedOutputStream(outputStream);
          BufferedWriter outputWriter = new BufferedWriter(new OutputStreamWriter(outputBufferedStream));

          // v_outputState is cleared while an old block is being skipped. v_replaced is set when
          // the first block is replaced and is never reset.
          boolean v_outputState = true;
          boolean v_replaced = false;
          _index = 1;

          do {
            currentLine = licenseInputReader.readLine();
            if ((null == currentLine)) {
              break;
            } 

            // The ninth line has to match the header of the source file.
            if (_index == 9) {
              // On a mismatch the writer chain is closed, the working file is deleted and the
              // process exits, leaving the license file as it was. A license file with fewer than
              // nine lines never reaches this check.
              if (!currentLine.equals(_header)) {
                System.err.println(JintegraLicenseTool.decode(""));
                System.err.println(JintegraLicenseTool.decode(""));
                System.err.println(JintegraLicenseTool.decode(""));
                System.err.println(JintegraLicenseTool.decode(""));
                System.err.println(JintegraLicenseTool.decode(""));

                outputWriter.flush();
                outputStream.close();
                outputBufferedStream.close();
                outputWriter.close();
  
                outputWriter = null;
                outputBufferedStream = null;
                outputStream = null;
                System.gc();
  
                v_workingLicenseFile.delete();
                System.exit(0);
              } 
            }

            // A stored keyLine includes the decoded prefix in front of the source line, so this
            // equals only succeeds when the license line already carries that same text. Every
            // snippet whose keyLine matches is written in place here.
            if (this.isPrefixOf(JintegraLicenseTool.decode(""), currentLine)) {
              for (int _i = 0; _i<v_prodInfos.size(); _i++) {
                v_currentContent = v_prodInfos.elementAt(_i);

                // Check whether this entry is to be replaced.
                if (v_currentContent.keyLine.equals(currentLine)) {
                  v_replaced = true;
                  v_outputState = false;

                  // The newline is appended to the stored fields themselves, and written is set,
                  // so the append step below skips this snippet.
                  v_currentContent.keyLine = v_currentContent.keyLine + "\n";
                  v_currentContent.secondLine = v_currentContent.secondLine + "\n";
                  v_currentContent.thirdLine = v_currentContent.thirdLine + "\n";
                  v_currentContent.fourthLine = v_currentContent.fourthLine + "\n";
                  v_currentContent.endLine = v_currentContent.endLine + "\n";

                  // Write the snippet out.
                  outputWriter.write(v_currentContent.keyLine, 0, v_currentContent.keyLine.length());
                  outputWriter.write(v_currentContent.secondLine, 0, v_currentContent.secondLine.length());
                  outputWriter.write(v_currentContent.thirdLine, 0, v_currentContent.thirdLine.length());
                  outputWriter.write(v_currentContent.fourthLine, 0, v_currentContent.fourthLine.length());
                  outputWriter.write(v_currentContent.endLine, 0, v_currentContent.endLine.length());

                  // Mark the snippet as written.
                  v_currentContent.written = true;
                } 
              }
            } 

            // At each such marker line reached before any replacement, every snippet not flagged
            // as written is appended. The append happens before the marker line itself is copied
            // below, so the snippets land ahead of it. Appended snippets are not flagged as
            // written.
            if (currentLine.equals(JintegraLicenseTool.decode(""))) {
              if (!v_replaced) {
                for (int _i = 0; _i<v_prodInfos.size(); _i++) {
                  v_currentContent = v_prodInfos.elementAt(_i);

                  if (!v_currentContent.written) {
                    // Write the snippet out.
                    v_currentContent.keyLine = v_currentContent.keyLine +"\n";
                    v_currentContent.secondLine = v_currentContent.secondLine + "\n";
                    v_currentContent.thirdLine = v_currentContent.thirdLine + "\n";
                    v_currentContent.fourthLine = v_currentContent.fourthLine + "\n";
                    v_currentContent.endLine = v_currentContent.endLine + "\n";
                    outputWriter.write(v_currentContent.keyLine, 0, v_currentContent.keyLine.length());
                    outputWriter.write(v_currentContent.secondLine, 0, v_currentContent.secondLine.length());
                    outputWriter.write(v_currentContent.thirdLine, 0, v_currentContent.thirdLine.length());
                    outputWriter.write(v_currentContent.fourthLine, 0, v_currentContent.fourthLine.length());
                    outputWriter.write(v_currentContent.endLine, 0, v_currentContent.endLine.length());
                  }
                } 
              } 
            } 

            // While an old block is being skipped, only a marker line turns output back on, and
            // that line is not written. The old block therefore disappears completely, because the
            // new snippet's endLine has already been written.
            if (v_outputState) {
              currentLine = currentLine + "\n";
              outputWriter.write(currentLine, 0, currentLine.length());
            } else if (currentLine.equals(JintegraLicenseTool.decode(""))) {
              v_outputState = true;
            } 
            _index++;
          } while (true);

          outputWriter.flush();

          // Close the readers, the writer and the files.
          licenseInputReader.close();
          licenseBufferedStream.close();
          licenseInputStream.close();

          outputStream.close();
          outputBufferedStream.close();
          outputWriter.close();
  
          // The source reader stays open through both passes and is only closed here.
          inputReader.close();
          inputBufferedStream.close();
          inputStream.close();
  
          v_currentContent = null;
          v_prodInfos = null;
  
          outputWriter = null;
          outputBufferedStream = null;
          outputStream = null;
  
          licenseInputReader = null;
          licenseBufferedStream = null;
  
          System.gc();

          // Same delete-then-rename swap as in removeLicenseEntry.
          v_licenseFile.delete();
  
          v_workingLicenseFile.renameTo(v_licenseFile);
  	}
  
        /**
         * Requires the string to be strictly longer than the prefix. For prefix "ab", "ab" gives
         * false and "abc" gives true. An empty prefix matches any non-empty string.
         */
        private boolean isPrefixOf (String _prefix, String _string) {

          if (_prefix.length() >= _string.length()) {
            return false;
          } 

          _string.substring(0, _prefix.length());

          return (_string.substring(0, _prefix.length()).equals(_prefix));
        }

	
	/**
	 * Finds the jar through findFilePath and exits if the jar or its decoded entry is missing.
	 * Otherwise it copies the entry in 1024-byte chunks into a file under tempDirectory. Failures
	 * are rethrown unchanged.
	 */
	private void extractJarEntry(String _jarFilePath) throws java.lang.Exception {

          try {
            File jarFile;
            String v_filePath = JintegraHelpers.findFilePath(_jarFilePath);

            if (v_filePath == null) {
              System.err.println(JintegraLicenseTool.decode("") + _jarFilePath + JintegraLicenseTool.decode(""));
              System.err.println(JintegraLicenseTool.decode("") + _jarFilePath + JintegraLicenseTool.decode(""));
              System.err.println(JintegraLicenseTool.decode(""));
              System.err.println(JintegraLicenseTool.decode(""));
              System.exit(0);
            }

            jarFile = new File(v_filePath);
            JarFile jar = new JarFile(jarFile);
            JarEntry entry;
  
            if ((entry = jar.getJarEntry(JintegraLicenseTool.decode(""))) == null) {
              System.err.println(JintegraLicenseTool.decode("") + _jarFilePath);
              System.err.println(JintegraLicenseTool.decode(""));
              System.err.println(JintegraLicenseTool.decode(""));
              System.exit(0);
            } 

            FileOutputStream outputStream = new FileOutputStream(new File(this.tempDirectory + JintegraHelpers.fileSeparator + JintegraLicenseTool.decode("")));
            InputStream inputStream = jar.getInputStream(entry);
            byte[] dataBuffer = new byte[1024];
            int bytesRead;

            while((bytesRead = inputStream.read(dataBuffer)) != -1) {
              outputStream.write(dataBuffer, 0, bytesRead);
            }

            jar.close();
            jar = null;
  		      
            inputStream.close();
            inputStream = null;
  		      
            outputStream.flush();
            outputStream.close();
            outputStream = null;
          } catch (Exception ex) {
            throw ex;
          }
        }

	/**
	 * Deletes two files that findFilePath locates under decoded names; a name that isn't found is
	 * skipped.
	 */
	private void deleteTempFiles() {

    String filePath = JintegraHelpers.findFilePath(JintegraLicenseTool.decode(""));

    if (filePath != null) {
      File tempFile = new File(filePath);

      if (tempFile.exists()) {
        tempFile.delete();
      } 
    } 

    filePath = JintegraHelpers.findFilePath(JintegraLicenseTool.decode(""));

    if (filePath != null) {
      File tempFile = new File(filePath);

      if (tempFile.exists()) {
        tempFile.delete();
      } 
    }
	}


	/**
	 * Same as deleteTempFiles, but for one decoded name only.
	 */
	private void deleteTempFile() {

          String filePath = JintegraHelpers.findFilePath(JintegraLicenseTool.decode(""));

          if (filePath != null) {
            File tempFile = new File(filePath);

            if (tempFile.exists()) {
              tempFile.delete();
            } 
          }
        }

	
	/**
	 * Installs the license entry into a jar. If the jar already has it, the process exits.
	 * hasLicenseEntry answers false for any unreadable file, so a non-jar reaches rewriteJar,
	 * whose JarFile throws the ZipException handled here.
	 */
	private void addLicenseToJar(String _jarFilePath) throws Exception {

          try {
            boolean v_hasEntry = this.hasLicenseEntry(_jarFilePath);

            if (v_hasEntry) {
              System.err.println(JintegraLicenseTool.decode("") + _jarFilePath);
              System.err.println(JintegraLicenseTool.decode(""));
              System.exit(0);
            } 

            // Rewrite the jar with the license entry added.
            this.rewriteJar(_jarFilePath);
          } catch (ZipException ze){
            System.err.print(JintegraLicenseTool.decode("") + _jarFilePath + JintegraLicenseTool.decode(""));
            System.err.println(JintegraLicenseTool.decode(""));
            throw ze;
          } catch (Exception ex) {
            throw ex;
          }
	}

	
	/**
	 * A missing path ends the process. Any exception while opening or reading the jar gives false,
	 * so a corrupt jar looks the same as one without the entry.
	 */
	private boolean hasLicenseEntry(String _jarFilePath) {

          try {
            File jarFile;
            String v_filePath;

            if ((v_filePath = JintegraHelpers.findFilePath(_jarFilePath)) == null) {
              System.err.println(JintegraLicenseTool.decode("") + _jarFilePath + JintegraLicenseTool.decode(""));
              System.err.println(JintegraLicenseTool.decode("") + _jarFilePath + JintegraLicenseTool.decode(""));
              System.exit(0);
            } 

            jarFile = new File(v_filePath);

            JarFile jar = new JarFile(jarFile);
            boolean retVal = jar.getJarEntry(JintegraLicenseTool.decode("")) != null;
            jar = null;
            return retVal;
	  }
          catch (Exception e) {
            return false;
          } 
	}

	
	/**
	 * Builds a temporary jar whose first entry holds the bytes of the license file. Every entry of
	 * the original jar follows, except those with a decoded name. copyFile then copies the result
	 * over the original. With the flag set, the method exits at once.
	 */
	private void rewriteJar(String _jarFilePath) throws Exception {

          boolean b = LicenseException.controlFlag;

          try {
            System.gc();

            File jarFile;
            String v_filePath = JintegraHelpers.findFilePath(_jarFilePath);

            if (!b) {
              if (v_filePath == null) {
                System.err.println(JintegraLicenseTool.decode("") + _jarFilePath + JintegraLicenseTool.decode(""));
                System.err.println(JintegraLicenseTool.decode("") + _jarFilePath + JintegraLicenseTool.decode(""));
                System.exit(0);
              } 
            } else {
              System.exit(0);
            } 

            jarFile = new File(v_filePath);

            File tmpJarFile = new File(v_filePath + JintegraLicenseTool.decode(""));

            String v_licenseFilePath = JintegraHelpers.findFilePath(JintegraLicenseTool.decode(""));

            if (null == v_licenseFilePath) {
              System.err.println(JintegraLicenseTool.decode(""));
              System.err.println(JintegraLicenseTool.decode(""));
              System.exit(0);
            } 

            File licenseFile = new File(v_licenseFilePath);
            JarFile jar = new JarFile(jarFile);
            jar.getManifest();

            JarOutputStream modifiedJar = new JarOutputStream(new FileOutputStream(tmpJarFile));
            byte[] buffer = new byte[1024];
            int _bytesRead = 0;

            FileInputStream licenseInputStream = new FileInputStream(licenseFile);
            // Written before the copied entries, so the license data is the first entry of the new
            // jar.
            modifiedJar.putNextEntry(new JarEntry(JintegraLicenseTool.decode("")));

            while ((_bytesRead = licenseInputStream.read(buffer)) != -1) {
              modifiedJar.write(buffer, 0, _bytesRead);
            }

            licenseInputStream.close();
            licenseInputStream = null;

            // Copy all other entries of the original jar.
            Enumeration entries = jar.entries();

            while (entries.hasMoreElements()) {
              JarEntry entry = (JarEntry) entries.nextElement();

              // If this name is the one written above, skipping it avoids a duplicate name, which
              // JarOutputStream rejects with a ZipException.
              if (entry.getName().equals(JintegraLicenseTool.decode(""))) {
                continue;
              }

              InputStream entryInputStream = jar.getInputStream(entry);
              modifiedJar.putNextEntry(entry);

              while ((_bytesRead = entryInputStream.read(buffer)) != -1) {
                modifiedJar.write(buffer, 0, _bytesRead);
              }
            }

            // Closing writes the jar's central directory. It must happen before copyFile reads the
            // temporary file; otherwise the copy would be an incomplete archive.
            modifiedJar.close();
            modifiedJar = null;
            jar.close();
            jar = null;
            this.copyFile(_jarFilePath);
          } catch (Exception _ex) {
            throw _ex;
          }
	}

	/**
	 * Locates the original jar and its temporary copy, which sits under the original path plus a
	 * decoded suffix. It copies the temporary bytes over the original in 1024-byte chunks and,
	 * when the flag is clear, closes both streams and deletes the temporary file at end of input.
	 * Opening the output stream truncates the original before any byte is copied.
	 */
	private void copyFile(String _jarFilePath) throws java.lang.Exception {

          try {
            System.gc();
            int _bytesRead = 0;
            String v_filePath = JintegraHelpers.findFilePath(_jarFilePath);
            String v_tempFilePath = JintegraHelpers.findFilePath(_jarFilePath + JintegraLicenseTool.decode(""));

	    FileInputStream inputstream = new FileInputStream(v_tempFilePath);
	    FileOutputStream outputstream = new FileOutputStream(v_filePath);
            byte[] buffer = new byte[1024];

	    while (true) {
              if ((_bytesRead = inputstream.read(buffer)) == -1) {
                inputstream.close();

                if (!LicenseException.controlFlag) {
                  inputstream = null;
                  outputstream.close();
                  outputstream = null;
                  System.gc();
                  new File(v_tempFilePath).delete();
                  return;
                }
              } 

              outputstream.write(buffer, 0, _bytesRead);
            }
          } catch(Exception ex) {
            throw ex;
          } 
	}

	
	/**
	 * Same temporary-jar-and-copy-back sequence as rewriteJar, but without adding a license entry,
	 * so entries with the decoded name are simply dropped from the jar.
	 */
	private void repackJar(String _jarFilePath) throws java.lang.Exception {
          boolean b = LicenseException.controlFlag;

          try {
            System.gc();

            File jarFile;
            JarFile jar;
            String v_filePath = JintegraHelpers.findFilePath(_jarFilePath);

            if (!b) {
              if (v_filePath == null) {
                System.err.println(JintegraLicenseTool.decode("") + _jarFilePath + JintegraLicenseTool.decode(""));
                System.err.println(JintegraLicenseTool.decode("") + _jarFilePath + JintegraLicenseTool.decode(""));
                System.exit(0);
              } 
            } else {
              System.exit(0);
            } 

            jarFile = new File(v_filePath);
            jar = new JarFile(jarFile);

            File tmpJarFile = new File(v_filePath + JintegraLicenseTool.decode(""));

            // Open the new temporary JAR file.
            jar.getManifest();
            JarOutputStream modifiedJar = new JarOutputStream(new FileOutputStream(tmpJarFile));

            byte[] buffer = new byte[1024];
            int _bytesRead = 0;
            Enumeration entries = jar.entries();

            while (entries.hasMoreElements()) {
              JarEntry entry = (JarEntry) entries.nextElement();

              if (entry.getName().equals(JintegraLicenseTool.decode(""))) {
                continue;
              }

              InputStream entryInputStream = jar.getInputStream(entry);
              modifiedJar.putNextEntry(entry);

              while ((_bytesRead = entryInputStream.read(buffer)) != -1) {
                modifiedJar.write(buffer, 0, _bytesRead);
              }
            }

            modifiedJar.close();
            modifiedJar = null;
            jar.close();
            jar = null;

            this.copyFile(_jarFilePath);
          } catch (Exception _ex) {
              throw _ex;
          }
	}

	/**
	 * XORs each character with a key chosen by its position modulo 5: positions 0 to 4 use 30, 2,
	 * 81, 33 and 36, and the cycle repeats. For example, index 7 gives 7 % 5 = 2 and key 81. XOR
	 * undoes itself, so applying the method twice returns the input. An empty input gives an empty
	 * result.
	 */
	private static String decode (String S) {
          char []cArr = S.toCharArray ();

          int key;
          int mod;
          int length = cArr.length;

          for (int p = 0; p<length; p++) {
            mod = p % 5;

            if (mod == 0) {
              key = 30;
            }
            else {
              if (mod == 1) {
                key = 2;
              }
              else {
                if (mod == 2) {
                  key = 81;
                }
                else {
                  if (mod == 3) {
                    key = 33;
                  }
                  else {
                    key = 36;
                  }
                }
              }
            }

            cArr[p] = (char) (cArr[p] ^ key);
          }

          return new String (cArr);
        }
}
