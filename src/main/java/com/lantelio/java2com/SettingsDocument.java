package com.lantelio.java2com;

import java.util.Enumeration;
import java.util.Hashtable;

class SettingsDocument {
    XmlElement first;
    XmlElement second;
    XmlElement third;
    XmlElement fourth;
    XmlElement fifth;
    XmlElement sixth;
    Hashtable valueMap = new Hashtable();
    Hashtable entryMap = new Hashtable();

    SettingsDocument(XmlElement element) {
        first = (XmlElement) element.children.elementAt(0);
        second = (XmlElement) element.children.elementAt(1);
        third = (XmlElement) element.children.elementAt(2);
        fourth = (XmlElement) element.children.elementAt(3);
        fifth = (XmlElement) element.children.elementAt(4);
        try {
            sixth = (XmlElement) element.children.elementAt(5);
        } catch (Exception ex) {
            sixth = null;
        }

        Enumeration values = fourth.children.elements();
        while (values.hasMoreElements()) {
            XmlElement valueElement = (XmlElement) values.nextElement();
            valueMap.put(valueElement.attributes.get(decode("")), valueElement.attributes.get(decode("")));
        }
        Enumeration entries = fifth.children.elements();
        while (entries.hasMoreElements()) {
            XmlElement entryElement = (XmlElement) entries.nextElement();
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
