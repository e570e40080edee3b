/*
 * Wraps a JDK MessageDigest. init must run first, then update any number of times, and finish
 * returns the digest and resets it for reuse.
 */
package com.lantelio.java2com;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digest of the licence data (16 bytes, on the JDK's MD5).
 */
class Digest
{
  private MessageDigest md;

  void init ()
  {
    try {
      md = MessageDigest.getInstance ("MD5");
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException (e.toString());
    }
  }

  void update (byte[] buf, int len)
  {
    md.update (buf, 0, len);
  }

  byte[] finish ()
  {
    return md.digest ();
  }
}
