/*
 * A single check that takes a validity flag and two StringBuffers and returns a boolean.
 */
package com.lantelio.spi;

/** A licence that decides whether a product may run. */
public interface License {
   boolean check(boolean valid, StringBuffer buf, StringBuffer authBuf);
}
