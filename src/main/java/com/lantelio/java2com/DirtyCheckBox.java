/*
 * Checkbox that paints normally and then, once setDirty(true) has been called, adds a small red
 * square near its right edge. setDirty does not repaint, so callers must trigger that.
 */
package com.lantelio.java2com;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JCheckBox;

/**
 * A checkbox that also marks a changed state.
 */
class DirtyCheckBox extends JCheckBox
{
  private boolean dirty = false;

  void setDirty (boolean dirty)
  {
    this.dirty = dirty;
  }

  protected void paintComponent (Graphics g)
  {
    super.paintComponent (g);
    if (dirty)
    {
      // a small mark in the upper right corner
      g.setColor (Color.red);
      g.fillRect (getWidth () - 4, 1, 3, 3);
    }
  }
}
