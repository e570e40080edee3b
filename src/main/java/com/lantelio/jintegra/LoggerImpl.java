/*
 * Writes each line to the stream given by suggestOutput and drops lines until one is set; the
 * level is ignored.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.Logger;

import java.io.PrintStream;

/** Writes the log lines to the stream that Log gives it; silent until then. */
class LoggerImpl implements Logger {
   private PrintStream out;

   public synchronized void suggestOutput(PrintStream out) {
      this.out = out;
   }

   /**
    * Synchronized with suggestOutput and flush, so lines from several threads never interleave
    * inside one line.
    */
   public synchronized void println(int level, String line) {
      if (out != null) {
         out.println(line);
      }
   }

   public synchronized void flush() {
      if (out != null) {
         out.flush();
      }
   }
}
