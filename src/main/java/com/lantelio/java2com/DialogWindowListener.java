/*
 * Window listener that disposes the window it was built with when a close is requested, freeing it
 * without ending the program.
 */
package com.lantelio.java2com;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Disposes a dialog or window when its close box is clicked.
 */
class DialogWindowListener extends WindowAdapter
{
  private Window window;

  DialogWindowListener (Window window)
  {
    this.window = window;
  }

  public void windowClosing (WindowEvent e)
  {
    window.dispose ();
  }
}
