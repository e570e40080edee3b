/*
 * Runs Version.main with System.out captured, then checks its first three lines and getVersion
 * against Banner's strings.
 */
package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class VersionTest {
   @Test
   void printsTheBannerThenTheJvmLines() throws Exception {
      PrintStream saved = System.out;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // System.out is replaced only for the call and set back in finally, so a failure cannot
      // leave output captured.
      System.setOut(new PrintStream(bytes, true));
      try {
         Version.main(new String[0]);
      } finally {
         System.setOut(saved);
      }
      // The -1 limit keeps trailing empty strings as well, so no line is dropped by split.
      String[] lines = bytes.toString().split(System.lineSeparator(), -1);
      assertEquals(Banner.versionMessage, lines[0]);
      assertEquals("", lines[1]);
      // the JVM property names are hidden: reading them fails and the error text follows
      assertEquals(ErrorMessages.CANNOT_GET_JVM_VERSION_INFO, lines[2]);
      assertEquals(Banner.versionTitle, Version.getVersion());
   }
}
