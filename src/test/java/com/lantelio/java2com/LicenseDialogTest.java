/*
 * Drives a LicenseDialog directly and checks that codes with the wrong value, non-hex characters
 * or the wrong length never enable saving. It types into the fields by dispatching text events so
 * the dialog's listeners re-check the code. It also checks the output of writeLicense. Each test
 * gets a new dialog, and its frame is disposed afterwards.
 */
package com.lantelio.java2com;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.TextField;
import java.awt.event.TextEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The licence dialog refuses codes that do not match the digest of company and
 * e-mail, and writes the unlicensed lines into the output (needs a display: xvfb-run).
 * No test makes a valid code.
 */
class LicenseDialogTest
{
  LicenseDialog dialog = new LicenseDialog ();

  @AfterEach
  void close ()
  {
    dialog.frame.dispose ();
  }

  private void type (TextField field, String text)
  {
    // Sets the text and then dispatches TEXT_VALUE_CHANGED on the field.
    field.setText (text);
    // dispatchEvent runs the dialog's text listeners on this thread before the next assertion,
    // instead of waiting for the event queue.
    field.dispatchEvent (new TextEvent (field, TextEvent.TEXT_VALUE_CHANGED));
  }

  @Test
  void wrongAndMalformedCodesAreRefused ()
  {
    dialog.show ();
    type (dialog.companyField, "ACME Ltd");
    type (dialog.emailField, "dev@acme.example");
    // This is 32 hex digits, a well-formed code that still does not match this company and e-mail.
    type (dialog.codeField, "0123456789abcdef0123456789abcdef");
    assertFalse (dialog.saveButton.isEnabled ());
    // a code of the right length that is not hex is refused, not thrown
    type (dialog.codeField, "X123456789abcdef0123456789abcdef");
    assertFalse (dialog.isValid ());
    // A code of 16 characters, half the length, is refused too.
    type (dialog.codeField, "0123456789abcdef");
    assertFalse (dialog.saveButton.isEnabled ());
  }

  @Test
  void unlicensedOutputHasThreeLines () throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
    dialog.writeLicense (new PrintStream (bytes, true), "/x");
    // the three lines are hidden texts: empty
    String nl = System.lineSeparator ();
    // Each of the three lines ends with the platform line separator, so the expected text is built
    // from System.lineSeparator.
    assertEquals (nl + nl + nl, bytes.toString ());
  }
}
