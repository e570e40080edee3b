/*
 * Looks up one setting by key and returns it as a string.
 */
package com.lantelio.spi;

/** Where the settings are read from. */
public interface PropertySource {
   String getStringProperty(String key);
}
