/*
 * Issues remote operation 4, sending a bind request plus the interface id held in iid, and parses
 * the reply into the StdObjRef that getConnectionPoint returns. writeBody builds the request and
 * readBody decodes the reply for the Rpc base. A null pointer in the reply is logged with the
 * status code and becomes a RuntimeException.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class FindConnectionPoint extends Rpc {

    Uuid iid;

    StdObjRef connectionPoint;

    public String getRIIDString() {
        // The appended suffix is empty, so the result is String.valueOf(iid), which is "null" when
        // iid is unset.
        return (new StringBuffer(String.valueOf(iid))).append("").toString();
    }

    StdObjRef getConnectionPoint() {
        return connectionPoint;
    }

    public void setConnectionPoint(StdObjRef stdobjref) {
        connectionPoint = stdobjref;
    }

    FindConnectionPoint(Uuid uuid) {
        iid = uuid;
    }

    String getOperationName() {
        return xorDecode("");
    }

    void writeBody(NDRWriter ndrwriter) throws IOException {
        ndrwriter.beginGroup(xorDecode(""));
        writeBindRequest(ndrwriter);
        ndrwriter.writeUuid(iid, xorDecode(""));
        ndrwriter.endGroup();
    }

    void readBody(ByteArrayReader bytearrayreader) throws IOException {
        bytearrayreader.beginGroup(xorDecode(""));
        readResponse(bytearrayreader);
        bytearrayreader.beginGroup(xorDecode(""));
        long pointer = bytearrayreader.readUnsignedInt(xorDecode(""), xorDecode(""));
        // A zero referent means no object reference follows, so the next unsigned int is read as
        // the status code instead.
        if (pointer == 0L) {
            long hresult;
            try {
                hresult = bytearrayreader.readUnsignedInt(xorDecode(""), xorDecode(""));
            } catch (IOException ioexception) {
                // If the status cannot be read either, 0 is logged and the RuntimeException below
                // is still thrown.
                hresult = 0L;
            }
            Log.logInfo(ErrorMessages.translate(ErrorMessages.NO_PPCP_IN_RESPONSE_TO_FIND_CONNECTION_POINT, Long.toString(hresult)));
            throw new RuntimeException(ErrorMessages.NO_PPCP_IN_RESPONSE_TO_FIND_CONNECTION_POINT_TEXT);
        }
        connectionPoint = new StdObjRef(false, bytearrayreader);
        // Closes the inner group opened before the pointer, then the outer one.
        bytearrayreader.endGroup();
        bytearrayreader.endGroup();
    }

    int getOpnum() {
        return 4;
    }

    private static String xorDecode(String s) {
        char ac[] = s.toCharArray();
        int i = ac.length;
        for (int j = 0; j < i; j++) {
            char c;
            switch (j % 5) {
                case 0:
                    c = 'k';
                    break;

                case 1:
                    c = 'L';
                    break;

                case 2:
                    c = '\025';
                    break;

                case 3:
                    c = '\002';
                    break;

                default:
                    c = 't';
                    break;
            }
            ac[j] = (char) (ac[j] ^ c);
        }

        return new String(ac);
    }

}
