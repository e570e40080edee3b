/*
 * Maps a message key and its default text to the text to show; Manager has no default
 * implementation for it.
 */
package com.lantelio.spi;

/** Translates a message text, given its field name. */
public interface Translate {
   String textOf(String key, String text);
}
