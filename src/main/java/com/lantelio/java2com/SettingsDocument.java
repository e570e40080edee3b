/*
 * Builds lookup tables from an already parsed settings element whose children are read by
 * position: the first five are required and a sixth, classPath, is optional. Elements under the
 * fourth child become valueMap entries from one attribute to another, and elements under the fifth
 * become entryMap entries from a key attribute to an array of three attribute strings. Attribute
 * names are restored through decode.
 */
package com.lantelio.java2com;

import java.util.Enumeration;
import java.util.Hashtable;

class SettingsDocument {
    XmlElement input;
    XmlElement typelib;
    XmlElement third;
    XmlElement names;
    XmlElement classes;
    XmlElement classPath;
    Hashtable valueMap = new Hashtable();
    Hashtable entryMap = new Hashtable();

    SettingsDocument(XmlElement element) {
        input = (XmlElement) element.children.elementAt(0);
        typelib = (XmlElement) element.children.elementAt(1);
        third = (XmlElement) element.children.elementAt(2);
        names = (XmlElement) element.children.elementAt(3);
        classes = (XmlElement) element.children.elementAt(4);
        // elementAt throws ArrayIndexOutOfBoundsException when there is no sixth child, which
        // leaves classPath null; a missing child among the first five makes the constructor throw
        // instead.
        try {
            classPath = (XmlElement) element.children.elementAt(5);
        } catch (Exception ex) {
            classPath = null;
        }

        Enumeration values = names.children.elements();
        while (values.hasMoreElements()) {
            XmlElement valueElement = (XmlElement) values.nextElement();
            // Hashtable rejects nulls, so each child must carry both attributes or put throws
            // NullPointerException; a repeated key overwrites the earlier value.
            valueMap.put(valueElement.attributes.get(decode("")), valueElement.attributes.get(decode("")));
        }
        Enumeration entries = classes.children.elements();
        while (entries.hasMoreElements()) {
            XmlElement entryElement = (XmlElement) entries.nextElement();
            // Appending "" turns a missing attribute into the text "null" rather than a null
            // reference; with duplicate keys the last element wins.
            String key = entryElement.attributes.get(decode(""))
                    + "";
            String firstValue = entryElement.attributes.get(decode(""))
                    + "";
            String secondValue = entryElement.attributes.get(decode(""))
                    + "";
            String thirdValue = entryElement.attributes.get(decode(""))
                    + "";
            String entryValues[] = { firstValue, secondValue, thirdValue };
            entryMap.put(key, entryValues);
        }
    }

    
    /**
     * Same position-keyed XOR as Messages.decrypt, with its own five keys selected by i % 5.
     */
    private static String decode(String input)
    {
        char chars[] = input.toCharArray();
        int length = chars.length;
        for (int i=0;i<length;i++)
        {
            char ch = chars[i];
            switch (i%5)
            {
                case 0:
                    ch = (char)((int)ch^68);
                    break;
                case 1:
                    ch = (char)((int)ch^116);
                    break;
                case 2:
                    ch = (char)((int)ch^45);
                    break;
                case 3:
                    ch = (char)((int)ch^114);
                    break;
                case 4:
                    ch = (char)((int)ch^119);
                    break;
            } 
            chars[i] = ch;
        } 
        return new String(chars);
    } 
}
// class SettingsDocument
