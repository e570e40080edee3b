/*
 * Checks the runtime's service lookup, setting defaults, message formatting and logging, all
 * through static methods with no setup.
 */
package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lantelio.spi.DES;
import com.lantelio.spi.Manager;
import com.lantelio.spi.PropertySource;
import com.lantelio.spi.Translate;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class RuntimeSettingsTest {
   @Test
   void managerFindsTheImplementationWhicheverArgumentNamesTheService() {
      // The service interface may be either argument: PropertySource is the second here, and DES
      // is the first on the next line.
      assertTrue(Manager.get(SystemSettings.class, PropertySource.class) instanceof PropertySourceImpl);
      assertTrue(Manager.get(DES.class, Log.class) instanceof DESImpl);
      // Gives null, not an exception, when no implementation is found for the pair.
      assertNull(Manager.get(ErrorMessages.class, Translate.class));
   }

   @Test
   void settingsWithHiddenNamesReadTheirDefaults() {
      assertEquals(20, SystemSettings.getMaxThreads());
      assertEquals(300000, SystemSettings.readTimeoutMillis());
      assertFalse(SystemSettings.useMainThreadGroup());
      assertNull(SystemSettings.getLogFile());
      // -1 asks for a picked port, which falls in 1025 to 4024; a given port such as 135 comes
      // back unchanged.
      int port = SystemSettings.pickPort(-1);
      assertTrue(port >= 1025 && port < 4025);
      assertEquals(135, SystemSettings.pickPort(135));
   }

   @Test
   void translateFormatsItsArguments() {
      // Placeholders {0} and {1} are filled in order from the arguments, with boxed numbers and
      // booleans printed as their text.
      assertEquals("a 1 2", ErrorMessages.translate("a {0} {1}", 1, 2));
      assertEquals("x true", ErrorMessages.translate("x {0}", true));
      // An Object[] passed directly is taken as the argument list itself.
      assertEquals("p q", ErrorMessages.translate("{0} {1}", new Object[] { "p", "q" }));
   }

   @Test
   void logWritesAtItsLevelToTheStreamItIsGiven() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      Log.logImmediately(Log.LEVEL_WARN, new PrintStream(bytes, true));
      // Counting from here leaves out anything logImmediately itself wrote to the stream.
      int before = bytes.size();
      Log.log(Log.LEVEL_WARN, "warned");
      Log.log(Log.LEVEL_DEBUG, "not shown");
      // Messages may be buffered until flush, so the text is read only after it.
      Log.flush();
      String text = bytes.toString().substring(before);
      assertTrue(text.trim().endsWith("warned"));
      assertFalse(text.contains("not shown"));
      // 4 is not an accepted level, and it is refused with a RuntimeException.
      assertThrows(RuntimeException.class, () -> Log.logImmediately(4, System.err));
      // Log level and stream are process-wide, so they are left at error level on a discarded
      // stream, keeping later tests out of this buffer.
      Log.logImmediately(Log.LEVEL_ERROR, new PrintStream(new ByteArrayOutputStream()));
   }
}
