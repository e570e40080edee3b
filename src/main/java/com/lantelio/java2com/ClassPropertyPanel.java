/*
 * Shows a tree with a Names node for the global mappings and one node per added class, beside a
 * ClassMappingPanel that edits the same copied table. Selecting a class node hands it to the
 * mapping panel. Any action on the panel's checkbox or name field schedules a refresh, which
 * recomputes every class node's checked and dirty flags by comparing the copy with the table
 * passed in, then repaints.
 */
package com.lantelio.java2com;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The class tree and the member mappings of the selected class.
 * Works on a copy of the name mappings; the dialog takes them back on OK.
 */
class ClassPropertyPanel extends JPanel implements TreeSelectionListener, ActionListener
{
  private Hashtable original;
  private Hashtable mappings;
  private DefaultMutableTreeNode root = new DefaultMutableTreeNode ();
  private DefaultTreeModel treeModel = new DefaultTreeModel (root);
  private JTree tree = new JTree (treeModel);
  private ClassMappingPanel mappingPanel;

  ClassPropertyPanel (Hashtable nameMappings, JLabel messageLabel)
  {
    original = nameMappings;
    // Copies the entries. Edits change this table, while original keeps the starting state that
    // updateNode compares against.
    mappings = new Hashtable (nameMappings);
    setLayout (new BorderLayout ());

    // global mappings are the keys without a space (a bare member name)
    Vector globals = new Vector ();
    for (Enumeration e = mappings.keys (); e.hasMoreElements (); )
    {
      // Converts the key to its string text, so a non-String key is tested by its toString form.
      String key = e.nextElement () + "";
      if (key.indexOf (' ') == -1)
        globals.addElement (key);
    }
    MemberTreeNode globalNode = new MemberTreeNode (MemberTreeNode.KIND_GLOBAL, Messages.NAMES, globals);
    globalNode.checkable = false;
    treeModel.insertNodeInto (globalNode, root, 0);

    mappingPanel = new ClassMappingPanel (mappings, messageLabel);
    // Both controls report to actionPerformed, which refreshes the class nodes after an edit.
    mappingPanel.enableCheckBox.addActionListener (this);
    mappingPanel.nameField.addActionListener (this);

    tree.expandPath (new TreePath (root));
    tree.setRootVisible (false);
    tree.setShowsRootHandles (true);
    tree.setCellRenderer (new CheckTreeCellRenderer ());
    tree.addTreeSelectionListener (this);
    add (new JSplitPane (JSplitPane.HORIZONTAL_SPLIT, new JScrollPane (tree), mappingPanel), BorderLayout.CENTER);
  }

  void addClass (ComWrapperGenerator gen)
  {
    MemberTreeNode node = new MemberTreeNode (gen);
    // Flags are computed before insertion, so the node is drawn correctly from its first paint.
    updateNode (node);
    treeModel.insertNodeInto (node, root, root.getChildCount ());
  }

  Map getNameMappings ()
  {
    // Returns the edited copy, not the table passed to the constructor. A caller that wants the
    // edits must take this result.
    return mappings;
  }

  // checked: the class is mapped; dirty: its mapping differs from the dialog's start
  private void updateNode (MemberTreeNode node)
  {
    String key = node.getFullClassname ();
    Object now = mappings.get (key), before = original.get (key);
    // An empty-string value marks an unmapped class and shows unchecked. A missing entry or any
    // other value shows checked.
    node.selected = !"".equals (now);
    // Dirty when the key is gone from the copy but existed at the start, or when the value
    // differs. For example, "Foo" before and "Bar" now gives true, and null before and null now
    // gives false.
    node.dirty = now == null ? before != null : !now.equals (before);
  }

  public void valueChanged (TreeSelectionEvent e)
  {
    Object node = e.getPath ().getLastPathComponent ();
    if (node instanceof MemberTreeNode)
      mappingPanel.setCurrentClassNode ((MemberTreeNode) node);
  }

  public void actionPerformed (ActionEvent e)
  {
    // the mapping panel updates the table after this listener
    SwingUtilities.invokeLater (new Runnable () {
      public void run () { refresh (); }
    });
  }

  private void refresh ()
  {
    for (int i = 0; i < root.getChildCount (); i++)
    {
      MemberTreeNode node = (MemberTreeNode) root.getChildAt (i);
      // Nodes that are not classes keep the flags they were given.
      if (node.isClass ())
        updateNode (node);
    }
    // A repaint is enough because the tree structure is unchanged; only the drawn flags moved.
    tree.repaint ();
  }
}
