package com.lantelio.java2com;

import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.table.DefaultTableModel;

/**
 * 
 * MappingTableModel is a helper class for ClassMappingPanel.
 * The table has four columns:
 *  1. Enable flag for member
 *  2. Original name of the member
 *  3. Mapped new name for member
 *  4. Global mapping icon
 * 
 * The object may be set to one of three modes -
 *  1. Currently empty (current node is null)
 *  2. Current node is a global mapping
 *  3. Current node is a class mapping (method/field)
 */ 
 class MappingTableModel extends DefaultTableModel {
    /** Column status of enabled */
    static final int COL_CHECK = 0;
    /** Column status of original name; before mapping */
    static final int COL_NAME = 1;
    /** Column status of renamed (mapped) column */
    static final int COL_COM_NAME = 2;
    /** Column status of Global mapping icon */
    static final int COL_ICON = 3;
    
    static Class iconClass = MappingTableModel.class;
    static final ImageIcon globalIcon = new ImageIcon((MappingTableModel.iconClass == null ? (MappingTableModel.iconClass = loadClass(decodeString(""))) : MappingTableModel.iconClass).getResource(decodeString("")));
    private MemberTreeNode currentNode;
    public MemberTreeNode getCurrentNode() {
		return currentNode;
	}

	/* A reference to objects updated by table */ 
    private Hashtable               mappings            = null;
    
    /**
     * Initialize a model using the global mapping.
     * 
     * @param mappings The mappings updated by this model
     */
    public MappingTableModel(Hashtable mappings) {
        this.mappings = mappings;
     }
    
    /**
     * Add a new class mapping. This adds the class names to globals, and adds a row in the class list.
     * 
     * @param className The name of the new class mapping
     * @param classCOMName The new class COM name mapping
     */
    public void addGlobalMapping(String className, String classCOMName) {
        /* Update or add mappings */
        mappings.put(className, classCOMName);
        currentNode.addField(className);
        fireTableDataChanged();
    } // addGlobalMapping()
    
    /**
     * Remove a global mapping. This removes a field from the class list and from the globals hash.
     * 
     * @param className The class to remove
     */
    public void removeGlobalMapping(String className) {
        mappings.remove(className);
        currentNode.removeField(className);
        fireTableDataChanged();
    } // removeGlobalMapping()
    
    /** 
     * Set the current class/directory to be displayed by this model
     * 
     * @param newNode The new node to display
     */
    public void setCurrentClassNode(MemberTreeNode newNode) {
        currentNode = newNode;
        fireTableDataChanged();
    }

    /**
     * Get row count
     * 
     * @return The row count so far
     */
     public int getRowCount() {
        return (currentNode == null ? 0 : currentNode.getFieldCount());
     } // getRowCount() 

    /**
     * Get column count; from the enable, original name, renamed state and icon
     * 
     * @return The column count
     */   
    public int getColumnCount() {
        return 1 + 1 + 1 + 1;                    // Check + name + COM name + icon
    } // getColumnCount()
    
    /**
     * Provide names for columns 
     * 
     * @param index The column for which to retrieve the name
     * @return A column name
     */
    public String getColumnName(int index) {
        switch (index) {
            case COL_CHECK: return decodeString("");
            case COL_NAME:  return decodeString("");
            case COL_COM_NAME: return decodeString("");
            case COL_ICON: return " ";
            default: return null;
            } 
    } // getColumnName()

    static Class booleanClass = Boolean.class;
    static Class imageIconClass = ImageIcon.class;
    static Class stringClass = String.class;
    
    /**
     * Provide types for columns 
     * 
     * @param index The column for which to retrieve the type
     * @return A columns' type
     */
    public Class getColumnClass(int index) {
        if (index == COL_CHECK)
            return (booleanClass == null ? (booleanClass = loadClass(decodeString(""))) : booleanClass);
        if (index == COL_ICON)
            return (imageIconClass == null ? (imageIconClass = loadClass(decodeString(""))) : imageIconClass);
        return (stringClass == null ? (stringClass = loadClass(decodeString(""))) : stringClass);
    } // getColumnClass()

    /**
     * A central function to access the table model; provides information on the editableness of a particular cell.
     * 
     * @param rowIndex The row to query about
     * @param columnIndex The column to query about
     * @return True if this cell is editable
     */
    public boolean isCellEditable(final int rowIndex, final int columnIndex) {
        /* If the element containing this node is a global node, return true. 
           Otherwise, return global mapping exists? columnIndex is check? */
        if (currentNode.isGlobalMapping())
            return (columnIndex == MappingTableModel.COL_CHECK || !"".equals(getGlobalMapping(rowIndex)));
        /* Not a global node */
        if (getGlobalMapping(rowIndex) != null)
            return false;
        /* The COM name column is editable unless the member was disabled */
        if (columnIndex == MappingTableModel.COL_COM_NAME)
            return (getMappedName(rowIndex) == null ? true : (getMappedName(rowIndex).equals("") ? false : true));
        /* We are now dealing with other elements */
        return (columnIndex == MappingTableModel.COL_CHECK ? true : false);
    } // isCellEditable()
    
    private String getMappedName(int rowIndex) {
        /* If a global mpaping exists, return it */
        return (getGlobalMapping(rowIndex) != null ? getGlobalMapping(rowIndex) : (String)mappings.get(currentNode.getFieldSignature(rowIndex)));
    } // getMappedName()

    /**
     * Get table cell data. The function may provide code data (full name of class/method/field)
     * or checkbox state (enabled/disabled) based on column class.
     * 
     * @param rowIndex The row to query about
     * @param columnIndex The column to query about
     * @return The requested cell value (code string or boolean object)
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        /* The name column shows the member name */
        if (columnIndex == MappingTableModel.COL_NAME)
            return currentNode.getFieldName(rowIndex);
        if (columnIndex == COL_ICON)
            return (getGlobalMapping(rowIndex) != null && !currentNode.isGlobalMapping()) ? globalIcon : null;

        String myName = currentNode.getFieldSignature(rowIndex);
        String mappedName = (String)mappings.get(myName);        
        
        /* Return correct column value */
        if (columnIndex == MappingTableModel.COL_COM_NAME)
            return (getGlobalMapping(rowIndex) != null ? getGlobalMapping(rowIndex) : (mappedName == null ? "" : mappedName));
        if (columnIndex == MappingTableModel.COL_CHECK) {
            if (getGlobalMapping(rowIndex) != null)
                return new Boolean(!"".equals(getGlobalMapping(rowIndex)));
            return (mappedName != null ? new Boolean(!"".equals(mappedName)) : new Boolean(true));
        }
        
        /* Unknown column */
        return null;
    } // getValueAt()

    /**
     * Returns the global mapping assigned to the field in this class
     *  
     * @param rowIndex The field's index number
     * @return The global mapping or null if none assigned
     */
    public String getGlobalMapping(int rowIndex) { 
        String memberName = currentNode.getFieldName(rowIndex);
        if (memberName.indexOf('(') != -1) 
            memberName = memberName.substring(0, memberName.indexOf('('));         
        return (String)mappings.get(memberName);
    } // getGlobalMapping()
    
    /**
     * Called by table model to update (change) a specific cell value. The update may refer to 
     * enable/disable checkbox state, class name (if global mapping) or to a COM name (any case)
     * 
     * @param aValue The new value for the cell (boolean if ecxternal state or a string of renamed class)
     * @param rowIndex The row number to set value to
     * @param columnIndex The column # to set value to
     */
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) { 
        /* We are dealing with class name */
        if (columnIndex != MappingTableModel.COL_NAME) {
            /* Get signature for this field (or name derived from class mapping) */
            String myName = currentNode.getFieldSignature(rowIndex);
            /* We are doing a name change (unless dir) */
            if (columnIndex == MappingTableModel.COL_COM_NAME) {
            	if (!aValue.equals("")) { // An empty name leaves the mapping unchanged
	                String cleanName = (String)aValue;
	                if (cleanName.indexOf('(') != -1) 
	                    cleanName = cleanName.substring(0, cleanName.indexOf('('));
	                mappings.put(myName, cleanName); 
            	}
	        }        
            if (columnIndex == MappingTableModel.COL_CHECK) {
                if ((Boolean)aValue) 
                    mappings.remove(myName);
                else 
                    mappings.put(myName, "");  
            }
            fireTableRowsUpdated(rowIndex, rowIndex);
         } else {
            if (currentNode.isGlobalMapping()) {
                String oldValue = (String)mappings.get(currentNode.getFieldName(rowIndex));
                String fieldName = currentNode.getFieldName(rowIndex);
                if (oldValue != null) {
                    mappings.remove(fieldName);
                    mappings.put(aValue, oldValue);
                }
                currentNode.updateFieldName(fieldName, (String)aValue);
                fireTableRowsUpdated(rowIndex, rowIndex);
          }
        }
    } // setValueAt()

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }   
    }

    private static String decodeString(String s) {
        char chars[] = s.toCharArray();
        int char_len_bit_xor = chars.length;
        int i_bit_xor = 0;                   
        while (i_bit_xor < char_len_bit_xor) {
            chars[i_bit_xor] = (char)(chars[i_bit_xor] ^ (i_bit_xor % 5 == 0 ?
            '@' : (i_bit_xor % 5 == 1 ? 'i' : (i_bit_xor % 5 == 2 ?
            'Z' : (i_bit_xor % 5 == 3 ? 'O' : 22)))));
            i_bit_xor++;
        }  
        return new String(chars);
    } // decodeString()
} // class MappingTableModel
