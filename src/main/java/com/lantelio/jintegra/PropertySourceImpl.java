/*
 * Each key is looked up directly as a JVM system property, with no prefix, default or caching.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.PropertySource;

/** Reads the settings from the system properties. */
class PropertySourceImpl implements PropertySource {
   public String getStringProperty(String key) {
      // a setting whose name is empty can never be set
      return key == null || key.length() == 0 ? null : System.getProperty(key);
   }
}
