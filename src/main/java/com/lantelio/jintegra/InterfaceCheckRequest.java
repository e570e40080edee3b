/*
 * Sends an interface identifier after the bind header and records whether the reply status is
 * zero. After the reply is read, getSuccess returns true only for status zero; any other status
 * gives false and raises no exception.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class InterfaceCheckRequest
  extends Rpc
{
  Uuid iid;
  /**
   * Stays false until readBody has run.
   */
  boolean success;
  
  boolean getSuccess()
  {
    return success;
  }
  
  InterfaceCheckRequest(Uuid iid)
  {
    this.iid = iid;
  }
  
  String getOperationName()
  {
    return decode("");
  }
  
  void writeBody(NDRWriter writer)
    throws IOException
  {
    writer.beginGroup(decode(""));
    
    writeBindRequest(writer);
    // The identifier is the only argument after the bind request.
    writer.writeUuid(iid, decode(""));
    writer.endGroup();
  }
  
  void readBody(ByteArrayReader reader)
    throws IOException
  {
    reader.beginGroup(decode(""));
    
    readResponse(reader);
    
    long result = reader.readUnsignedInt(decode(""), decode(""));
    
    success = (result == 0L);
    
    reader.endGroup();
  }
  
  int getOpnum()
  {
    return 3;
  }
  
  // XOR with a repeating five-character key
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    int i = 0;
    for (int j = chars.length; i < j; i++) {
      chars[i] = ((char)(chars[i] ^ "#\001$\177}".charAt(i % 5)));
    }
    return new String(chars);
  }
}
