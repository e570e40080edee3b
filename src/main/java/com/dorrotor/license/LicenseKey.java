package com.dorrotor.license;

import com.dorrotor.license.Acme.Crypto.f;
import com.dorrotor.license.Acme.Crypto.i;

import java.util.Date;
import java.util.GregorianCalendar;

public class LicenseKey {
    public LicenseKey(String key, String secret) throws Exception {
        this.key = key;
        this.secret = secret;
        if (isValid()) {
            parseKey();
        }
    }

    public LicenseKey() {
    }

    private String key = null;
    private String secret = null;
    private String productCode = null;
    private Date expiryDate = null;
    private int serialNumber = -1;

    private static final String empty = "";

    /**
     * Create a LicenseKey for the given product code, stamped with the current date.
     * The product code is converted to UPPER case, characters other than A-Z and
     * space become '_', and it is padded with spaces to 7 characters.
     * Only the first 7 characters are stored in the key.
     */

    public static LicenseKey create(String productCode, String secret) throws Exception {
        return createWithDate(productCode, new Date(), secret);
    }

    /**
     * CreateWithDate will create a LicenseKey instance using the given productCode and
     * the given date. The date is stored to the minute; the key is encrypted with the
     * given secret.
     */

    public static LicenseKey createWithDate(String productCode, Date actual, String secret) throws Exception {
        byte[] bytes = new byte[13];
        int index = 0; // index into bytes[]
        String s = productCode.toUpperCase();
        byte[] sBytes = s.getBytes();
        for (int i = 0; i < s.length(); ++i) {
            int ch = sBytes[i];
            if ((ch >= 'A' && ch <= 'Z')) {
                ;
            } else if ((ch == ' ')) {
                ;
            } else {
                sBytes[i] = '_';
            }
        }
        s = new String(sBytes);
        int max = s.length();
        // pad short product codes with spaces to 7 characters
        if (max < 7) {
            String incomplete = s;
            for (int i = 0; i < 7 - s.length(); i++) {
                incomplete = incomplete + ' ';
            }
            s = incomplete;
        }
        max = 5;
        byte[] packed = new byte[max];

        // 7 characters of 5 bits each are packed into 5 bytes
        packBits(s, packed, 7);
        for (int i = 0; i < packed.length; ++i) {
            bytes[index++] = packed[i];
        }
        // index is now pointing to next write byte
        int randId = (int)(Math.random() * 100000) % 8192; // 13 bit random number;
        bytes[index - 1] |= (byte) (randId >> 8); //  grab the top 5 bits
        bytes[index++] = (byte) randId;  // take rest

        int diff = (int) ((actual.getTime() - (new GregorianCalendar(2000, 0, 0, 0, 0, 0)).getTime().getTime()) / 1000 / 60); // number of minutes;
        // store the low 3 bytes of the minute count in the next 3 bytes:
        for (int i = 0; i < 3; i++) {
            bytes[index++] = (byte) (diff >> (2 - i) * 8);
        }
        i md5 = new i();
        // the hash covers the product code, serial and minutes
        md5.d(bytes, 0, 9);
        for (int i = 0; i < 4; i++) {
            bytes[index++] = md5.d()[i];
        }

        // take all the bytes and encrypt them with the secret key
        byte[] key = new byte[13];
        f ideaEnc = new f(secret);
        ideaEnc.c(bytes, 0, key, 0, 13);
        String finalKeyText = encode(key);
        return new LicenseKey(finalKeyText, secret);
    }

    private void parseKey() throws Exception {
        if (!this.isValid())
            throw new IllegalArgumentException(this.decryptString(empty) + key + this.decryptString(empty));

        byte[] keyBytes = decode(key);
        byte[] bytes = new byte[13];
        f ideaDec = new f(secret);
        ideaDec.d(keyBytes, 0, bytes, 0, 13);
        // bytes now holds the raw byte data for this key
        // bytes 0-4 hold the 7 packed product code characters (35 bits)
        // the low 5 bits of byte 4 and byte 5 hold the serial number
        // bytes 6-8 hold the minutes, bytes 9-12 the hash
        byte[] nameBytes = new byte[5];
        for (int i = 0; i < nameBytes.length; ++i) {
            nameBytes[i] = bytes[i];
        }
        nameBytes[nameBytes.length - 1] &= 0xe0;
        productCode = unpackBits(nameBytes, 7);
        serialNumber = (bytes[4] << 8) | (0xff & bytes[5]);
        serialNumber &= 0x1fff;
        // serial number is 13 bits
        int minutes = 0;
        for (int i = 0; i < 3; i++) {
            minutes |= (0xff & bytes[6 + i]) << ((2 - i) * 8);
        }
        this.expiryDate = new Date((new GregorianCalendar(2000, 0, 0, 0, 0, 0)).getTime().getTime() + (minutes * 60L * 1000L));
        return;
    }

    public boolean isValid() throws Exception {
        // decrypt the key and compare its stored hash with a fresh one
        byte[] key = new byte[13];
        byte[] keyBytes = decode(this.key);
        f ideaDec = new f(this.secret);
        ideaDec.d(keyBytes, 0, key, 0, 13);
        i md5 = new i();
        // the hash covers the product code, serial and minutes
        md5.d(key, 0, 9);
        int ourcode = 0;
        for (int i = 0; i < 4; ++i) {
            ourcode |= (0xff & (int) md5.d()[i]) << ((4 - (i + 1)) * 8);
        }
        int userCode = 0;
        for (int i = 0; i < 4; ++i) {
            userCode |= (0xff & (int) key[9 + i]) << ((4 - (i + 1)) * 8);
        }
        boolean valid = ourcode == userCode;
        return valid;
    }

    private static int packBits(String text, byte[] chars, int numChars) {
        byte[] bytes = text.getBytes();
        int bitIndex = 0;
        for (int i = 0; i < numChars; ++i) {
            byte ch = bytes[i] == ' ' ? 26 : (byte) (bytes[i] - 'A');
            if ((bitIndex % 8) <= 3) {
                // all 5 bits fit in the current byte
                chars[bitIndex / 8] |= (byte) (ch << (3 - (bitIndex % 8)));
            } else {
                // the upper bits go into the current byte, the rest start the next one
                chars[bitIndex / 8] |= (byte) (ch >> ((bitIndex % 8) - 3));
                chars[bitIndex / 8 + 1] = (byte) (ch << (11 - (bitIndex % 8)));
            }
            bitIndex += 5;
        }
        return bitIndex % 8;
    }

    private static String unpackBits(byte[] bytes, int numChars) {
        byte[] chars = new byte[numChars];
        int index = 0; // the bit index
        for (int i = 0; i < chars.length; ++i) {
            int ch;
            if ((index % 8) <= 3) {
                // read the next 5 bits
                ch = 0x1f & (bytes[index / 8] >>> (3 - (index % 8)));
            } else {
                // read the last few bits of this byte
                int ch1 = bytes[index / 8] & (0xff >>> (index % 8));
                // read the rest from the next
                int ch2 = (index / 8 + 1 >= bytes.length) ? 0 : 0xff & bytes[index / 8 + 1];
                ch = (ch1 << ((index % 8) - 3)) | (ch2 >>> (11 - (index % 8)));
            }
            chars[i] = (byte) (ch + 65);
            if (chars[i] == '[') {
                chars[i] = ' ';
            }
            index += 5;
        }
        return new String(chars);
    }

    public String toString() {
        return key;
    }

    public String getProductCode() {
        return productCode;
    }

    public int getSerialNumber() {
        return serialNumber;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }


    static private String encode(byte[] buffer) {
        StringBuffer encodedBuff = new StringBuffer((buffer.length * 8 + 4) / 5);
        int ptr = 0;
        // r1 holds the bits still waiting to be written
        int r1 = 0;
        while (ptr < buffer.length) {
            int data = (buffer[ptr++] & 0xff);
            encodedBuff.append(decryptString(empty).charAt(data >> 3));
            r1 = (data & 0x07) << 2;
            if (ptr >= buffer.length) {
                encodedBuff.append(decryptString(empty).charAt(r1));
                break;
            } // might be done
            data = (buffer[ptr++] & 0xff);
            encodedBuff.append(decryptString(empty).charAt(r1 | (data >> 6)));
            encodedBuff.append(decryptString(empty).charAt((data >> 1) & 0x1f));
            r1 = (data & 0x01) << 4;
            if (ptr >= buffer.length) {
                encodedBuff.append(decryptString(empty).charAt(r1));
                break;
            }
            data = (buffer[ptr++] & 0xff);
            encodedBuff.append(decryptString(empty).charAt(r1 | (data >> 4)));
            r1 = (data & 0x0f) << 1;
            if (ptr >= buffer.length) {
                encodedBuff.append(decryptString(empty).charAt(r1));
                break;
            }
            data = (buffer[ptr++] & 0xff);
            encodedBuff.append(decryptString(empty).charAt(r1 | (data >> 7)));
            encodedBuff.append(decryptString(empty).charAt((data >> 2) & 0x1f));
            r1 = (data & 0x03) << 3;
            // might have been last one
            if (ptr >= buffer.length) {
                encodedBuff.append(decryptString(empty).charAt(r1));
                break;
            }
            data = buffer[ptr++] & 0xff;
            encodedBuff.append(decryptString(empty).charAt(r1 | (data >> 5)));
            encodedBuff.append(decryptString(empty).charAt(data & 0x1f));
            // go around again
        }
        return encodedBuff.toString();
    }

    static private final byte[] decodeTable = {
            26, 27, 28, 29, 30, 31, -1, -1, -1, -1, -1, -1, -1, -1, -1, 00
            , 01, 02, 03, 04, 05, 06, 07, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, -1, -1, -1, -1, -1, -1, 00, 01, 02, 03, 04, 05, 06, 07, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25
    };

    static private byte[] decode(String instr)
            throws IllegalArgumentException {
        switch ((instr.length() % 8)) {
            case 1:
            case 3:
            case 6:
                throw new IllegalArgumentException(decryptString(empty));
        }

        byte[] buff = new byte[(instr.length() * 5) / 8];
        int ptr = 0;
        // r1 holds the bits of the byte being assembled
        int r1 = 0;
        int instrPtr = 0;
        // characters are offset by 50 ('2') before the table lookup

        while (instrPtr < instr.length()) {
            int ch1 = instr.charAt(instrPtr++) - 50;
            if (ch1 < 0 || ch1 >= decodeTable.length || (decodeTable[ch1] == -1)) {
                throw new IllegalArgumentException(decryptString(empty));
            }
            r1 = decodeTable[ch1] << 3;
            int ch2 = instr.charAt(instrPtr++) - 50;
            if (ch2 < 0 || ch2 >= decodeTable.length || (decodeTable[ch2] == -1)) {
                throw new IllegalArgumentException(decryptString(empty));
            }
            buff[ptr++] = (byte)(r1 | (decodeTable[ch2] >> 2));
            r1 = (decodeTable[ch2] & 0x03) << 6;
            if (instrPtr >= instr.length()) {
                if (r1 != 0) {
                    throw new IllegalArgumentException(decryptString(empty));
                } else {
                    break;
                }
            }
            ch1 = instr.charAt(instrPtr++) - 50;
            if (ch1 < 0 || ch1 >= decodeTable.length || (decodeTable[ch1] == -1)) {
                throw new IllegalArgumentException(decryptString(empty));
            }
            r1 |= (decodeTable[ch1] << 1);
            ch2 = instr.charAt(instrPtr++) - 50;
            if (ch2 < 0 || ch2 >= decodeTable.length || (decodeTable[ch2] == -1)) {
                throw new IllegalArgumentException(decryptString(empty));
            }
            buff[ptr++] = (byte)(r1 | (decodeTable[ch2] >> 4));
            r1 = (decodeTable[ch2] & 0x0f) << 4;
            if (instrPtr >= instr.length()) {
                if (r1 != 0) {
                    throw new IllegalArgumentException(decryptString(empty));
                } else {
                    break;
                }
            }
            ch1 = instr.charAt(instrPtr++) - 50;
            if (ch1 < 0 || ch1 >= decodeTable.length || (decodeTable[ch1] == -1)) {
                throw new IllegalArgumentException(decryptString(empty));
            }
            buff[ptr++] = (byte)(r1 | decodeTable[ch1] >> 1);
            r1 = (decodeTable[ch1] & 0x01) << 7;
            if (instrPtr >= instr.length()) {
                if (r1 != 0) {
                    throw new IllegalArgumentException(decryptString(empty));
                } else {
                    break;
                }
            }
            ch2 = instr.charAt(instrPtr++) - 50;
            if (ch2 < 0 || ch2 >= decodeTable.length || (decodeTable[ch2] == -1)) {
                throw new IllegalArgumentException(decryptString(empty));
            }
            r1 |= (decodeTable[ch2] << 2);
            ch1 = instr.charAt(instrPtr++) - 50;
            if (ch1 < 0 || ch1 >= decodeTable.length || (decodeTable[ch1] == -1)) {
                throw new IllegalArgumentException(decryptString(empty));
            }
            buff[ptr++] = (byte)(r1 | decodeTable[ch1] >> 3);
            r1 = (decodeTable[ch1] & 0x07) << 5;
            if (instrPtr >= instr.length()) {
                if (r1 != 0) {
                    throw new IllegalArgumentException(decryptString(empty));
                } else {
                    break;
                }
            }
            ch2 = instr.charAt(instrPtr++) - 50;
            if (ch2 < 0 || ch2 >= decodeTable.length) {
                throw new IllegalArgumentException(decryptString(empty));
            }
            if (decodeTable[ch2] == -1) {
                throw new IllegalArgumentException(decryptString(empty));
            }
            buff[ptr++] = (byte)(r1 | decodeTable[ch2]);
            // go around again
        }
        return buff;
    }

    // simple string decode
    static private String decryptString(String str) {
        char[] ch = str.toCharArray();
        for (int i = 0, len = ch.length; i < len; i++) {
            switch (i % 5) {
                case 0:
                    ch[i] ^= 'L';
                    break;
                case 1:
                    ch[i] ^= 'E';
                    break;
                case 2:
                    ch[i] ^= '{';
                    break;
                case 3:
                    ch[i] ^= '&';
                    break;
                default:
                    ch[i] ^= '3';
            }
        }
        return new String(ch);
    }
}
