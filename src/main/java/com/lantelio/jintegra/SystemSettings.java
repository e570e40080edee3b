/*
 * Reads the library's configuration from a PropertySource obtained from Manager when the class
 * loads. Each accessor decodes its key at call time and returns the raw string, a presence flag,
 * or a number parsed with a default. Nothing is cached, so every call reads the source again. A
 * flag is on whenever its key has any value, even "false".
 */
package com.lantelio.jintegra;

import com.lantelio.spi.Manager;
import com.lantelio.spi.PropertySource;

class SystemSettings {
   static Class managerClass = SystemSettings.class;
   static Class propertySourceClass = PropertySource.class;
   /**
    * The property source is looked up once during class initialization, keyed by this class and
    * the PropertySource interface.
    */
   private static PropertySource propertySource = (PropertySource)Manager.get(SystemSettings.managerClass == null ? (SystemSettings.managerClass = loadClass(decodeText(""))) : SystemSettings.managerClass, SystemSettings.propertySourceClass == null ? (SystemSettings.propertySourceClass = loadClass(decodeText(""))) : SystemSettings.propertySourceClass);

   static String getLogFile() {
      return lookupString(decodeText(""));
   }

   static boolean isPrefetchEnabled() {
      return hasProperty(decodeText(""));
   }

   static boolean isLegacyUuidFormat() {
      return hasProperty(decodeText(""));
   }

   static boolean useKeyedThreads() {
      return hasProperty(decodeText(""));
   }

   static boolean isClipboardDisabled() {
      return hasProperty(decodeText(""));
   }

   static int readIntSettingMinusOne() {
      return lookupInt(decodeText(""), -1);
   }

   static int readIntSettingAltMinusOne() {
      return lookupInt(decodeText(""), -1);
   }

   static long getFlushInterval() {
      // The int result is widened to long; an absent or unparsable value gives 0.
      return lookupInt(decodeText(""), 0);
   }

   static int getLogLevel() {
      return lookupInt(decodeText(""), 0);
   }

   static long readTimeoutMillis() {
      // The default of 300000 ms is five minutes.
      return lookupInt(decodeText(""), 300000);
   }

   static String getServerCredentials() {
      return lookupString(decodeText(""));
   }

   static boolean isMemoryLoggingEnabled() {
      return hasProperty(decodeText(""));
   }

   static int getMaxThreads() {
      // An absent or unparsable value gives 20.
      return lookupInt(decodeText(""), 20);
   }

   static boolean isTimestampedLogFile() {
      return hasProperty(decodeText(""));
   }

   static boolean readTcpNoDelay() {
      return hasProperty(decodeText(""));
   }

   static boolean isLegacyMode() {
      return hasProperty(decodeText(""));
   }

   static boolean readFlagQ() {
      return hasProperty(decodeText(""));
   }

   static boolean isReleaseWhenEmpty() {
      return hasProperty(decodeText(""));
   }

   static int pickPort(int port) {
      // -1 asks for a random port between 1025 and 4024
      int defaultPort = port == -1 ? 1025 + (int)(Math.random() * 3000.0D) : port;
      return lookupInt(decodeText(""), defaultPort);
   }

   static boolean readFlagS() {
      return hasProperty(decodeText(""));
   }

   static String readStringSettingT() {
      return lookupString(decodeText(""));
   }

   static int readSoTimeout() {
      return lookupInt(decodeText(""), 0);
   }

   static boolean readFlagV() {
      return hasProperty(decodeText(""));
   }

   static boolean readFlagW() {
      return hasProperty(decodeText(""));
   }

   static boolean readFlagX() {
      return hasProperty(decodeText(""));
   }

   static String readStringSettingY() {
      return lookupString(decodeText(""));
   }

   static int readIntSettingZ() {
      return lookupInt(decodeText(""), 0);
   }

   static boolean readFlagA() {
      return hasProperty(decodeText(""));
   }

   static boolean readFlagCapitalB() {
      return hasProperty(decodeText(""));
   }

   static boolean readFlagCapitalC() {
      return hasProperty(decodeText(""));
   }

   static boolean readFlagCapitalD() {
      return hasProperty(decodeText(""));
   }

   static boolean useMainThreadGroup() {
      return hasProperty(decodeText(""));
   }

   static int readIntBeforeSeparator(String suffix) {
      String value = lookupString(new StringBuffer().append(decodeText("")).append(suffix).toString());
      // Parses the text before the separator; when the key is absent the result is 100. Text that
      // is not a number throws NumberFormatException here, because no default applies to it.
      return value != null ? Integer.parseInt(value.substring(0, value.indexOf(""))) : 100;
   }

   static int readIntAfterSeparator(String suffix) {
      String value = lookupString(new StringBuffer().append(decodeText("")).append(suffix).toString());
      // Adding one skips a single-character separator before parsing the rest; an absent key gives
      // 100.
      return value != null ? Integer.parseInt(value.substring(value.indexOf("") + 1)) : 100;
   }

   static String readStringSettingWithFallback() {
      String value = lookupString(decodeText(""));
      // The second key is read only when the first has no value.
      return value != null ? value : lookupString(decodeText(""));
   }

   static int readIntSettingG() {
      return lookupInt(decodeText(""), 0);
   }

   static boolean readFlagH() {
      return hasProperty(decodeText(""));
   }

   static long readLongSettingI() {
      return lookupLong(decodeText(""), 0L);
   }

   static boolean readFlagJ() {
      return hasProperty(decodeText(""));
   }

   static boolean readFlagK() {
      return hasProperty(decodeText(""));
   }

   static boolean readFlagL2() {
      return hasProperty(decodeText(""));
   }

   static boolean readFlagM() {
      return hasProperty(decodeText(""));
   }

   private static String lookupString(String key) {
      // Every accessor goes through this single lookup, so a property source change is seen on the
      // next call.
      return propertySource.getStringProperty(key);
   }

   /**
    * Any failure, including a NumberFormatException for a value such as "abc", returns defValue.
    */
   private static int lookupInt(String key, int defValue) {
      try {
         String value = lookupString(key);
         return value != null ? Integer.parseInt(value) : defValue;
      } catch (Throwable e) {
         return defValue;
      }
   }

   private static long lookupLong(String key, long defValue) {
      try {
         String value = lookupString(key);
         return value != null ? Long.parseLong(value) : defValue;
      } catch (Throwable e) {
         return defValue;
      }
   }

   /**
    * Tests only presence, so the stored text never matters.
    */
   private static boolean hasProperty(String key) {
      return lookupString(key) != null;
   }

   /**
    * Wraps ClassNotFoundException in an error, as ReleaseTask.loadClass does.
    */
   static Class loadClass(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   // XOR-decodes an encoded string literal
   private static String decodeText(String s) {
      char[] chars = s.toCharArray();
      int length = chars.length;

      for(int i = 0; i < length; ++i) {
         char[] target = chars;
         int index = i;
         char original = chars[i];
         char key;
         // Same five-step positional XOR as the other classes, with its own keys.
         switch(i % 5) {
         case 0:
            key = 'K';
            break;
         case 1:
            key = 'd';
            break;
         case 2:
            key = 'A';
            break;
         case 3:
            key = 'F';
            break;
         default:
            key = 'u';
         }

         target[index] = (char)(original ^ key);
      }

      return new String(chars);
   }
}
