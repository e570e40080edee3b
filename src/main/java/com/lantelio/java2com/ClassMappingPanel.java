package com.lantelio.java2com;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Hashtable;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * 
 * This panel shows the member mappings of the selected node.
 * 
 * When a node is selected, the bottom panel switches between the global toolbar 
 * and the class toolbar.
 *      
 * When a global mapping node is selected, a table of global mappings is displayed. 
 *  1. The mappings can be renamed by editing in place 
 *  2. The mappings can be deleted by selecting the row and clicking the remove button.
 *  3. The mappings can be added by clicking the add button, and then editing the new row in place.
 *      
 * When a class node is selected, the class toolbar at the bottom is displayed.
 * 
 * The panel will also display the members mappings for the selected class. 
 * 
 *  1. The class can be marked as unmapped.
 *  2. The class can be renamed.
 */ 
 
 class ClassMappingPanel extends JPanel implements ActionListener, FocusListener, ListSelectionListener {
    /* Colors */
    static final Color      TEXT_COLOR          = Color.black;
    static final Color      GRID_COLOR          = new Color(186, 216, 246);
    static final Color      HEADER_COLOR        = new Color(194, 228, 248);
    static final Color      TOOLBAR_COLOR       = new Color(0xeaf4fa);
    static final Color      TITLE_COLOR         = new Color(0x1fa3ff);
    static final Color      BORDER_COLOR        = new Color(0x45b9fb);
        
    /** The current class node */
    MemberTreeNode          currentClassNode    = null;
    /** A reference to the globals */
    Hashtable               mappings            = null;
    /** A reference to the status bar label */
    JLabel                  statusLabel         = null;
    
    /* The complete mapping table */
    JTable                  mappingTable        = null;
    /* The table model */
    MappingTableModel       mappingModel        = null;
    /* A header rendered for drawing special header north of the globals table */
    TableHeaderRenderer     headerRenderer      = null;
    /** The scroller the table is encued */
    JScrollPane             tableScroll;
    /** The class name label */
    JLabel                  classNameLabel      = null;

    /** The bottom panel containing the class name label and the current toolbar */
    JPanel                  bottomPanel         = null;
    /** The top global toolbar */
    JToolBar                globalToolBar       = null;
    /** The global add button */
    JButton                 addButton           = null;
    /** The global remove button */
    JButton                 removeButton        = null;
    
    /** A toolbar for the class selected */
    JToolBar                classToolBar        = null;
    /** Enables mapping of this class */
    JCheckBox               enableCheckBox      = null;
    /** Text field for renaming this class */
    JTextField              nameField           = null;
    /* A labe preceding the class name (text field) */
    JLabel                  infoLabel           = null;

    int                     mappingCounter      = 0;

    /** An icon used to draw next to the method/field mapping */
    ImageIcon               statusIcon          = new ImageIcon(getClass().getResource(decodeString("")));
    
    /**
     * Initialize the class mapping panel
     * 
     * @param mappings A reference to the global mapping
     * @param statusLabel A reference to the apps status bar to draw icons
     */
    ClassMappingPanel(Hashtable mappings, JLabel statusLabel) {
        this.mappings = mappings;
        this.statusLabel = statusLabel;
        
        /* In any case, set the panels layout */
        setLayout(new BorderLayout());
        
        /* Init the global toolbar */ 
        globalToolBar = new JToolBar();
        globalToolBar.setFloatable(false);
        
        // Create buttons
        addButton = new JButton(decodeString(""), new ImageIcon(getClass().getResource(decodeString(""))));
        removeButton = new JButton(decodeString(""), new ImageIcon(getClass().getResource(decodeString(""))));

        /* Set styling */        
        globalToolBar.add(addButton); globalToolBar.add(removeButton);
        addButton.addActionListener(this);
        removeButton.addActionListener(this);
        styleButton(addButton,    null, TOOLBAR_COLOR,  1, null, 1);
        styleButton(removeButton, null, TOOLBAR_COLOR,  1, null, 1);
        styleComponent(globalToolBar, null, TOOLBAR_COLOR, 2, null);
        
        /* Set toolbar that is displayed when a class is selected */
        classToolBar = new JToolBar();
        classToolBar.setFloatable(false);
        
        /* Set components to be added to class toolbar */
        nameField = new JTextField();        
        enableCheckBox = new JCheckBox(decodeString(""));
        infoLabel = new JLabel(decodeString(""));

        /* Set style */ 
        styleComponent(classToolBar, null, TOOLBAR_COLOR, 2, null);
        styleComponent(enableCheckBox, null, TOOLBAR_COLOR, 2, null);
        styleComponent(infoLabel, null, null, -1, null);
        styleComponent(nameField, null, null, 1, HEADER_COLOR);

        /* Add coponents to toolbar */
        classToolBar.add(enableCheckBox);
        classToolBar.addSeparator();
        classToolBar.add(infoLabel);
        classToolBar.add(nameField);

        nameField.addActionListener(this);
        nameField.addFocusListener(this);   
        enableCheckBox.addActionListener(this);
        
        /* Set table and model */
        /* Set the table model an mapping, selection and rendering styling */
        mappingModel = new MappingTableModel(mappings);
        mappingTable = new JTable(mappingModel);
        mappingTable.setShowHorizontalLines(true);
        mappingTable.setShowVerticalLines(false);
        mappingTable.setGridColor(GRID_COLOR);
        mappingTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); 
        styleComponent(mappingTable, null, Color.white, -1, null);
        mappingTable.getSelectionModel().addListSelectionListener(this);
        styleComponent(mappingTable.getTableHeader(), null, HEADER_COLOR, -1, null);
 
        /* Add global mapping header special renderer */
        headerRenderer = new TableHeaderRenderer(HEADER_COLOR);
        mappingTable.getTableHeader().setDefaultRenderer(headerRenderer);
        /* Adjust enable checkbox width */
        mappingTable.getColumnModel().getColumn(0).setMinWidth(1);
        mappingTable.getColumnModel().getColumn(0).setPreferredWidth(35); 

        styleComponent(this, null, Color.white, -1, null);  // Set background color
        /* Add the scrollable table */
        tableScroll = new JScrollPane(mappingTable);
        tableScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        styleComponent(tableScroll, null, HEADER_COLOR, 0, null);
        tableScroll.getViewport().setBackground(Color.white);        
        add(tableScroll, decodeString(""));

        /* Add a bottom bottom panel */ 
        classNameLabel = new JLabel();
        styleComponent(classNameLabel, TITLE_COLOR, Color.white, -1, null);
        classNameLabel.setFont(new Font(decodeString(""), Font.PLAIN, 20));  
        classNameLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        classNameLabel.setHorizontalAlignment(SwingConstants.CENTER);
        bottomPanel = new JPanel(new BorderLayout());  
        styleComponent(bottomPanel, null, Color.white, 1, BORDER_COLOR);
        bottomPanel.add(classNameLabel, decodeString(""));
        add(bottomPanel, decodeString(""));           
    } // ClassMappingPanel()

    /**
     * Apply regular styling on a Swing component.
     * The border width is specifed by the borderwith variable
     * If borderWidth = -1, then it is set to null.
     * If borderColor is null, then a transperent colorless border is put around.
     * 
     * @param component A JComponent to style
     * @param textColor A color for the text of the component (null doesn't set)
     * @param backgroundColor The background color (null doesnt set)
     * @param borderWidth The width of the border around the component
     * @param borderColor The color of the border around the component
     */
    private void styleComponent(JComponent component, Color textColor, Color backgroundColor, int borderWidth, Color borderColor) {
        /* Set foreground color */
        if (textColor != null)
            component.setForeground(textColor);
            
        /* Set background color */ 
        if (backgroundColor != null)
            component.setBackground(backgroundColor);
        
        /* Set a good plain font */ 
        component.setFont(new Font(decodeString(""), Font.PLAIN, 10));

        /* Set a border to the object derived from above specs */
        if (borderWidth == -1) {
            component.setBorder(null);
        } else {
            if (borderColor == null) 
                component.setBorder(BorderFactory.createEmptyBorder(borderWidth, borderWidth, borderWidth, borderWidth));
            else 
                component.setBorder(BorderFactory.createLineBorder(borderColor, borderWidth));
       }
    } // styleComponet()
 
    /**
     * Apply regular styling on a Swing button.
     * The margin of the button will be set to the borderInsets value
     * If borderWidth is set to -1, the border of the button is not painted
     * 
     * @param button A button to style
     * @param textColor A color for the text of the component (null doesn't set)
     * @param backgroundColor The background color (null doesn't set)
     * @param borderWidth The width of the border around the component
     * @param borderColor The color of the border around the component
     * @param borderInsets The insets between the border and the button
     */
    private void styleButton(AbstractButton button, Color textColor, Color backgroundColor, int borderWidth, Color borderColor, int borderInsets) { 
        styleComponent(button, textColor, backgroundColor, borderWidth, borderColor);
        button.setMargin(new Insets(borderInsets, borderInsets, borderInsets, borderInsets));
        
        if (borderWidth == -1)
            button.setBorderPainted(false);
    }
    
    /**
     * Set a specified class node to set the panel to the right lookingness
     * 
     * @param node The node to set
     */
    public void setCurrentClassNode(MemberTreeNode node) {

        /* If for some reason the table is still edited, stop it */
        if (mappingTable.getCellEditor() != null)
            mappingTable.getCellEditor().stopCellEditing();
        mappingTable.getSelectionModel().clearSelection();
            
        /* Set requested class table */
        currentClassNode = node;
        mappingModel.setCurrentClassNode(node);
        classNameLabel.setText((node).getFullClassname());
        
        bottomPanel.add(currentClassNode.isGlobalMapping() ? globalToolBar : classToolBar, decodeString(""));
        bottomPanel.remove(currentClassNode.isGlobalMapping() ? classToolBar : globalToolBar);
        
        /* Set viewablity of toolbars */
        globalToolBar.setVisible(currentClassNode.isGlobalMapping());
        classToolBar.setVisible(!currentClassNode.isGlobalMapping());
        
        /* If this is a class node, set the enable checkbox */
        if (currentClassNode.isClass()) {
            /* Get class member name, and enable state */
            String mappedName = (String)mappings.get(node.getFullClassname());
            
            /* If this class is registres (doesn't contain null) */
            if (mappedName != null) {
                nameField.setText(mappedName);       // Set new name
                enableCheckBox.setSelected(!mappedName.equals(""));
                if (GenNetClassLoader.controlFlag != 0) {
                    enableCheckBox.setSelected(true);
                    nameField.setText(currentClassNode.getCOMName());         // Set original name
                }
            } else {
                enableCheckBox.setSelected(true);
                nameField.setText(currentClassNode.getCOMName());         // Set original name
            }
 
            /* Update panel */
            setEnabled(!"".equals(mappedName));
        }
        
       /* Repaint, re-render */
       repaint();
    } // setCurrentClassNode()
    
    /**
     * Action event recevie, triggered from either the Add/Remove buttons or from the class toolbar
     * Depending on the senders, the appropriate methods are called
     * 
     * @param e The action event
     */
    public void actionPerformed(ActionEvent e) {
        /* The enable checkbox has been toggled */
        if (e.getSource() == enableCheckBox) {
            setEnabled(enableCheckBox.isSelected());            
            /* Update the class mapping */
            if (enableCheckBox.isSelected()) {
                mappings.remove(currentClassNode.getFullClassname());
                nameField.setText(currentClassNode.getCOMName());       // Set original name
            } else 
                mappings.put(currentClassNode.getFullClassname(), "");  // Disable by putting ""
        }
        
        /* If the user clicked the + (Add) button, add a new mapping to the class in the frame */
        if (e.getSource() == addButton) {            
            mappingCounter++;
            mappingModel.addGlobalMapping(decodeString("") + mappingCounter, decodeString("") + mappingCounter);
            /* Scroll to show the new row */
            mappingTable.scrollRectToVisible(mappingTable.getCellRect(mappingTable.getRowCount() - 1, 0, true));
        }
        
        /* If the user clicked a (Remove) button */
        if (e.getSource() == removeButton) {
            if (mappingTable.getSelectedRow() == -1)
                return;
                       
            /* Remove the mapping named in the selected row */            
            mappingModel.removeGlobalMapping((String)mappingModel.getValueAt(mappingTable.getSelectedRow(), 1));
        }
        
        /* If the user clicked Enter, a rename will be performed */
        if (e.getSource() == nameField) {
            renameClass(nameField.getText());
        }
        
    } // actionPerformed()

    /**
     * A central method to enable listing mappings. It is triggered both from "enabled" checkbox (true/false),
     * and from class selection (true, if class has no mapping definition, false if it has "" in the mapping defs. 
     * Note that enableing from the setEnabled method doesn't put "" in the globals, if a definition was not there before.
     * 
     * @param b The state of the enabled object (true/false)
     */
    public void setEnabled(boolean b) {
        /* Case we have to enable */
        if (b) {
            mappingTable.setEnabled(true);
            mappingTable.setForeground(TEXT_COLOR);   // Set normal color
            mappingTable.setGridColor(GRID_COLOR);    // Set cell color
            headerRenderer.setBackground(HEADER_COLOR);
            mappingTable.getTableHeader().repaint();
            nameField.setEnabled(true);         // Enable name field
            infoLabel.setForeground(Color.black);
            return;
        }
        /* Case we have to disable */
        nameField.setEnabled(false);        // Disable name field
        mappingTable.setEnabled(false);     // Disable table        
        mappingTable.setForeground(Color.lightGray);   // Set disabled color
        mappingTable.setGridColor(Color.lightGray);    // Set cell color
        headerRenderer.setBackground(Color.lightGray);
        infoLabel.setForeground(Color.lightGray);
        mappingTable.getTableHeader().repaint();
    } // setEnabled()
    
    /**
     * A central method to rename class node
     * 
     * @param newName The new name to rename this class
     */
    private void renameClass(String newName) {
        /* Rename class member to new name */
        String oldKey = currentClassNode.getFullClassname();
        mappings.remove(oldKey);
        
        /* If the name is neither empty (the unmapped marker) nor the original one, set a new name */
        if (!newName.equals("") && !newName.equals(currentClassNode.getCOMName()))
            mappings.put(oldKey, newName);        
    }
    
    /**
     * Triggered when the name field loses focus
     * 
     * @param e Original focus event from text field
     */
    public void focusLost(FocusEvent e) {
        /* If the name field lost the focus, rename the class */
        if (e.getSource() == nameField) {
            renameClass(nameField.getText());
        }
    } // focusLost()
    
    /**
     * Triggered when a name field gains focus
     * 
     * @param e Original focus event from text field
     */
    public void focusGained(FocusEvent e) {
    } // focusGained()
    
    /**
     * Handle table selection. When a mapping of a member is selected by the user, print it
     * in the status bar of the frame. 
     * 
     * @param e Original table selection notifier
     */
    public void valueChanged(ListSelectionEvent e) {
        /* If the selected method/field has a global mapping */
        if (mappingTable.getSelectedRow() != -1) {
            if (mappingModel.getGlobalMapping(mappingTable.getSelectedRow()) != null) {
                if (!mappingModel.getCurrentNode().isGlobalMapping()) {
                    String name = mappingModel.getCurrentNode().getFieldName(mappingTable.getSelectedRow());
                    if (name.indexOf('(') != -1)
                        name = name.substring(0, name.indexOf('('));
                     statusLabel.setText(decodeString("") + name + decodeString(""));
                     statusLabel.setIcon(statusIcon);
                    return;
                } 
            }
        }
        
        statusLabel.setText("");
        statusLabel.setIcon(null); 
    } // valueChanged()

    private static String decodeString(String s) {
        char chars[] = s.toCharArray();
        int char_len_bit_xor = chars.length;
        int i_bit_xor = 0;                   
        while (i_bit_xor < char_len_bit_xor) {
            chars[i_bit_xor] = (char)(chars[i_bit_xor] ^ (i_bit_xor % 5 == 0 ?
            ':' : (i_bit_xor % 5 == 1 ? '^' : (i_bit_xor % 5 == 2 ?
            '}' : (i_bit_xor % 5 == 3 ? 'V' : 'L')))));
            i_bit_xor++;
        }  
        return new String(chars);
    } // decodeString()
    
} //class ClassMappingPanel; a class for setting custom names for classes
