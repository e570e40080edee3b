/*
 * setKey fills the caller's int schedule from the key, and ecbEncrypt then uses that same array,
 * so setKey must run first.
 */
package com.lantelio.spi;

/** DES in ECB mode, one 8-byte block at a time. */
public interface DES {
   void setKey(byte[] key, int[] schedule);

   void ecbEncrypt(byte[] in, byte[] out, int[] schedule);
}
