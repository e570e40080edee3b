/*
 * Parses one XML element, with attributes, text and nested children, straight from a character
 * stream by recursive descent. Every element shares the caller's PushbackReader: helpers peek by
 * reading into current and unreading, and each child is parsed by a recursive constructor call
 * that consumes through its own end tag. Text is collected raw except for one recognized entity,
 * which becomes a literal '<' flagged in escaped so it stays content. Malformed input ends in
 * RuntimeException, end of stream in EOFException.
 */
package com.lantelio.java2com;

import java.io.EOFException;
import java.io.IOException;
import java.io.PushbackReader;
import java.util.Hashtable;
import java.util.Vector;

class XmlElement {
    String tagName = "";
    String text = "";
    Hashtable attributes = new Hashtable();
    Vector children = new Vector();
    PushbackReader reader;
    char current;
    boolean escaped;   // current came from an entity

    /**
     * Every character passes through here, so an ampersand always starts entity decoding and
     * escaped is cleared for ordinary characters.
     */
    void readChar() throws IOException {
        int i = reader.read();
        if (i == -1)
            throw new EOFException();
        current = (char) i;
        escaped = false;
        if (current == '&')
            readEntity();
    }

    XmlElement(PushbackReader reader) throws IOException {
        this.reader = reader;
        readProlog();
        readAttributes();

        // A '/' right after the attributes marks a self-closing element such as <a x="1"/>, with
        // no text or children.
        readChar();
        if (current == '/') {
            expect('>');
            return;
        }
        reader.unread(current);
        expect('>');

        // Each pass appends text up to the next unescaped '<' and then either closes this element
        // or parses one child; segments around children are concatenated into text.
        do {
            readChar();
            while (current != '<' || escaped) {
                text += current;
                readChar();
            }
            skipWhitespace();
            readChar();
            if (current == '/') {
                readEndTag();
                return;
            }
            // Both characters are pushed back so the child's readProlog sees a whole start tag;
            // this needs a pushback buffer of at least two, or unread throws IOException.
            reader.unread(current);
            reader.unread('<');
            children.addElement(new XmlElement(reader));
        } while (true);
    }

    /**
     * Skips any number of <?...?> declarations by reading to '>' and recursing; after '<', a
     * character that cannot start a name fails in readName.
     */
    private void readProlog() throws IOException {
        expect('<');
        readChar();
        if (current == '?') {
            while (current != '>')
                readChar();
            readProlog();
            return;
        }
        reader.unread(current);
        tagName = readName();
        skipWhitespace();
    }

    /**
     * Reads name="value" pairs until '/' or '>', which is pushed back for the constructor; a value
     * runs to the next double quote untrimmed, and a repeated name replaces the earlier value.
     */
    private void readAttributes() throws IOException {
        skipWhitespace();
        readChar();
        while (current != '/' && current != '>') {
            reader.unread(current);

            String name = readName();
            String value = "";
            expect('=');
            expect('"');

            readChar();
            while (current != '"') {
                value += current;
                readChar();
            }
            attributes.put(name, value);
            skipWhitespace();
            readChar();
        }
        reader.unread(current);
    }

    /**
     * Runs after "</" is consumed; <a></b> fails with both names in the message.
     */
    void readEndTag() throws IOException {
        String name = readName();
        if (!name.equals(tagName))
            throw new RuntimeException(Messages.translate(Messages.CLOSE_TAG_NAME_NOT_MATCHED, name, tagName));
        expect('>');
    }

    /**
     * Reads letters, digits and underscores; the first other character is pushed back, and an
     * empty run raises NAME_EXPECTED.
     */
    String readName() throws IOException {
        String res = "";
        readChar();
        while (Character.isLetterOrDigit(current) || current == '_') {
            res += current;
            readChar();
        }
        if (current == -1)
            throw new EOFException();
        reader.unread(current);
        if (res.length() == 0)
            throw new RuntimeException(Messages.NAME_EXPECTED);
        return res;
    }

    /**
     * Reads raw after '&' up to ';' without readChar, so entities do not nest; only the name
     * returned by decode is accepted.
     */
    void readEntity() throws IOException {
        String entity = "";
        int i = reader.read();
        if (i == -1)
            throw new EOFException();
        current = (char) i;
        while (current != ';') {
            entity += current;
            i = reader.read();
            if (i == -1)
                throw new EOFException();
            current = (char) i;
        }

        boolean ok = entity.equals(decode(""));
        if (ok) {
            current = '<';
            escaped = true;
        }
        else
            throw new RuntimeException(Messages.translate(Messages.UNKNOWN_TH, entity));
    }

    /**
     * Leaves the first non-whitespace character unread for the next readChar.
     */
    void skipWhitespace() throws IOException {
        readChar();
        while (current != -1 && Character.isWhitespace(current))
            readChar();
        reader.unread(current);
    }

    /**
     * Whitespace may precede the expected character, so name = "v" parses.
     */
    void expect(char expected) throws IOException {
        skipWhitespace();
        readChar();
        if (current != expected)
            throw new RuntimeException(Messages.translate(Messages.CHAR_EXPECTED, new Character(expected)));
    }

    
    /**
     * Same XOR cycle as the other decoders, with this class's own five keys.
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
                    ch = (char)((int)ch^125);
                    break;
                case 1:
                    ch = (char)((int)ch^95);
                    break;
                case 2:
                    ch = (char)((int)ch^36);
                    break;
                case 3:
                    ch = (char)((int)ch^75);
                    break;
                case 4:
                    ch = (char)((int)ch^123);
                    break;
            } 
            chars[i] = ch;
        } 
        return new String(chars);
    } 
}
// class XmlElement
