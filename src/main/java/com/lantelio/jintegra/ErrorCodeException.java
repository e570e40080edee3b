/*
 * An IOException that carries a numeric error code and can move it through NDR in one fixed group.
 * writeTo writes zero fields around the code: a word, a short and two bytes before it, then a
 * closing word. The reading constructor reads an unsigned int, a short and two bytes, discarding
 * each, and keeps the fifth value as the code.
 */
package com.lantelio.jintegra;

import java.io.IOException;

final class ErrorCodeException
    extends IOException
{
    private long errorCode;

    long getErrorCode()
    {
        return this.errorCode;
    }

    ErrorCodeException(long errorCode)
    {
        this.errorCode = errorCode;
    }

    /**
     * The field order must match what the reading constructor expects, because the code is found
     * only by its position after the leading fields.
     */
    void writeTo(NDRWriter writer)
        throws IOException
    {
        writer.beginGroup(decode(""));
        writer.writeLowWord(0L, decode(""), decode(""));
        writer.writeShortLabeled(0, decode(""), decode(""));
        writer.writeByteLabeled(0, decode(""), decode(""));
        writer.writeByteLabeled(0, decode(""), decode(""));
        writer.writeLowWord(this.errorCode, decode(""), decode(""));
        writer.writeLowWord(0L, decode(""), decode(""));
        writer.endGroup();
    }

    ErrorCodeException(ByteArrayReader reader)
        throws IOException
    {
        reader.beginGroup(decode(""));
        reader.readUnsignedInt(decode(""), decode(""));
        reader.readUnsignedShort(decode(""), decode(""));
        reader.readUnsignedByte(decode(""), decode(""));
        reader.readUnsignedByte(decode(""), decode(""));
        this.errorCode = reader.readUnsignedInt(decode(""), decode(""));
        reader.endGroup();
    }

    // Restores an XOR-masked string literal.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0, length = chars.length; i < length; i++)
            chars[i] ^= "7hw7y".charAt(i % 5);
        return new String(chars);
    }


}
