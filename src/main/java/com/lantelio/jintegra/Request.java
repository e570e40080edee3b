package com.lantelio.jintegra;

import java.io.IOException;

class Request extends Rpc
{
    public int opNum;
    byte[] stubData;
    public ByteArrayReader stream;
    public String methodName;
    public Param[] paramTypes;
    public Object[] paramValues;
    
    String getOperationName() {
        return this.methodName;
    }
    
    ByteArrayReader getStream() {
        return this.stream;
    }
    
    Request(final int opNum, final byte[] stubData, final String methodName, final Uuid interfaceId) {
        super.setInterfaceId(interfaceId);
        this.opNum = opNum;
        this.stubData = stubData;
        this.methodName = methodName;
    }
    
    Request(final String methodName, final int opNum, final Param[] paramTypes, final Object[] paramValues) {
        this.opNum = opNum;
        this.methodName = methodName;
        this.paramTypes = paramTypes;
        this.paramValues = paramValues;
        if (paramTypes == null || paramTypes.length <= 0 || paramValues == null || paramValues.length != paramTypes.length) {
            return;
        }
        // Missing array and by-reference values get a one-element holder
        for (int i = 0; i < paramTypes.length; ++i) {
            if ((paramTypes[i].isArray() || paramTypes[i].isByReference()) && paramValues[i] == null) {
                final Object[] holder = { null };
                this.paramValues[i] = holder;
            }
        }
    }
    
    void writeBody(final NDRWriter out) throws IOException {
        out.writeBytes(this.stubData, 0, this.stubData.length, null);
    }
    
    void readBody(final ByteArrayReader stream) throws IOException {
        final StringBuffer sb = new StringBuffer();
        sb.append(this.methodName);
        sb.append(decodeString(""));
        stream.beginGroup(sb.toString());
        this.readResponse(stream);
        this.stream = stream;
    }
    
    int getOpnum() {
        return this.opNum;
    }
    
    private static String decodeString(final String s) {
        final char[] charArray = s.toCharArray();
        for (int i = 0; i < charArray.length; ++i) {
            final char c = charArray[i];
            char key = '\0';
            switch (i % 5) {
                case 0: {
                    key = '\u0013';
                    break;
                }
                case 1: {
                    key = 'G';
                    break;
                }
                case 2: {
                    key = '?';
                    break;
                }
                case 3: {
                    key = 't';
                    break;
                }
                default: {
                    key = 'D';
                    break;
                }
            }
            charArray[i] = (char)(c ^ key);
        }
        return new String(charArray);
    }
}
