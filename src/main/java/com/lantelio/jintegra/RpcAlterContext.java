/*
 * Builds and parses a bind-style PDU that reuses RpcBind's field layout and body parsing. It
 * differs only in the packet type stamped into its header (common-header slot 6 instead of 3), its
 * struct label and its auth block.
 */
package com.lantelio.jintegra;

import java.io.IOException;

final class RpcAlterContext
  extends RpcBind
{
  RpcAlterContext(Uuid interfaceId, int interfaceVersion, BindContext bindContext)
  {
    super(interfaceId, interfaceVersion, bindContext, null);
  }
  
  String getStructName()
  {
    return decodeString("");
  }
  
  void writeHeader(NDRWriter out, long callId)
    throws IOException
  {
    IRpcCommonHeader commonHeader = (IRpcCommonHeader)InternalInstanciator.getObj(this);
    // Same header as RpcBind.writeHeader, except the packet type comes from common-header slot 6
    // rather than slot 3.
    new RpcPduHeader(commonHeader.getValue(6), 0, callId).write(out);
  }
  
  RpcAlterContext(ByteArrayReader reader, RpcPduHeader header)
    throws IOException
  {
    // Unlike RpcBind(ByteArrayReader), this takes a header the caller has already read and does
    // not check its packet type before parsing the body.
    reader.beginGroup(getStructName());
    
    readBody(reader, header);
    
    reader.endGroup();
  }
  
  void writeAuth(NDRWriter out) throws IOException
  {
    out.beginGroup(decodeString(""));
    
    int start = out.getPosition();
    
    out.writeString(decodeString(""), decodeString(""));
    out.writeByteLabeled(0, decodeString(""), decodeString(""));
    out.writeLowWord(PureAuth.MSG_TYPE_3, decodeString(""), decodeString(""));
    
    // The block is 52 bytes, all zero except index 40.
    byte[] payload = new byte[52];
    payload[40] = 23;
    out.writeBytes(payload, 0, payload.length, decodeString(""));
    
    out.endGroup();
    
    // authLength is the byte span from start, so it covers the string, the byte, the word and the
    // 52-byte block.
    this.authLength = (out.getPosition() - start);
  }
  
  // XOR-decodes an embedded string with a repeating five-value key
  private static String decodeString(String s)
  {
    char[] chars = s.toCharArray();
    int length = chars.length;
    for (int i = 0; i < length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 44;
        break;
      case 1:
        key = 33;
        break;
      case 2:
        key = 115;
        break;
      case 3:
        key = 81;
        break;
      default:
        key = 45;
        break;
      }
      // The key is picked by position mod 5, so index 7 uses 115 and index 10 wraps back to 44.
      chars[i] = ((char)(chars[i] ^ key));
    }
    return new String(chars);
  }
}
