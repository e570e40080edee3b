/*
 * Runs a modal AWT dialog for editing a table of name changes, each mapping a Java class or member
 * to a COM name. The Java class list is filled from the keys of classMappings, and the change rows
 * are filled from nameMappings. Choosing a class loads that class's methods and fields from its
 * generator into the member choice. With no class chosen, a typed member name is used instead. The
 * add buttons build rows into changesList. Close parses every row back into nameMappings, while
 * Cancel discards all edits.
 */
package com.lantelio.java2com;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Choice;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One instance listens to all of its own components. Only the Close path writes to the caller's
 * nameMappings.
 */
class NameChangeDialog extends Dialog implements ItemListener, //ItemListener interface. Used for
                                                         // the choices and the list of changes.
                                  ActionListener,//ActionListener interface. Used only for the
                                                 // few buttons
                                  TextListener {//TextListener interface. This tells when the
                                                // text changes in the name fields.
    private Hashtable classMappings,nameMappings;
    /**
     * Holds the Method and then Field objects of the selected class, in the same order as
     * memberChoice, so a memberChoice index also indexes this vector. It is null until a class is
     * resolved.
     */
    private Vector currentMembers;
    private Choice classChoice=new Choice(), memberChoice=new Choice();
    private TextField memberNameField=new TextField();
    /**
     * Two cards share this slot: the free-text memberNameField and memberChoice. itemStateChanged
     * flips between them when the class selection changes.
     */
    Panel cardPanel=new Panel();
    private TextField comNameField=new TextField();
    /**
     * Each row is a key, a separator and a COM name. The Close branch of actionPerformed cuts rows
     * apart at that separator, so the add paths must build rows in the same form.
     */
    private List changesList=new List(15);
    private Button addClassButton=new Button(Messages.ADD_CLASS_NAME_MAP),
        addMemberButton=new Button(Messages.ADD_MEMBER_NAME_MAP),
        removeButton=new Button(Messages.REMOVE_SELECTED),
        closeButton=new Button(Messages.CLOSE),
        cancelButton=new Button(Messages.CANCEL);
    NameChangeDialog(Frame frame, Hashtable classMappings, Hashtable nameMappings) {
        super(frame,true);
        setTitle(Messages.NAMES_DIALOG_TITLE);
        this.classMappings=classMappings;
        this.nameMappings=nameMappings;
        GridBagConstraints gbc=new GridBagConstraints();
        gbc.fill=GridBagConstraints.BOTH;
        // REMAINDER ends the row after each added component, so the panels stack one per row,
        // stretched horizontally by fill BOTH and weightx.
        gbc.gridwidth=GridBagConstraints.REMAINDER;
        gbc.weightx=1.0d;
        GridBagLayout gbl=new GridBagLayout();
        setLayout(gbl);
        Panel panel=new Panel(new BorderLayout());
        panel.add(new Label(Messages.JAVA_CLASS_INTERFACE),decodeString(""));
        panel.add(classChoice,decodeString(""));
        gbl.setConstraints(panel,gbc);
        add(panel);
        panel=new Panel(new BorderLayout());
        panel.add(new Label(Messages.MEMBER),decodeString(""));
        cardPanel.setLayout(new CardLayout());
        cardPanel.add(decodeString(""),memberNameField);
        cardPanel.add(decodeString(""),memberChoice);
        panel.add(cardPanel,decodeString(""));
        gbl.setConstraints(panel,gbc);
        add(panel);
        panel=new Panel(new BorderLayout());
        panel.add(new Label(Messages.COM_NAME),decodeString(""));
        panel.add(comNameField,decodeString(""));
        gbl.setConstraints(panel,gbc);
        add(panel);
        panel=new Panel(new FlowLayout());
        panel.add(addClassButton); panel.add(addMemberButton);
        gbl.setConstraints(panel,gbc);
        add(panel);
        Label label=new Label(Messages.EXISTING_NAME_CHANGES);
        gbl.setConstraints(label,gbc);
        add(label);
        gbl.setConstraints(changesList,gbc);
        add(changesList);
        panel=new Panel(new FlowLayout());
        panel.add(removeButton); panel.add(closeButton); panel.add(cancelButton);
        gbl.setConstraints(panel,gbc);
        add(panel);
        // The blank first entry means no class is chosen. textValueChanged and itemStateChanged
        // test for it to fall back to a typed member name.
        classChoice.add("");
        // Keys are Class objects and only their names are listed. The blank entry stays first,
        // because any non-empty name compares greater than it.
        for (Enumeration e=classMappings.keys();e.hasMoreElements();)
            addClassSorted(((Class)e.nextElement()).getName());
        for (Enumeration e=nameMappings.keys();e.hasMoreElements();) {
            String name=e.nextElement()+"";
            String displayName=name;
            // Keys with no space get a display prefix. The Close path strips a two-character
            // prefix from keys that start with its marker.
            if (name.indexOf(" ")==-1)
                displayName=decodeString("")+name;
            addChangeSorted(displayName+decodeString("")+nameMappings.get(name)+"");
        }
        classChoice.addItemListener(this);
        memberChoice.addItemListener(this);
        changesList.addItemListener(this);
        addClassButton.addActionListener(this);
        addMemberButton.addActionListener(this);
        removeButton.addActionListener(this);
        closeButton.addActionListener(this);
        cancelButton.addActionListener(this);
        comNameField.addTextListener(this);
        memberNameField.addTextListener(this);
        // All three add/remove buttons start disabled. Text edits, class selection and list
        // selection enable them later.
        addClassButton.setEnabled(false);
        addMemberButton.setEnabled(false);
        removeButton.setEnabled(false);
        pack();
    } //NameChangeDialog.<init>
    /**
     * With no class chosen, Add Member needs both a valid typed member name and a valid COM name,
     * and Add Class stays off. With a class chosen, both buttons follow COM-name validity alone.
     * For example, no class with member "foo bar" disables Add Member because of the space.
     */
    public void textValueChanged(TextEvent e) {//This is from the interface
        boolean comNameValid=isComNameValid();
        if (classChoice.getSelectedItem().equals("")) {
            addClassButton.setEnabled(false);
            addMemberButton.setEnabled(isMemberNameValid() && comNameValid);
        } else {
            addClassButton.setEnabled(comNameValid);
            addMemberButton.setEnabled(comNameValid);
        }
    }
    private boolean isMemberNameValid() {//Is the member name likely to be a valid Java identifier.
                        // The name must be non-empty and made only of Java identifier characters.
        char[] chars=memberNameField.getText().trim().toCharArray();
        // Empty text fails here. The loop then rejects any character that cannot appear in a Java
        // identifier, such as a space or hyphen.
        boolean nameValid=(chars.length!=0);
        for (int j=0;j<chars.length;j++)
            if (!Character.isJavaIdentifierPart(chars[j])) {
                nameValid=false;
                break;
            }
        return nameValid;
    } //NameChangeDialog.isMemberNameValid
    private boolean isComNameValid() {//The COM name may only contain Java identifier characters;
                        // an empty name counts as valid.
        char[] chars=comNameField.getText().trim().toCharArray();
        // Starting true lets an empty field pass. For example, "Foo_1" passes, while "Foo-1" stops
        // at the hyphen.
        boolean nameValid=true;
        for (int j=0;j<chars.length;j++)
            if (!Character.isJavaIdentifierPart(chars[j])) {
                nameValid=false;
                break;
            }
        return nameValid;
    } //NameChangeDialog.isComNameValid
    void addClassSorted(String name) {//Keep the list of classes and interfaces in an alphabetical 
                        // order.
        for (int j=0,tot=classChoice.getItemCount();j<tot;j++)
            if (name.compareTo(classChoice.getItem(j))<0) {
                // Inserts before the first entry that sorts after name. With entries "", "a.B",
                // "c.D", adding "b.X" goes to index 2. compareTo is case-sensitive, so uppercase
                // names sort before lowercase ones.
                classChoice.insert(name,j);
                return;
            }
        classChoice.add(name);
    } //NameChangeDialog.addClassSorted
    /**
     * Returns the index where the row landed, so callers can select it. An equal row already
     * present stays ahead of the new one, because only a strictly smaller comparison inserts.
     */
    int addChangeSorted(String name) {
        for (int j=0,tot=changesList.getItemCount();j<tot;j++)
            if (name.compareTo(changesList.getItem(j))<0) {
                changesList.addItem(name,j);
                return j;
            }
        changesList.add(name);
        return changesList.getItemCount()-1;
    } //NameChangeDialog.addChangeSorted
    public void actionPerformed(ActionEvent e) {//This object is used as an ActionListener by all
                        // of the buttons, just with simpler actions.
        if (e.getSource()==closeButton) {
            // The caller's table is emptied and rebuilt in place from the rows, so a row removed
            // in the dialog also disappears from nameMappings.
            nameMappings.clear();
            String[] changes=changesList.getItems();
            for (int j=0;j<changes.length;j++) {
                // The key is everything before the first occurrence of the separator.
                String key=changes[j].substring(0,changes[j].indexOf(decodeString("")));
                if (key.startsWith(decodeString("")))
                    key=key.substring(2);
                String value=changes[j].substring(changes[j].indexOf(decodeString(""))+3);
                value=value.substring(0,value.length()-1);//Drop the trailing character
                nameMappings.put(key,value);
            }
            dispose();
        } else if (e.getSource()==cancelButton)
            dispose();
        else if (e.getSource()==addClassButton) {
            String className=classChoice.getSelectedItem();
            try {
                // The resolved class's string form is the row key. If the class cannot be
                // resolved, the list is left untouched.
                String oldName=GenNetClassLoader.getClassForName(className)+"";
                String prefix=oldName+decodeString("");
                String[] changes=changesList.getItems();
                // Only the first row starting with this key is removed, so re-adding a class
                // replaces its single existing row instead of duplicating it.
                for (int j=0;j<changes.length;j++)
                    if (changes[j].startsWith(prefix)) {
                        changesList.remove(j);
                        break;
                    }
                changesList.select(addChangeSorted(oldName+decodeString("")+comNameField.getText().trim()+""));
                removeButton.setEnabled(true);
            } catch (ClassNotFoundException cnfe) {
                return;
            }
        } else if (e.getSource()==addMemberButton) {
            // With no class chosen, the key is the typed member name behind a prefix. Otherwise it
            // is the string form of the Method or Field at the member-choice index, which relies
            // on currentMembers matching memberChoice entry for entry.
            String member=(classChoice.getSelectedItem().equals("")?
                (decodeString("")+memberNameField.getText()):
                currentMembers.elementAt(memberChoice.getSelectedIndex())+"")+decodeString("");
            String[] changes=changesList.getItems();
            for (int j=0;j<changes.length;j++)
                if (changes[j].startsWith(member)) {
                    changesList.remove(j);
                    break;
                }
            changesList.select(addChangeSorted(member+""+comNameField.getText().trim()+""));
            removeButton.setEnabled(true);
        } else if (e.getSource()==removeButton) {
            // After removal the selection stays at the same position, clamped to the new last row.
            // For example, with three rows, removing index 2 leaves two rows and selects index 1.
            // An emptied list disables the button.
            int index=changesList.getSelectedIndex();
            changesList.remove(index);
            if (index>=changesList.getItemCount())
                index=changesList.getItemCount()-1;
            if (index>=0)
                changesList.select(index);
            else
                removeButton.setEnabled(false);
        }
    } //NameChangeDialog.actionPerformed
    public void itemStateChanged(ItemEvent ie) {//This event is only for Choices and Lists.
            if (ie.getSource()==classChoice) {
                // Any class change clears the COM name and the old member list before the new one
                // is built.
                comNameField.setText("");
                memberChoice.removeAll();
                currentMembers=null;
                String className=classChoice.getSelectedItem();
                if (className.equals("")) {//No class selected, so no members to list.
                    ((CardLayout)cardPanel.getLayout()).show(cardPanel,decodeString(""));
                    addClassButton.setEnabled(false);
                    return;
                }
                addClassButton.setEnabled(true);
                ((CardLayout)cardPanel.getLayout()).show(cardPanel,decodeString(""));
                try {
                    // The Class resolved from the chosen name looks up its generator. Methods and
                    // then fields are appended to memberChoice and currentMembers together,
                    // keeping their indexes aligned.
                    ComWrapperGenerator generator=(ComWrapperGenerator)classMappings.get(GenNetClassLoader.getClassForName(className));
                    Vector methods=generator.getMethods();
                    currentMembers=new Vector();
                    for (Enumeration e=methods.elements();e.hasMoreElements();) {
                        Method method=(Method)e.nextElement();
                        String methodDesc=method+"";
                        methodDesc=methodDesc.substring(methodDesc.indexOf(""));
                        methodDesc=methodDesc.substring(0,methodDesc.indexOf("")+1);
                        // The label joins the method name with text cut from the Method's string
                        // form.
                        memberChoice.add(method.getName()+methodDesc);
                        currentMembers.addElement(method);
                    }
                    for (Enumeration e=generator.getFields().elements();e.hasMoreElements();) {
                        Field field=(Field)e.nextElement();
                        memberChoice.add(field.getName());
                        currentMembers.addElement(field);
                    }
                } catch (ClassNotFoundException cnfe) {}
                addClassButton.setEnabled(true);
            } else if (ie.getSource()==memberChoice)
                comNameField.setText("");
            else if (ie.getSource()==changesList)
                removeButton.setEnabled(true);
    } //NameChangeDialog.itemStateChanged

    /**
     * Each character is XORed with a key picked by its position mod 5, so applying the method
     * twice gives back the input. An empty input yields an empty result.
     */
    private static String decodeString(String source) {//Decodes an obfuscated string constant.
        char[] chars=source.toCharArray();
        char decoder='\0';
        for (int j=0;j<chars.length;j++) {
            // Positions 0, 5, 10… use 31; positions 1, 6… use 99; and so on through the five
            // constants.
            switch (j%5) {
                case 0: {
                    decoder=(char)31;
                    break;
                }
                case 1: {
                    decoder=(char)99;
                    break;
                }
                case 2: {
                    decoder=(char)127;
                    break;
                }
                case 3: {
                    decoder=(char)85;
                    break;
                }
                case 4: {
                    decoder=(char)103;
                    break;
                }
            }
            chars[j]^=decoder;
        }  
        return new String(chars);
    }

}
