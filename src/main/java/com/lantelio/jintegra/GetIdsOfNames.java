/*
 * Looks up the dispatch id of one member name through remote operation 5. writeBody sends a null
 * interface id, the name null-terminated in a one-entry array, and a trailing count of one.
 * readBody stores the id or sets failed. Callers should check isFailed before trusting getId,
 * because id keeps its previous value when the reply count is wrong.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class GetIdsOfNames extends Rpc {

    public String name;

    public int id;

    /**
     * Set on failure and never cleared, so each instance serves one call.
     */
    public boolean failed = false;

    boolean isFailed() {
        return failed;
    }

    int getId() {
        return id;
    }

    void setId(int i) {
        id = i;
    }

    String getName() {
        return name;
    }

    GetIdsOfNames(String s) {
        name = s;
    }

    String getOperationName() {
        return xorDecode("");
    }

    void writeBody(NDRWriter ndrwriter) throws IOException {
        ndrwriter.beginGroup(xorDecode(""));
        writeBindRequest(ndrwriter);
        ndrwriter.writeUuid(InterfaceIds.NULL_UUID, xorDecode(""));
        ndrwriter.writeLowWord(1L, xorDecode(""), xorDecode(""));
        ndrwriter.writeLowWord(ndrwriter.nextCallId(), xorDecode(""), xorDecode(""));
        String s = name;
        // An empty name makes charAt(-1) throw StringIndexOutOfBoundsException. The name "Foo"
        // becomes "Foo\0", so 4 is written as both the maximum and the actual count, with offset 0
        // between them.
        if (name.charAt(name.length() - 1) != 0)
            s = (new StringBuffer(String.valueOf(s))).append('\0').toString();
        ndrwriter.writeLowWord(s.length(), xorDecode(""), xorDecode(""));
        ndrwriter.writeLowWord(0L, xorDecode(""), xorDecode(""));
        ndrwriter.writeLowWord(s.length(), xorDecode(""), xorDecode(""));
        ndrwriter.writeChars(s, xorDecode(""));
        ndrwriter.writeLowWord(1L, xorDecode(""), xorDecode(""));
        ndrwriter.writeLowWord(1033L, xorDecode(""), xorDecode(""));
        ndrwriter.endGroup();
    }

    void readBody(ByteArrayReader bytearrayreader) throws IOException {
        bytearrayreader.beginGroup(xorDecode(""));
        readResponse(bytearrayreader);
        // Any count other than one, zero included, marks the lookup failed before the id is read.
        long count = bytearrayreader.readUnsignedInt(xorDecode(""), xorDecode(""));
        if (count != 1L) {
            Log.logInfo(ErrorMessages.translate(ErrorMessages.RESPONSE_LENGTH_WAS_NOT_ONE, name, Long
                    .toString(count)));
            failed = true;
            return;
        }
        id = bytearrayreader.readInt(xorDecode(""), xorDecode(""));
        // A nonzero status marks failure even though id has already been overwritten by the value
        // read above.
        long hresult = bytearrayreader.readUnsignedInt(xorDecode(""), xorDecode(""));
        if (hresult != 0L) {
            Log.logInfo(ErrorMessages.translate(ErrorMessages.RESPONSE_STATUS_NOT_OK, name, Long
                    .toString(hresult)));
            failed = true;
            return;
        }
    }

    int getOpnum() {
        return 5;
    }

    private static String xorDecode(String s) {
        char ac[] = s.toCharArray();
        int i = ac.length;
        for (int j = 0; j < i; j++) {
            char c;
            switch (j % 5) {
                case 0:
                    c = ')';
                    break;

                case 1:
                    c = 'j';
                    break;

                case 2:
                    c = 'Z';
                    break;

                case 3:
                    c = '\b';
                    break;

                default:
                    c = 'X';
                    break;
            }
            ac[j] = (char) (ac[j] ^ c);
        }

        return new String(ac);
    }

}
