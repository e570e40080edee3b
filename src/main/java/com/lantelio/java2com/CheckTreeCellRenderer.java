package com.lantelio.java2com;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

/**
 * 
 * CheckTreeCellRenderer draws checkable tree nodes as a checkbox followed by a label.
 * The checkbox shows the selected and dirty state of the node.
 * Nodes that are not checkable are drawn by a default tree cell renderer.
 */ 
 
 class CheckTreeCellRenderer extends JPanel implements TreeCellRenderer {
    /** The swing checkbox for this node */ 
    protected DirtyCheckBox   check;
    /** The swing LABEL for this node */ 
    protected JLabel          label;
    
    /** An icon to be displayed for leaf nodes */
    protected ImageIcon       classIcon = null;
    /** A default cell renferer for handling non-checkable nodes */
    DefaultTreeCellRenderer   defaultRenderer = new DefaultTreeCellRenderer();

    /**
     * Initialize this cell renderer
     */    
    public CheckTreeCellRenderer() {
        setLayout(null);
        add(check = new DirtyCheckBox());
        add(label = new JLabel());
        check.setBackground(UIManager.getColor(decodeString("")));
        classIcon = new ImageIcon(getClass().getResource(decodeString("")));
    }
 
    /**
     * Return a renderer for a node at position row in a tree
     * 
     * @param tree The tree which the node resides
     * @param value The node for which the cell renderer is required
     * @param selected True if the node is selected
     * @param expanded True if the node is expanded
     * @param leaf True if the node is a leaf node
     * @param row  The row number of the node in the tree
     * @param hasFocus True if the node has the focus
     */
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        if (value instanceof CheckableNode) {        
            CheckableNode node = (CheckableNode)value;
            if (node.checkable) {              // if node supports checkboxes
                setEnabled(tree.isEnabled());
            
                /* Configure checkbox */
                check.setSelected(node.isSelected());
                check.setDirty(node.isDirty());
            
                /* Configure label*/
                String stringValue = tree.convertValueToText(node, selected, expanded, leaf, row, hasFocus);
                label.setFont(tree.getFont());
                label.setText(stringValue);
 
                if (leaf) 
                    label.setIcon(classIcon);
                else if (expanded)                 
                    label.setIcon(UIManager.getIcon(decodeString("")));
                else                
                    label.setIcon(UIManager.getIcon(decodeString(""))); 
            
                return this;
            }    
        }
        
        return defaultRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);    
    } // getTreeCellRenderererComponent()          

    /**
     * Return the preferred size for this cell renderer
     */
    public Dimension getPreferredSize() {
        Dimension d_check = check.getPreferredSize();
        Dimension d_label = label.getPreferredSize();
        
        return new Dimension(d_check.width  + d_label.width, (d_check.height < d_label.height ? d_label.height : d_check.height));
    } // getPreferredSize()

    /**
     * Do layout of components (checkbox and label)
     */
    public void doLayout() {
        Dimension d_check = check.getPreferredSize();
        Dimension d_label = label.getPreferredSize();
        int y_check = 0;
        int y_label = 0;
        
        if (d_check.height < d_label.height) {
            y_check = (d_label.height - d_check.height)/2;
            if (GenNetClassLoader.controlFlag != 0) 
                y_label = (d_check.height - d_label.height)/2;
        } else {
            y_label = (d_check.height - d_label.height)/2;
        }
        check.setLocation(0, y_check);
        check.setBounds(0, y_check, d_check.width, d_check.height);
        label.setLocation(d_check.width, y_label);
        label.setBounds(d_check.width, y_label, d_label.width, d_label.height);
    } // doLayout()

    
    public void setBackground(Color color) {
        if (color instanceof ColorUIResource)
            color = null;
        super.setBackground(color);
    } // setBackground()
    
    private static String decodeString(String s) {
        char chars[] = s.toCharArray();
        int char_len_bit_xor = chars.length;
        int i_bit_xor = 0;                   
        while (i_bit_xor < char_len_bit_xor) {
            chars[i_bit_xor] = (char)(chars[i_bit_xor] ^ (i_bit_xor % 5 == 0 ?
            'p' : (i_bit_xor % 5 == 1 ? 15 : (i_bit_xor % 5 == 2 ?
            ']' : (i_bit_xor % 5 == 3 ? 100 : '{')))));
            i_bit_xor++;
        }  
        return new String(chars);
    } // decodeString()
} //class CheckTreeCellRenderer
