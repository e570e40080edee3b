package com.lantelio.jintegra;

import com.lantelio.spi.DES;
import com.lantelio.spi.Manager;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class PureAuth extends Auth
{
    private boolean oem;
    private byte[] challenge;
    private String serverDomain;
    String hostName;
    private AuthInfo authInfo;
    private static final long FLAG_NEGOTIATE_UNICODE = 1L;
    private static final long FLAG_NEGOTIATE_OEM = 2L;
    static final long MSG_TYPE_3 = 3L;
    static final long MSG_TYPE_1 = 1L;
    static final long MSG_TYPE_2 = 2L;
    static final long FLAG_REQUEST_TARGET = 4L;
    private static final long FLAG_NEGOTIATE_SIGN = 16L;
    private static final long FLAG_NEGOTIATE_SEAL = 32L;
    private static final long FLAG_NEGOTIATE_DATAGRAM = 64L;
    private static final long FLAG_NEGOTIATE_LM_KEY = 128L;
    private static final long FLAG_NEGOTIATE_NTLM = 256L;
    private static final long FLAG_NEGOTIATE_ANONYMOUS = 512L;
    static final long FLAG_NEGOTIATE_ALWAYS_SIGN = 4096L;
    static final long FLAG_TARGET_TYPE_DOMAIN = 8192L;
    private static final long FLAG_TARGET_TYPE_SERVER = 16384L;
    private static final long FLAG_NEGOTIATE_IDENTIFY = 32768L;
    static final long FLAG_REQUEST_NON_NT_SESSION_KEY = 65536L;
    static final long FLAG_NEGOTIATE_128 = 33554432L;
    static Class desClass = PureAuth.class;
    static Class desSpiClass = DES.class;

    public byte[] ntResponseForChallenge(final byte[] challenge) {
        final byte[] ntHash = this.authInfo.getNtHash();
        if (ntHash == null) {
            return new byte[0];
        }
        return this.computeResponse(challenge, ntHash);
    }
    
    byte[] computeLmResponse(final byte[] challenge) {
        final byte[] lmHash = this.authInfo.getLmHash();
        if (lmHash == null) {
            return new byte[0];
        }
        return this.computeResponse(challenge, lmHash);
    }
    
    void readChallenge(final ByteArrayReader in) throws IOException {
        in.beginGroup(decodeString(""));
        in.readBytesAsString(7, decodeString(""));
        in.align(4);
        in.readUnsignedInt(decodeString(""), decodeString(""));
        final int targetNameLength = in.readUnsignedShort(decodeString(""), decodeString(""));
        in.readUnsignedShort(decodeString(""), decodeString(""));
        in.readUnsignedInt(decodeString(""), decodeString(""));
        this.oem = ((in.readUnsignedInt(decodeString(""), decodeString("")) & FLAG_NEGOTIATE_OEM) != 0x0L);
        this.challenge = new byte[8];
        in.readFully(this.challenge, decodeString(""));
        this.serverDomain = in.readBytesAsString(targetNameLength, decodeString(""));
        in.endGroup();
    }
    
    void writeAuthenticate(final NDRWriter out) throws IOException {
        final byte[] ntHash = this.authInfo.getNtHash();
        final byte[] lmHash = this.authInfo.getLmHash();
        final byte[] empty = new byte[0];
        final byte[] ntResponse = (ntHash == null) ? empty : this.computeResponse(this.challenge, ntHash);
        final byte[] lmResponse = (lmHash == null) ? empty : this.computeResponse(this.challenge, lmHash);
        final String domain = this.authInfo.getDomain();
        final String user = this.authInfo.getUser();
        final String workstation = AuthInfo.getHostName();
        out.beginGroup(decodeString(""));
        // all three names in one encoding: OEM when the server chose it ([MS-NLMP] 2.2.1.3)
        final int charSize = this.oem ? 1 : 2;
        final int domainOffset = 64;
        final int userOffset = domainOffset + domain.length() * charSize;
        int userLength;
        if (this.oem) {
            userLength = user.length();
        }
        else {
            userLength = user.length() * 2;
        }
        final int workstationOffset = userOffset + userLength;
        final int lmOffset = workstationOffset + workstation.length() * charSize;
        final int ntOffset = lmOffset + lmResponse.length;
        final int sessionKeyOffset = ntOffset + ntResponse.length;
        out.writeString(decodeString(""), decodeString(""));
        out.writeByte(0, decodeString(""), decodeString(""));
        out.writeLowWord(MSG_TYPE_3, decodeString(""), decodeString(""));
        out.writeShort(lmResponse.length, decodeString(""), decodeString(""));
        out.writeShort(lmResponse.length, decodeString(""), decodeString(""));
        out.writeInt(lmOffset, decodeString(""), decodeString(""));
        out.writeShort(ntResponse.length, decodeString(""), decodeString(""));
        out.writeShort(ntResponse.length, decodeString(""), decodeString(""));
        out.writeInt(ntOffset, decodeString(""), decodeString(""));
        out.writeShort(domain.length() * charSize, decodeString(""), decodeString(""));
        out.writeShort(domain.length() * charSize, decodeString(""), decodeString(""));
        out.writeInt(domainOffset, decodeString(""), decodeString(""));
        out.writeShort(userLength, decodeString(""), decodeString(""));
        out.writeShort(userLength, decodeString(""), decodeString(""));
        out.writeInt(userOffset, decodeString(""), decodeString(""));
        out.writeShort(workstation.length() * charSize, decodeString(""), decodeString(""));
        out.writeShort(workstation.length() * charSize, decodeString(""), decodeString(""));
        out.writeInt(workstationOffset, decodeString(""), decodeString(""));
        out.writeShort(0, decodeString(""), decodeString(""));
        out.writeShort(0, decodeString(""), decodeString(""));
        out.writeInt(sessionKeyOffset, decodeString(""), decodeString(""));
        out.writeLowWord(0x8200L | ((this.oem ? FLAG_NEGOTIATE_OEM : FLAG_NEGOTIATE_UNICODE) << 0), decodeString(""), decodeString(""));
        if (this.oem) {
            out.writeString(domain, decodeString(""));
            out.writeString(user, decodeString(""));
            if (Dispatch.controlFlag) {
                out.writeChars(user, decodeString(""));
            }
        }
        else {
            out.writeChars(domain, decodeString(""));
            out.writeChars(user, decodeString(""));
        }
        if (this.oem)
            out.writeString(workstation, decodeString(""));
        else
            out.writeChars(workstation, decodeString(""));
        out.writeBytes(lmResponse, 0, lmResponse.length, decodeString(""));
        out.writeBytes(ntResponse, 0, ntResponse.length, decodeString(""));
        out.endGroup();
    }
    
    private byte[] computeResponse(final byte[] data, final byte[] hash) {
        final byte[] paddedHash = new byte[21];
        System.arraycopy(hash, 0, paddedHash, 0, hash.length);
        final byte[] first = encryptDesKey(data, paddedHash, 0);
        final byte[] second = encryptDesKey(data, paddedHash, 7);
        final byte[] third = encryptDesKey(data, paddedHash, 14);
        final byte[] response = new byte[24];
        System.arraycopy(first, 0, response, 0, first.length);
        System.arraycopy(second, 0, response, 8, first.length);
        System.arraycopy(third, 0, response, 16, first.length);
        return response;
    }
    
    static byte[] encryptDesKey(final byte[] data, final byte[] keyMaterial, final int offset) {
        final boolean flag = Dispatch.controlFlag;
        final int[] keySchedule = new int[32];
        final byte[] output = new byte[8];
        final byte[] key = new byte[8];
        final int[] keyBytes = new int[7];
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(keyMaterial, offset, 7);
        for (int i = 0; i < 7; ++i) {
            keyBytes[i] = byteArrayInputStream.read();
        }
        while (true) {
            // Spread the 56 key bits over eight bytes of seven bits each
            key[0] = (byte)(keyBytes[0] >> 1);
            key[1] = (byte)((keyBytes[0] & 0x1) << 6 & 0xFF | keyBytes[1] >> 2);
            key[2] = (byte)((keyBytes[1] & 0x3) << 5 & 0xFF | keyBytes[2] >> 3);
            key[3] = (byte)((keyBytes[2] & 0x7) << 4 & 0xFF | keyBytes[3] >> 4);
            key[4] = (byte)((keyBytes[3] & 0xF) << 3 & 0xFF | keyBytes[4] >> 5);
            key[5] = (byte)((keyBytes[4] & 0x1F) << 2 & 0xFF | keyBytes[5] >> 6);
            key[6] = (byte)((keyBytes[5] & 0x3F) << 1 & 0xFF | keyBytes[6] >> 7);
            key[7] = (byte)(keyBytes[6] & 0x7F);
            if (!flag) {
                for (int j = 0; j < 8; ++j) {
                    key[j] <<= 1;
                }
                if (PureAuth.desClass == null) {
                    PureAuth.desClass = loadClass(decodeString(""));
                }
                if (PureAuth.desSpiClass == null) {
                    PureAuth.desSpiClass = loadClass(decodeString(""));
                }
                final DES des = (DES)Manager.get(PureAuth.desClass, PureAuth.desSpiClass);
                if (des == null) {
                    throw new RuntimeException(ErrorMessages.NO_SPI_DES);
                }
                des.setKey(key, keySchedule);
                des.ecbEncrypt(data, output, keySchedule);
                return output;
            }
        }
    }
    
    void release() {
    }
    
    public String toString() {
        return this.authInfo + decodeString("");
    }
    
    public boolean equals(final Object o) {
        if (!(o instanceof PureAuth)) {
            return false;
        }
        final PureAuth pureAuth = (PureAuth)o;
        return (pureAuth.authInfo == null && this.authInfo == null) || (this.authInfo != null && this.authInfo.equals(pureAuth.authInfo));
    }
    
    public int hashCode() {
        return this.authInfo.hashCode();
    }
    
    AuthInfo getAuthInfo() {
        return this.authInfo;
    }
    
    public PureAuth(final AuthInfo authInfo) {
        this.authInfo = authInfo;
    }
    
    void writeNegotiate(final NDRWriter out) throws IOException {
        out.beginGroup(decodeString(""));
        final String domain = this.authInfo.getDomain();
        final String workstation = AuthInfo.getHostName();
        out.writeString(decodeString(""), decodeString(""));
        out.writeByte(0, decodeString(""), decodeString(""));
        out.writeLowWord(MSG_TYPE_1, decodeString(""), decodeString(""));
        out.writeLowWord(45571L, decodeString(""), decodeString(""));
        out.writeShort(domain.length(), decodeString(""), decodeString(""));
        out.writeShort(domain.length(), decodeString(""), decodeString(""));
        out.writeInt(32 + workstation.length(), decodeString(""), decodeString(""));
        out.writeShort(workstation.length(), decodeString(""), decodeString(""));
        out.writeShort(workstation.length(), decodeString(""), decodeString(""));
        out.writeLowWord(32L, decodeString(""), decodeString(""));
        out.writeString(workstation, decodeString(""));
        out.writeString(domain, decodeString(""));
        out.endGroup();
    }
    
    int getFlags() {
        return this.authInfo.getFlags();
    }
    
    static Class loadClass(final String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
    
    private static String decodeString(final String s) {
        final char[] charArray = s.toCharArray();
        for (int i = 0; i < charArray.length; ++i) {
            final char c = charArray[i];
            char key = '\0';
            switch (i % 5) {
                case 0: {
                    key = '{';
                    break;
                }
                case 1: {
                    key = '6';
                    break;
                }
                case 2: {
                    key = 'r';
                    break;
                }
                case 3: {
                    key = '1';
                    break;
                }
                default: {
                    key = '\u0019';
                    break;
                }
            }
            charArray[i] = (char)(c ^ key);
        }
        return new String(charArray);
    }
}
