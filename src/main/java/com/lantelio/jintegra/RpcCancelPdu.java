package com.lantelio.jintegra;

import java.io.EOFException;
import java.io.IOException;

final class RpcCancelPdu implements RpcPdu {

  int presentationId;

  long serverTime;

  long requestId;

  RpcCancelPdu(RpcBind rpcbind, int presId) {
    requestId = rpcbind.getCallId();
    presentationId = presId;
  }

  /**
   * Reads this PDU.
   * 
   * @param reader
   *          the byte reader to take the data from.
   * @throws IOException
   *           if something goes wrong
   */
  RpcCancelPdu(ByteArrayReader reader) throws IOException {
    reader.beginGroup(decodeString(""));
    presentationId = reader.readUnsignedShort(decodeString(""), decodeString(""));
    try {
      reader.readUnsignedByte(decodeString(""), decodeString(""));
      reader.readUnsignedByte(decodeString(""), decodeString(""));
      serverTime = reader.readUnsignedInt(decodeString(""), decodeString(""));
    }
    catch( EOFException e ) {
      // ignore: doesn't matter if these are missing
    }
    reader.endGroup();
  }

  /**
   * Write this PDU into the NDR writer.
   * 
   * @param writer
   *          the NDR writer
   * @exception IOException
   *              is thrown if an IO error occurs upon writing to the stream
   * @see NDRWriter
   */
  void write(NDRWriter writer) throws IOException {
    writer.beginGroup(decodeString(""));
    IRpcCommonHeader header = (IRpcCommonHeader) InternalInstanciator.getObj(this);
    new RpcPduHeader(header.getValue(5), header.getValue(26), requestId, 20).write(writer);
    writer.writeShortLabeled(presentationId, decodeString(""), decodeString(""));
    writer.writeByteLabeled(header.getValue(22), decodeString(""), decodeString(""));
    writer.writeByteLabeled(header.getValue(23), decodeString(""), decodeString(""));
    writer.writeLowWord(5L, decodeString(""), decodeString(""));
    writer.endGroup();
  }

  private static String decodeString(String s) {
    char ac[] = s.toCharArray();
    for( int i = 0, j = ac.length; i < j; i++ )
      ac[i] = (char) (ac[i] ^ "4\036\061a\035".charAt(i % "4\036\061a\035".length()));

    return new String(ac);
  }
}
