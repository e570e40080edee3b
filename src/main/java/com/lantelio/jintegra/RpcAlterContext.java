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
  
  void writeHeader(NDROutputStream out, long callId)
    throws IOException
  {
    IRpcCommonHeader commonHeader = (IRpcCommonHeader)InternalInstanciator.getObj(this);
    new RpcPduHeader(commonHeader.getValue(6), 0, callId).write(out);
  }
  
  RpcAlterContext(ByteArrayReader reader, RpcPduHeader header)
    throws IOException
  {
    reader.beginStruct(getStructName());
    
    readBody(reader, header);
    
    reader.endStruct();
  }
  
  void writeAuth(NDROutputStream out) throws IOException
  {
    out.beginStruct(decodeString(""));
    
    int start = out.getPosition();
    
    out.writeString(decodeString(""), decodeString(""));
    out.writeUnsignedByte(0, decodeString(""), decodeString(""));
    out.writeUnsignedInt(3L, decodeString(""), decodeString(""));
    
    byte[] payload = new byte[52];
    payload[40] = 23;
    out.writeBytes(payload, 0, payload.length, decodeString(""));
    
    out.endStruct();
    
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
      chars[i] = ((char)(chars[i] ^ key));
    }
    return new String(chars);
  }
}
