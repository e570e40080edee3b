/*
 * Tree node with three package-visible flags. A new node is checkable and selected but not dirty,
 * and isSelected and isDirty only read the flags.
 */
package com.lantelio.java2com;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A tree node that CheckTreeCellRenderer draws as a checkbox and a label.
 */
class CheckableNode extends DefaultMutableTreeNode
{
  /** Whether the node shows a checkbox */
  boolean checkable = true;
  boolean selected = true;
  boolean dirty = false;

  boolean isSelected ()
  {
    return selected;
  }

  boolean isDirty ()
  {
    return dirty;
  }
}
