/*
 * Log sink that takes a suggested PrintStream, levelled lines, and flush requests.
 */
package com.lantelio.spi;

import java.io.PrintStream;

/** Where the log lines go. */
public interface Logger {
   void suggestOutput(PrintStream out);

   void println(int level, String line);

   void flush();
}
