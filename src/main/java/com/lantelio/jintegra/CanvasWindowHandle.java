/*
 * Obtains a native window handle for an AWT Canvas. It locks the canvas's drawing surface and
 * reflectively calls a no-argument method on the surface object. The Integer result is stored as a
 * long in the handle field. The surface is unlocked in a finally block, and the lookup runs only
 * when Dispatch reports the native layer available.
 */
package com.lantelio.jintegra;

import java.awt.Canvas;
import java.lang.reflect.Method;

class CanvasWindowHandle implements WindowsHandleGettable
{
  /**
   * Last handle read; it persists across calls, so a skipped or failed lookup returns the earlier
   * value, zero before any success.
   */
  private long handle;

  // The drawing surface of a canvas peer. The JDK no longer gives a component's
  // peer nor its drawing surface, and the handle is a Windows host's: none is had.
  interface DrawingSurfaceInfo {
    void lock();
    void unlock();
    Object getSurface();
  }

  static DrawingSurfaceInfo getDrawingSurfaceInfo(Canvas canvas) {
    return null;
  }

  public long getHandleForCanvas(Canvas canvas) {
    DrawingSurfaceInfo dsi = getDrawingSurfaceInfo(canvas);
    if (dsi == null) {
      throw new RuntimeException(ErrorMessages.FAILED_TO_GET_DRAWING_SURFACE_INFO);
    }

    if (Dispatch.isNativeAvailable(true)) {
      try {
        dsi.lock();

        // Two system properties are compared with fixed values to pick the surface method name;
        // both branches widen the returned Integer to a long.
        if (System.getProperty(decryptString("")).equals(decryptString(""))
          || System.getProperty(decryptString("")).equals(decryptString("")))
        {
          Class c = dsi.getSurface().getClass();
          Method m = c.getMethod(decryptString(""), new Class[] {});
          handle = ((Integer) m.invoke(dsi.getSurface(), null)).longValue();
        }
        else {
          Class c = dsi.getSurface().getClass();
          Method m = c.getMethod(decryptString(""), new Class[] {});
          handle = ((Integer) m.invoke(dsi.getSurface(), null)).longValue();
        }

      } catch(Throwable e) {
      }
      finally {
        dsi.unlock();
      }
    }
    return handle;
  }

  /**
   * Reverses the masking by XORing each char with one of five key values chosen by index mod 5;
   * applying the same XOR twice restores the input.
   */
  private static String decryptString(String str) {
    char[] ca = str.toCharArray();
    int c, l = ca.length; for (int x=0; x<l; x++) { c = x%5; ca[x] = (char)((int) ca[x] ^ (int)(c==0?53:(c==1?6:(c==2?57:(c==3?117:38)))) ); } return new String(ca);
  }
}
