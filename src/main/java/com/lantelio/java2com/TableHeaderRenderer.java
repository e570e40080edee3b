package com.lantelio.java2com;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * 
 * TableHeaderRenderer is a helper class for ClassMappingPanel.
 * The renderer is used to draw the table header in the class mapping panel.
 * The renderer paints the header label and, for all but the last column, 
 * a column separation line.
 */
 
 class TableHeaderRenderer extends JPanel implements TableCellRenderer {

    /** The column current being worked on */
    int             column          = 0;
    /** A label, instatiated in constuctor, for using as an in-place header rendered */ 
    JLabel          label           = new JLabel();
    
    /** Column header rendered; show a serperation shadow or not */
    boolean         showSeparator   = false;
    
    /**
     * Initialize the header renderer
     * 
     * @param backgroundColor A background color to the table header
     */
    public TableHeaderRenderer(Color backgroundColor) {    
        add(label);
        label.setFont(new Font(decodeString(""), Font.BOLD, 12));
        setBackground(backgroundColor);
    }
    
    /**
     * Set a rendering style to a header object
     * 
     * @param table The parent table
     * @param value The data object to set this header to
     * @param isSelected Use selection
     * @param hasFocus Show focus
     * @param row The row # to get info from
     * @param column The column # to get info from
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        showSeparator = (column != MappingTableModel.COL_ICON); 
        this.column = column;
        label.setText((String)value);
        
        return this;
    } // getTableCellRendererComponent()
    
    /**
     * Do the layout of the label (centered for the check column)
     */
    public void doLayout() {
        int x = 0;
        if (column == MappingTableModel.COL_CHECK) 
            x = (getWidth()/2-label.getPreferredSize().width/2);

        label.setLocation(x, 0);
        label.setBounds(x, 0, label.getPreferredSize().width, label.getPreferredSize().height);        
    } // doLayout()

    /**
     * Get a preferred size for the renderer components
     */
    public Dimension getPreferredSize() {
        return label.getPreferredSize();
    }    
    
    /**
     * Paint the separation line for this header
     * 
     * @param g A graphics object
     */
    public void paint(Graphics g) {
        /* If we have a column separation, print a line separating the columns */
        if (showSeparator) {
            g.setColor(Color.lightGray);
            g.drawLine(getWidth()-5, 0, getWidth()-5, getHeight());    
        }
        paintBorder(g);
        paintChildren(g);        
    } // paint()
    
    private static String decodeString(String s) {
          char chars[] = s.toCharArray();
          int char_len_bit_xor = chars.length;
          int i_bit_xor = 0;                   
          while (i_bit_xor < char_len_bit_xor) {
            chars[i_bit_xor] = (char)(chars[i_bit_xor] ^ (i_bit_xor % 5 == 0 ?
            'K' : (i_bit_xor % 5 == 1 ? 'c' : (i_bit_xor % 5 == 2 ?
            'G' : (i_bit_xor % 5 == 3 ? 15 : '!')))));
            i_bit_xor++;
          }  
          return new String(chars);
    } // decodeString()
    
} // class TableHeaderRenderer
