package com.lantelio.jintegra;

import java.io.IOException;

class RemAddRefRequest
  extends Rpc
{
  Uuid iid;
  int addRefs;
  
  RemAddRefRequest(Uuid iid, int addRefs)
  {
    this.iid = iid;
    this.addRefs = addRefs;
  }
  
  String getOperationName()
  {
    return decode("");
  }
  
  void writeBody(NDRWriter writer)
    throws IOException
  {
    writer.begin(decode(""));
    
    writeBindRequest(writer);
    
    writer.writeUnsignedShort(1, decode(""), decode(""));
    
    writer.writeUnsignedLong(1L, decode(""), decode(""));
    
    writer.begin(decode(""));
    
    writer.writeUuid(iid, decode(""));
    writer.writeUnsignedLong((long) addRefs, decode(""), decode(""));
    
    writer.writeUnsignedLong(0L, decode(""), decode(""));
    
    writer.end();
    
    writer.end();
  }
  
  void readBody(ByteArrayReader reader)
    throws IOException
  {
    reader.begin(decode(""));
    
    readResponse(reader);
    reader.readUnsignedLong(decode(""), decode(""));
    
    reader.begin(decode(""));
    
    long res = reader.readUnsignedLong(decode(""), decode(""));
    if (res != 0L)
    {
      Log.logInfo(ErrorMessages.translate(ErrorMessages.ERROR_ATTEMPTING_TO_REM_ADD_REF, Long.toString(res)));
      throw new AutomationException(res);
    }
    reader.end();
    reader.end();
  }
  
  int getOpnum()
  {
    return 4;
  }
  
  // XOR with a repeating five-character key
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    int i = 0;
    for (int j = chars.length; i < j; i++) {
      chars[i] = ((char)(chars[i] ^ "\032\031z,s".charAt(i % 5)));
    }
    return new String(chars);
  }
}
